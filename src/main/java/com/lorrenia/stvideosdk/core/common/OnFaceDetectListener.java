/*
 * Callback that receives the face data and the detection image for a frame.
 */
package com.lorrenia.stvideosdk.core.common;

import com.lorrenia.stvideosdk.core.face_detect.STDetectImage;
import com.lorrenia.stvideosdk.core.face_detect.STFaceData;

public interface OnFaceDetectListener {
    void onFaceDetect(STFaceData stFaceData, STDetectImage detectImage);
}
