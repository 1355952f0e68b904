/*
 * Holds shared numeric and string constants: time spans in milliseconds, byte sizes in powers of
 * 1024, intent and bundle keys, and integer codes grouped in nested interfaces for trend feeds and
 * user profile tabs.
 */
package com.lorrenia.starmaker.ffmpeg.util;

public class SMConstants {
    /**
     * All time constants are in milliseconds, and each is computed in long arithmetic through the
     * 1000L factor.
     */
    public static final long TIME_MILLISECOND = 1;
    public static final long TIME_SECOND = 1000L;
    public static final long TIME_MINUTE = 60 * 1000L;
    public static final long TIME_HOUR = 60 * 60 * 1000L;
    /**
     * 60 × 60 × 24 × 1000 = 86,400,000 ms.
     */
    public static final long TIME_DAY = 60 * 60 * 24 * 1000L;
    public static final long TIME_WEEK = 60 * 60 * 24 * 7 * 1000L;
    /**
     * Fifteen minutes, 900,000 ms.
     */
    public static final long TIME_QUARTER = 15 * 60 * 1000L;
    
    //容量
    public static final long SIZE_BYTE = 1L;
    /**
     * Each size unit is 1024 times the one before, so SIZE_PB equals 2^50 bytes, which fits in a
     * long.
     */
    public static final long SIZE_KB = 1024L * SIZE_BYTE;   //1024B
    public static final long SIZE_MB = 1024L * SIZE_KB;     //1024KB
    public static final long SIZE_GB = 1024L * SIZE_MB;     //1024MB
    public static final long SIZE_TB = 1024L * SIZE_GB;     //1024GB
    public static final long SIZE_PB = 1024L * SIZE_TB;      //1024TB
    
    
    public final static String KEY_SOURCENAME = "KEY_SOURCENAME";
    public static final String INTENT_EXTRA_SOURCE = "extra_source";
    
    public interface Trend {
        int LOAD_MORE_BESIDE_NUM = 10; //加载更多提前加载
        int FROM_FOLLOW = 0;
        int FROM_FEATURED = 1;
    }

    public interface UserProfile {
        int CELL_POSTS = 0;
        int CELL_COLLAB = 1;
        int CELL_LIKE_AND_SHARED = 2;
        int CELL_FAVORITES = 3;
        int CELL_SONGS = 4;

        String SOURCE_NATIVE = "local";
        String SOURCE_PLAYED = "Played";
    }
}
