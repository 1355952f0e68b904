/*
 * Decodes the streamer's camera and microphone state from side-info JSON; the sending side does
 * nothing, since valid and canSend are false, encode gives null and setListener keeps no listener,
 * so this object never asks to be sent.
 */
package com.jalbetec.sei;

import com.jalbetec.utils.JSONExtObject;

/**
 * Type 6, decode only: the streamer's camera and microphone state as received.
 */
public class MediaSideInfoCameraStatus implements MediaSideInfo {
    public static final int TYPE = 6;

    public static class MediaStatusInfo {
        public boolean cameraOn;
        public boolean micOn;

        @Override
        public String toString() {
            return "{cameraOn:" + cameraOn + ",micOn:" + micOn + "}";
        }
    }

    @Override
    public int type() {
        return TYPE;
    }

    @Override
    public boolean valid() {
        return false;
    }

    @Override
    public boolean canSend() {
        return false;
    }

    @Override
    public JSONExtObject encode() {
        return null;
    }

    public MediaStatusInfo decode(JSONExtObject obj) {
        if (obj == null) {
            return null;
        }
        MediaStatusInfo info = new MediaStatusInfo();
        // A missing key reads as true, so a sender that omits "camera" or "mic" is taken as having
        // it on.
        info.cameraOn = obj.optBoolean("camera", true);
        info.micOn = obj.optBoolean("mic", true);
        return info;
    }

    @Override
    public void setListener(Listener listener) {
    }
}
