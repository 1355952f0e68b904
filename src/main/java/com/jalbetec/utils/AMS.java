/*
 * Static factory holder whose private constructor blocks instantiation; it formats identity hashes
 * and builds a time synchronizer, while the encoder and proxy factories return null for any
 * arguments, so callers must handle a null result.
 */
package com.jalbetec.utils;

import com.jalbetec.stari.AMSTimeSynchronizerBase;
import com.jalbetec.stari.AMSTimeSynchronizerInterface;
import com.jalbetec.stari.StariProxyInterface;
import com.jalbetec.video.encoder.LiveVideoEncoder;
import com.lorrenia.stvideosdk.core.STVideoLiveScheduler;

public final class AMS {
    private AMS() {
    }

    /**
     * Formats the identity hash as lowercase hex, e.g. 305419896 gives "0x12345678"; a negative
     * hash prints unsigned, so -1 gives "0xffffffff".
     */
    public static String HashCode(Object obj) {
        return String.format("0x%x", System.identityHashCode(obj));
    }



    public static AMSTimeSynchronizerInterface CreateTimeSynchronizer() {
        return new AMSTimeSynchronizerBase();
    }

    public static LiveVideoEncoder CreateSoftwareVideoSurfaceEncoder(STVideoLiveScheduler scheduler, int fps, int gop, int width, int height, int bitrate, boolean must) {
        return null;
    }

    public static LiveVideoEncoder CreateSoftwareVideoYuvEncoder(STVideoLiveScheduler scheduler, int fps, int gop, int width, int height, int bitrate, boolean must) {
            return null;
    }

    public static StariProxyInterface CreateStariProxy() {
        return null;
    }
}
