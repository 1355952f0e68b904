/*
 * Connects IDeviceAudioAdapter to the system ear-back path by delegating every device call to the
 * shared VivoKTVManager. Support is probed once in the constructor. init must then succeed before
 * any ear-back, volume, effect or transport call has an effect; it starts a SilenceAudioIO with
 * the config's audio settings and opens the KTV device. init and every control method lock on this
 * adapter, and release closes the device whether or not init ran.
 */
package com.lorrenia.starmaker.audio.adaptation.vivo;

import android.content.Context;

import com.lorrenia.starmaker.audio.adaptation.AdaptationConfig;
import com.lorrenia.starmaker.audio.adaptation.IDeviceAudioAdapter;
import com.lorrenia.starmaker.audio.adaptation.SilenceAudioIO;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;

public class VivoAudioAdapter implements IDeviceAudioAdapter {

    /**
     * Process-wide singleton, so several adapters would write the same device parameters.
     */
    private VivoKTVManager vivoKTVManager;
    /**
     * Result of the one-time support probe; it never changes after construction.
     */
    private boolean isSupportSystemEarBack;
    /**
     * Set to true only once init has opened the KTV device; together with the support flag it
     * gates every control call.
     */
    private boolean isEnableSystemEarBackFeature = false;
    /**
     * Null until init succeeds, and reset to null when its init throws, so the transport methods
     * skip it.
     */
    private SilenceAudioIO silenceAudioIO;


    /**
     * Probes support once here and caches the result, so later checks never query AudioManager
     * again.
     */
    public VivoAudioAdapter(Context context) {
        vivoKTVManager = VivoKTVManager.getInstance(context);
        isSupportSystemEarBack = vivoKTVManager.isDeviceSupportKaraoke();
    }


    @Override
    public boolean isSupportSystemEarBack() {
        return isSupportSystemEarBack;
    }

    @Override
    public boolean init(AdaptationConfig config) {
        // Returns false without touching the device or any state when the hardware lacks support
        // or the config turns the feature off.
        if (!isSupportSystemEarBack() || !config.isEnableSystemEarBackFeature()){
            return false;
        }
        synchronized (this){
            silenceAudioIO = new SilenceAudioIO();
            try {
                // SilenceAudioIO is initialised first, so if it throws SMAudioException the record
                // source and KTV mode are never written.
                silenceAudioIO.init(config.getSampleRate(),config.getRecordChannels(),config.getPlayChannels(),config.getBufferSize());
                vivoKTVManager.setVoiceOutParam(0);
                vivoKTVManager.openKTVDevice();
                isEnableSystemEarBackFeature = true;
            } catch (SMAudioException e) {
                e.printStackTrace();
                // Dropping the reference keeps start/pause/resume/stop as no-ops; the failure
                // leaves the enable flag as it was.
                silenceAudioIO = null;
            }
            return isEnableSystemEarBackFeature;
        }
    }

    @Override
    public boolean isEnableSystemEarBackFeature() {
        return isSupportSystemEarBack && isEnableSystemEarBackFeature;
    }

    @Override
    public void enableEarBack(boolean enable) {
        synchronized (this){
            // Calls made before a successful init are silently ignored.
            if (!isEnableSystemEarBackFeature()) return;
            vivoKTVManager.enableEarBack(enable);
        }
    }

    @Override
    public void setEarBackVolume(int volume) {
        synchronized (this){
            if (!isEnableSystemEarBackFeature()) return;
            // Maps 0..100 onto the manager's 0..15 scale with truncation, e.g. 50 gives 7.5 and
            // then 7, and 100 gives 15; out-of-range input is scaled without clamping.
            vivoKTVManager.setMicVolParam((int) (volume/100.0*15.0));
        }
    }

    @Override
    public void setEarBackEffect(AudioEffects effect, AEParam aeParam) {
        synchronized (this){
            if (!isEnableSystemEarBackFeature()) return;
            vivoKTVManager.setEarBackEffect(effect,aeParam);
        }
    }

    @Override
    public void start() {
        synchronized (this){
            // Transport calls need both a live SilenceAudioIO and the enable flag.
            if (silenceAudioIO != null && isEnableSystemEarBackFeature){
                silenceAudioIO.start();
            }
        }
    }

    @Override
    public void pause() {
        synchronized (this){
            if (silenceAudioIO != null && isEnableSystemEarBackFeature){
                silenceAudioIO.pause();
            }
        }
    }

    @Override
    public void resume() {
        synchronized (this){
            if (silenceAudioIO != null && isEnableSystemEarBackFeature){
                silenceAudioIO.resume();
            }
        }

    }

    @Override
    public void stop() {
        synchronized (this){
            if (silenceAudioIO != null && isEnableSystemEarBackFeature){
                silenceAudioIO.stop();
            }
        }

    }

    @Override
    public void release() {
        synchronized (this){
            if (silenceAudioIO != null){
                silenceAudioIO.release();
            }
            // Closing runs unconditionally, so release is valid after a failed init or with no
            // init at all.
            vivoKTVManager.closeKTVDevice();
        }

    }
}
