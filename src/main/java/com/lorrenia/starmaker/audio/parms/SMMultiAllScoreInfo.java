/*
 * Holds one scored time span, from startMs to endMs, together with several Float score lists and
 * three lists of float/int pairs, and moves it between components through either Java
 * serialization or an Android Parcel. writeToParcel and the Parcel constructor must keep the same
 * field order: two ints, then four generic Float lists through writeList/readList, then three
 * typed FeatPair lists through writeTypedList/createTypedArrayList. FeatPair is the nested
 * Parcelable used as the element of the typed lists. Each CREATOR is what Parcel calls to rebuild
 * its type.
 */
package com.lorrenia.starmaker.audio.parms;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

public class SMMultiAllScoreInfo implements Serializable, Parcelable {
    public int startMs;
    public int endMs;
    /**
     * The four Float lists start empty because readList in the Parcel constructor appends into an
     * existing list instead of creating one.
     */
    public ArrayList<Float> scoresNoRand = new ArrayList<>();
    public ArrayList<Float> scores = new ArrayList<>();
    public ArrayList<Float> rangeFeats = new ArrayList<>();
    public ArrayList<Float> enthFeats = new ArrayList<>();
    /**
     * When read from a Parcel, the three FeatPair lists are replaced rather than filled, because
     * createTypedArrayList returns a new list.
     */
    public ArrayList<FeatPair> intoFeats = new ArrayList<>();
    public ArrayList<FeatPair> rhyFeats = new ArrayList<>();
    public ArrayList<FeatPair> skillFeats = new ArrayList<>();

    public SMMultiAllScoreInfo() {
    }

    public SMMultiAllScoreInfo(Parcel in) {
        this.startMs = in.readInt();
        this.endMs = in.readInt();
        // Reads must mirror writeToParcel line for line; swapping two of them puts values in the
        // wrong list or shifts every later read.
        in.readList(this.scoresNoRand, Float.class.getClassLoader());
        in.readList(this.scores, Float.class.getClassLoader());
        in.readList(this.rangeFeats, Float.class.getClassLoader());
        in.readList(this.enthFeats, Float.class.getClassLoader());
        // This only pairs with writeTypedList on the writing side. A list written as null comes
        // back as null here, not as an empty list.
        this.intoFeats = in.createTypedArrayList(FeatPair.CREATOR);
        this.rhyFeats = in.createTypedArrayList(FeatPair.CREATOR);
        this.skillFeats = in.createTypedArrayList(FeatPair.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.startMs);
        dest.writeInt(this.endMs);
        // writeList writes each element through writeValue, so the matching read has to be
        // readList with a class loader, as in the constructor.
        dest.writeList(this.scoresNoRand);
        dest.writeList(this.scores);
        dest.writeList(this.rangeFeats);
        dest.writeList(this.enthFeats);
        dest.writeTypedList(this.intoFeats);
        dest.writeTypedList(this.rhyFeats);
        dest.writeTypedList(this.skillFeats);
    }

    @Override
    public int describeContents() {
        // 0 means the contents carry no file descriptors.
        return 0;
    }

    public static final Creator<SMMultiAllScoreInfo> CREATOR = new Creator<SMMultiAllScoreInfo>() {
        @Override
        public SMMultiAllScoreInfo createFromParcel(Parcel source) {
            return new SMMultiAllScoreInfo(source);
        }

        @Override
        public SMMultiAllScoreInfo[] newArray(int size) {
            return new SMMultiAllScoreInfo[size];
        }
    };

    @Override
    public String toString() {
        return "SMMultiAllScoreInfo{" +
                "startMs=" + startMs +
                ", endMs=" + endMs +
                ", scoresNoRand=" + scoresNoRand +
                ", scores=" + scores +
                ", rangeFeats=" + rangeFeats +
                ", enthFeats=" + enthFeats +
                ", intoFeats=" + intoFeats +
                ", rhyFeats=" + rhyFeats +
                ", skillFeats=" + skillFeats +
                '}';
    }

    /**
     * Holds a single float/int pair. Its Parcel form is just the two primitives, with no tags, so
     * write order and read order must match.
     */
    public static class FeatPair implements Serializable, Parcelable {
        public float floatValue;
        public int intValue;

        public FeatPair() {
        }

        public FeatPair(float floatValue, int intValue) {
            this.floatValue = floatValue;
            this.intValue = intValue;
        }

        /**
         * Reads the float and then the int, the same order writeToParcel writes them.
         */
        public FeatPair(Parcel in) {
            this.floatValue = in.readFloat();
            this.intValue = in.readInt();
        }

        @Override
        public String toString() {
            return "FeatPair{" +
                    "floatValue=" + floatValue +
                    ", intValue=" + intValue +
                    '}';
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(this.floatValue);
            dest.writeInt(this.intValue);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<FeatPair> CREATOR = new Creator<FeatPair>() {
            @Override
            public FeatPair createFromParcel(Parcel source) {
                return new FeatPair(source);
            }

            @Override
            public FeatPair[] newArray(int size) {
                return new FeatPair[size];
            }
        };
    }
}
