/*
 * Holds one speed factor for the AE_PARAM_TYPE_AE_SPEED_SHIFT effect type. It starts at 1.0f
 * unless the float constructor or setSpeedValue replaces it, and travels through Gson JSON or an
 * Android Parcel.
 */
package com.lorrenia.starmaker.audio.parms.effect;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AESpeedShiftParam extends AEParam implements Parcelable {

    @SerializedName("speedValue")
    private float speedValue = 1.0f;

    public AESpeedShiftParam() {
        aeParamType = AeParamType.AE_PARAM_TYPE_AE_SPEED_SHIFT;
    }

    /**
     * After super(in) reads the type, the single float is read from the position where
     * writeToParcel wrote it.
     */
    protected AESpeedShiftParam(Parcel in) {
        super(in);
        speedValue = in.readFloat();
    }

    /**
     * Sets the type as well, so both public constructors give AE_PARAM_TYPE_AE_SPEED_SHIFT. The
     * value is stored without a range check.
     */
    public AESpeedShiftParam(float value) {
        speedValue = value;
        aeParamType = AeParamType.AE_PARAM_TYPE_AE_SPEED_SHIFT;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(speedValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AESpeedShiftParam> CREATOR = new Creator<AESpeedShiftParam>() {
        @Override
        public AESpeedShiftParam createFromParcel(Parcel in) {
            return new AESpeedShiftParam(in);
        }

        @Override
        public AESpeedShiftParam[] newArray(int size) {
            return new AESpeedShiftParam[size];
        }
    };

    public float getSpeedValue() {
        return speedValue;
    }

    public void setSpeedValue(float speedValue) {
        this.speedValue = speedValue;
    }


    @Override
    public String toString() {
        return "AESpeedShiftParam{" +
                "speedValue=" + speedValue +
                '}';
    }
}
