/*
 * Describes one span of audio where an effect applies: an id, a track id, start and end times, the
 * AudioEffects value and an optional AEParam with its settings. The effect and its parameters are
 * set together through setAudioEffects. getNativeAEType converts the effect to a native code
 * through SMAudioEffectUtils. The whole object can travel in an Android Parcel or as Gson JSON.
 */
package com.lorrenia.starmaker.audio.parms.effect;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.parms.SMAudioEffectUtils;

public class AETimeSliceParam implements Parcelable {
    @SerializedName("tsId")
    private int tsId;
    @SerializedName("startTime")
    private int startTime;
    @SerializedName("endTime")
    private int endTime;
    @SerializedName("audioEffect")
    private AudioEffects audioEffect;
    @SerializedName("aeParam")
    private AEParam aeParam;
    /**
     * Starts at 1 from this initializer; the no-argument constructor does not change it.
     */
    @SerializedName("aeTrackId")
    private int aeTrackId = 1;

    /**
     * A new slice runs from 0 to an endTime of -1, with SPE_NONE and no parameter object.
     */
    public AETimeSliceParam() {
        tsId = 0;
        audioEffect = AudioEffects.SPE_NONE;
        aeParam = null;
        startTime = 0;
        endTime = -1;
    }

    /**
     * Fields are read in the same order writeToParcel writes them, with aeTrackId second, before
     * the times. readParcelable rebuilds aeParam through the CREATOR of the subclass that was
     * written, so an AEToneShiftParam comes back as one. A null parameter comes back as null.
     */
    protected AETimeSliceParam(Parcel in) {
        tsId = in.readInt();
        aeTrackId = in.readInt();
        startTime = in.readInt();
        endTime = in.readInt();
        audioEffect = in.readParcelable(AudioEffects.class.getClassLoader());
        aeParam = in.readParcelable(AEParam.class.getClassLoader());
    }

    public static final Creator<AETimeSliceParam> CREATOR = new Creator<AETimeSliceParam>() {
        @Override
        public AETimeSliceParam createFromParcel(Parcel in) {
            return new AETimeSliceParam(in);
        }

        @Override
        public AETimeSliceParam[] newArray(int size) {
            return new AETimeSliceParam[size];
        }
    };

    public int getTsId() {
        return tsId;
    }

    public void setTsId(int tsId) {
        this.tsId = tsId;
    }

    public int getAETrackId() {
        return this.aeTrackId;
    }

    public void setAETrackId(int trackId) {
        this.aeTrackId = trackId;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public AudioEffects getAudioEffects() {
        return this.audioEffect;
    }

    public int getNativeAEType() {
        return SMAudioEffectUtils.getNativeEffect(this.audioEffect);
    }

    /**
     * No separate setter exists for either field, so an effect and its parameter object are always
     * replaced together.
     */
    public void setAudioEffects(AudioEffects effects, AEParam aeParam) {
        this.audioEffect = effects;
        this.aeParam = aeParam;
    }

    public AEParam getAeParam() {
        return aeParam;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(tsId);
        dest.writeInt(aeTrackId);
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeParcelable(audioEffect, flags);
        dest.writeParcelable(aeParam, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "AETimeSliceParam{" +
                "tsId=" + tsId +
                ", aeTrackId=" + aeTrackId +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", audioEffect=" + audioEffect +
                ", aeParam=" + aeParam +
                '}';
    }
}
