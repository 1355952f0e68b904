package com.lorrenia.detector;

/**
 * Callback that the native detector core calls; STCommonDetectorManager hands it over with
 * nativeSetDetectorCallback.
 */
public interface ICommonDetectorCallback {

    void onDetectCallback(int type, int result, long startTime, long endTime);

    void onDetectEmptyLiveTime(long startTime, long endTime);

    void onErrorCallback(int errorType, int errorCode);

    void onDetectTimeFinish(long totalTime);
}
