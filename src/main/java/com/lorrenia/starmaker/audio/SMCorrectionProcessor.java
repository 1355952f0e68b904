/*
 * Wraps a native vocal-correction job. init names the vocal to correct, a correction source, an
 * output path and a hook range. setCorrectionConfig passes sentence time spans, hook start times
 * and a type, setCallback registers the listener, and start launches the work. Every native call
 * returns a code, and any non-zero code becomes an SMAudioException carrying it. Through
 * ICancelable, cancel queues a stop and then a release on AsyncTask's default executor, so neither
 * has happened when it returns.
 */
package com.lorrenia.starmaker.audio;

import android.os.AsyncTask;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.parms.ICorrectionCallback;
import com.lorrenia.starmaker.utils.AudioUtils;
import com.lorrenia.starmaker.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能修正类.
 */
public class SMCorrectionProcessor implements ICancelable {

    private final static int SUCCESS = 0;

    /**
     * Handle of the native-side context.
     */
    private long mNativeContext;

    static {
        AudioUtils.loadMediaCoreLibraryOnce();
        native_setup();
    }

    public SMCorrectionProcessor(){
        native_create();
    }

    /**
     * 智能修正初始化参数
     * @param vocalPath 待修正音频路径
     * @param correctionPath 修正音频路径
     * @param outFilePath 输出音频路径
     * @param hookStart 高潮开始位置
     * @param hookEnd 高潮结束位置
     */
    public void init(String vocalPath, String correctionPath, String outFilePath, int hookStart, int hookEnd) throws SMAudioException {
        // Logs the hook bounds and all three paths before the native set-up.
        LogUtil.d("hookStart = "+hookStart+", hookEnd = "+hookEnd+"\nscrVocalPath:"+vocalPath+"\n correctionPath:"+correctionPath+"\n outFilePath:"+outFilePath);
        int ret = native_init(vocalPath, correctionPath, outFilePath, hookStart, hookEnd);
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native init error!");
        }
    }

    public void setCorrectionConfig(List<SMLyricSentBean> sents, int[] hookStarts, int type) throws SMAudioException {
        // A null or empty sentence list is rejected with code -1 before anything reaches native
        // code.
        if (sents == null || sents.size() <=0) {
            throw new SMIllegalArgumentException(-1, "sents list can't be null");
        }
        int len = sents.size();
        // Each sentence becomes a start/end pair, so spans 500–2500 and 3000–4200 give
        // [500,2500,3000,4200] with len 2.
        int[] timeLine = new int[len * 2];
        List<SMLyricSentBean.SMLyricWordBean> keyTimes = new ArrayList<>();
        for (int i = 0; i < len; ++i) {
            SMLyricSentBean sentBean = sents.get(i);

            int startTime = sentBean.getStartTime();
            int endTime = sentBean.getEndTime();

            timeLine[2 * i] = startTime;
            timeLine[2 * i + 1] = endTime;

            // getLine() must return a non-null list for every sentence, because ArrayList.addAll
            // throws NullPointerException on null.
            List<SMLyricSentBean.SMLyricWordBean> lines = sentBean.getLine();
            keyTimes.addAll(lines);
        }

        // hookStarts and type go to native code unchanged; only the sentence list is checked in
        // Java.
        int ret = native_setCorrectionConfig(timeLine, len, hookStarts, type);
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native setCorrectionConfig error!");
        }
    }

    public void setCallback(ICorrectionCallback callback) throws SMAudioException{
        int ret = native_setCallback(callback);
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native setCallback error!");
        }
    }

    /**
     * 开始智能修正.
     */
    public void start() throws SMAudioException {

        int ret = native_start();
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native start error!");
        }
    }

    @Override
    public void cancel() {
        // Stop is queued before release, and AsyncTask's default serial executor keeps that order.
        stop();
        release();
    }

    /**
     * 停止智能修正.
     */
    public void stop() {
        // Returns at once; the native stop runs later on a background thread.
        AsyncTask.execute(() -> native_stop());
    }

    /**
     * 释放资源
     */
    public void release() {
        AsyncTask.execute(() -> native_release());
    }

    private final native int native_create();

    private final static native int native_setup();

    private final native int native_init(String vocalPath, String correctionPath, String outFilePath, int hookStart, int hookEnd);

    private final native int native_setCorrectionConfig(int[] timeLine, int len, int[] times, int type);

    private final native int native_setCallback(ICorrectionCallback callback);

    private final native int native_start();

    private final native int native_stop();

    private final native void native_release();
}
