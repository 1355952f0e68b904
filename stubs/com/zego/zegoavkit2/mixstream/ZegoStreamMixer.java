// Stand-in for the Zego LiveRoom SDK: no media, no network.
package com.zego.zegoavkit2.mixstream;

import android.os.Handler;
import android.os.Looper;

public class ZegoStreamMixer {
    private final Handler main = new Handler(Looper.getMainLooper());
    private IZegoMixStreamExCallback callback;

    public void setMixStreamExCallback(IZegoMixStreamExCallback callback) { this.callback = callback; }

    private int seq;

    /** Returns the request's sequence number. */
    public synchronized int mixStreamEx(ZegoMixStreamConfig config, String mixStreamId) {
        IZegoMixStreamExCallback target = callback;
        if (target != null) {
            main.post(() -> target.onMixStreamExConfigUpdate(0, mixStreamId, new ZegoMixStreamResultEx()));
        }
        return ++seq;
    }
}
