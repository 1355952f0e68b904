/*
 * Declares the callback interface for detection outcomes, along with int codes for results and
 * detector ids. Detection reports carry begin and end timestamps. Error reports carry a type and
 * the detector's id.
 */
package com.lorrenia.detector;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.List;
import java.util.Queue;

public interface ISafetyReviewDetectorCallback {
    /**
     * Zero marks a normal result, and the other result codes run from 101 to 107.
     */
    public static int ST_LIVE_SAFE_DETECTOR_RESULT_IS_NORMAL = 0;
    public static int ST_LIVE_SAFE_DETECTOR_RESULT_IS_SOLID_COLOR = 101;
    public static int ST_LIVE_SAFE_DETECTOR_RESULT_BROADCAST_IS_STILLNESS = 102;

    public static int ST_LIVE_SAFE_DETECTOR_RESULT_BROADCAST_IS_NO_FACE = 103;
    public static int ST_LIVE_SAFE_DETECTOR_RESULT_IS_NO_FACE = 104;
    public static int ST_LIVE_SAFE_DETECTOR_RESULT_FACE_IS_STILLNESS = 105;
    public static int ST_LIVE_SAFE_DETECTOR_RESULT_VOCAL_IS_NORMAL = 106;
    public static int ST_LIVE_SAFE_DETECTOR_RESULT_VOCAL_MUTE = 107;

    /**
     * Interface fields are implicitly public static final, so this id is a constant like the ones
     * below.
     */
    static int ST_LIVE_SAFE_VOCAL_DETECTOR_ID = 2;

    public static final int ST_LIVE_SAFE_SOLID_COLOR_DETECTOR_ID = 0;
    public static final int ST_LIVE_SAFE_FACE_DETECTOR_ID = 1;
    public static final int ST_LIVE_SAFE_EMPTY_BROADCAST_DETECTOR_ID = 3;
    public static final int ST_LIVE_SAFE_DETECTOR_VOCAL_CALLBACK_INSTANCE = 10001;

    /**
     * Receives Integer and String pairs naming the resources to download.
     */
    void onPrepareResource(List<Pair<Integer, String>> needDownloadList);

    /**
     * 检测出错回调
     */
    void onErrorCallback(int type, int detectorId);

    /**
     * Delivers a result type and reason with a Queue of Bitmaps and the detection time span.
     */
    void onDetectCallback(int type, int reason, Queue<Bitmap> queue, long beginDetectTime, long endDetectTime);

    void onDetectEmptyLiveTime(long beginDetectTime, long endDetectTime);

    void onDetectTimeFinish(long detectTime);
}
