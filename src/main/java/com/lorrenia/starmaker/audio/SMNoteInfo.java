/*
 * Holds a pitch-note summary: highest and lowest note values, a count of valid sentences, and a
 * list of SMMidiNote entries. Gson can fill it through the SerializedName keys, and it can be
 * passed between Android components as a Parcelable. The parcel constructor and writeToParcel must
 * handle the fields in the same order: maxNote, minNote, validSentenceNum, then the list.
 */
package com.lorrenia.starmaker.audio;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SMNoteInfo implements Parcelable {

    @SerializedName("maxNote")
    private int maxNote;

    @SerializedName("minNote")
    private int minNote;

    @SerializedName("validSentenceNum")
    private int validSentenceNum;

    @SerializedName("noteList")
    private ArrayList<SMMidiNote> noteList;

    public SMNoteInfo() {
    }

    /**
     * validSentenceNum is not a parameter here, so it stays at 0 until setValidSentenceNum is
     * called.
     */
    public SMNoteInfo(int maxNote, int minNote, ArrayList<SMMidiNote> noteList) {
        this.maxNote = maxNote;
        this.minNote = minNote;
        this.noteList = noteList;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so changing one without the other shifts
     * every later value. readArrayList uses SMMidiNote's class loader so the list elements can be
     * rebuilt.
     */
    protected SMNoteInfo(Parcel in) {
        maxNote = in.readInt();
        minNote = in.readInt();
        validSentenceNum = in.readInt();
        noteList = in.readArrayList(SMMidiNote.class.getClassLoader());
    }

    public static final Creator<SMNoteInfo> CREATOR = new Creator<SMNoteInfo>() {
        @Override
        public SMNoteInfo createFromParcel(Parcel in) {
            return new SMNoteInfo(in);
        }

        @Override
        public SMNoteInfo[] newArray(int size) {
            return new SMNoteInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxNote);
        dest.writeInt(minNote);
        dest.writeInt(validSentenceNum);
        // A null noteList is written as a null marker, so the parcel constructor restores it as
        // null rather than as an empty list.
        dest.writeList(noteList);
    }

    public int getMaxNote() {
        return maxNote;
    }

    public void setMaxNote(int maxNote) {
        this.maxNote = maxNote;
    }

    public int getMinNote() {
        return minNote;
    }

    public void setMinNote(int minNote) {
        this.minNote = minNote;
    }

    public int getValidSentenceNum() {
        return validSentenceNum;
    }

    public void setValidSentenceNum(int validSentenceNum) {
        this.validSentenceNum = validSentenceNum;
    }

    public ArrayList<SMMidiNote> getNoteList() {
        return noteList;
    }

    public void setNoteList(ArrayList<SMMidiNote> noteList) {
        this.noteList = noteList;
    }

    @Override
    public String toString() {
        return "SMNoteInfo{" +
                "maxNote=" + maxNote +
                ", minNote=" + minNote +
                ", validSentenceNum=" + validSentenceNum +
                ", noteList=" + noteList +
                '}';
    }
}
