/*
 * Signals a failed audio execution, passing the code, message and optional cause to the parent
 * exception.
 */
package com.lorrenia.starmaker.audio.exception;

import android.text.TextUtils;

/**
 * 执行失败异常
 */

public class SMAudioExecuteException extends SMAudioException {
    public SMAudioExecuteException(int code, String errMsg) {
        super(code, errMsg);
    }

    public SMAudioExecuteException(int code, String errMsg, Throwable throwable) {
        super(code, errMsg, throwable);
    }

    /**
     * Null or empty input keeps the current message, so only non-empty text replaces it.
     */
    public void setErrMsg(String errMsg) {
        this.errMsg = TextUtils.isEmpty(errMsg) ?
                this.errMsg : errMsg;
    }
}
