/*
 * Holds a tone shift as an int with a lower and an upper bound, starting at 0 within -12 to 12,
 * for the AE_PARAM_TYPE_AE_TONE_SHIFT effect type. The three values travel through Gson JSON or an
 * Android Parcel.
 */
package com.lorrenia.starmaker.audio.parms.effect;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AEToneShiftParam extends AEParam implements Parcelable {

    public static final int DEFAULT_SHIFT = 0;

    private static final int DEFAULT_MIN_SHIFT = -12;

    private static final int DEFAULT_MAX_SHIFT = 12;

    @SerializedName("mToneShift")
    private int mToneShift = DEFAULT_SHIFT;

    @SerializedName("minShift")
    private int minShift = DEFAULT_MIN_SHIFT;

    @SerializedName("maxShift")
    private int maxShift = DEFAULT_MAX_SHIFT;

    public AEToneShiftParam() {
        aeParamType = AeParamType.AE_PARAM_TYPE_AE_TONE_SHIFT;
    }

    /**
     * super(in) reads the type first; the three ints are then read as shift, minimum and maximum,
     * the order writeToParcel uses. Swapping any two would load a bound into the shift.
     */
    protected AEToneShiftParam(Parcel in) {
        super(in);
        mToneShift = in.readInt();
        minShift = in.readInt();
        maxShift = in.readInt();
    }

    /**
     * Only the shift is taken; the bounds keep their -12 and 12 defaults.
     */
    public AEToneShiftParam(int value) {
        mToneShift = value;
        aeParamType = AeParamType.AE_PARAM_TYPE_AE_TONE_SHIFT;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mToneShift);
        dest.writeInt(minShift);
        dest.writeInt(maxShift);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AEToneShiftParam> CREATOR = new Creator<AEToneShiftParam>() {
        @Override
        public AEToneShiftParam createFromParcel(Parcel in) {
            return new AEToneShiftParam(in);
        }

        @Override
        public AEToneShiftParam[] newArray(int size) {
            return new AEToneShiftParam[size];
        }
    };

    public int getToneShift() {
        return mToneShift;
    }

    /**
     * The value is stored as given; nothing here compares it with minShift or maxShift.
     * setMinShift and setMaxShift also do not check that the minimum stays at or below the
     * maximum.
     */
    public void setToneShift(int toneShift) {
        mToneShift = toneShift;
    }

    public int getMinShift() {
        return minShift;
    }

    public void setMinShift(int min) {
        minShift = min;
    }

    public int getMaxShift() {
        return maxShift;
    }

    public void setMaxShift(int max) {
        maxShift = max;
    }

    @Override
    public String toString() {
        return "AEToneShiftParam{" +
                "mToneShift=" + mToneShift +
                ", minShift=" + minShift +
                ", maxShift=" + maxShift +
                '}';
    }
}
