/*
 * Wraps a native duet job that combines two audio tracks into one output file, taking a mix range
 * in init and a time line in setDuetConfig. Each call forwards to native code and raises a
 * non-zero return code as SMAudioException. The native context made in the constructor is shared
 * by all calls. cancel and release queue their native work on AsyncTask's default executor and
 * return before it runs.
 */
package com.lorrenia.starmaker.audio;

import android.os.AsyncTask;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.parms.IProcessCallback;
import com.lorrenia.starmaker.audio.parms.SMTimeLineBean;
import com.lorrenia.starmaker.utils.AudioUtils;

import java.util.List;

/**
 * 合唱处理类
 */
public class SMDuetFileProcessor {

    private static final int SUCCESS = 0;

    /**
     * Handle of the native-side context.
     */
    private long mNativeContext;

    static {
        AudioUtils.loadMediaCoreLibraryOnce();
        native_setup();
    }

    public SMDuetFileProcessor() {
        native_create();
    }


    /**
     * 初始化，输入第一个音轨和第二个音轨的路径及输出路径
     * @param firstAudioPath 第一个待处理音轨
     * @param secondAudioPath 第二个待处理音轨
     * @param outFilePath 输出路径
     */
    public void init(String firstAudioPath, String secondAudioPath, String outFilePath, int mixStart,
                     int mixEnd) throws SMAudioException {
        // mixStart and mixEnd go to native code unchanged; neither the paths nor the bounds are
        // checked in Java.
        int ret = native_init(firstAudioPath, secondAudioPath, outFilePath, mixStart, mixEnd);
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native init error!");
        }
    }

    /**
     * 设置合唱配置（时间线）
     * @param timeLineBeanList
     * @throws SMAudioException
     */
    public void setDuetConfig(List<SMTimeLineBean> timeLineBeanList) throws SMAudioException{
        // A null or empty list is rejected with code -1 before anything reaches native code.
        if (timeLineBeanList == null || timeLineBeanList.size() <=0) {
            throw new SMIllegalArgumentException(-1, "timeLineBeanList list can't be null");
        }

        int len = timeLineBeanList.size();
        // Flattens the spans into start/end pairs, so (1000,5000) and (8000,9000) give
        // [1000,5000,8000,9000] with len 2.
        int[] timeLine = new int[len * 2];
        for (int i = 0; i < len; ++i) {
            SMTimeLineBean timeLineBean  = timeLineBeanList.get(i);

            int startTime = timeLineBean.getStartTime();
            int endTime = timeLineBean.getEndTime();

            timeLine[2 * i] = startTime;
            timeLine[2 * i + 1] = endTime;
        }

        int ret = native_setDuetConfig(timeLine, len);
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native setDuetConfig error!");
        }
    }

    /**
     * 设置合唱处理事件回调
     * @param callback
     */
    public void setProcessCallback(IProcessCallback callback) throws SMAudioException {
        int ret = native_setProcessCallback(callback);
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native setCallback error!");
        }
    }


    /**
     * 开始合唱
     */
    public void start() throws SMAudioException{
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

    public void release() {
        // Queues only the native release; no stop is issued here.
        AsyncTask.execute(this::native_release);
    }


    private native int native_create();

    private static native int native_setup();

    private native int native_init(String firstAudioPath, String secondAudioPath, String outFilePath, int mixStart, int mixEnd);

    private native int native_setDuetConfig(int[] timeLine, int len);

    private native int native_setProcessCallback(IProcessCallback callback);

    private native int native_start();

    private native int native_stop();

    private native void native_release();
}
