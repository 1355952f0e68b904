/*
 * Describes one lyric line's text and how to draw it: color, size, typeface style, x and y
 * offsets, alpha and typeface. Every setter returns this, so a sentence is built by chaining calls
 * from build(). isSame compares two sentences field by field and allows a small tolerance on the
 * float fields.
 */
package com.lorrenia.stvideosdk.core.common;

import android.graphics.Typeface;

public class LyricSentenceInfo {
    private String text;
    private int textColor;
    private int textSize;
    /**
     * Defaults are the normal style, no offset, full opacity (1.0) and a null typeface, while
     * text, color and size start as null, 0 and 0.
     */
    private int textStyle = Typeface.NORMAL;
    private float translateXDelta = 0;
    private float translateYDelta = 0;
    private float alpha = 1.0f;
    private Typeface typeface = null;

    public static LyricSentenceInfo build(){
        return new LyricSentenceInfo();
    }

    public String getText() {
        return text;
    }

    public LyricSentenceInfo setText(String text) {
        this.text = text;
        return this;
    }

    public int getTextColor() {
        return textColor;
    }

    public LyricSentenceInfo setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public int getTextSize() {
        return textSize;
    }

    public LyricSentenceInfo setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public int getTextStyle() {
        return textStyle;
    }

    public LyricSentenceInfo setTextStyle(int textStyle) {
        this.textStyle = textStyle;
        return this;
    }

    public float getTranslateXDelta() {
        return translateXDelta;
    }

    public LyricSentenceInfo setTranslateXDelta(float translateXDelta) {
        this.translateXDelta = translateXDelta;
        return this;
    }

    public float getTranslateYDelta() {
        return translateYDelta;
    }

    public LyricSentenceInfo setTranslateYDelta(float translateYDelta) {
        this.translateYDelta = translateYDelta;
        return this;
    }

    public float getAlpha() {
        return alpha;
    }

    public LyricSentenceInfo setAlpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public LyricSentenceInfo setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    /**
     * True only if every field matches, with floats compared within 0.01. text must be non-null,
     * and two null typefaces count as the same.
     */
    public boolean isSame(LyricSentenceInfo tagetObj) {
        // The conditions short-circuit from left to right, so the first mismatch ends the check.
        // The typeface's equals is called only when this typeface is non-null.
        return text.equals(tagetObj.text) &&
                textColor == tagetObj.textColor &&
                textSize == tagetObj.textSize &&
                textStyle == tagetObj.textStyle &&
                isSameFloat(translateXDelta, tagetObj.translateXDelta) &&
                isSameFloat(translateYDelta, tagetObj.translateYDelta) &&
                isSameFloat(alpha, tagetObj.alpha) &&
                (typeface == null ? tagetObj.typeface == null : typeface.equals(tagetObj.typeface));
    }

    /**
     * Example: 0.50 and 0.505 differ by 0.005 and count as the same, while 0.50 and 0.52 differ by
     * 0.02 and do not.
     */
    private boolean isSameFloat(float num1, float num2) {
        return Math.abs(num1 - num2) < 0.01;

    }
}
