/*
 * Base for the effect parameter objects in this package; it holds only an int effect type code,
 * which subclasses may set in their constructors. The code is written first to a Parcel, so each
 * subclass calls super and then appends its own fields.
 */
package com.lorrenia.starmaker.audio.parms.effect;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AEParam implements Serializable, Parcelable {

    public static final String AE_PARAM_TYPE = "ae_param_type";

    /**
     * With SOURCE retention this annotation only tells tools which ints fit aeParamType; nothing
     * checks the value at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AeParamType {
        int AE_PARAM_TYPE_DEFAULT = 0;       // 默认参数
        int AE_PARAM_TYPE_AE_CUSTOM = 1;     // CustomParam
        int AE_PARAM_TYPE_AE_SPEED_SHIFT = 2; // extemp
        int AE_PARAM_TYPE_AE_TONE_SHIFT = 3;  // tone shift
        int AE_PARAM_TYPE_EQ_CUSTOM = 4;   // eq effect
        int AE_PARAM_TYPE_IM_EFFECT = 5;  // im pitch, need audiopath
        int AE_PARAM_TYPE_CUSTOM_DF_HALL_REVERB = 6;  // Hall Reverb Params
        int AE_PARAM_TYPE_CUSTOM_DF_PLATE_REVERB = 7;  // Plate Reverb Params
    }
    /**
     * Package-private so subclasses in this package can assign it. A subclass constructor that
     * never assigns it keeps 4, the EQ_CUSTOM code.
     */
    @AeParamType
    @SerializedName(AE_PARAM_TYPE)
    int aeParamType = AeParamType.AE_PARAM_TYPE_EQ_CUSTOM;

    public AEParam() {
    }

    protected AEParam(Parcel in) {
        aeParamType = in.readInt();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(aeParamType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AEParam> CREATOR = new Creator<AEParam>() {
        @Override
        public AEParam createFromParcel(Parcel in) {
            return new AEParam(in);
        }

        @Override
        public AEParam[] newArray(int size) {
            return new AEParam[size];
        }
    };
}
