package com.lorrenia.starmaker.avrecord;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.lorrenia.starmaker.avrecord";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10233;
    public static final String VERSION_NAME = "1.2.33";

    //GIT哈希
    public static final String GIT_COMMIT_HASH = "";

    //当前编译日期时间
    public static final String PRODUCER_DATE_TIME = "2026-06-12 15:54:55";


}
