/*
 * Tracks one score per lyric sentence. A score of -1 marks a sentence that is excluded from
 * scoring; any other value is its current score. setSentenceSize creates an entry with score -1
 * for each non-null sentence. configSingleSentence then sets sentences overlapping a time window
 * to 0 and all other matched entries to -1. add records a sentence score, but when the index is
 * not ahead of lastIndex it first resets that sentence and every later scored one to 0. seek
 * resets the scored sentences that start at or after the seek time and moves lastIndex back.
 */
package com.lorrenia.starmaker.audio.parms;

import com.lorrenia.starmaker.audio.SMLyricSentBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Describe: 得分对象需要实时管理，时间回退或 seek 时重置之后的得分。
 */
public class SMSentenceScoreList {

    /**
     * Position of the last sentence given a score. seek sets it to -1 when no scored sentence
     * starts before the seek time.
     */
    public int lastIndex;

    private ArrayList<SentenceScoreParam> sentenceScoreList = new ArrayList<>();

    /**
     * Each entry's index is the sentence's position in the given list. A null sentence is skipped
     * but still advances the index, so after a null the list position no longer matches the stored
     * index. A null list creates no entries.
     */
    protected void setSentenceSize(List<SMLyricSentBean> singSentenceList) {
        int originSize = singSentenceList == null ? 0 : singSentenceList.size();
        int index = 0;
        SMLyricSentBean lyricSentBean;
        while (index < originSize) {
            lyricSentBean = singSentenceList.get(index);
            if (lyricSentBean != null) {
                sentenceScoreList.add(new SentenceScoreParam(index, -1, lyricSentBean.getStartTime(),
                        lyricSentBean.getEndTime()));
            }
            ++index;
        }
    }

    /**
     * 配置启用指定 sentence
     *
     * @param singSentenceList 启用 sentence list
     * @param startTime        开始时间
     * @param endTime          结束时间
     */
    protected void configSingleSentence(List<SMLyricSentBean> singSentenceList, int startTime, int endTime) {
        if (singSentenceList != null) {
            int size = sentenceScoreList.size();
            for (int i = 0; i < size; i++) {
                for (SMLyricSentBean lyricSentence : singSentenceList) {
                    // An entry is matched by comparing getSentenceIndex with its stored index. An
                    // entry that matches no sentence keeps the score it already had.
                    if (sentenceScoreList.get(i).index == lyricSentence.getSentenceIndex()) {
                        // Uses a strict overlap test. Example: for the window 1000 to 5000, a
                        // sentence from 4000 to 6000 gets 0, and one from 5000 to 7000 gets -1
                        // because 5000 is not less than 5000.
                        if (lyricSentence.getStartTime() < endTime && lyricSentence.getEndTime() > startTime) {
                            // 此句应该参与计分
                            sentenceScoreList.get(i).score = 0;
                        } else {
                            // 此句不应该参与计分
                            sentenceScoreList.get(i).score = -1;
                        }
                        break;
                    }
                }
            }
        }
    }

    public void add(int index, int lastScore) {
        // Ignores positions outside the list and a lastScore of -1, so -1 is never stored as a
        // real score.
        if (index < 0 || lastScore == -1 || index > sentenceScoreList.size() - 1) {
            return;
        }
        // 不应该加分
        if (sentenceScoreList.get(index).score == -1) {
            return;
        }

        // Example: with lastIndex 5, add(3, 80) resets every scored entry from position 3 onward
        // to 0, then stores 80 at position 3 and sets lastIndex to 3.
        if (index <= lastIndex) {
            //            index falling back
            for (int i = index; i < sentenceScoreList.size(); i++) {
                //                不应该加分的 sentence 要剔除
                if (sentenceScoreList.get(i).score == -1) {
                    continue;
                }
                sentenceScoreList.get(i).score = 0;
            }
        }

        if (sentenceScoreList.get(index).score != -1) {
            sentenceScoreList.get(index).score = lastScore;
            lastIndex = index;
        }
    }

    public void seek(long newSeek) {
        int lastLi = -1;
        // Example: with scored sentences starting at 0, 2000 and 4000, seek(3000) sets lastIndex
        // to 1 and resets the third one to 0. A sentence starting exactly at the seek time is also
        // reset.
        for (int i = 0; i < sentenceScoreList.size(); i++) {
            SentenceScoreParam sentenceScoreParam = sentenceScoreList.get(i);
            if (sentenceScoreParam.startTime < newSeek) {
                if (sentenceScoreParam.score != -1) {
                    lastLi = i;
                }
            } else {
                if (sentenceScoreParam.score != -1) {
                    sentenceScoreParam.score = 0;
                }
            }
        }
        lastIndex = lastLi;
    }

    public SentenceScoreParam get(int index) {
        return sentenceScoreList.get(index);
    }

    public int size() {
        return sentenceScoreList.size();
    }

    /**
     * Returns the list in use, not a copy, so any change made through it changes this object.
     */
    public ArrayList<SentenceScoreParam> getSentenceScoreList() {
        return sentenceScoreList;
    }

    /**
     * One sentence entry. The start and end times are copied as ints from SMLyricSentBean.
     */
    public static class SentenceScoreParam {
        public int index;
        public int score;
        public int startTime;
        public int endTime;

        public SentenceScoreParam(int index, int score, int startTime, int endTime) {
            this.index = index;
            this.score = score;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }
}
