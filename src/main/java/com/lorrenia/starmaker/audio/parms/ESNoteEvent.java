/*
 * Holds one note event: a start time, a duration, a reference pitch and the user's pitch, all ints
 * with no validation.
 */
package com.lorrenia.starmaker.audio.parms;

public class ESNoteEvent {
    /**
     * Fields are package-private, so code in this package can read or change them directly,
     * bypassing the setters.
     */
    int timeBegin;
    int timeDuration;
    int noteHigh;
    int userNoteHigh;

    /**
     * Stores the four values as given; units and ranges come from whoever builds the event.
     */
    public ESNoteEvent(int timeBegin, int timeDuration, int noteHigh, int userNoteHigh) {
        this.timeBegin = timeBegin;
        this.timeDuration = timeDuration;
        this.noteHigh = noteHigh;
        this.userNoteHigh = userNoteHigh;
    }

    public int getTimeBegin() {
        return timeBegin;
    }

    public void setTimeBegin(int timeBegin) {
        this.timeBegin = timeBegin;
    }

    public int getTimeDuration() {
        return timeDuration;
    }

    public void setTimeDuration(int timeDuration) {
        this.timeDuration = timeDuration;
    }

    public int getNoteHigh() {
        return noteHigh;
    }

    public void setNoteHigh(int noteHigh) {
        this.noteHigh = noteHigh;
    }

    public int getUserNoteHigh() {
        return userNoteHigh;
    }

    public void setUserNoteHigh(int userNoteHigh) {
        this.userNoteHigh = userNoteHigh;
    }
}
