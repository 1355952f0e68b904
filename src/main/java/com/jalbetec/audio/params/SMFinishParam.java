/*
 * Mutable holder that pairs an int count with a double loudness, set by the constructor and
 * changed through plain setters.
 */
package com.jalbetec.audio.params;

public class SMFinishParam {
    /**
     * Neither field is range-checked, so any int or double, including negative values, is stored
     * as given.
     */
    private int firstFewValidSentNum;
    private double loudness;

    public SMFinishParam(int firstFewValidSentNum, double loudness) {
        this.firstFewValidSentNum = firstFewValidSentNum;
        this.loudness = loudness;
    }

    public int getFirstFewValidSentNum() {
        return firstFewValidSentNum;
    }

    public void setFirstFewValidSentNum(int firstFewValidSentNum) {
        this.firstFewValidSentNum = firstFewValidSentNum;
    }

    public double getLoudness() {
        return loudness;
    }

    public void setLoudness(double loudness) {
        this.loudness = loudness;
    }
}
