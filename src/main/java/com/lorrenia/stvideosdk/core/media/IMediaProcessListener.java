package com.lorrenia.stvideosdk.core.media;

import android.graphics.Bitmap;

import com.lorrenia.stvideosdk.core.exception.STVideoException;

import java.util.List;

/**
 * 视频处理进度监听
 */
public interface IMediaProcessListener {

    /**
     * 处理进度
     *
     * @param progress
     */
    void onProgress(int progress);


    /**
     * 处理完成
     *
     * @param isCancel
     */
    void onFinish(boolean isCancel);


    /**
     * 处理异常
     *
     * @param e
     */
    void onError(STVideoException e);

    /**
     * 输出的 bitmap 序列
     *
     * @param bitmap
     */
    default void onOutputBitmapList(List<Bitmap> bitmap) {

    }
}
