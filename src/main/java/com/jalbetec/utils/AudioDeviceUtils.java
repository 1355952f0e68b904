/*
 * Thin wrappers over the system AudioManager that read or set the audio mode and route output
 * between speakerphone and wired headset. The methods that take a context fetch the service from
 * it afresh and do nothing when the service is unavailable.
 */
package com.jalbetec.utils;

import android.content.Context;
import android.media.AudioManager;

import com.jalbetec.log.AMSLog;

public class AudioDeviceUtils {

    /**
     * Returns -1 when the context or the AudioManager is null, otherwise the current mode.
     */
    public static int getAudioMode(final Context context) {
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null){
                return audioManager.getMode();
            }
        }
        return -1;
    }

    /**
     * Sets the mode first. It then turns the speakerphone on unless a wired headset reports as
     * connected, in which case the speakerphone is turned off.
     */
    public static void setAudioModeAndSpeakerphoneOn(final Context context, int audiotype) {
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setMode(audiotype);
                boolean isWiredHeadsetOn = isWiredHeadsetOn(context);
                if (!isWiredHeadsetOn) {
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        }
    }

    public static void setAudioMode(final Context context, int audiotype) {
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setMode(audiotype);
            }
        }
    }

    // 检查是否连接了有线耳机
    public static boolean isWiredHeadsetOn(final Context context) {
        AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audiomanager != null) {
            return audiomanager.isWiredHeadsetOn();
        }
        return false;
    }

    /**
     * A null context returns at once. Exceptions from the service are logged and swallowed, so
     * callers get no failure signal.
     */
    public static void setSpeakerphoneOn(Context context, boolean on) {
        if(null == context ){
            return ;
        }
        try {
            AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if(null != audiomanager){
                audiomanager.setSpeakerphoneOn(on);
            }
        } catch (Exception e) {
            AMSLog.e("AudioDeviceUtils", "setSpeakerphoneOn_exception:" + e.getMessage());
        }
    }
}
