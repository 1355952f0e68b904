/*
 * Wraps a native denoiser that reads an audio file and writes a denoised WAV file, reporting
 * through an IProcessCallback. The static block loads the media library once and runs native_setup
 * for the class, and each constructor calls native_create. startProcess validates its arguments
 * and the processor's state, sets a busy flag and starts the native job with a wrapper callback
 * whose onFinish clears that flag, so an instance runs only one job at a time. release marks the
 * instance released and frees the native side on a background executor.
 */
package com.lorrenia.starmaker.audio;

import android.os.AsyncTask;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.IProcessCallback;
import com.lorrenia.starmaker.utils.AudioUtils;

import java.io.File;
import java.io.IOException;

public class SMAudioDenoiseProcessor {
    /**
     * Never assigned in Java code; startProcess refuses to run while it is 0.
     */
    private long mNativeContext;

    /**
     * Level used by the three-argument startProcess; valid levels are 0 through 5.
     */
    private int mDenoiseLevel = 2;

    private static final int SUCCESS = 0;
    private boolean mReleased = false;
    /**
     * Guarded by the instance lock. It is set in startProcess and cleared by onProcessFinish or
     * when native start fails.
     */
    private boolean mProcessing = false;

    static {
        AudioUtils.loadMediaCoreLibraryOnce();
        native_setup();
    }

    public SMAudioDenoiseProcessor() {
        native_create();
    }

    public SMAudioDenoiseProcessor(int denoiseLevel) {
        native_create();
        setDenoiseLevel(denoiseLevel);
    }

    /**
     * Returns this so calls can be chained; throws IllegalArgumentException for levels outside 0
     * to 5, leaving the current level unchanged.
     */
    public synchronized SMAudioDenoiseProcessor setDenoiseLevel(int denoiseLevel) {
        validateDenoiseLevel(denoiseLevel);
        mDenoiseLevel = denoiseLevel;
        return this;
    }

    public synchronized void startProcess(String inputAudioPath, String outputWavPath,
                                          IProcessCallback callback) throws SMAudioException {
        startProcess(inputAudioPath, outputWavPath, mDenoiseLevel, callback);
    }

    public synchronized void startProcess(String inputAudioPath, String outputWavPath, int denoiseLevel,
                                          IProcessCallback callback) throws SMAudioException {
        // Argument checks come before the state checks, so a bad call fails the same way on a
        // released or busy processor.
        validatePath(inputAudioPath,"inputAudioPath");
        validatePath(outputWavPath,"outputWavPath");
        validateDifferentFiles(inputAudioPath,outputWavPath);
        validateDenoiseLevel(denoiseLevel);

        if (callback == null) {
            throw new SMAudioException(-1,"callback is null");
        }

        if (mReleased) {
            throw new SMAudioException(-1,"processor is released");
        }

        if (mNativeContext == 0) {
            throw new SMAudioException(-1,"native context is null");
        }

        if (mProcessing) {
            throw new SMAudioException(-1,"processor is processing");
        }

        // Set before the native call under the instance lock. onProcessFinish is also
        // synchronized, so a finish callback from another thread waits until this method returns.
        mProcessing = true;

        final int err = native_startProcess(inputAudioPath, outputWavPath,
                denoiseLevel, new ProcessCallbackWrapper(callback));

        // A nonzero native result means no job started, so the busy flag is cleared and the native
        // code is carried in the exception.
        if (err != SUCCESS) {
            mProcessing = false;
            throw new SMAudioException(err,"native startProcess error!");
        }
    }

    public synchronized void release() {
        if (!mReleased && mNativeContext != 0) {
            mReleased = true;
            // Runs the native release on AsyncTask's executor, so this returns before the native
            // side is freed; mReleased blocks any later startProcess.
            AsyncTask.execute(this::native_release);
        }
    }

    /**
     * Forwards events to the caller's callback and clears the busy flag when the job finishes.
     */
    private final class ProcessCallbackWrapper implements IProcessCallback {
        private final IProcessCallback callback;

        private ProcessCallbackWrapper(IProcessCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onProgress(int progress) {
            callback.onProgress(progress);
        }

        @Override
        public void onFinish(int errorCode) {
            // finally clears the busy flag even if the caller's onFinish throws.
            try {
                callback.onFinish(errorCode);
            } finally {
                onProcessFinish();
            }
        }
    }

    private synchronized void onProcessFinish() {
        mProcessing = false;
    }

    private static void validatePath(String path, String tip) {
        if (path == null || path.length() == 0) {
            throw new IllegalArgumentException(tip + " is null or empty");
        }
    }

    private static void validateDifferentFiles(String inputPath, String outputPath) throws SMAudioException {
        try {
            // Canonical paths match even when the spelling differs, such as "dir/../a.wav" and
            // "a.wav".
            if (new File(inputPath).getCanonicalPath().equals(new File(outputPath).getCanonicalPath())) {
                throw new SMAudioException(-1, "inputAudioPath and outputWavPath are the same file");
            }
        } catch (IOException e) {
            throw new SMAudioException(-1, "check inputAudioPath and outputWavPath failed", e);
        }
    }

    private static void validateDenoiseLevel(int denoiseLevel) {
        switch (denoiseLevel) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                throw new IllegalArgumentException("Unsupported denoise level: " + denoiseLevel);
        }
    }

    private native int native_create();

    private static native int native_setup();

    private native void native_release();

    private native int native_startProcess(String inputAudioPath, String outputWavPath, int denoiseLevel,
                                           IProcessCallback callback);
}
