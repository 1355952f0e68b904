/*
 * Carries the audio file path used with the AE_PARAM_TYPE_IM_EFFECT type, plus a high-performance
 * int. Both move through setters, Gson JSON or an Android Parcel.
 */
package com.lorrenia.starmaker.audio.parms.effect;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AEImParam extends AEParam implements Parcelable {

    /**
     * Exposed only through setParams and getParams; nothing here checks that the path exists or is
     * non-null.
     */
    @SerializedName("mAudioPath")
    private String mAudioPath;

    /**
     * 默认值1
     */
    @SerializedName("mHighPerformance")
    private int mHighPerformance = 1;

    public AEImParam() {
        aeParamType = AeParamType.AE_PARAM_TYPE_IM_EFFECT;
    }

    /**
     * After super(in) reads the type, reads the path string and then the int, in the order
     * writeToParcel writes them. A null path written by writeString comes back as null.
     */
    protected AEImParam(Parcel in) {
        super(in);
        mAudioPath = in.readString();
        mHighPerformance = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mAudioPath);
        dest.writeInt(mHighPerformance);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AEImParam> CREATOR = new Creator<AEImParam>() {
        @Override
        public AEImParam createFromParcel(Parcel in) {
            return new AEImParam(in);
        }

        @Override
        public AEImParam[] newArray(int size) {
            return new AEImParam[size];
        }
    };


    public void setParams(String im) {
        mAudioPath = im;
    }

    public String getParams() {
        return mAudioPath;
    }

    public int getHighPerformance() {
        return mHighPerformance;
    }

    public void setHighPerformance(int highPerformance) {
        mHighPerformance = highPerformance;
    }


    @Override
    public String toString() {
        return "AEImParam{" +
                "mAudioPath='" + mAudioPath + '\'' +
                ", mHighPerformance=" + mHighPerformance +
                '}';
    }
}
