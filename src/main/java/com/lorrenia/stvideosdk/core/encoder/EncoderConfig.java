/*
 * Holds encoder settings as plain fields, filled through chained setters that each return the same
 * instance, for example EncoderConfig.build().setWidth(720).setHeight(1280); any value left unset
 * stays 0.
 */
package com.lorrenia.stvideosdk.core.encoder;

public class EncoderConfig {
    /**
     * These fields are package-private, so other classes in this package can read or write them
     * directly without the getters.
     */
    int width;
    int height;
    int bitRate;
    int frameRate;
    int keyFrameInterval;

    public static EncoderConfig build() {
        return new EncoderConfig();
    }

    public int getWidth() {
        return width;
    }

    public EncoderConfig setWidth(int width) {
        this.width = width;
        return this;
    }

    public int getHeight() {
        return height;
    }

    public EncoderConfig setHeight(int height) {
        this.height = height;
        return this;
    }

    public int getBitRate() {
        return bitRate;
    }

    public EncoderConfig setBitRate(int bitRate) {
        this.bitRate = bitRate;
        return this;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public EncoderConfig setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public EncoderConfig setKeyFrameInterval(int keyFrameInterval) {
        this.keyFrameInterval = keyFrameInterval;
        return this;
    }
}
