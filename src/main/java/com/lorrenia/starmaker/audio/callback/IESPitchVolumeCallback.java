package com.lorrenia.starmaker.audio.callback;

/**
 * Pitch/volume detection events of the easy-sing detector.
 */
public interface IESPitchVolumeCallback {
    void onPitchVolume(int pitch, float volume);

    void onDetectStart();

    void onDetectFinish();
}
