package com.jalbetec.listener;

/**
 * Push quality alarms of LiveMainStreamerQosChecker.
 */
public interface RoomStreamQosListener {
    /**
     * Average bitrate or fps under the thresholds; hdVideo is true above 640x368.
     */
    void onNotifyBadPushQuality(boolean hdVideo);

    /**
     * Bitrate stayed under the warning threshold: the stream should be closed.
     */
    void onWarnBadPushQuality();
}
