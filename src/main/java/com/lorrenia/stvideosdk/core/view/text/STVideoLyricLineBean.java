/*
 * Holds one timed lyric line and its words; after wrapping, its sub-lines reuse this class,
 * filling only words and width.
 */
package com.lorrenia.stvideosdk.core.view.text;

import java.util.ArrayList;
import java.util.List;

/**
 * 歌词数据
 */
public class STVideoLyricLineBean {
    // 当前行包含文字列表
    public List<WordBean> words = new ArrayList<>();
    // 当前行被分割的多行
    public List<STVideoLyricLineBean> subLines = new ArrayList<>();
    // 行数（实际行数）
    public int lineCount;
    // 宽度
    public int width;
    // 开始时间
    public int start;
    // 显示时长
    public int duration;

    /**
     * 添加文字
     */
    public void addWordBean(WordBean wordBean) {
        words.add(wordBean);
    }

    /**
     * Joins the word texts with no separator; split words already carry their own trailing space.
     */
    public String getAlLText() {
        StringBuilder sb = new StringBuilder();
        for (WordBean word : words) {
            sb.append(word.text);
        }
        return sb.toString();
    }

    public static class WordBean {
        public String text;
        public int start;
        public int duration;
        public float width;
        public int height;
        public int lineNum;
        /**
         * When false, the renderers paint the word solid as soon as it starts instead of sweeping
         * it.
         */
        public boolean fadeColor = true;
    }
}
