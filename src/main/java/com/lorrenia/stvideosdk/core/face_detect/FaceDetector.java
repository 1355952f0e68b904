/*
 * Thin Java front for a native face detector. The class initialiser calls native_setup once per
 * class load, each constructor calls native_create, and the remaining methods forward their
 * arguments to native methods. Only two checks happen in Java: init turns a non-zero native result
 * into an STVideoException carrying that code, and detection rejects non-direct buffers. No Java
 * state tracks which calls have already run, so their order is left to the caller.
 */
package com.lorrenia.stvideosdk.core.face_detect;

import com.lorrenia.stvideosdk.core.exception.STVideoException;

import java.nio.ByteBuffer;

public class FaceDetector {

    /**
     * No Java code in this class assigns it after its initial 0.
     */
    private long mNativeContext = 0;

    private static final int SUCCESS = 0;

    public FaceDetector() {
        // The int returned by native_create is discarded.
        native_create();
    }

    public void init(String facePB, int width, int height, int orientation) throws STVideoException {
        int initRet = native_init(facePB, width, height, orientation);
        if (initRet != SUCCESS) {
            throw new STVideoException(initRet, "Init Face Detector Failed!");
        }
    }

    public void setFaceResultManager(long faceResultManager) {
        native_setFaceResultManager(faceResultManager);
    }


    public int detectFaceKeyPoints(ByteBuffer imageData, int imageWidth, int imageHeight, int imageFormat,
                                   int imageOrientation, int[] faceArray, float[] facePointArray,
                                   float[] faceAngleArray, float[] faceRectArray, boolean isNeedRotate, boolean isExactKeyPoint) {
        // Heap-backed buffers return -1 without reaching native code, so callers need
        // ByteBuffer.allocateDirect; a null buffer throws NullPointerException here.
        if (imageData.isDirect()) {
            return native_detectFaceKeyPointsBuffer(imageData, imageWidth, imageHeight, imageFormat,
                    imageOrientation, faceArray, facePointArray, faceAngleArray, faceRectArray, isNeedRotate, isExactKeyPoint);
        } else {
            return -1;
        }
    }


    public void clearDetectedFaces() {
        native_clearDetectedFaces();
    }

    public void release() {
        native_release();
    }

    private final native void native_clearDetectedFaces();

    private final native int native_create();

    private final native int native_init(String modelDir, int width, int height, int orientation);

    private native int native_detectFaceKeyPointsBuffer(ByteBuffer mobileBuffer, int imageWidth, int imageHeight,
                                                        int imageFormat, int imageOrientation, int[] faceArray, float[] facePointArray,
                                                        float[] faceAngleArray, float[] faceRectArray, boolean isNeedRotate, boolean isExactKeyPoint);

    private final native void native_release();

    private final native void native_setFaceResultManager(long manager);

    private final static native int native_setup();

    static {
        native_setup();
    }

}
