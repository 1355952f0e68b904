/*
 * Wraps a native detector that finds where vocals start and end in an audio file. A caller
 * constructs it, which creates the native object, then calls init with a path and duration, then
 * startProcess with a callback. The result arrives later through IVocalDurationDetectCallback, not
 * as a return value. The static block loads the native library and runs native_setup once per
 * class load, before any instance exists.
 */
package com.lorrenia.starmaker.audio;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.utils.AudioUtils;

public class SMVocalDurationDetectProcessor {


    /**
     * Never assigned by the Java code in this class; only the native methods can give it a value.
     */
    private long mNativeContext;

    private double duration;

    private String path;

    private final int SUCCESS = 0;

    private boolean isProcessing = false;

    static {
        AudioUtils.loadMediaCoreLibraryOnce();
        native_setup();
    }

    public SMVocalDurationDetectProcessor() {
        native_create();
    }

    public void init(String path, double duration) {
        this.path = path;
        this.duration = duration;
    }

    /**
     * Each instance runs once. isProcessing is set before the native calls and never cleared, so a
     * second call throws even if the first one failed. A null callback throws before any state
     * changes.
     */
    public void startProcess(IVocalDurationDetectCallback callback) throws SMAudioException {
        if (callback == null) {
            throw new SMAudioException(-1, "startProcess callback is null!");
        }

        if (isProcessing) {
            throw new SMAudioException(-1, "startProcess is processing or finish!");
        }

        isProcessing = true;

        int error = native_setVocalDurationDetectCallback(callback);
        if (error != SUCCESS) {
            throw new SMAudioException(error, "startProcess error!");
        }

        // init must have been called first; otherwise path is null and detectVocalAudioSource
        // throws.
        detectVocalAudioSource(path, duration);
    }

    private void detectVocalAudioSource(String path, double duration) throws SMAudioException {
        if (TextUtils.isEmpty(path)) {
            throw new SMAudioException(-1, "detectVocalAudioSource path is empty!");
        }

        int error = native_detectVocalAudioSource(path, duration);
        if (error != SUCCESS) {
            throw new SMAudioException(error, "detectVocalAudioSource error!");
        }
    }

    /**
     * The native teardown runs on AsyncTask's shared background executor, so release returns
     * before the native object is freed.
     */
    public void release() {
        AsyncTask.execute(this::native_release);
    }

    private static native int native_setup();

    private native int native_create();

    private native void native_release();

    private native int native_setVocalDurationDetectCallback(IVocalDurationDetectCallback callback);

    private native int native_detectVocalAudioSource(String path, double duration);

    private native int native_getVocalDurationDetectResult(VocalDurationDetectResult result);


    public static class VocalDurationDetectResult {
        public boolean success;
        public String errorMsg;
        public double vocalStartTime;
        public double vocalEndTime;
        public double vocalRate;

        @Override
        public String toString() {
            return "VocalDurationDetectResult{" +
                    "success=" + success +
                    ", errorMsg='" + errorMsg + '\'' +
                    ", vocalStartTime=" + vocalStartTime +
                    ", vocalEndTime=" + vocalEndTime +
                    ", vocalRate=" + vocalRate +
                    '}';
        }
    }

    public interface IVocalDurationDetectCallback {

        void onVocalDurationDetectResult(boolean success, double vocalStartTime, double vocalEndTime, float vocalRate);
    }

}
