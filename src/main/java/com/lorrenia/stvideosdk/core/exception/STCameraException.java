/*
 * Camera-specific STVideoException whose status codes 1001 to 1004 classify camera failures as
 * unknown, no permission, open failure or settings failure. Each constructor forwards its
 * arguments unchanged to the matching superclass constructor.
 */
package com.lorrenia.stvideosdk.core.exception;

public class STCameraException extends STVideoException {

    public static final int ERROR_CAMERA_UNKNOWN_ERROR = 1001;
    public static final int ERROR_CAMERA_NO_PERMISSION = 1002;

    public static final int ERROR_CAMERA_OPEN_FAILED = 1003;
    public static final int ERROR_CAMERA_SETTING_FAILED = 1004;

    public STCameraException(String message) {
        super(message);
    }

    public STCameraException(int status, String message) {
        super(status, message);
    }

    public STCameraException(int status, String message, Throwable error) {
        super(status, message, error);
    }
}
