/*
 * Holds sentence-by-sentence scoring state. The sentence count is fixed at construction. Each
 * setAudioScoreInfo call records the latest sentence index, that sentence's score and the running
 * total, and getAverageScore derives an average from them.
 */
package com.jalbetec.model;

/**
 * 评分结果反馈。
 */
public class AMSAudioScoreInfo {
    /**
     * 当前句的 index。
     */
    private int curSentenceIndex;
    /**
     * 当前句的分数。
     */
    private int sentenceScore;
    /**
     * 总分返回。
     */
    private int totalScore;
    /**
     * 平均分。
     */
    private int averageScore;
    /**
     * 句子包含的数量。
     */
    private int sentenceSize;

    public AMSAudioScoreInfo(int sentenceSize) {
        this.sentenceSize = sentenceSize;
    }

    public void setAudioScoreInfo(int curSentenceIndex, int sentenceScore, int totalScore) {
        this.curSentenceIndex = curSentenceIndex;
        this.sentenceScore = sentenceScore;
        this.totalScore = totalScore;
    }

    public int getCurSentenceIndex() {
        return this.curSentenceIndex;
    }

    public int getSentenceScore() {
        return this.sentenceScore;
    }

    public int getAllScore() {
        return this.totalScore;
    }

    /**
     * Recomputed only when sentenceScore is non-negative; otherwise the last stored average is
     * returned. It adds 1 to the total before integer division and divides by 1 when sentenceSize
     * is 0 or less. For example, 299 over 3 sentences gives 100, while 298 gives 99.
     */
    public int getAverageScore() {
        if (sentenceScore >= 0) {
            this.averageScore = (totalScore + 1) / (sentenceSize > 0 ? sentenceSize : 1);
        }

        return this.averageScore;
    }

    /**
     * Also sets sentenceSize to 0 but not averageScore. The next getAverageScore therefore divides
     * by 1 and, with everything zeroed, returns 1.
     */
    public void clean() {
        curSentenceIndex = 0;
        sentenceScore = 0;
        totalScore = 0;
        sentenceSize = 0;
    }

}
