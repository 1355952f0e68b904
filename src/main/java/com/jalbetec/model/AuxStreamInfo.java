package com.jalbetec.model;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AuxStreamInfo {
    /**
     * 副流ID
     */
    public String id;

    /**
     * 主播维度 副流类型
     */
    public @Type
    int type;

    /**
     * Source retention only: tools check the annotation at build time, and any int is accepted at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        /**
         * 主播维度 伴奏流
         */
        int ACCOMPANY = 1;
    }

    /**
     * 混流地址
     */
    public String mixPushUrl;

    /**
     * 混流流ID
     */
    public String mixStreamId;

    /**
     * 副流额外信息（自定义）
     */
    public String extraInfo;

    /**
     * Leaves type at 0, which matches no Type constant.
     */
    public AuxStreamInfo() {}

    public AuxStreamInfo(String id, @Type int type) {
        this.id = id;
        this.type = type;
    }

    /**
     * @param id          副流ID
     * @param type        主播维度 副流类型
     * @param mixPushUrl  混流地址
     * @param mixStreamId 混流流ID
     * @param extraInfo   副流额外信息
     */
    public AuxStreamInfo(String id, @Type int type, String mixPushUrl, String mixStreamId, String extraInfo) {
        this.id = id;
        this.type = type;
        this.mixPushUrl = mixPushUrl;
        this.mixStreamId = mixStreamId;
        this.extraInfo = extraInfo;
    }

    /**
     * 获取主流ID和歌曲ID组合的副流ID
     *
     * @param streamId 主流ID
     * @param songId   歌曲ID
     */
    public static String getAccompanyStreamID(String streamId, String songId) {
        // Plain concatenation, so a null part becomes "null". ("abc", "42") gives "abc_song_42".
        return streamId + "_song_" + songId;
    }

    /**
     * 获取RT-KTV MixStreamID
     *
     * @param streamId  URL的streamid
     * @param timestamp URL的ts时间
     */
    public static String getRTKtvMixStreamID(String streamId, String timestamp) {
        // ("abc", "123") gives "abc_sm_solo_rt_ktv_mix_123".
        return streamId + "_sm_solo_rt_ktv_mix_" + timestamp;
    }

    /**
     * 获取视频文件mix上行副流ID
     *
     * @param streamId URL的streamid
     * @param timestamp URL的ts时间
     */
    public static String getVideoFileStreamID(String streamId, String timestamp) {
        return streamId + "_video_file_" + timestamp;
    }

    /**
     * 获取云游戏副流id
     *
     * @param streamId URL的streamid
     */
    public static String getCloudGameStreamID(String streamId) {
        // ("abc") gives "abc_game"; a null streamId gives "null_game".
        return streamId + "_game";
    }

    /**
     * extraInfo and mixPushUrl are reported only as empty or not, so their contents never appear
     * in the string.
     */
    @Override
    public String toString() {
        return "AuxStreamInfo{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", mixStreamId=" + mixStreamId +
                ", extraInfoEmpty=" + TextUtils.isEmpty(extraInfo) +
                ", mixPushUrlEmpty=" + TextUtils.isEmpty(mixPushUrl) +
                '}';
    }
}
