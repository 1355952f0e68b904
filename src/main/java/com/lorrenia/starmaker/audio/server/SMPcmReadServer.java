/*
 * Wraps a native PCM reader held by the handle instanceId. The constructor loads the native
 * library and creates the reader; open, read, seek and close then each check the handle and pass
 * it to the matching native call. A zero handle makes open, read and seek throw, while close
 * prints that error instead of throwing it.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.utils.AudioUtils;

import java.nio.ByteBuffer;

public class SMPcmReadServer {
    protected static final int NATIVE_SUCCESS = 0;

    public static class WaveHeader {
        public int bitRate;
        public int channels;
        public int formatTag;
        public int sampleBitType;
        public int sampleRate;
        public double duration;
    }
    
    protected long instanceId;
    public SMPcmReadServer() throws SMAudioException {
        try {
            // A missing native library surfaces as SMAudioException code 100001, with the link
            // error kept as the cause.
            AudioUtils.loadMediaCoreLibraryOnce();
        } catch (UnsatisfiedLinkError e) {
            throw new SMAudioException(100001,
                    "load so exception!<==>" + e.toString(), e);
        }
        instanceId = nativeCreateServer();
    }
    
    private native long nativeCreateServer();
    private native void nativeOpen(long id, String pathName, WaveHeader waveHeader);
    private native int nativeRead(long id, ByteBuffer buffer, int size, int autoComplete);
    private native void nativeSeek(long id, long timeMs);
    private native void nativeClose(long id);

    public void open(String pathName, WaveHeader waveHeader) throws SMAudioException {
        checkInstance();
        nativeOpen(instanceId, pathName, waveHeader);
    }

    /**
     * read pcm
     */
    public int read(ByteBuffer buffer, int size, int autoComplete) throws SMAudioException {
        checkInstance();
        // Returns the native result unchanged; no Java-side check of buffer or size is made.
        return nativeRead(instanceId, buffer, size, autoComplete);
    }

    public void seek(long timeMs, int type) throws SMAudioException {
        checkInstance();
        nativeSeek(instanceId, timeMs);
    }

    public void close() {
        // An invalid handle is caught and printed here, so close does not throw for it.
        try {
            checkInstance();
            nativeClose(instanceId);
        } catch (SMIllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    protected void checkInstance() throws SMIllegalArgumentException {
        if (instanceId == 0L) {
            throw new SMIllegalArgumentException(100003, "audio server instance is invalid!");
        }
    }
}
