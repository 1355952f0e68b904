/*
 * Plain holder for publish details; every field defaults to null or false until a caller sets it.
 */
package com.jalbetec.model;

/**
 * @class: RtnPublishInfo
 * @brief: 从resolve里面返回的ms推流域名
 */
public class RtnPublishInfo {
    public String pushUrl;
    public String mixStreamId;
    public String zgPRI;
    public boolean rtnMixEnable;
    // rtn 推流引擎类型
    public String streamerEngineType;

    @Override
    public String toString() {
        // Only pushUrl is quoted in the output; the other strings print bare, and null fields
        // print as null.
        return "RtnPublishInfo{" +
                "pushUrl='" + pushUrl + '\'' +
                ", mixStreamId=" + mixStreamId +
                ", zgPRI=" + zgPRI +
                ", rtnMixEnable=" + rtnMixEnable +
                ", streamerEngineType=" + streamerEngineType +
                '}';
    }
}
