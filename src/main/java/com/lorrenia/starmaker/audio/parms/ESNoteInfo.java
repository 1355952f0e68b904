/*
 * Groups a list of ESNoteEvent notes with summary values: the highest and lowest note and a count
 * of valid sentences.
 */
package com.lorrenia.starmaker.audio.parms;

import java.util.ArrayList;

public class ESNoteInfo {
    private int maxNote;
    private int minNote;
    private int validSentenceNum;
    private ArrayList<ESNoteEvent> noteList;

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

    /**
     * Returns the stored list itself, so changes made through it show up here; it is null until
     * setNoteList is called.
     */
    public ArrayList<ESNoteEvent> getNoteList() {
        return noteList;
    }

    public void setNoteList(ArrayList<ESNoteEvent> noteList) {
        this.noteList = noteList;
    }
}
