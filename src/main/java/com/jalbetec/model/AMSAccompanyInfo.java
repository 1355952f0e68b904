/*
 * Holds the settings for playing an accompaniment track: audio and guide file paths, whether it is
 * pushed into the stream, a start/end window in milliseconds, song id, scenario, an optional aux
 * stream, and a progress-callback flag. The fields are public and can be filled directly, through
 * the full constructor, or through chained setters that each return this. toString writes every
 * field as a JSON object through JSONExtObject.
 */
package com.jalbetec.model;

import com.jalbetec.utils.JSONExtObject;

/**
 * 配置伴奏文件的地址。
 */
public class AMSAccompanyInfo {
    /**
     * 伴奏音频文件的路径。
     */
    public String accompanyPath;

    /**
     * 伴奏的导唱音频的文件路径。
     */
    public String guidePath;

    /**
     * 是否在推流中播放伴奏。
     */
    public boolean push;

    /**
     * 开始播放伴奏的时间戳，单位毫秒。
     */
    public long startTimeMs;

    /**
     * 停止播放伴奏的时间戳，单位毫秒。
     */
    public long endTimeMs;

    /**
     * 当前伴奏的歌曲ID。
     */
    public String songId;

    /**
     * 设置伴奏所属的场景。
     */
    public int accompanyScenario;

    /**
     * 副流信息。
     */
    public AuxStreamInfo auxStreamInfo;

    /**
     * 是否打开伴奏进度回调。
     */
    public boolean enableProgressCallback;

    /**
     * accompanyScenario comes first in the parameter list, although the field is declared later;
     * the other arguments follow field order.
     */
    public AMSAccompanyInfo(int accompanyScenario, String accompanyPath, String guidePath, boolean push, long startTimeMs, long endTimeMs, String songId,AuxStreamInfo auxStreamInfo, boolean enableProgressCallback) {
        this.accompanyPath = accompanyPath;
        this.guidePath = guidePath;
        this.push = push;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.songId = songId;
        this.accompanyScenario = accompanyScenario;
        this.auxStreamInfo = auxStreamInfo;
        this.enableProgressCallback = enableProgressCallback;
    }

    @Override
    public String toString() {
        // auxStreamInfo is put as an object, so its JSON form depends on JSONExtObject.
        JSONExtObject jsonObject = new JSONExtObject();

        jsonObject.put("accompanyPath", accompanyPath);
        jsonObject.put("guidePath", guidePath);
        jsonObject.put("push", push);
        jsonObject.put("startTimeMs", startTimeMs);
        jsonObject.put("endTimeMs", endTimeMs);
        jsonObject.put("songId", songId);
        jsonObject.put("accompanyScenario", accompanyScenario);
        jsonObject.put("auxStreamInfo", auxStreamInfo);
        jsonObject.put("enableProgressCallback", enableProgressCallback);

        return jsonObject.toString();
    }

    /**
     * Each setter returns this so calls chain, e.g. new
     * AMSAccompanyInfo().setAccompanyPath(p).setPush(true).
     */
    public AMSAccompanyInfo setAccompanyScenario(int accompanyScenario) {
        this.accompanyScenario = accompanyScenario;

        return this;
    }

    public AMSAccompanyInfo setAccompanyPath(String accompanyPath) {
        this.accompanyPath = accompanyPath;

        return this;
    }

    public AMSAccompanyInfo setGuidePath(String guidePath) {
        this.guidePath = guidePath;

        return this;
    }

    public AMSAccompanyInfo setPush(boolean push) {
        this.push = push;

        return this;
    }

    public AMSAccompanyInfo setStartTimeMs(long startTimeMs) {
        this.startTimeMs = startTimeMs;

        return this;
    }

    public AMSAccompanyInfo setEndTimeMs(long endTimeMs) {
        this.endTimeMs = endTimeMs;

        return this;
    }

    public AMSAccompanyInfo setSongId(String songId) {
        this.songId = songId;

        return this;
    }

    public AMSAccompanyInfo setAuxStreamInfo(AuxStreamInfo auxStreamInfo) {
        this.auxStreamInfo = auxStreamInfo;

        return this;
    }

    /**
     * Named without a set prefix, but it only assigns the flag and returns this, like the other
     * setters.
     */
    public AMSAccompanyInfo enableProgressCallback(boolean enableProgressCallback) {
        this.enableProgressCallback = enableProgressCallback;

        return this;
    }

    /**
     * Leaves the strings and auxStreamInfo null, push and enableProgressCallback false, and the
     * numbers 0.
     */
    public AMSAccompanyInfo() {

    }

}
