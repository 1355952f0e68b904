package com.lorrenia.stvideosdk.core.jni;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

public class JNI {

    /**
     * Called by JNICaller's JNICheckApp and JNIOnAppStart only after their first native call
     * throws, just before the single retry.
     */
    void loadLibraries() {
    }
    public static native void setOptionPipe(final ByteBuffer optionPipe);

    public static native boolean checkApp(final Context context);

    public static native void onAppStart(final Context context);

    public static native void onAppResume(final Context context);

    public static native void onAppPause();

    public static native void onAppDestroy();

    public static void s7t1(float xScale, float yScale) {

    }

    public static void s7t3(byte[] buffer, int width, int height, float alphaPercent) {

    }

    public static void s6t1(String str, int param1, int param2, int param3) {

    }

    public static void s6t2(int[] array, int param1, int param2, int param3) {

    }

    public static void s6t3(Object object) {

    }

    public static void s6t4() {

    }

    /**
     * JNICaller exposes s6t5 and s6t6 unchanged as getSdkVersion and getNativeInfo.
     */
    public static native String s6t5();

    public static native String s6t6();

    public static boolean s6t7(Bitmap bitmap, int targetWidth,
                               int targetHeight, int quality, FileDescriptor outfd) {

        return true;
    }

    public static Bitmap s6t8(byte[] array) {
        return null;
    }

    /**
     * JNICaller exposes the natives s6t9 to s6t12 as applyBitmapBlend, releaseBitmap, createBitmap
     * and resetPipeline, forwarding arguments and results as given.
     */
    public static native void s6t9(Bitmap bitmap, int targetWidth,
                                   int targetHeight, Bitmap blendBitmap);

    public static native void s6t10(Bitmap bitmap);

    public static native Bitmap s6t11(boolean flag);

    public static native void s6t12();

    public static int s7t2(byte[] yArray, int yLength, int yWidth, int yHeight, byte[] uArray,
                           int uLength, int uWidth, int uHeight, byte[] vArray, int vLength,
                           int vWidth, int vHeight) {
        return 0;
    }

    public static native void test3dObjLoader(final String objPath, final String texturePath);
}
