/*
 * Holds the settings for a hall or plate reverb combined with a delay: reverb wet level, width and
 * decay, delay wet level, time and feedback, and a ping-pong flag. Values arrive through setters,
 * through Gson JSON keyed by the @SerializedName names, or through an Android Parcel. In a Parcel
 * the base AEParam writes the type first and this class appends its own fields after it.
 */
package com.lorrenia.starmaker.audio.parms.effect;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AECustomDFReverbParam extends AEParam implements Parcelable {

    /**
     * Gson uses these annotation strings as JSON keys, so renaming a field keeps its key. Changing
     * an annotation string means stored JSON with the old key no longer fills that field.
     */
    @SerializedName("reverbWet")
    private float reverbWet;
    @SerializedName("reverbWidth")
    private float reverbWidth;
    @SerializedName("reverbDecay")
    private float reverbDecay;
    @SerializedName("delayWet")
    private float delayWet;
    @SerializedName("delayTime")
    private float delayTime;
    @SerializedName("delayFeedback")
    private float delayFeedback;
    @SerializedName("delayPingPong")
    private boolean delayPingPong;


    /**
     * Uses the hall reverb type by default. The int constructor lets a caller pass another type,
     * such as AE_PARAM_TYPE_CUSTOM_DF_PLATE_REVERB, and stores whatever value it is given without
     * a check.
     */
    public AECustomDFReverbParam() {
        this(AEParam.AeParamType.AE_PARAM_TYPE_CUSTOM_DF_HALL_REVERB);
    }

    public AECustomDFReverbParam(int type) {
        this.aeParamType = type;
        this.reverbWet = 0f;
        this.reverbWidth = -1f;
        this.reverbDecay = -1f;
        this.delayWet = 0f;
        this.delayTime = 0f;
        this.delayFeedback = 0f;
        this.delayPingPong = false;
    }

    /**
     * Reads in exactly the order writeToParcel writes: the base type int, six floats, then one
     * byte. Any change on one side must be mirrored on the other, or every later field shifts. Any
     * non-zero byte is read back as true.
     */
    protected AECustomDFReverbParam(Parcel in) {
        super(in);
        reverbWet = in.readFloat();
        reverbWidth = in.readFloat();
        reverbDecay = in.readFloat();
        delayWet = in.readFloat();
        delayTime = in.readFloat();
        delayFeedback = in.readFloat();
        delayPingPong = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(reverbWet);
        dest.writeFloat(reverbWidth);
        dest.writeFloat(reverbDecay);
        dest.writeFloat(delayWet);
        dest.writeFloat(delayTime);
        dest.writeFloat(delayFeedback);
        dest.writeByte((byte) (delayPingPong ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild the object, also when it was written through
     * writeParcelable into an AEParam field.
     */
    public static final Creator<AECustomDFReverbParam> CREATOR = new Creator<AECustomDFReverbParam>() {
        @Override
        public AECustomDFReverbParam createFromParcel(Parcel in) {
            return new AECustomDFReverbParam(in);
        }

        @Override
        public AECustomDFReverbParam[] newArray(int size) {
            return new AECustomDFReverbParam[size];
        }
    };

    public float getReverbWet() {
        return reverbWet;
    }

    public void setReverbWet(float reverbWet) {
        this.reverbWet = reverbWet;
    }

    public float getReverbWidth() {
        return reverbWidth;
    }

    public void setReverbWidth(float reverbWidth) {
        this.reverbWidth = reverbWidth;
    }

    public float getReverbDecay() {
        return reverbDecay;
    }

    public void setReverbDecay(float reverbDecay) {
        this.reverbDecay = reverbDecay;
    }

    public float getDelayWet() {
        return delayWet;
    }

    public void setDelayWet(float delayWet) {
        this.delayWet = delayWet;
    }

    public float getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(float delayTime) {
        this.delayTime = delayTime;
    }

    public float getDelayFeedback() {
        return delayFeedback;
    }

    public void setDelayFeedback(float delayFeedback) {
        this.delayFeedback = delayFeedback;
    }

    public boolean isDelayPingPong() {
        return delayPingPong;
    }

    public void setDelayPingPong(boolean delayPingPong) {
        this.delayPingPong = delayPingPong;
    }

    /**
     * The output leaves out aeParamType.
     */
    @Override
    public String toString() {
        return "AECustomDFReverbParam{" +
                "reverbWet=" + reverbWet +
                ", reverbWidth=" + reverbWidth +
                ", reverbDecay=" + reverbDecay +
                ", delayWet=" + delayWet +
                ", delayTime=" + delayTime +
                ", delayFeedback=" + delayFeedback +
                ", delayPingPong=" + delayPingPong +
                '}';
    }
}
