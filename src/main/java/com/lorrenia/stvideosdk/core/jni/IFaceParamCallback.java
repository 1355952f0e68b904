package com.lorrenia.stvideosdk.core.jni;

/**
 * Face box and head angles from the native detector.
 */
public interface IFaceParamCallback {
    void onFaceParam(int curFaceNum, float left, float top, float right, float bottom,
                     float pitch, float yaw, float roll);
}
