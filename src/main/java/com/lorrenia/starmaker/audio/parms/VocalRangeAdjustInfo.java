/*
 * Holds four int settings, set in the constructor and exposed only through getters. The fields are
 * package-private, so other classes in this package can still write them directly.
 */
package com.lorrenia.starmaker.audio.parms;

public class VocalRangeAdjustInfo {

    int minAdjustValue;
    int maxAdjustValue;
    int defaultAdjustValue;
    int songRange;

    /**
     * Values are stored as given, with no check that the default lies between the minimum and the
     * maximum.
     */
    public VocalRangeAdjustInfo(int minAdjustValue, int maxAdjustValue, int defaultAdjustValue, int songRange) {
        this.minAdjustValue = minAdjustValue;
        this.maxAdjustValue = maxAdjustValue;
        this.defaultAdjustValue = defaultAdjustValue;
        this.songRange = songRange;
    }

    public int getMinAdjustValue() {
        return minAdjustValue;
    }

    public int getMaxAdjustValue() {
        return maxAdjustValue;
    }

    public int getDefaultAdjustValue() {
        return defaultAdjustValue;
    }

    public int getSongRange() {
        return songRange;
    }

    @Override
    public String toString() {
        return "VocalRangeAdjustInfo{" +
                "minAdjustValue=" + minAdjustValue +
                ", maxAdjustValue=" + maxAdjustValue +
                ", defaultAdjustValue=" + defaultAdjustValue +
                ", songRange=" + songRange +
                '}';
    }
}
