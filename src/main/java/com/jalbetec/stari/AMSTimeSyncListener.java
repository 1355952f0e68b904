/*
 * Declares the callback that receives time-sync results as a TimeSyncInfo.
 */
package com.jalbetec.stari;

import com.jalbetec.sei.MediaSideInfoTimeSync;

/**
 * 时间同步监听器接口，回调同步后的时间信息
 */
public interface AMSTimeSyncListener {
    void onTimeSynced(MediaSideInfoTimeSync.TimeSyncInfo timeSyncInfo);
}
