/*
 * One entry of a score map row: an output score and the probability weight given to it, filled
 * through the setters by SMScoreMap's builders.
 */
package com.lorrenia.starmaker.audio.parms;

/**
 * @description 记录着一个对应某个分数的概率
 */
public class SMRatioScoreMapElement {
    private int mScore;
    /**
     * The builders use 1f for a single entry, or split a row into several entries such as 0.3, 0.3
     * and 0.4.
     */
    private float mRatio;
    public int getScore() {
        return mScore;
    }

    public void setScore(int mScore) {
        this.mScore = mScore;
    }

    public float getRatio() {
        return mRatio;
    }

    public void setRatio(float mRatio) {
        this.mRatio = mRatio;
    }

    @Override
    public String toString() {
        return "SMRatioScoreMapElement{" +
                "mScore=" + mScore +
                ", mRatio=" + mRatio +
                '}';
    }

}
