/*
 * Describes one streamer in a room: user id, the SurfaceView that shows them, slot position, and
 * starting mute and video state.
 */
package com.jalbetec.model;

import android.view.SurfaceView;

/**
 * @class: StreamerInfo
 * @brief: 主播信息，所说房间内所有主播信息都会以JSONArray体现在resolve请求返回值中
 */
public class StreamerInfo {
    public String userId;

    public SurfaceView surfaceView;

    //说明主播的起始流状态
    public boolean mute;

    public int slotIndex;

    /**
     * @brief
     * 主播起始流是否为视频流。仅在本地化流的时候使用，否则不起作用（本地化的时候要走整个升麦流程，所以其最开始必定是视频流）。
     * 主要用于网络不好的时候，起流差异化处理
     */
    public boolean isVideo;

    public StreamerInfo(String userId) {
        this.userId = userId;
    }
    /**
     * Leaves userId null until a caller sets it.
     */
    public StreamerInfo(){}
}
