/*
 * Wraps one native audio-player server, whose handle is created in the constructor and passed to
 * every later native call. init hands the native side an existing player handle plus sample rate,
 * channel count, buffer size and start position. getPlayerCallbackInstance exposes the same
 * handle, and stop and destroy act on it.
 */
package com.jalbetec.pushstream;

import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;

public class KTVAudioPlayerServer {
    private long instanceId;

    public KTVAudioPlayerServer() {
        instanceId = nativeCreateInstance();
    }

    public void init(final long audioPlayerInstance, final int sampleRate, final int channelCount,
            final int bufferSize, final double startPos)
            throws SMIllegalArgumentException {
        int retCode = nativeIntPlayer(instanceId, audioPlayerInstance, sampleRate, channelCount,
                bufferSize, startPos);
        // Any nonzero native code means the parameters were rejected; the code is kept in the
        // exception.
        if (retCode != 0) {
            throw new SMIllegalArgumentException(retCode, "Init AudioServer's params are illegal!");
        }
    }

    public long getPlayerCallbackInstance() {
        return instanceId;
    }

    public void stop() {
        nativeStop(instanceId);
    }

    public void destroy() {
        nativeDestroy(instanceId);
    }

    private native long nativeCreateInstance();

    private native int nativeIntPlayer(long instance, long audioPlayerInstance, int sampleRate,
            int channelCount, int bufferSize, double startPos);

    private native void nativeStop(long instance);

    private native void nativeDestroy(long instance);
}
