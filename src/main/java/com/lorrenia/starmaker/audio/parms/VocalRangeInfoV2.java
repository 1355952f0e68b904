/*
 * Turns three MIDI note numbers, a current value plus a lower and upper bound, into display labels
 * and float vocal-range values. Each number is mapped to an index with
 * IVocalRange.getVocalRangeIndex, and two IVocalRange arrays are read at that index. All of this
 * happens once in the three-argument constructor. The setters here replace only the float values
 * and leave the inherited MIDI fields and labels unchanged.
 */
package com.lorrenia.starmaker.audio.parms;

import com.lorrenia.starmaker.audio.callback.IVocalRange;

public class VocalRangeInfoV2 extends ESVocalRangeInfo {

    /**
     * Float values read from IVocalRange.VocalRangeValue; with the no-argument constructor they
     * stay 0.0f until set.
     */
    private float curVocalRange;
    private float minVocalRange;
    private float maxVocalRange;

    public VocalRangeInfoV2() {

    }

    public VocalRangeInfoV2(int midi, int midiMin, int midiMax) {
        this.midi = midi;
        this.midiMin = midiMin;
        this.midiMax = midiMax;

        // One index per note feeds both the string lookup and the float lookup below, so the two
        // arrays must be ordered in step. An index outside either array throws
        // ArrayIndexOutOfBoundsException.
        int curVocalRangeIndex = IVocalRange.getVocalRangeIndex(midi);
        int minVocalRangeIndex = IVocalRange.getVocalRangeIndex(midiMin);
        int maxVocalRangeIndex = IVocalRange.getVocalRangeIndex(midiMax);

        this.midiStr = IVocalRange.VocalRangeStringValue[curVocalRangeIndex];
        this.midiMinStr = IVocalRange.VocalRangeStringValue[minVocalRangeIndex];
        this.midiMaxStr = IVocalRange.VocalRangeStringValue[maxVocalRangeIndex];

        this.curVocalRange = IVocalRange.VocalRangeValue[curVocalRangeIndex];
        this.minVocalRange = IVocalRange.VocalRangeValue[minVocalRangeIndex];
        this.maxVocalRange = IVocalRange.VocalRangeValue[maxVocalRangeIndex];
    }

    public float getCurVocalRange() {
        return curVocalRange;
    }

    public void setCurVocalRange(float curVocalRange) {
        this.curVocalRange = curVocalRange;
    }

    public float getMinVocalRange() {
        return minVocalRange;
    }

    public void setMinVocalRange(float minVocalRange) {
        this.minVocalRange = minVocalRange;
    }

    public float getMaxVocalRange() {
        return maxVocalRange;
    }

    public void setMaxVocalRange(float maxVocalRange) {
        this.maxVocalRange = maxVocalRange;
    }

    @Override
    public String toString() {
        return "VocalRangeInfoV2{" +
                "midi=" + midi +
                ", midiMin=" + midiMin +
                ", midiMax=" + midiMax +
                ", midiStr='" + midiStr + '\'' +
                ", midiMinStr='" + midiMinStr + '\'' +
                ", midiMaxStr='" + midiMaxStr + '\'' +
                ", curVocalRange=" + curVocalRange +
                ", minVocalRange=" + minVocalRange +
                ", maxVocalRange=" + maxVocalRange +
                '}';
    }
}
