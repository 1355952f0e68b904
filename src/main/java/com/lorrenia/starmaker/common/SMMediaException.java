/*
 * An exception that carries a numeric error code and a message.
 */
package com.lorrenia.starmaker.common;

public class SMMediaException extends Exception{
    protected int errCode;
    protected String errMsg;

    public SMMediaException(int errCode, String errMsg) {
        this(errCode, errMsg, null);
    }

    public SMMediaException(int errCode, String errMsg, Throwable cause) {
        // Builds the base message as "ErrorCode: <code>, ErrorMsg: <msg>". For code 5 with message
        // "x", it reads "ErrorCode: 5, ErrorMsg: x".
        super("ErrorCode: " + errCode + ", ErrorMsg: " + errMsg, cause);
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
    public String toString() {
        // Overrides Throwable's format and prints only the code and the message, not the cause.
        return "SMMediaException{" +
                "errCode=" + errCode +
                ", errMsg='" + errMsg + '\'' +
                '}';
    }
}
