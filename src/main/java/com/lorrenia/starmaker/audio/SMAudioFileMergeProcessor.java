/*
 * Wraps a native engine that merges two audio sources into one output file, with the native
 * context created in the constructor as the state every call shares. Each public call forwards to
 * a native method and raises any non-zero return code as an SMAudioException carrying that code.
 * Set-up is split into init, setProcessConfig for the time line and setProcessCallback, ahead of
 * start. cancel and release hand their native work to AsyncTask's default executor and return at
 * once, and getMergeAudioLoudnessDB reads a loudness value from the native side.
 */
package com.lorrenia.starmaker.audio;

import android.os.AsyncTask;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.parms.IProcessCallback;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;
import com.lorrenia.starmaker.audio.parms.SMTimeLineBean;
import com.lorrenia.starmaker.utils.AudioUtils;

import java.util.List;

/**
 * 合并两个音轨
 */

public class SMAudioFileMergeProcessor {

    /**
     * Handle of the native-side context; getMergeAudioLoudnessDB treats zero as no context and
     * skips the native call.
     */
    private long mNativeContext;

    /**
     * Native success code; any other value returned by a native call is raised as SMAudioException
     * with that value attached.
     */
    private final int SUCCESS = 0;

    static {
        // The library has to be loaded before native_setup, otherwise the static native call
        // cannot be linked and class initialisation fails.
        AudioUtils.loadMediaCoreLibraryOnce();
        native_setup();
    }

    public SMAudioFileMergeProcessor() {
        // The return code of native_create is not checked here.
        native_create();
    }

    /**
     * 初始化方法.
     * @param firstAudioSourceParam
     * @param secondAudioSourceParam
     * @param dstFile
     * @param samplerate 音频采样率
     * @param channelCount 音频通道数
     * @throws SMAudioException
     */
    public void init(SMSourceParam firstAudioSourceParam,
                     SMSourceParam secondAudioSourceParam,
                     String dstFile,
                     int samplerate,
                     int channelCount
                     ) throws SMAudioException {
        // Same as the seven-argument overload, with 0 passed for both bitrate and outType.
        int ret = native_init(firstAudioSourceParam, secondAudioSourceParam, dstFile, samplerate, channelCount, 0, 0);
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native init error!");
        }
    }

    /**
     * 初始化方法.
     * @param firstAudioSourceParam
     * @param secondAudioSourceParam
     * @param dstFile
     * @param samplerate
     * @param channelCount
     * @param bitrate
     * @param outType
     * @throws SMAudioException
     */
    public void init(SMSourceParam firstAudioSourceParam,
                     SMSourceParam secondAudioSourceParam,
                     String dstFile,
                     int samplerate,
                     int channelCount,
                     int bitrate,
                     int outType
                     ) throws SMAudioException {
        int ret = native_init(firstAudioSourceParam, secondAudioSourceParam, dstFile,
                samplerate, channelCount, bitrate, outType);
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native init error!");
        }
    }

    /**
     * 设置合并音轨对应的时间线
     * @param timeLineBeanList
     * @throws SMAudioException
     */
    public void setProcessConfig(List<SMTimeLineBean> timeLineBeanList) throws SMAudioException {
        // A null or empty list is rejected with code -1 before anything reaches native code.
        if (timeLineBeanList == null || timeLineBeanList.size() <= 0) {
            throw new SMIllegalArgumentException(-1, "timeLineBeanList list can't be null");
        }

        int len = timeLineBeanList.size();
        // Flattens the beans into start/end pairs: (0,1000) and (2000,3000) become
        // [0,1000,2000,3000] with len 2, so native code gets both the array and the pair count.
        int[] timeLine = new int[len * 2];
        for (int i = 0; i < len; ++i) {
            SMTimeLineBean timeLineBean  = timeLineBeanList.get(i);

            int startTime = timeLineBean.getStartTime();
            int endTime = timeLineBean.getEndTime();

            timeLine[2 * i] = startTime;
            timeLine[2 * i + 1] = endTime;
        }

        int ret = native_setProcessConfig(timeLine, len);
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native setDuetConfig error!");
        }
    }

	/**
     * 设置事件回调
     * @param callback
     */
    public void setProcessCallback(IProcessCallback callback) throws SMAudioException {
        int ret = native_setProcessCallback(callback);
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native setCallback error!");
        }
    }

    /**
     * 开始合并音轨
     */
    public void start() throws SMAudioException {
        int ret = native_start();
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native start error!");
        }
    }

    public void cancel() {
        // Stop and release run in one background task, stop first, so cancel returns before either
        // has finished.
        AsyncTask.execute(() -> {
            native_stop();
            native_release();
        });
    }

    /**
     * 获得响度值.
     * @return
     */
    public double getMergeAudioLoudnessDB() {
        // Without a native context the method returns the fixed value -14.57 instead of calling
        // into native code.
        if (mNativeContext == 0) {
            return -14.57;
        }
        return native_getMergeAudioLoudnessDB();
    }

    /**
     * 释放资源
     */
    public void release() {
        // Only the native side is released, in the background; mNativeContext is not changed by
        // this Java method.
        AsyncTask.execute(this::native_release);
    }

    private native  int native_create();

    private static native int native_setup();

    private native int native_init(SMSourceParam firstAudioSourceParam,
                                SMSourceParam secondAudioSourceParam, String dstFile,
                                int samplerate, int channelCount, int bitrate, int outType);

    private native int native_setProcessConfig(int[] timeLine, int len);

    private native int native_setProcessCallback(IProcessCallback callback);

    private native int native_start();

    private native double native_getMergeAudioLoudnessDB();

    private native int native_stop();

    private native void native_release();
}
