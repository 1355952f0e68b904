/*
 * Holds ten float values, all 0f at first, for the AE_PARAM_TYPE_EQ_CUSTOM type. They can be
 * copied in, read back, joined into comma-separated text, and carried through Gson JSON or an
 * Android Parcel.
 */
package com.lorrenia.starmaker.audio.parms.effect;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class EqCustomParam extends AEParam implements Parcelable {

    private static final int NUM = 10;

    @SerializedName("mParams")
    private float mParams[];

    public EqCustomParam() {
        mParams = new float[NUM];
        for (int i = 0; i < NUM; i++) {
            mParams[i] = 0f;
        }
        aeParamType = AeParamType.AE_PARAM_TYPE_EQ_CUSTOM;
    }

    /**
     * createFloatArray builds a new array with the length that was written, so the restored array
     * matches what writeFloatArray wrote.
     */
    protected EqCustomParam(Parcel in) {
        super(in);
        mParams = in.createFloatArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloatArray(mParams);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EqCustomParam> CREATOR = new Creator<EqCustomParam>() {
        @Override
        public EqCustomParam createFromParcel(Parcel in) {
            return new EqCustomParam(in);
        }

        @Override
        public EqCustomParam[] newArray(int size) {
            return new EqCustomParam[size];
        }
    };

    /**
     * Copies exactly the first ten entries; fewer than ten throws ArrayIndexOutOfBoundsException
     * and more are ignored. The internal array is returned, so changes made to it alter this
     * object.
     */
    public float[] setParams(float params[]) {
        for (int i = 0; i < NUM; i++) {
            mParams[i] = params[i];
        }
        return mParams;
    }

    public float[] getParams() {
        return mParams;
    }

    @Override
    public String toString() {
        String str = "";
        for (int i = 0; i < NUM; i++) {
            if (i > 0) str += ",";
            str += mParams[i];
        }
        return "EqCustomParam{" + str + "}";
    }
}
