/*
 * Holds a fixed block of 18 int parameters, all 0 at first. They can be copied in, read back,
 * listed as comma-separated text, and passed through Gson JSON or an Android Parcel.
 */
package com.lorrenia.starmaker.audio.parms.effect;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AEVivoCustomParam extends AEParam implements Parcelable {

    private static final int NUM = 18;

    @SerializedName("mParams")
    private int mParams[];

    /**
     * aeParamType is not assigned here, so it keeps the AEParam initializer value.
     */
    public AEVivoCustomParam() {
        mParams = new int[NUM];
        for (int i = 0; i < NUM; i++) {
            mParams[i] = 0;
        }
    }

    /**
     * Copies the first 18 entries into the existing array. A shorter argument throws
     * ArrayIndexOutOfBoundsException and extra entries are ignored. The returned array is the
     * internal one, the same object getParams returns.
     */
    public int[] setParams(int params[]) {
        for (int i = 0; i < NUM; i++) {
            mParams[i] = params[i];
        }
        return mParams;
    }

    public int[] getParams() {
        return mParams;
    }

    protected AEVivoCustomParam(Parcel in) {
        super(in);
        mParams = in.createIntArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeIntArray(mParams);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AEVivoCustomParam> CREATOR = new Creator<AEVivoCustomParam>() {
        @Override
        public AEVivoCustomParam createFromParcel(Parcel in) {
            return new AEVivoCustomParam(in);
        }

        @Override
        public AEVivoCustomParam[] newArray(int size) {
            return new AEVivoCustomParam[size];
        }
    };

    @Override
    public String toString() {
        String str = "";
        for (int i = 0; i < NUM; i++) {
            if (i > 0) str += ",";
            str += mParams[i];
        }
        return "AEVivoCustomParam{" + str + "}";
    }

    public int getMaxParamSize(){
        return NUM;
    }
}
