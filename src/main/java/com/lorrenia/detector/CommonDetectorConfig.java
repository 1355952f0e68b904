/*
 * Describes detector settings as classes that Gson maps from JSON. A top-level object holds a list
 * of chain nodes plus global flags and timings. Each node carries its id, name, source path,
 * follow-up ids, time windows and optional image size or audio parameters.
 */
package com.lorrenia.detector;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CommonDetectorConfig {
    /**
     * These values match the solid-color and face detector ids declared in
     * ISafetyReviewDetectorCallback.
     */
    public final static int SOLID_COLOR_DETECTOR_ID = 0;
    public final static int FACE_DETECTOR_ID = 1;
    public static class TimeWindow {
        @SerializedName("time")
        public int time;
        @SerializedName("window_length")
        public int windowLength;
    }

    public static class NodeConfig {
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        @SerializedName("source_path")
        public String sourcePath;

        @SerializedName("next_ids")
        public ArrayList<Integer> nextIds;

        @SerializedName("async")
        public int async;

        @SerializedName("min_bad_rate")
        public float minBadRate;

        /**
         * These four fields carry no SerializedName, so under Gson's default naming they read the
         * JSON keys width, height, audioParam and isAudioConfig.
         */
        public int width;
        public int height;
        public AudioParam audioParam;

        @SerializedName("file_type")
        public int fileType;

        public boolean isAudioConfig;
        @SerializedName("max_sliding_window_length_list")
        public ArrayList<TimeWindow> maxSlidingWindowLengthList;
        @SerializedName("need_source")
        public int needSource;
    }
    public static class AudioParam{
        public int sampleRate;
        public int bufferSize;
        public int channel;
    }

    @SerializedName("chains")
    public ArrayList<NodeConfig> chains;
    /**
     * This field keeps "1.0" when the JSON omits version, because Gson can build the class through
     * its default constructor.
     */
    @SerializedName("version")
    public String version = "1.0";

    @SerializedName("enable_save_image")
    public int enableSaveImage;

    @SerializedName("cold_time")
    public int coldTime;

    @SerializedName("image_queue_size")
    public int imageQueueSize;

    @SerializedName("detect_time_interval")
    public int detectTimeInterval;
}
