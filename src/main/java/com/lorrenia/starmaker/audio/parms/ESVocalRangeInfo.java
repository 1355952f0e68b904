/*
 * Describes a vocal range as three int values, a main value plus a minimum and a maximum, each
 * paired with a string form.
 */
package com.lorrenia.starmaker.audio.parms;

public class ESVocalRangeInfo {
    /**
     * Package-private fields; the int and string versions are set separately, so nothing keeps
     * midiStr in step with midi, or the min and max pairs with each other.
     */
    int midi;
    int midiMin;
    int midiMax;
    String midiStr;
    String midiMinStr;
    String midiMaxStr;

    public int getMidi() {
        return midi;
    }

    public void setMidi(int midi) {
        this.midi = midi;
    }

    public int getMidiMin() {
        return midiMin;
    }

    public void setMidiMin(int midiMin) {
        this.midiMin = midiMin;
    }

    public int getMidiMax() {
        return midiMax;
    }

    public void setMidiMax(int midiMax) {
        this.midiMax = midiMax;
    }

    public String getMidiStr() {
        return midiStr;
    }

    public void setMidiStr(String midiStr) {
        this.midiStr = midiStr;
    }

    public String getMidiMinStr() {
        return midiMinStr;
    }

    public void setMidiMinStr(String midiMinStr) {
        this.midiMinStr = midiMinStr;
    }

    public String getMidiMaxStr() {
        return midiMaxStr;
    }

    public void setMidiMaxStr(String midiMaxStr) {
        this.midiMaxStr = midiMaxStr;
    }

    /**
     * String fields are wrapped in single quotes, so an unset one prints as 'null'.
     */
    @Override
    public String toString() {
        return "ESVocalRangeInfo{" +
                "midi=" + midi +
                ", midiMin=" + midiMin +
                ", midiMax=" + midiMax +
                ", midiStr='" + midiStr + '\'' +
                ", midiMinStr='" + midiMinStr + '\'' +
                ", midiMaxStr='" + midiMaxStr + '\'' +
                '}';
    }
}
