package com.jalbetec.sei;

import com.jalbetec.utils.JSONExtObject;

/**
 * Type 3: a text message of the app's own, sent once; cmd is the app's command code for it.
 */
public class MediaSideInfoCustom implements MediaSideInfo {
    public static final int TYPE = 3;

    private final int cmd;
    private String message;
    private Listener listener;

    public MediaSideInfoCustom(int cmd) {
        this.cmd = cmd;
    }

    /**
     * Queues the text for the next send; false for null text.
     */
    public boolean sendMediaSideInfo(String text) {
        Listener l;
        synchronized (this) {
            if (text == null) {
                return false;
            }
            message = text;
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
        return message != null;
    }

    @Override
    public boolean canSend() {
        return false;
    }

    /**
     * The message is sent once: encoding takes it.
     */
    @Override
    public synchronized JSONExtObject encode() {
        JSONExtObject obj = new JSONExtObject();
        obj.put("cmd", cmd);
        obj.put("msg", message == null ? "" : message);
        message = null;
        return obj;
    }

    public static String decode(JSONExtObject obj) {
        return obj == null || !obj.has("msg") ? null : obj.optString("msg");
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }
}
