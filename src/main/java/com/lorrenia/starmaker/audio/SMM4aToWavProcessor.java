/*
 * Runs a native m4a-to-wav conversion. The constructor creates the native context, startProcess
 * checks its arguments and hands both paths and the callback to native code, and release frees the
 * context on a short-lived background thread. Failed argument and context checks raise
 * SMAudioException with code -1, and a non-zero native result is raised with its own code.
 */
package com.lorrenia.starmaker.audio;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.IProcessCallback;
import com.lorrenia.starmaker.utils.AudioUtils;

/**
 * 将m4a转换为wav的处理类
 */
public class SMM4aToWavProcessor {

    static {
        AudioUtils.loadMediaCoreLibraryOnce();
        native_setup();
    }

    /**
     * Handle of the native-side context; zero means none exists.
     */
    private long mNativeContext;

    public SMM4aToWavProcessor() {
        native_create();
    }


    /**
     * 开始
     * @param inputM4aPath m4a文件路径
     * @param outputWavPath 输出wav文件路径
     * @param callback 回调
     * @throws SMAudioException 异常
     */
    public void startProcess(String inputM4aPath, String outputWavPath, IProcessCallback callback) throws SMAudioException {
        if (inputM4aPath == null || inputM4aPath.isEmpty()) {
            throw new SMAudioException(-1, "inputM4aPath is null or empty");
        }
        if (outputWavPath == null || outputWavPath.isEmpty()) {
            throw new SMAudioException(-1, "outputWavPath is null or empty");
        }
        if (callback == null) {
            throw new SMAudioException(-1, "callback is null");
        }
        // A zero handle means no native context exists, so no conversion is attempted.
        if (mNativeContext == 0) {
            throw new SMAudioException(-1, "native context is null");
        }
        int ret = native_startProcess(inputM4aPath, outputWavPath, callback);
        if (ret != 0) {
            throw new SMAudioException(ret, "startProcess failed");
        }
    }


    /**
     * 释放资源
     */
    public void release() {
        // Without a native context there is nothing to free, and no thread is started.
        if (0 == mNativeContext) {
            return;
        }
        new Thread(() -> {
            try {
                // Waits 50 ms before freeing; an interrupted sleep is only printed, and the
                // release still happens.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            native_release();
        }).start();
    }

    private final native int native_create();

    private final static native int native_setup();

    private final native int native_startProcess(String inputM4aPath, String outputWavPath,
                                                 IProcessCallback callback);

    private final native void native_release();
}
