package com.lorrenia.starmaker.common;

/**
 * Single-method listener that receives progress as an int.
 */
public interface ProgressCallback {
    /**
     * 进度回调
     * @param progress 当前进度
     */
    void onProgress(int progress);
}
