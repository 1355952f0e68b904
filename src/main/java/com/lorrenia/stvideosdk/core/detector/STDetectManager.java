/*
 * Wraps a native face detection engine: init creates a native instance, which is then configured
 * with models and callbacks, fed images, and freed by release. The constructor runs the app-wide
 * JNI start hook for the first instance, tracked by a static flag. setupModel rewrites model paths
 * so they carry the prefix that matches their path type before handing them to native code. It
 * turns a nonzero native result into an STVideoException.
 */
package com.lorrenia.stvideosdk.core.detector;

import android.text.TextUtils;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.jni.IActionDetectCallback;
import com.lorrenia.stvideosdk.core.jni.IFaceParamCallback;
import com.lorrenia.stvideosdk.core.jni.JNICaller;

import java.nio.ByteBuffer;

public class STDetectManager {
    /**
     * Handle to the native instance. Java code here only writes 0 to it, so a nonzero value comes
     * from the native side, and init uses that to judge success.
     */
    private long mNativeInstance;
    /**
     * Static, so every instance built after the first one that set it skips the JNI start hook.
     */
    private static boolean mIsEngineReady = false;

    public STDetectManager() {
        if (!mIsEngineReady) {
            JNICaller.JNIOnAppStart(APP.INSTANCE.getContext());
            mIsEngineReady = true;
        }
    }

    public boolean init(int maxDetectFaceNum,int detectConfig) {
        nativeInit(maxDetectFaceNum,detectConfig);
        // The int returned by nativeInit is ignored; success means mNativeInstance became nonzero.
        return mNativeInstance != 0;
    }

    public void release() {
        // Zeroing the handle makes a second release call do nothing.
        if (mNativeInstance != 0) {
            nativeRelease();
            mNativeInstance = 0;
        }
    }

    public void setupModel(STDetectorParam detectorParam) throws STVideoException {
        if (detectorParam == null) {
            throw new STVideoException(-1,
                "Call setupModel failed, detectorParam not be null!");
        }
        //人脸检测模型不处理路径前缀
        if (detectorParam.getModelType() != STDetectorParam.ModelType.FACE_DETECT &&
                detectorParam.getModelType() != STDetectorParam.ModelType.FACE_DETECT_BY_IMAGE) {
            // Paths are rewritten for every model type except FACE_DETECT and
            // FACE_DETECT_BY_IMAGE, whose paths reach native code as given.
            String binaryPath = detectorParam.getBinaryPath();
            String subBinaryPath = detectorParam.getSubBinaryPath();
            if (detectorParam.getPathType() == STDetectorParam.PathType.ASSET && !binaryPath.startsWith("assets://")) {
                binaryPath = "assets://" + binaryPath;
                detectorParam.setBinaryPath(binaryPath);
            }
            if (detectorParam.getPathType() == STDetectorParam.PathType.INFILE && !binaryPath.startsWith("exfile://")) {
                detectorParam.setBinaryPath("exfile://" + binaryPath);
            }
            // The sub path is optional; a null or empty sub path passes through without a prefix.
            if (detectorParam.getPathType() == STDetectorParam.PathType.ASSET//处理子目录路径
                    && !TextUtils.isEmpty(subBinaryPath)
                    && !subBinaryPath.startsWith("assets://")) {
                subBinaryPath = "assets://" + subBinaryPath;
                detectorParam.setSubBinaryPath(subBinaryPath);
            }
            if (detectorParam.getPathType() == STDetectorParam.PathType.INFILE
                    && !TextUtils.isEmpty(subBinaryPath)
                    && !subBinaryPath.startsWith("exfile://")) {
                detectorParam.setSubBinaryPath("exfile://" + subBinaryPath);
            }
        }
        // Reads the paths back from the param, so the prefixed values set above are the ones sent.
        int errorCode = nativeSetupModel(detectorParam.getModelType(), detectorParam.getPathType(), detectorParam.getBinaryPath(), detectorParam.getSubBinaryPath());
        if (errorCode != 0) {
            throw new STVideoException(errorCode, String.format("Call setupModel modelType: %d Failed!", detectorParam.getModelType()));
        }
    }

    public void setDetectActionCallback(IActionDetectCallback callback) {
        native_setDetectActionCallback(callback);
    }

    public void setFaceParamCallback(IFaceParamCallback callback) {
        native_setFaceParamCallback(callback);
    }

    public void setCustomParams(int paramType, int faceId, double[] customParams) {
        native_setCustomParams(paramType, faceId, customParams);
    }

    public void processImageToDetect(ByteBuffer buffer, int imageWidth, int imageHeight, int pixelFormat, int needFaceDetect, int[] texId, int imageType) {
        // texId must not be null, since its length is passed as the texture count. needFaceDetect
        // fills the native parameter named rotation.
        nativeProcessImageToDetect(buffer, imageWidth, imageHeight, pixelFormat, needFaceDetect, texId, texId.length, imageType);
    }

    private native int nativeInit(int maxDetectFaceNum,int detectConfig);
    private native void nativeRelease();
    private native int nativeSetupModel(int type, int pathType, String path, String subPath);
    private native void native_setDetectActionCallback(IActionDetectCallback callback);
    private native void native_setFaceParamCallback(IFaceParamCallback callback);
    private native void native_setCustomParams(int paramType, int faceId, double[] customParams);
    private native int nativeProcessImageToDetect(ByteBuffer imageData, int imageWidth, int imageHeight, int fmt, int rotation,
                                                  int[] textureId, int textureNums, int imageMode);
}
