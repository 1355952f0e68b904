/*
 * Collects errors that share one code: each distinct non-empty message is kept once, count grows
 * on every addMessage call, and toString joins both into one string.
 */
package com.lorrenia.stvideosdk.core.encoder;

import android.text.TextUtils;

import java.util.ArrayList;

public class VideoEncoderExceptionTrack {
    public ArrayList<String> messageList = new ArrayList<>();

    public int code;
    public int count;

    public VideoEncoderExceptionTrack(int code) {
        this.code = code;
    }

    public void addMessage(String message) {
        if (!TextUtils.isEmpty(message) && !messageList.contains(message)) {
            messageList.add(message);
        }
        // Counted even for empty or duplicate messages, so count can exceed the list size; for
        // example, adding "a" twice gives a count of 2 and one entry.
        count++;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        for (String message : messageList) {
            buffer.append(message).append(";");
        }
        return "{" +
                "code=" + code +
                ",count=" + count +
                ",messageList=" + buffer +
                '}';
    }
}
