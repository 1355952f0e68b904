/*
 * Pairs a text config, created up front so it is never null, with the timed lines; setLyricInfo
 * accepts a null line list.
 */
package com.lorrenia.stvideosdk.core.view.text;

import java.util.List;

/**
 * 歌词
 */
public class STVideoLyricInfo {

    /**
     * 歌词文字配置
     */
    public STVideoLyricTextConfig lyricTextConfig;
    /**
     * 歌词数据
     */
    public List<STVideoLyricLineBean> lyricList;

    public STVideoLyricInfo() {
        lyricTextConfig = new STVideoLyricTextConfig();
    }
}
