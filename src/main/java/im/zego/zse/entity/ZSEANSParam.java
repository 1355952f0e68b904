package im.zego.zse.entity;

import im.zego.zse.enums.ZSEANSMode;

/**
 * Noise suppression settings of ZSE.setANSParam.
 */
public class ZSEANSParam {
    public ZSEANSMode mode = ZSEANSMode.MEDIUM;
}
