/*
 * Receives a sentence's vocal rating: score, right and total counts, and index.
 */
package com.jalbetec.listener;

public interface SentenceVocalRateListener {
    void onSentenceVocalRate(int score, int right, int total, int index);
}
