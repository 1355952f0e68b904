/*
 * Pairs an SMMultiAllScore with an SMMultiAllScoreInfo so that both travel together through a
 * Parcel or Java serialization.
 */
package com.lorrenia.starmaker.audio.parms;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SMMultiAllScoreContainer implements Serializable, Parcelable {

    public static final Creator<SMMultiAllScoreContainer> CREATOR = new Creator<SMMultiAllScoreContainer>() {
        @Override public SMMultiAllScoreContainer createFromParcel(Parcel in) {
            return new SMMultiAllScoreContainer(in);
        }

        @Override public SMMultiAllScoreContainer[] newArray(int size) {
            return new SMMultiAllScoreContainer[size];
        }
    };
    public SMMultiAllScoreInfo scoreInfo;
    public SMMultiAllScore score;

    public SMMultiAllScoreContainer() {
        // The default constructor makes both parts non-null, while the Parcel constructor can
        // yield null for a part written as null.
        this.score = new SMMultiAllScore();
        this.scoreInfo = new SMMultiAllScoreInfo();
    }

    protected SMMultiAllScoreContainer(Parcel in) {
        // Reads score before scoreInfo, in the same order as writeToParcel; each call uses that
        // class's loader to find its CREATOR.
        score = in.readParcelable(SMMultiAllScore.class.getClassLoader());
        scoreInfo = in.readParcelable(SMMultiAllScoreInfo.class.getClassLoader());
    }

    @Override
    public String toString() {
        return "SMMultiAllScoreContainer{" + "score=" + score + ", scoreInfo=" + scoreInfo + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(score, flags);
        dest.writeParcelable(scoreInfo, flags);
    }
}
