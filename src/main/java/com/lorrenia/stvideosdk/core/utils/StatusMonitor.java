/*
 * Stores the latest status code for one tagged component, starting at UNINITIALIZED; setStatus
 * overwrites it with any value, unchecked.
 */
package com.lorrenia.stvideosdk.core.utils;

public class StatusMonitor {

    private String mTag;

    private int mStatus = StatusConst.UNINITIALIZED;

    public StatusMonitor(String tag) {
        this.mTag = tag;
    }

    public void setStatus(int status) {
        //Todo: Add switching monitor for status
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

}
