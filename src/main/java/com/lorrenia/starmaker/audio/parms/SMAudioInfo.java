package com.lorrenia.starmaker.audio.parms;

/**
 * Facts about an audio source, filled in by the native engine when the source is set.
 */
public class SMAudioInfo {
    /**
     * Duration in ms; -1 until the engine has read the source.
     */
    private long duration = -1;

    public long getDuration() {
        return duration;
    }
}
