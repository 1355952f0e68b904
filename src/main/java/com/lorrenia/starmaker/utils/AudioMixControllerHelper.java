/*
 * Wraps a native object that computes vocal and accompaniment gains and a mix decay value. Loading
 * the class loads the media core libraries once and runs native setup. Each instance creates its
 * native object in the constructor. It is then set up with a fade-in end and a fade-out start,
 * queried by type, and freed with release.
 */
package com.lorrenia.starmaker.utils;

/**
 * 混音控制帮助类，封装 native 层的人声/伴奏增益计算
 */
public class AudioMixControllerHelper {

    private static final int SUCCESS = 0;

    static {
        AudioUtils.loadMediaCoreLibraryOnce();
        // native_setup needs the library loaded on the line above, so the order must stay.
        native_setup();
    }

    /**
     * 在native层使用到的对象地址
     */
    private long mNativeContext;


    private native static int native_setup();

    private native int native_create();

    private native int native_init(double fadeInEnd, double fadeOutStart);

    private native double native_getVocalGain(int type);

    private native double native_getAccompanyGain(int type);

    private native double native_getMixDecay();

    private native void native_release();

    public AudioMixControllerHelper() {
        native_create();
    }

    /**
     * 初始化
     */
    public void init(double fadeInEnd, double fadeOutStart) {
        // The native result code is not checked, so a failed init raises no error here.
        native_init(fadeInEnd, fadeOutStart);
    }

    /**
     * 获取人声增益
     */
    public double getVocalGain(int type) {
        return native_getVocalGain(type);
    }

    /**
     * 获取伴奏增益
     */
    public double getAccompanyGain(int type) {
        return native_getAccompanyGain(type);
    }

    /**
     * 获取混音衰减值
     */
    public double getMixDecay() {
        return native_getMixDecay();
    }

    /**
     * 释放资源
     */
    public void release() {
        native_release();
    }

}
