/*
 * Provides a no-op AMSTimeSynchronizerInterface: it reports zero offset and source, not synced,
 * and empty JSON, and its start and destroy do nothing.
 */
package com.jalbetec.stari;

public class AMSTimeSynchronizerBase implements AMSTimeSynchronizerInterface {
    @Override
    public long getTimeOffsetMs() {
        return 0;
    }

    @Override
    public boolean isSynced() {
        return false;
    }

    @Override
    public long getSource() {
        return 0;
    }

    @Override
    public String getTimeSyncInfoJson() {
        return "";
    }
    @Override
    public void startTimeSync(boolean isAnchor, String channelName, AMSTimeSyncListener listener) {
        // 默认空实现
    }

    @Override
    public void destroy() {
        // 默认空实现
    }
}
