package com.lorrenia.stvideosdk.core.common;

import android.graphics.Rect;

/**
 * Description : 当有处理后的帧可用
 *
 */
public interface OnProcessedFrameAvailableListener {
    /**
     * 处理后帧可用
     *
     * @param processedTextureId    处理后的纹理id
     * @param videoWidth            宽度
     * @param videoHeight           高度
     * @param faceKeyPointNumPerFace 单张人脸关键点数
     * @param faceKeyPoints         人脸信息
     * @param timestampMs           时间戳
     */
    void onFrameAvailable(int processedTextureId, int videoWidth, int videoHeight, int faceKeyPointNumPerFace, Rect[] faceKeyPoints, long timestampMs);
}
