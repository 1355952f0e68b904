/*
 * Holds two mutable AGC settings, maximum gain and maximum target in dB, which start at 26 and 3
 * and can be changed later.
 */
package com.lorrenia.starmaker.audio.parms;

public class AgcParams {
    private static final int DEFAULT_MAX_GAIN_DB = 26;
    private static final int DEFAULT_MAX_TARGET_DB = 3;

    private int maxGainDb = DEFAULT_MAX_GAIN_DB;
    private int maxTargetDb = DEFAULT_MAX_TARGET_DB;

    /**
     * Each call returns a new instance with the defaults, so callers never share settings.
     */
    public static AgcParams build() {
        return new AgcParams();
    }

    public int getMaxGainDb() {
        return maxGainDb;
    }

    /**
     * No range check is made, so any int, including a negative one, is stored as given.
     */
    public void setMaxGainDb(int maxGainDb) {
        this.maxGainDb = maxGainDb;
    }

    public int getMaxTargetDb() {
        return maxTargetDb;
    }

    public void setMaxTargetDb(int maxTargetDb) {
        this.maxTargetDb = maxTargetDb;
    }

    @Override
    public String toString() {
        return "AgcParams{" +
                "maxGainDb=" + maxGainDb +
                ", maxTargetDb=" + maxTargetDb +
                '}';
    }
}
