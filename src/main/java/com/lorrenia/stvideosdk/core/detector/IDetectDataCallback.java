package com.lorrenia.stvideosdk.core.detector;

import java.nio.ByteBuffer;

/**
 * Receives detection frames. When the camera consumer thread exits it calls onDetectDataStop and
 * then onDetectDataRelease.
 */
public interface IDetectDataCallback {
    /**
     * 图片数据回调
     *
     * @param data        图片数据
     * @param width       图片宽度
     * @param height      图片高度
     * @param imageFormat 图片格式
     * @param orientation 使用手机方向
     */
    void onDetectData(ByteBuffer data, int width, int height, int imageFormat, int orientation);

    /**
     * 数据回调结束
     */
    void onDetectDataStop();

    /**
     * 回调线程结束，在此释放资源
     */
    void onDetectDataRelease();
}
