package im.zego.zse.entity;

import im.zego.zse.enums.ZSEErrorCode;

/**
 * An error reported by the ZSE engine.
 */
public class ZSEError {
    public ZSEErrorCode code;
    public String message;
}
