package im.zego.zse.entity;

import im.zego.zse.enums.ZSEAECMode;

/**
 * Echo cancellation settings of ZSE.setAECParam.
 */
public class ZSEAECParam {
    public ZSEAECMode mode = ZSEAECMode.AGGRESSIVE;
    public boolean headphoneAdaptation = false;
}
