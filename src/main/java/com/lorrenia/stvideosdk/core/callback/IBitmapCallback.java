package com.lorrenia.stvideosdk.core.callback;

import android.graphics.Bitmap;

/**
 * Callers pass the size they will draw at; the returned bitmap is expected to fit it.
 */
public interface IBitmapCallback {

    /**
     * 按目标尺寸加载图片
     *
     * @param targetWidth  目标宽度
     * @param targetHeight 目标高度
     * @return Bitmap 返回合适的图片大小
     */
    Bitmap loadBitmap(int targetWidth, int targetHeight);
}
