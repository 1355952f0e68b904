/*
 * Holds a native pitch-and-volume analyzer. The static block loads the native library and runs
 * native_setup, the constructor creates the native instance, and setPitchVolumeCallback registers
 * a callback with it. The native handle is returned as a long by
 * getVocalGetPitchVolumeUtilNativeInstance.
 */
package com.lorrenia.starmaker.audio;

import android.os.AsyncTask;

import com.lorrenia.starmaker.audio.callback.IPitchVolumeCallback;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.utils.AudioUtils;

public class SMVocalGetPitchVolumeUtil {

    private static final String TAG = SMVocalGetPitchVolumeUtil.class.getSimpleName();

    private long mNativeContext;

    static {
        AudioUtils.loadMediaCoreLibraryOnce();
        native_setup();
    }

    public SMVocalGetPitchVolumeUtil() {
        native_create();
    }

    public void setPitchVolumeCallback(IPitchVolumeCallback callback) throws SMAudioException {
        // Any nonzero native return code is raised as an SMAudioException that carries that code.
        int error = native_set_pitch_volume_callback(callback);
        if (error != 0) {
            throw new SMAudioException(error, "setPitchVolumeCallback error!");
        }
    }


    public long getVocalGetPitchVolumeUtilNativeInstance() {
        return mNativeContext;
    }

    public void release() {
        AsyncTask.execute(this::native_release);
    }

    private static native int native_setup();

    private native int native_create();

    private native void native_release();

    private native int native_set_pitch_volume_callback(IPitchVolumeCallback callback);
}
