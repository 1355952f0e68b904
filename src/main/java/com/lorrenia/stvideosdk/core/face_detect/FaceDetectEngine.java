/*
 * Process-wide start-up gate for face detection: one lazily created instance records the model
 * parameters and runs the native start-up call. setup copies the caller's parameters, so later
 * changes to that object are not seen. It marks the engine ready only after JNICaller returns, and
 * it returns at once on every later call.
 */
package com.lorrenia.stvideosdk.core.face_detect;

import android.content.Context;
import android.text.TextUtils;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.exception.STFaceEngineException;
import com.lorrenia.stvideosdk.core.jni.JNICaller;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FaceDetectEngine {

    /**
     * The holder class is initialised on the first getInstance call, which the JVM does exactly
     * once even with concurrent callers.
     */
    private static class SingletonFactory {
        private static FaceDetectEngine sInstance = new FaceDetectEngine();
    }

    public static FaceDetectEngine getInstance() {
        return SingletonFactory.sInstance;
    }

    private boolean mIsEngineReady = false;

    private FDEngineParam mFDEngineParam = new FDEngineParam();

    private FaceDetectEngine() {
    }


    public void setup(Context context, FDEngineParam engineParam) throws STFaceEngineException {
        if (mIsEngineReady) {
            return;
        }

        // A null or empty path throws IllegalArgumentException before any state changes.
        if (TextUtils.isEmpty(engineParam.getBinaryPath())) {
            throw new IllegalArgumentException("The model path could not be null!");
        }
        mFDEngineParam.cloneParam(engineParam);

        // If this call throws, mIsEngineReady stays false, so a later setup call tries again.
        JNICaller.JNIOnAppStart(APP.INSTANCE.getContext());

        mIsEngineReady = true;

    }

    public FDEngineParam getFDEngineParam() {
        return mFDEngineParam;
    }

    public boolean isEngineReady() {
        return mIsEngineReady;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PathType {
        int INFILE = 0;
        int ASSET = 1;
    }
}
