/*
 * Carries vocal loudness, accompaniment loudness, vocal peak loudness and a gain mode. Gson maps
 * the fields through their @SerializedName keys, and Android Parcel maps them through
 * writeToParcel and the protected Parcel constructor. Both Parcel paths must keep the same order:
 * three doubles, then one int. vocalGainMode is a plain int. VocalGainMode in the same package
 * names the values 0 and 1, but nothing here limits the field to them.
 */
package com.lorrenia.starmaker.audio.parms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 人声增益使用的参数
 */
public class VocalGainParams implements Parcelable {

    /**
     * The annotation fixes the JSON key, so renaming the Java field does not change the key Gson
     * reads or writes.
     */
    @SerializedName("vocalLoudness")
    private double vocalLoudness;

    @SerializedName("accLoudness")
    private double accLoudness;

    @SerializedName("vocalPeakLoudness")
    private double vocalPeakLoudness;

    @SerializedName("vocalGainMode")
    private int vocalGainMode;


    public VocalGainParams(double vocalLoudness, double accLoudness, double vocalPeakLoudness, int vocalGainMode) {
        this.vocalLoudness = vocalLoudness;
        this.accLoudness = accLoudness;
        this.vocalPeakLoudness = vocalPeakLoudness;
        this.vocalGainMode = vocalGainMode;
    }

    /**
     * Only CREATOR calls this. It reads the three doubles and then the int, in the order
     * writeToParcel writes them.
     */
    protected VocalGainParams(Parcel in) {
        vocalLoudness = in.readDouble();
        accLoudness = in.readDouble();
        vocalPeakLoudness = in.readDouble();
        vocalGainMode = in.readInt();
    }

    public double getVocalLoudness() {
        return vocalLoudness;
    }

    public void setVocalLoudness(double vocalLoudness) {
        this.vocalLoudness = vocalLoudness;
    }

    public double getAccLoudness() {
        return accLoudness;
    }

    public void setAccLoudness(double accLoudness) {
        this.accLoudness = accLoudness;
    }

    public double getVocalPeakLoudness() {
        return vocalPeakLoudness;
    }

    public void setVocalPeakLoudness(double vocalPeakLoudness) {
        this.vocalPeakLoudness = vocalPeakLoudness;
    }

    public int getVocalGainMode() {
        return vocalGainMode;
    }

    public void setVocalGainMode(int vocalGainMode) {
        this.vocalGainMode = vocalGainMode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in the Parcel constructor, or every later
        // value shifts.
        dest.writeDouble(vocalLoudness);
        dest.writeDouble(accLoudness);
        dest.writeDouble(vocalPeakLoudness);
        dest.writeInt(vocalGainMode);
    }

    @Override
    public String toString() {
        return "VocalGainParams{" +
                "vocalLoudness=" + vocalLoudness +
                ", accLoudness=" + accLoudness +
                ", vocalPeakLoudness=" + vocalPeakLoudness +
                ", vocalGainMode=" + vocalGainMode +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 means the contents carry no file descriptors.
        return 0;
    }

    public static final Creator<VocalGainParams> CREATOR = new Creator<VocalGainParams>() {
        @Override
        public VocalGainParams createFromParcel(Parcel in) {
            return new VocalGainParams(in);
        }

        @Override
        public VocalGainParams[] newArray(int size) {
            return new VocalGainParams[size];
        }
    };
}
