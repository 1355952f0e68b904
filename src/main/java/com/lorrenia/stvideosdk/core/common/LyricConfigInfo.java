/*
 * Holds a lyric area as float x, y, width and height, plus the pixel size of a source image. Each
 * group of values is set together by its own setter, and every field reads 0 until it is set.
 */
package com.lorrenia.stvideosdk.core.common;

public class LyricConfigInfo {
    private float areaWidth;
    private float areaHeight;
    private float areaX;
    private float areaY;

    private int srcImgWidth;
    private int srcImgHeight;

    public void setLyricArea(float areaX, float areaY, float areaWidth, float areaHeight) {
        this.areaX = areaX;
        this.areaY = areaY;
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
    }

    public void setSrcImgInfo(int srcImgWidth, int srcImgHeight) {
        this.srcImgWidth = srcImgWidth;
        this.srcImgHeight = srcImgHeight;
    }

    /**
     * Joins the four area values in x, y, width, height order. For example, the area (0.1, 0.2,
     * 0.5, 0.3) gives "0.1,0.2,0.5,0.3", and a whole number such as 1 prints as 1.0 because the
     * values are floats.
     */
    public String getAreaInfo() {
        return areaX + "," +
                areaY + "," +
                areaWidth + "," +
                areaHeight;
    }

    public float getAreaX() {
        return areaX;
    }

    public float getAreaY() {
        return areaY;
    }

    public float getAreaWidth() {
        return areaWidth;
    }

    public float getAreaHeight() {
        return areaHeight;
    }

    public int getSrcImgWidth() {
        return srcImgWidth;
    }

    public int getSrcImgHeight() {
        return srcImgHeight;
    }
}
