/*
 * Stores a reverb wet level and a room size, starting at 0.75 and 0.64, for the
 * AE_PARAM_TYPE_AE_CUSTOM effect type. Both values travel through Gson JSON or an Android Parcel.
 */
package com.lorrenia.starmaker.audio.parms.effect;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AECustomParam extends AEParam implements Parcelable {

    private static final float DEFAULT_REVERB_WET = 0.75f;
    private static final float DEFAULT_ROOM_SIZE = 0.64f;

    @SerializedName("reverbWet")
    private float reverbWet;

    @SerializedName("roomSize")
    private float roomSize;

    /**
     * Unlike the Parcel constructor, which restores whatever type was written, this one always
     * tags the object AE_PARAM_TYPE_AE_CUSTOM.
     */
    public AECustomParam() {
        reverbWet = DEFAULT_REVERB_WET;
        roomSize = DEFAULT_ROOM_SIZE;
        aeParamType = AeParamType.AE_PARAM_TYPE_AE_CUSTOM;
    }

    /**
     * super(in) must run first because writeToParcel writes the base type before the two floats.
     * The floats are then read as reverbWet followed by roomSize, matching the write order.
     */
    protected AECustomParam(Parcel in) {
        super(in);
        reverbWet = in.readFloat();
        roomSize = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(reverbWet);
        dest.writeFloat(roomSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AECustomParam> CREATOR = new Creator<AECustomParam>() {
        @Override
        public AECustomParam createFromParcel(Parcel in) {
            return new AECustomParam(in);
        }

        @Override
        public AECustomParam[] newArray(int size) {
            return new AECustomParam[size];
        }
    };

    public float getReverbWet() {
        return reverbWet;
    }

    public void setReverbWet(float reverbWet) {
        this.reverbWet = reverbWet;
    }

    public float getRoomSize() {
        return roomSize;
    }

    public void setRoomSize(float roomSize) {
        this.roomSize = roomSize;
    }

    @Override
    public String toString() {
        return "AECustomParam{" +
                "reverbWet=" + reverbWet +
                ", roomSize=" + roomSize +
                '}';
    }
}
