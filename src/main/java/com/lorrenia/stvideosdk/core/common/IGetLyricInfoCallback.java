/*
 * Callback that returns the lyric sentences to show for a given time value.
 */
package com.lorrenia.stvideosdk.core.common;

import java.util.ArrayList;

/**
 * Description : 获取歌词
 */
public interface IGetLyricInfoCallback {
    ArrayList<LyricSentenceInfo> getSentenceList(long currentTime);
}
