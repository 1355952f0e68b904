/*
 * Carries the streamer's clock offset and its source to viewers as side info. enableTimeSync
 * stores a private copy under the object's lock and notifies the listener only when the pair
 * changes. encode writes the stored pair as "offset" and "source", and decode reads them back on
 * the receiving side. Once set, the info stays valid and sendable for every later send.
 */
package com.jalbetec.sei;

import com.jalbetec.utils.JSONExtObject;

/**
 * Type 7: the streamer's offset to the synchronized clock, so viewers can align to it.
 */
public class MediaSideInfoTimeSync implements MediaSideInfo {
    public static final int TYPE = 7;

    public static class TimeSyncInfo {
        public long timeOffsetMs;
        public long timeSource;

        @Override
        public String toString() {
            return "{offsetMs:" + timeOffsetMs + ",source:" + timeSource + "}";
        }
    }

    private TimeSyncInfo info;
    private Listener listener;

    /**
     * False for null or for the info already set.
     */
    public boolean enableTimeSync(TimeSyncInfo syncInfo) {
        Listener l;
        synchronized (this) {
            // Equal means both fields match, so repeating the same pair returns false and fires no
            // update.
            if (syncInfo == null || (info != null && info.timeOffsetMs == syncInfo.timeOffsetMs
                    && info.timeSource == syncInfo.timeSource)) {
                return false;
            }
            // The copy keeps later changes to the caller's object from altering what is encoded.
            TimeSyncInfo copy = new TimeSyncInfo();
            copy.timeOffsetMs = syncInfo.timeOffsetMs;
            copy.timeSource = syncInfo.timeSource;
            info = copy;
            l = listener;
        }
        // The listener is read inside the lock but called after leaving it, so the callback runs
        // without this object's monitor held.
        if (l != null) {
            l.onUpdateMediaSideInfo(this);
        }
        return true;
    }

    @Override
    public int type() {
        return TYPE;
    }

    @Override
    public synchronized boolean valid() {
        return info != null;
    }

    @Override
    public synchronized boolean canSend() {
        return info != null;
    }

    @Override
    public synchronized JSONExtObject encode() {
        JSONExtObject obj = new JSONExtObject();
        if (info != null) {
            obj.put("offset", info.timeOffsetMs);
            obj.put("source", info.timeSource);
        }
        return obj;
    }

    public TimeSyncInfo decode(JSONExtObject obj) {
        // Without "offset" the object carries no sync and decode gives null; a missing "source"
        // then reads as 0.
        if (obj == null || !obj.has("offset")) {
            return null;
        }
        TimeSyncInfo decoded = new TimeSyncInfo();
        decoded.timeOffsetMs = obj.optLong("offset");
        decoded.timeSource = obj.optLong("source");
        return decoded;
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }
}
