/*
 * Holds a plain mutable pair, a count of valid sung sentences and a loudness, both set through the
 * constructor and changeable afterwards; SMFinishResult carries fields of the same names.
 */
package com.lorrenia.starmaker.audio.parms;

public class SMFinishParam {
    //有效的唱录音到的句数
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
