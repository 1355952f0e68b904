/*
 * Holds one participant's audio level and speaking flag, keyed by uid; the fields stay public and
 * can change after construction.
 */
package com.jalbetec.model;

public class MixStreamVolumeInfo {
    public String uid;
    public int audioLevel;
    public boolean isSpeaking;

    public MixStreamVolumeInfo(String uid, int audioLevel, boolean isSpeaking) {
        this.uid = uid;
        this.audioLevel = audioLevel;
        this.isSpeaking = isSpeaking;
    }
}
