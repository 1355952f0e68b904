/*
 * Holds one set of singing scores, a total and five component floats, plus an int level, so that
 * it can be passed between Android components through a Parcel or by Java serialization. The
 * Parcel path writes the six floats and then the level, and the Parcel constructor reads them back
 * in that same order.
 */
package com.lorrenia.starmaker.audio.parms;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SMMultiAllScore implements Serializable, Parcelable {

    /**
     * Parcelable requires this public static field named CREATOR; it rebuilds instances through
     * the Parcel constructor.
     */
    public static final Creator<SMMultiAllScore> CREATOR = new Creator<SMMultiAllScore>() {
        @Override public SMMultiAllScore createFromParcel(Parcel in) {
            return new SMMultiAllScore(in);
        }

        @Override public SMMultiAllScore[] newArray(int size) {
            return new SMMultiAllScore[size];
        }
    };
    /**
     * 总分
     */
    private float totalScore;
    /**
     * 音准
     */
    private float intonationScore;
    /**
     * 节奏
     */
    private float rhythmScore;
    /**
     * 技巧
     */
    private float skillScore;
    /**
     * 音域
     */
    private float rangeScore;
    /**
     * 情绪
     */
    private float enthusiasmScore;
    /**
     * 0～6 等级
     */
    private int   level;

    public SMMultiAllScore() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them, and the two methods must change
     * together. Level is written last.
     */
    public SMMultiAllScore(Parcel in) {
        totalScore = in.readFloat();
        intonationScore = in.readFloat();
        rhythmScore = in.readFloat();
        skillScore = in.readFloat();
        rangeScore = in.readFloat();
        enthusiasmScore = in.readFloat();
        level = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor; changing either side alone shifts every
        // later value.
        dest.writeFloat(totalScore);
        dest.writeFloat(intonationScore);
        dest.writeFloat(rhythmScore);
        dest.writeFloat(skillScore);
        dest.writeFloat(rangeScore);
        dest.writeFloat(enthusiasmScore);
        dest.writeInt(level);
    }

    public float getTotalScore() {
        return totalScore;
    }

    public void setTotalScore(float totalScore) {
        this.totalScore = totalScore;
    }

    public float getIntonationScore() {
        return intonationScore;
    }

    public void setIntonationScore(float intonationScore) {
        this.intonationScore = intonationScore;
    }

    public float getRhythmScore() {
        return rhythmScore;
    }

    public void setRhythmScore(float rhythmScore) {
        this.rhythmScore = rhythmScore;
    }

    public float getSkillScore() {
        return skillScore;
    }

    public void setSkillScore(float skillScore) {
        this.skillScore = skillScore;
    }

    public float getRangeScore() {
        return rangeScore;
    }

    public void setRangeScore(float rangeScore) {
        this.rangeScore = rangeScore;
    }

    public float getEnthusiasmScore() {
        return enthusiasmScore;
    }

    public void setEnthusiasmScore(float enthusiasmScore) {
        this.enthusiasmScore = enthusiasmScore;
    }

    public int getLevel() {
        // A stored value outside 0 to 6 is reported as 0, so 7 or -1 both give 0, while the parcel
        // and toString still carry the raw value.
        return level < 0 || level > 6 ? 0 : level;
    }

    public void setLevel(int level) {
        // Stores any value unchecked; the range is only applied when getLevel reads it.
        this.level = level;
    }

    @Override
    public String toString() {
        return "SMMultiAllScore{" + "totalScore=" + totalScore + ", intonationScore=" + intonationScore + ", rhythmScore=" + rhythmScore + ", skillScore=" + skillScore + ", rangeScore=" + rangeScore + ", " +
                "enthusiasmScore=" + enthusiasmScore + ", level=" + level + '}';
    }
}
