package com.jalbetec.sei;

import com.jalbetec.utils.JSONExtObject;

/**
 * Type 1: whether the streamer's app is in the background. The video helper merges it into the
 * top level of the side-info JSON.
 */
public class MediaSideInfoBackground implements MediaSideInfo {
    public static final int TYPE = 1;
    private static final String KEY = "bg";

    private Boolean background;
    private Listener listener;

    /**
     * True when the state changed.
     */
    public boolean enterBackground(boolean enter) {
        Listener l;
        synchronized (this) {
            if (background != null && background == enter) {
                return false;
            }
            background = enter;
            l = listener;
        }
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
        return background != null;
    }

    @Override
    public synchronized boolean canSend() {
        return Boolean.TRUE.equals(background);
    }

    @Override
    public synchronized JSONExtObject encode() {
        JSONExtObject obj = new JSONExtObject();
        if (background != null) {
            obj.put(KEY, background.booleanValue());
        }
        return obj;
    }

    /**
     * Null when the object has no background flag.
     */
    public Boolean decode(JSONExtObject obj) {
        if (obj == null || !obj.has(KEY)) {
            return null;
        }
        return obj.optBoolean(KEY);
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }
}
