/*
 * Measures the loudness of PCM audio in a native object. Loading the class loads the media core
 * libraries once and runs the static native setup. Each instance creates its own native object in
 * the constructor. Callers then call init with the stream format, feed buffers through
 * processBuffer, read getLoudnessDB, and finally call release. Nonzero native results from init
 * and processBuffer become SMAudioException.
 */
package com.lorrenia.starmaker.utils;

import com.lorrenia.starmaker.audio.exception.SMAudioException;

import java.nio.ByteBuffer;

/**
 * 计算音频的响度电平
 */
public class AudioLoudnessTool {

    private static final int SUCCESS = 0;

    static {
        // The library must be loaded before native_setup, so these two statements must stay in
        // this order.
        AudioUtils.loadMediaCoreLibraryOnce();
        native_setup();
    }

    /**
     * 在native层使用到的对象地址
     */
    private long mNativeContext;


    private native static int native_setup();

    private native int native_create();

    private native int native_init(int sampleRate, int channelCount);

    private native int native_processBuffer(ByteBuffer audioData, int offsetInBytes, int sizeInBytes);

    private native double native_getLoudnessDB();

    private native void native_release();

    public AudioLoudnessTool() {
        native_create();
    }

    /**
     * 初始化
     *
     * @param sampleRate
     *            采样率
     * @param channelCount
     *            声道数
     */
    public void init(int sampleRate, int channelCount) throws SMAudioException {
        int ret = native_init(sampleRate, channelCount);
        // The native error code is carried in the exception, so callers can tell failures apart.
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native init error!");
        }

    }
    /**
     * 处理输入的PCM数据
     *
     * @param audioData
     *            音频数据
     */
    public void processBuffer(ByteBuffer audioData) throws SMAudioException {
        // Only the bytes from position to limit are handed to native code, and nothing here moves
        // the buffer's position, so a caller that reuses the buffer must advance it itself.
        int ret = native_processBuffer(audioData, audioData.position(), audioData.remaining());
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native processBuffer error!");
        }
    }

    /**
     * 获取响度值电平（单位DB），可用于简单比较分贝高低就行了
     *
     * @return 响度值（单位DB）
     */
    public double getLoudnessDB() {
        return native_getLoudnessDB();
    }

    /**
     * 释放资源
     */
    public void release() {
        native_release();
    }
}
