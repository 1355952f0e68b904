package com.lorrenia.stvideosdk.core.exception;

/**
 * Checked error of the video SDK. The code is -1 when the thrower gives none; camera errors use
 * 1001 to 1004 and engine errors 4097 and up.
 */
public class STVideoException extends Exception {
    public static final int ERROR_CODE_UNKNOWN = -1;

    protected int errCode;

    public STVideoException(String message) {
        this(ERROR_CODE_UNKNOWN, message, null);
    }

    public STVideoException(String message, Throwable cause) {
        this(ERROR_CODE_UNKNOWN, message, cause);
    }

    public STVideoException(int errCode, String message) {
        this(errCode, message, null);
    }

    public STVideoException(int errCode, String message, Throwable cause) {
        super(message, cause);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "errCode=" + errCode +
                ", message='" + getMessage() + '\'' +
                (getCause() != null ? ", cause=" + getCause() : "") +
                '}';
    }
}
