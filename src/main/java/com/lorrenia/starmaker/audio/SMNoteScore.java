/*
 * Plain mutable record of one scored note: a time, a pitch and an int hit flag, held in public
 * fields with no checks on their ranges.
 */
package com.lorrenia.starmaker.audio;

public class SMNoteScore {
    public double time;
    public int pitch;
    public int isHit;

    public SMNoteScore() {

    }

    public SMNoteScore(double time, int pitch, int isHit) {
        this.time = time;
        this.pitch = pitch;
        this.isHit = isHit;
    }

    @Override
    public String toString() {
        return "SMMidiScore{" +
                "time=" + time +
                ", pitch=" + pitch +
                ", isHit=" + isHit +
                '}';
    }
}
