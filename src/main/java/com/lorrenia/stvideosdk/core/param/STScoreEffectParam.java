/*
 * Plain holder of score-effect settings that STMidiEffectFilterProcessor.configScoreEffectParam
 * unpacks into configPerfectRect.
 */
package com.lorrenia.stvideosdk.core.param;

public class STScoreEffectParam {
    public float imageWidth;
    public float imageHeight;
    public int textWidth;
    public int type;
    public String imgPath;
    public int numItemWidth;
}
