package com.lorrenia.starmaker.audio.parms;

/**
 * Hit models asked of the multi-score query; null lets the engine use its default.
 */
public class SMMultiAllScoreParam {
    private int[] hitModels;

    public SMMultiAllScoreParam(int[] hitModels) {
        this.hitModels = hitModels;
    }

    public int[] getHitModels() {
        return hitModels;
    }
}
