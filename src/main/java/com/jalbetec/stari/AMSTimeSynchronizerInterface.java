package com.jalbetec.stari;

/**
 * Clock synchronization between the streamer and its viewers.
 */
public interface AMSTimeSynchronizerInterface {
    long getTimeOffsetMs();

    boolean isSynced();

    long getSource();

    String getTimeSyncInfoJson();

    void startTimeSync(boolean isAnchor, String channelName, AMSTimeSyncListener listener);

    void destroy();
}
