/*
 * Carries the smart-effect analysis for a song, namely a bpm value, timbre, vocal bpm, pitch and a
 * list of effect ids, and travels through both Java serialization and Android Parcel. Setters
 * clamp out-of-range input to a fallback instead of rejecting it. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, with the list sent as a count followed by
 * that many ints.
 */
package com.lorrenia.starmaker.audio.parms;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * 歌曲智能音效
 */
public class SMCiEffect implements Serializable, Parcelable {
    /**
     * bpm
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Bpm {
        /**
         * Vocal bpm levels run from -1 to 4, and setVocalBpm clamps to exactly this span.
         */
        int Bpm_None = -1;
        int Bpm_Slow = 0;
        int Bpm_Mid_Slow = 1;
        int Bpm_Mid = 2;
        int Bpm_Mid_Fast = 3;
        int Bpm_Fast = 4;
    }

    /**
     * 音色
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Timbre {
        int Timbre_None = -1;
        int Timbre_Low = 0;
        int Timbre_Mid = 1;
        int Timbre_High = 2;
    }

    /**
     * 音高
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Pitch {
        int Pitch_None = -1;
        int Pitch_Low = 0;
        int Pitch_Mid = 1;
        int Pitch_High = 2;
    }

    private int bpmValue;
    private int timbre;
    private int vocalBpm;
    private int pitch;
    private List<Integer> effectIdList = new ArrayList<>();
    /**
     * effectSize is refreshed only during parceling, so between parcels it can differ from
     * effectIdList.size().
     */
    private int effectSize;

    public SMCiEffect() {
    }

    /**
     * Reads five ints in write order, then loops effectSize times to rebuild the list; e.g. a
     * parcel holding count 2 followed by 7 and 9 yields effectIdList [7, 9].
     */
    protected SMCiEffect(Parcel in) {
        bpmValue = in.readInt();
        timbre = in.readInt();
        vocalBpm = in.readInt();
        pitch = in.readInt();
        effectSize = in.readInt();
        for (int i = 0; i < effectSize; i++) {
            effectIdList.add(in.readInt());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count is taken from the live list first so the size written matches the number of
        // ids that follow.
        effectSize = effectIdList.size();
        dest.writeInt(bpmValue);
        dest.writeInt(timbre);
        dest.writeInt(vocalBpm);
        dest.writeInt(pitch);
        dest.writeInt(effectSize);
        for (int i = 0; i < effectSize; i++) {
            dest.writeInt(effectIdList.get(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getBpmValue() {
        return bpmValue;
    }

    public void setBpmValue(int bpmValue) {
        // Zero and negatives all become 0, e.g. -5 is stored as 0; positive values are kept as is
        // with no upper bound.
        if (bpmValue <= 0) {
            bpmValue = 0;
        }
        this.bpmValue = bpmValue;
    }

    public int getTimbre() {
        return timbre;
    }

    public void setTimbre(int timbre) {
        // Anything outside -1 to 2 becomes -1, the None level, e.g. 3 is stored as -1; setPitch
        // applies the same span.
        if (timbre < -1 || timbre > 2) {
            timbre = -1;
        }
        this.timbre = timbre;
    }

    public int getVocalBpm() {
        return vocalBpm;
    }

    public void setVocalBpm(int vocalBpm) {
        if (vocalBpm < -1 || vocalBpm > 4) {
            vocalBpm = -1;
        }
        this.vocalBpm = vocalBpm;
    }

    public int getPitch() {
        return pitch;
    }

    public void setPitch(int pitch) {
        if (pitch < -1 || pitch > 2) {
            pitch = -1;
        }
        this.pitch = pitch;
    }

    /**
     * Returns the list itself, so changes made through it alter this object.
     */
    public List<Integer> getEffectIdList() {
        return effectIdList;
    }

    public void addEffectId(int effectId) {
        effectIdList.add(effectId);
    }


    @Override
    public String toString() {
        return "SMCiEffect{" +
                "bpmValue=" + bpmValue +
                ", timbre=" + timbre +
                ", bpm=" + vocalBpm +
                ", pitch=" + pitch +
                ", effectIdList=" + effectIdList +
                '}';
    }

    public static final Creator<SMCiEffect> CREATOR = new Creator<SMCiEffect>() {
        @Override
        public SMCiEffect createFromParcel(Parcel in) {
            return new SMCiEffect(in);
        }

        @Override
        public SMCiEffect[] newArray(int size) {
            return new SMCiEffect[size];
        }
    };
}
