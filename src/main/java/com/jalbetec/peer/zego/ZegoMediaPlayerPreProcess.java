/*
 * Owns one native media player processor, keeps the id from nativeCreateMediaPlayerProcess and
 * passes that id to each native call: effect selection, plus setting and clearing play callbacks
 * and file readers by index.
 */
package com.jalbetec.peer.zego;

import android.util.Log;

import com.lorrenia.starmaker.audio.parms.effect.AEParam;

class ZegoMediaPlayerPreProcess {
    private static final String TAG = "ZegoMediaPlayerProcess";

    /**
     * 0 means there is no native instance; every public method checks it, so calls after
     * deleteInstanceId do nothing.
     */
    private long instanceId = 0;

    ZegoMediaPlayerPreProcess() {
        instanceId = nativeCreateMediaPlayerProcess();
        Log.d(TAG,"ZegoMediaPlayerPreProcess instanceId: "+instanceId);
    }

    private native long nativeCreateMediaPlayerProcess();

    public void deleteInstanceId() {
        if (instanceId != 0) {
            // The id is cleared after the native delete, so a second call does not repeat it.
            deleteInstanceId(instanceId);
            instanceId = 0;
        }
    }

    private native void deleteInstanceId(long engineId);

    public void onFxSelect(int index, AEParam aeParam) {
        if (instanceId != 0) {
            onFxSelect(instanceId, index, aeParam);
        }
    }

    private native void onFxSelect(long engineId,int index, AEParam aeParam);

    /**
     * Each public method has a private native overload of the same name that takes the id as its
     * first argument.
     */
    public void setAudioPlayCallbackIndex(int index) {
        if (instanceId != 0) {
            setAudioPlayCallbackIndex(instanceId, index);
        }
    }

    private native void setAudioPlayCallbackIndex(long engineId, int index);

    public void cleanAudioPlayCallbackIndex(int index) {
        if (instanceId != 0) {
            cleanAudioPlayCallbackIndex(instanceId, index);
        }
    }

    private native void cleanAudioPlayCallbackIndex(long engineId, int index);

    public void setMediaPlayerFileReaderIndex(int index) {
        if (instanceId != 0) {
            setMediaPlayerFileReaderIndex(instanceId, index);
        }
    }

    private native void setMediaPlayerFileReaderIndex(long engineId, int index);

    public void cleanMediaPlayerFileReaderIndex(int index) {
        if (instanceId != 0) {
            cleanMediaPlayerFileReaderIndex(instanceId, index);
        }
    }

    private native void cleanMediaPlayerFileReaderIndex(long engineId, int index);

}
