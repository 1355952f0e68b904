/*
 * Drives a native gain-change job that takes a source audio path, an output path and a gain value.
 * Each call forwards to native code and raises a non-zero return code as SMAudioException. init,
 * setCallback and start run synchronously, while stop, release and cancel queue their native work
 * on AsyncTask's default executor and return immediately.
 */
package com.lorrenia.starmaker.audio;

import android.os.AsyncTask;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.ICorrectionCallback;
import com.lorrenia.starmaker.utils.AudioUtils;
import com.lorrenia.starmaker.utils.LogUtil;

/**
 * 改变音频增益的处理类
 */
public class SMAudioGainProcessor {

    private static final int SUCCESS = 0;

    /**
     * Handle of the native-side context.
     */
    private long mNativeContext;

    static {
        AudioUtils.loadMediaCoreLibraryOnce();
        native_setup();
    }

    public SMAudioGainProcessor() {
        native_create();
    }


    /**
     * 初始化，输入原始音频路径、修改后的文件路径和改变的gain值
     * @param srcVocalPath
     * @param correctedPath
     * @param gain
     */
    public void init(String srcVocalPath, String correctedPath, float gain) throws SMAudioException {
        // Logs the gain and both paths before the native set-up, so the inputs of a failing init
        // appear in the log.
        LogUtil.d("gain:"+gain+"\n srcVocalPath:"+srcVocalPath+"\n outFilePath:"+correctedPath);
        int ret = native_init(srcVocalPath, correctedPath, gain);
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native init error!");
        }
    }

    public void setCallback(ICorrectionCallback callback) throws SMAudioException {
        int ret = native_setCallback(callback);
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native setCallback error!");
        }
    }

    public void start() throws SMAudioException {
        // Runs synchronously; a non-zero native result becomes an SMAudioException carrying that
        // code.
        int ret = native_start();
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native start error!");
        }
    }

    public void cancel() {
        // Queues a stop task, a release task, then one task doing both; AsyncTask's default serial
        // executor runs them in that order after cancel has returned.
        stop();
        release();
        AsyncTask.execute(() -> {
            native_stop();
            native_release();
        });
    }

    public void stop() {
        AsyncTask.execute(() -> native_stop());
    }

    public void release() {
        AsyncTask.execute(() -> native_release());
    }

    private final native int native_create();

    private final static native int native_setup();

    private final native int native_init(String srcVocalPath, String correctedPath, float gain);

    private final native int native_setCallback(ICorrectionCallback callback);

    private final native int native_start();

    private final native int native_stop();

    private final native void native_release();
}
