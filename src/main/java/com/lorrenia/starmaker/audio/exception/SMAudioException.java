package com.lorrenia.starmaker.audio.exception;

/**
 * Error of the audio engine: a code (a native result or one of {@link ErrorCodes}) and a text.
 */
public class SMAudioException extends Exception {
    protected int errCode;
    protected String errMsg;

    public SMAudioException(int errCode, String errMsg) {
        this(errCode, errMsg, null);
    }

    public SMAudioException(int errCode, String errMsg, Throwable cause) {
        super(cause);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    @Override
    public String getMessage() {
        return "ErrorCode: " + errCode + ", ErrorMsg: " + errMsg;
    }
}
