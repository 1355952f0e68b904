package com.jalbetec.log;

/**
 * Outcome of one log file upload to COS.
 */
public interface AMSCosResultListener {
    void onUploadBefore();

    void onSuccess();

    void onFail();
}
