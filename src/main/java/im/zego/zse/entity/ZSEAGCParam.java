package im.zego.zse.entity;

import im.zego.zse.enums.ZSEAGCMode;

/**
 * Automatic gain control settings of ZSE.setAGCParam.
 */
public class ZSEAGCParam {
    public ZSEAGCMode mode = ZSEAGCMode.GENERAL;
}
