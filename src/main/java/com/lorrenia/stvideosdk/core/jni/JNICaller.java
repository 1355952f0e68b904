/*
 * Static facade over JNI that gives its entry points descriptive names and routes filter changes
 * to observers. Filter enable and argument updates never reach native code here: setFilterEnable
 * and setFilterArgs only notify listeners through the shared static FilterArgChangeObservable and
 * echo the layer id back. JNICheckApp and JNIOnAppStart catch any Throwable from the first native
 * call, such as an UnsatisfiedLinkError before the library is loaded. They then call loadLibraries
 * and retry once, and a second failure propagates. The remaining methods pass arguments and
 * results to JNI unchanged.
 */
package com.lorrenia.stvideosdk.core.jni;

import android.content.Context;
import android.graphics.Bitmap;

import com.lorrenia.stvideosdk.core.filter.FilterArgChangeObservable;
import com.lorrenia.stvideosdk.core.filter.IFilterArgChangeListener;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

public class JNICaller {

    /**
     * One static observable shared by every caller; setFilterEnable and setFilterArgs notify
     * whatever listeners are registered on it when they run.
     */
    private static FilterArgChangeObservable sFilterArgChangeObservable = new FilterArgChangeObservable();

    /**
     * 注册滤镜监听回调
     */
    public static void registerFilterArgChangeListener(IFilterArgChangeListener observer) {
        sFilterArgChangeObservable.registerObserver(observer);
    }

    /**
     * 取消监听滤镜参数调用取到
     */
    public static void unregisterFilterArgChangeListener(IFilterArgChangeListener observer) {
        sFilterArgChangeObservable.unregisterObserver(observer);
    }
    /**
     * An instance is needed because loadLibraries is not static; it is created once, when the
     * class initializes.
     */
    private static final JNI jniInstance;
    static {
        jniInstance = new JNI();
    }

    /**
     * No load-and-retry wrapper here or in the forwarders below, so a Throwable from native code
     * reaches the caller directly.
     */
    public static void setOptionPipe(final ByteBuffer optionPipe) {
        JNI.setOptionPipe(optionPipe);
    }

    public static boolean JNICheckApp(final Context context) {
        try {
            return JNI.checkApp(context);
        } catch (final Throwable t) {
            // The retry sits outside the try, so if the second checkApp also throws, that
            // Throwable propagates to the caller.
            jniInstance.loadLibraries();
            return JNI.checkApp(context);
        }
    }

    public static void JNIOnAppStart(final Context context) {
        try {
            JNI.onAppStart(context);
        } catch (final Throwable t) {
            jniInstance.loadLibraries();
            JNI.onAppStart(context);
        }
    }

    /**
     * Synchronized on the JNICaller class, so this and setFilterArgs never notify at the same
     * time; e.g. setFilterEnable(3, false) notifies and then returns 3.
     */
    public static synchronized int setFilterEnable(final int layerId, final boolean enable) {
        sFilterArgChangeObservable.notifyFilterEnableChanged(layerId,  enable);
        return layerId;
    }

    /**
     * paramIndex and paramValue go to listeners as given, with no range or null check here.
     */
    public static synchronized int setFilterArgs(final int layerId, final int paramIndex, final String paramValue) {
        sFilterArgChangeObservable.notifyFilterArgChanged(layerId,  paramIndex, paramValue);
        return layerId;
    }

    public static void applyStringOption(String str, int param1, int param2, int param3) {
        JNI.s6t1(str, param1, param2, param3);
    }

    public static void applyIntArrayOption(int[] array, int param1, int param2, int param3) {
        JNI.s6t2(array, param1, param2, param3);
    }

    public static void applyObjectOption(Object object) {
        JNI.s6t3(object);
    }

    public static void flushOptions() {
        JNI.s6t4();
    }

    public static String getSdkVersion() {
        return JNI.s6t5();
    }

    public static String getNativeInfo() {
        return JNI.s6t6();
    }

    public static boolean saveBitmapToFd(Bitmap bitmap, int targetWidth,
                                         int targetHeight, int quality, FileDescriptor outfd) {
        return JNI.s6t7(bitmap, targetWidth, targetHeight, quality, outfd);
    }

    public static Bitmap decodeBitmap(byte[] array) {
        return JNI.s6t8(array);
    }


    public static void applyBitmapBlend(Bitmap bitmap, int targetWidth,
                                        int targetHeight, Bitmap blendBitmap) {
        JNI.s6t9(bitmap, targetWidth, targetHeight, blendBitmap);
    }

    public static void releaseBitmap(Bitmap bitmap) {
        JNI.s6t10(bitmap);
    }

    public static Bitmap createBitmap(boolean flag) {
        return JNI.s6t11(flag);
    }

    public static void resetPipeline() {
        JNI.s6t12();
    }

    public static void setScale(float xScale, float yScale) {
        JNI.s7t1(xScale, yScale);
    }

    /**
     * Takes the three planes of a YUV frame separately, each with its own byte size, width and
     * height, and passes them in Y, U, V order to s7t2, returning its int result.
     */
    public static int processFrame (byte[] yChannelBuffer, int yChannelByteSize, int yChannelWidth, int yChannelHeight,
                                    byte[] uChannelBuffer, int uChannelByteSize, int uChannelWidth, int uChannelHeight,
                                    byte[] vChannelBuffer, int vChannelByteSize, int vChannelWidth, int vChannelHeight) {
        return JNI.s7t2(yChannelBuffer, yChannelByteSize, yChannelWidth, yChannelHeight,
                uChannelBuffer, uChannelByteSize, uChannelWidth, uChannelHeight,
                vChannelBuffer, vChannelByteSize, vChannelWidth, vChannelHeight);
    }


}
