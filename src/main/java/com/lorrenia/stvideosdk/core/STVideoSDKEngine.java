/*
 * Process-wide singleton that sets up the face-detect engine once and reports fixed maximum
 * supported versions for filters, multiple-video templates and props.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.util.Log;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.face_detect.FDEngineParam;
import com.lorrenia.stvideosdk.core.face_detect.FaceDetectEngine;
import com.lorrenia.stvideosdk.core.utils.Logger;

public class STVideoSDKEngine {

    /**
     * 视频SDK版本号
     */
    public static final String VERSION_NAME = "2.1.49";

    /**
     * Set only after FaceDetectEngine setup returns, so a setup that throws leaves it false and a
     * later call tries again.
     */
    private volatile boolean isResourcesReady = false;

    private STVideoSDKEngine() {
        Log.e("STVideoSDKEngine", String.format("--->VERSION: %s\n--->commit: %s\n--->PRODUCER_DATE_TIME: %s", VERSION_NAME, "", "2026-06-01 15:08:13"));
    }


    private static class SingletonFactory {
        /**
         * Created when the holder class is first initialized, on the first getInstance call, and
         * shared by every later call.
         */
        private static STVideoSDKEngine sInstance = new STVideoSDKEngine();
    }

    public static STVideoSDKEngine getInstance() {
        return SingletonFactory.sInstance;
    }

    public boolean isResourcesReady() {
        return isResourcesReady;
    }

    /**
     * 默认场景，使用默认的人脸模型路径
     */
    public void prepareResource(Context context) throws STVideoException {
        if (isResourcesReady) {
            return;
        }
        // Uses a default model path with path type 1 and delegates to the two-argument overload.
        prepareResource(context, FDEngineParam.build().setBinaryPath("face/faceModel.bin").setPathType(1));
    }

    /**
     * 更加灵活的配置
     */
    public void prepareResource(Context context, FDEngineParam param) throws STVideoException {
        if (isResourcesReady)
            return;
        // The context is stored in APP before the engine is set up.
        APP.INSTANCE.setContext(context);
        Logger.e("prepareResource()--->>> setup engine");
        FaceDetectEngine.getInstance().setup(context,param);
        isResourcesReady = true;
        Logger.e("prepareResource()--->>> setup engine success");
    }

    /**
     * 获取滤镜支持的最高版本号
     */
    public float getMaxSupportVersionOfFilter(int evaTypes) {
        // Types 6, 8, 9 and 11 give 2.4; any other type gives 1.0.
        switch (evaTypes) {
            case 6:
            case 11:
            case 8:
            case 9:
                return 2.4F;
            default:
                return 1.0F;
        }
    }

    /**
     * 多视频模板支持的最高版本号
     */
    public float getMaxSupportVersionOfMultipleVideoTemplate() {
       return 2.0F;
    }

    /**
     * 获取道具支持的最高版本号
     */
    @Deprecated
    public float getMaxSupportVersionOfProps() {
        // Returns 2.4 regardless of resource type; the overload below distinguishes types.
        return 2.4F;
    }

    public float getMaxSupportVersionOfProps(int resType) {
        // Types 1, 4 and 5 give 2.4, type 3 gives 2.0, and others give 1.0.
        switch (resType) {
            case 1:
                return 2.4F;
            case 3:
                return 2.0F;
            case 4:
            case 5:
                return 2.4F;
            default:
                return 1.0F;
        }
    }


}
