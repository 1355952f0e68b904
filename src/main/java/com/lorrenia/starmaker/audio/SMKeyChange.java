/*
 * Value object for one musical key change: a key as pitch-class index 0–11, a scale code and a
 * time. Instances sort by time and can be carried through Gson, Java serialisation and an Android
 * Parcel. Keys and scales can be given as integers or as names, which the two static converters
 * turn into integers.
 */
package com.lorrenia.starmaker.audio;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * KEY_CHANGE
 */
public class SMKeyChange implements Comparable<SMKeyChange>, Serializable, Parcelable {

    @SerializedName("key")
    private int key;
    @SerializedName("scale")
    private int scale;
    @SerializedName("time")
    private float time;

    public SMKeyChange(int key, int scale, float time) {
        this.key = key;
        this.scale = scale;
        this.time = time;
    }

    /**
     * Names are converted by the static helpers, so "F#" and "Minor" give key 6 and scale 1; a
     * null key throws NullPointerException in the key converter.
     */
    public SMKeyChange(String key, String scale, float time) {
        this.key = musicalKeyIntegerValueFromString(key);
        this.scale = musicalScaleIntegerValueFromString(scale);
        this.time = time;
    }

    /**
     * Fields must be read in the order writeToParcel writes them: key, scale, then time.
     */
    protected SMKeyChange(Parcel in) {
        key = in.readInt();
        scale = in.readInt();
        time = in.readFloat();
    }

    public static final Creator<SMKeyChange> CREATOR = new Creator<SMKeyChange>() {
        @Override
        public SMKeyChange createFromParcel(Parcel in) {
            return new SMKeyChange(in);
        }

        @Override
        public SMKeyChange[] newArray(int size) {
            return new SMKeyChange[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(key);
        dest.writeInt(scale);
        dest.writeFloat(time);
    }

    public int getKey() {
        return key;
    }

    public int getScale() {
        return scale;
    }

    public float getTime() {
        return time;
    }

    /**
     * Scales time by one million, so 1.5 becomes 1500000.0; a float holds integers exactly only up
     * to 16777216, so results past that are rounded.
     */
    public float getTimeUsec() {
        return time * 1000000f;
    }

    @Override
    public int compareTo(SMKeyChange o) {
        // Ascending by time: 2.0 against 3.5 gives -1, and equal times give 0 whatever the key or
        // scale.
        return time == o.time ? 0 : (time < o.time ? -1 : 1);
    }

    /**
     * KEY_c, KEY_cSharp, KEY_d, KEY_eFlat, KEY_e, KEY_f, KEY_fSharp, KEY_g, KEY_gSharp,
     * KEY_a, KEY_bFlat, KEY_b
     *
     *  0, 1, 2, 3, 4, 5, 6, 7 8 9 10, 11
     *
     * @param key
     * @return
     */
    public static Integer musicalKeyIntegerValueFromString(String key) {
        // Enharmonic spellings share a value, for example "C#" and "Db" give 1, "A#" and "Bb" give
        // 10, and "B#" gives 0. Matching is case-sensitive, and any other string, such as "c",
        // falls through to 0 like "C".
        int value = 0;
        if (key.equals("C") || key.equals("B#")) {
            value = 0;
        } else if (key.equals("Db") || key.equals("C#")) {
            value = 1;
        } else if (key.equals("D")) {
            value = 2;
        } else if (key.equals("Eb") || key.equals("D#")) {
            value = 3;
        } else if (key.equals("E")) {
            value = 4;
        } else if (key.equals("F") || key.equals("E#")) {
            value = 5;
        } else if (key.equals("Gb") || key.equals("F#")) {
            value = 6;
        } else if (key.equals("G")) {
            value = 7;
        } else if (key.equals("Ab") || key.equals("G#")) {
            value = 8;
        } else if (key.equals("A")) {
            value = 9;
        } else if (key.equals("Bb") || key.equals("A#")) {
            value = 10;
        } else if (key.equals("B")) {
            value = 11;
        }
        return value;
    }

    public static Integer musicalScaleIntegerValueFromString(String scale) {
        // "Major" gives 0 and "Minor" gives 1; any other text, including null, gives 2, since
        // equals is called on the literal.
        int value = "Major".equals(scale) ? 0 :
                (
                        "Minor".equals(scale) ? 1 : 2
                );
        return value;
    }

    @Override
    public String toString() {
        return "SMKeyChange{" +
                "key=" + key +
                ", scale=" + scale +
                ", time=" + time +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
