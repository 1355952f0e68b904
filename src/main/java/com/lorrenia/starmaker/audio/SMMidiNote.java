/*
 * Plain bean for one MIDI note: start time, duration, cents offset and a near-standard flag,
 * serialisable by Java and mapped by Gson under the names given in the annotations.
 */
package com.lorrenia.starmaker.audio;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SMMidiNote implements Serializable {

    @SerializedName("startTime")
    private int startTime;
    @SerializedName("duration")
    private int duration;
    @SerializedName("cents")
    private int cents;
    @SerializedName("isNearStandard")
    private boolean isNearStandard;

    /**
     * Leaves every field at zero or false; Gson uses a no-argument constructor like this one when
     * it is present.
     */
    public SMMidiNote() {
    }

    /**
     * isNearStandard is not set here and stays false until setNearStandard is called.
     */
    public SMMidiNote(int startTime, int duration, int cents) {
        this.startTime = startTime;
        this.duration = duration;
        this.cents = cents;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getCents() {
        return cents;
    }

    public void setCents(int cents) {
        this.cents = cents;
    }

    public boolean isNearStandard() {
        return isNearStandard;
    }

    public void setNearStandard(boolean nearStandard) {
        isNearStandard = nearStandard;
    }

    @Override
    public String toString() {
        return "SMMidiNote{" +
                "startTime=" + startTime +
                ", duration=" + duration +
                ", cents=" + cents +
                ", isNearStandard=" + isNearStandard +
                '}';
    }
}
