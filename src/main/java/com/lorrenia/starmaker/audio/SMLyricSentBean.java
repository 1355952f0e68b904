package com.lorrenia.starmaker.audio;

import java.util.ArrayList;
import java.util.List;

/**
 * One lyric sentence (times in ms) with its words, as used for scoring.
 */
public class SMLyricSentBean {
    private int sentenceIndex;
    private int startTime;
    private int endTime;
    private List<SMLyricWordBean> line = new ArrayList<>();

    public int getSentenceIndex() {
        return sentenceIndex;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public List<SMLyricWordBean> getLine() {
        return line;
    }

    /**
     * One word of a sentence (times in ms).
     */
    public static class SMLyricWordBean {
        private int startTime;
        private int endTime;

        public int getStartTime() {
            return startTime;
        }

        public int getEndTime() {
            return endTime;
        }
    }
}
