/*
 * Keeps note scores in time order and discards scores that a backward time step or a seek
 * overtakes. configSingleSentence must first be called with a non-empty list. Until then add
 * returns false and seek does nothing. add trims the list when a note arrives earlier than the
 * last accepted one. seek drops every score at or after the seek point and resets lastNoteTime.
 * Both methods replace noteScoreList while holding the object's lock.
 */
package com.lorrenia.starmaker.audio.parms;

import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMNoteScore;

import java.util.ArrayList;
import java.util.List;

/**
 * Describe: 得分对象需要实时管理，时间回退或 seek 时丢弃之后的得分。
 */
public class SMNoteScoreList {

    private ArrayList<SMNoteScore> noteScoreList = new ArrayList<>();
    private List<SMLyricSentBean> singSentenceList = new ArrayList<>();
    /**
     * This is volatile so that the unlocked first checks in configSingleSentence, add and seek see
     * a value set by another thread.
     */
    private volatile boolean hasConfig = false;

    /**
     * 配置启用指定 sentence
     *
     * @param singSentenceList 启用 sentence list
     */
    protected void configSingleSentence(List<SMLyricSentBean> singSentenceList) {
        // Uses a double-checked lock, so only the first non-empty list is kept. Any later call is
        // ignored, even one with a different list.
        if (!hasConfig && singSentenceList != null && singSentenceList.size() > 0) {
            synchronized (this) {
                if (!hasConfig) {
                    hasConfig = true;
                    this.singSentenceList.addAll(singSentenceList);
                }
            }
        }
    }

    /**
     * Time of the last accepted note. add compares each new note against it to detect that time
     * went backward.
     */
    private double lastNoteTime;

    public boolean add(SMNoteScore noteScore) {
        if (!hasConfig) {
            return false;
        }
        // A note with a negative time is rejected and leaves both the list and lastNoteTime
        // unchanged.
        if (noteScore.time < 0 || singSentenceList.size() == 0) {
            return false;
        }
        synchronized (this) {
            // The scan stops at the first score that is not earlier, which relies on the list
            // being sorted by time. Example: scores at 100, 200 and 300 followed by a note at 150
            // keep only 100, so the list becomes 100, 150.
            if (noteScore.time < lastNoteTime) {
                double lastTime = noteScore.time;
                ArrayList<SMNoteScore> temp = new ArrayList<>();
                for (SMNoteScore oldNoteScore : noteScoreList) {
                    if (oldNoteScore.time < lastTime) {
                        temp.add(oldNoteScore);
                    } else {
                        break;
                    }
                }
                noteScoreList = temp;
            }
            lastNoteTime = noteScore.time;
            return noteScoreList.add(noteScore);
        }
    }

    /**
     * Example: with scores at 100, 200 and 300, seek(250) keeps 100 and 200 and sets lastNoteTime
     * to 200. If no score comes before the seek point, lastNoteTime becomes 0.
     */
    public void seek(long newSeek) {
        if (!hasConfig) {
            return;
        }
        synchronized (this) {
            ArrayList<SMNoteScore> temp = new ArrayList<>();
            for (SMNoteScore oldNoteScore : noteScoreList) {
                if (oldNoteScore.time < newSeek) {
                    temp.add(oldNoteScore);
                } else {
                    break;
                }
            }
            noteScoreList = temp;
            if (temp.size() > 0) {
                lastNoteTime = noteScoreList.get(noteScoreList.size() - 1).time;
            } else {
                lastNoteTime = 0;
            }
        }
    }

    public SMNoteScore get(int index) {
        return noteScoreList.get(index);
    }

    public int size() {
        return noteScoreList.size();
    }

    /**
     * Returns the list currently in use, not a copy. get, size and this getter do not take the
     * lock, and a later trim swaps in a new list.
     */
    public ArrayList<SMNoteScore> getNoteScoreList() {
        return noteScoreList;
    }
}
