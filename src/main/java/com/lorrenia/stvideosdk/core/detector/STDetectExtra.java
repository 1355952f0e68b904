/*
 * Holds a flag telling whether face detection has stopped; reset clears it.
 */
package com.lorrenia.stvideosdk.core.detector;

/**
 * 检测过程中的额外参数控制
 */

public class STDetectExtra {
    public boolean isDetectStopped;//是否已经停止了人脸检测

    public void reset(){
        isDetectStopped = false;
    }
}
