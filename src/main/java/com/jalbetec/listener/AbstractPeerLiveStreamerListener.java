package com.jalbetec.listener;

import com.jalbetec.model.StreamerInfo;
import com.jalbetec.peer.PeerLiveStreamerListener;

import java.util.List;

public abstract class AbstractPeerLiveStreamerListener implements PeerLiveStreamerListener {

    /**
     * Sdk 错误回调
     *
     * @param code    错误码
     * @param message 错误信息
     */
    public void onError(int code, String message) {}

    /**
     * 说话提醒
     *
     * @param uid      uid
     * @param isSpking 是否正在说话
     * @param level    说话音量大小
     */
    public void onUserSpeakingIndication(String uid, boolean isSpking, int level) {}

    /**
     * 用户角色变化
     */
    public void onUserRoleChanged(String streamId, int role) {}

    /**
     * 收到广播消息
     *
     * @param msg
     */
    public void onBroadcastMessageReceived(String msg) {}

    /**
     * Token 过期
     */
    public void onTokenPrivilegeWillExpire() {}

    /**
     * 关键帧要求
     */
    public void onVideoKeyFrameRequest() {}

    /**
     * 观众拉播视频播放结束
     */
    public void onVideoPlayEnd() {}

    /**
     * 观众拉播错误
     */
    public void onVideoPlayError(int what) {}

    /**
     * 直播开始
     */
    public void onLiveStart(String streamId, String sessionId, String conversationId) {}

    /**
     * 直播结束
     */
    public void onLiveStop() {}

    /**
     * 视频编码参数
     *
     * @param width
     * @param height
     * @param frameRate
     * @param bitrate
     */
    public void onVideoEncodingParameterSet(int width, int height, int frameRate, int bitrate) {}

    /**
     * 伴奏停止
     *
     * @param type
     */
    public void onAccompanyStop(int type) {}

    /**
     * 房间信令事件
     */
    public void onRoomSignalEvent(int code, String msg) {}

    /**
     * 房间流事件
     */
    public void onRoomStreamEvent(int code, String streamId, String msg) {}

    /**
     * 接收到主推流者的所有推流者信息
     *
     * @param streamerInfoList
     */
    public void onStreamerInfoReceivedFromMainStreamer(List<StreamerInfo> streamerInfoList) {}

    /**
     * 连接断开
     */
    public void onStreamerDisconnected(String streamerId) {}

    /**
     * 所有推流者都已断开连接
     */
    public void onAllOtherStreamerDisconnected(){}

    /**
     * 推流者连接成功
     *
     * @param streamerId    推流者id
     * @param forceSubVideo 是否强制拉视频流
     * @param rank          推流者排序
     */
    public void onStreamerConnected(String streamerId, boolean forceSubVideo, int rank) {}

    /**
     * 推流者麦位信息更新
     */
    public void onSlotInfoUpdated(String streamId, int slot, boolean isVoiceMute) {}

    /**
     * 音频评分回调
     */
    public void onAudioScore(int number, int total, int all) {}

    /**
     * 音高更新回调
     */
    public void onAudioPitchUpdate(int seqid, boolean errorid, double pitch) {}

    /**
     * 远端音频质量统计
     */
    public void onRemoteAudioQuality(String streamId, int txBitrate, int rxBitrate, float delay, int jitter,
                                     int width, int height, int bitrate, int fps, int totalDuration) {}

    /**
     * 本地音频质量统计
     */
    public void onLocalAudioQuality(int txq, float delay, int lossRate) {}

    /**
     * 本地视频质量统计
     */
    public void onLocalVideoQuality(int width, int height, int frameRate, float fps, int txBitrate, int rxBitrate,
                                    int txPacketLoss, int rtt, int codecType) {}

    /**
     * The order here is width, fps, height, which is not the width, height order used by
     * onLocalVideoQuality. Swapping them still compiles and only shows up as wrong values.
     */
    public void onRemoteVideoQuality(String streamId, int width, float fps, int height, int bitrate, int txPacketLoss,
                                     int rtt, int delay) {}

    /**
     * 远端视频首帧接收
     *
     * @param streamId
     */
    public void onFirstRemoteVideoFrameReceived(String streamId) {}

    /**
     * Reports the frame being rendered. The frame being received is reported separately, by
     * onFirstRemoteVideoFrameReceived.
     */
    public void onFirstRemoteVideoFrameRendered(String streamId) {}

    /**
     * 远端音频首帧接收
     *
     * @param streamId
     */
    public void onFirstRemoteAudioFrameReceived(String streamId, long elapsed) {}

    /**
     * 视频尺寸调整回调
     *
     * @param streamId
     * @param width
     * @param height
     */
    public void onVideoSizeChangedTo(String streamId, int width, int height) {}

    /**
     * 当前输出设备（扬声器、听筒等）发生变化
     *
     * @param route
     */
    public void onAudioRouteChange(int route) {}

    /**
     * 推流引擎停止
     */
    public void onStreamEngineStop() {}

    /**
     * 多人连麦推流状态回调
     *
     * @param isPublish 是否在线
     * @param channelId 连麦房间channelId
     */
    public void onStreamerStatus(boolean isPublish, long channelId) {}

    /**
     * 多人连麦远端推流上线
     *
     * @param channelId 连麦房间channelId
     * @param streamId  上线推流者streamId
     * @param role      推流者角色
     */
    public void onMultiRoomStreamerConnected(String channelId, String streamId, String role) {}

    /**
     * 多人连麦远端推流下线
     *
     * @param channelId 连麦房间channelId
     * @param streamId  下线推流者streamId
     */
    public void onMultiRoomStreamerDisconnected(String channelId, String streamId) {}

    /**
     * 耳机插拔监听
     *
     * @param plugInState false-拔出、 true-插入
     */
    public void onHeadphonePlugIn(boolean plugInState) {}

    /**
     * 推流者暂停伴奏
     * @param streamId  推流者streamId
     * @param totalDuration  伴奏总时长
     * @param currentPosition
     * @param musicID
     * @param timestamp  音乐当前进度对应的消息发送时间，对应Pause事件
     */
    public void onPeerStreamerAccompanyPause(String streamId, Long totalDuration, Long currentPosition, String musicID, Long timestamp) {

    }

    /**
     * 推流者播放伴奏
     * @param streamId  推流者streamId
     * @param totalDuration  伴奏总时长
     * @param currentPosition
     * @param musicID
     * @param timestamp  音乐当前进度对应的消息发送时间，Playing事件使用
     * @param remoteStreamInfo
     */
    public void onPeerStreamerAccompanyPlaying(String streamId, Long totalDuration, Long currentPosition, String musicID, Long timestamp,
                                               Long remoteStreamInfo) {

    }

    /**
     * 推流者停止伴奏
     * @param streamId  推流者streamId
     * @param totalDuration  伴奏总时长
     * @param currentPosition
     * @param musicID
     * @param timestamp  音乐当前进度对应的消息发送时间，Stop事件使用
     */
    public void onPeerStreamerAccompanyStop(String streamId, Long totalDuration, Long currentPosition, String musicID, Long timestamp) {

    }

    /**
     * 收到推流者网络质量不佳的上报
     */
    public void onBadQos() {

    }

    /**
     * 收到媒体 SideInfo
     *
     * @param streamId 发流端id
     * @param streamInfo 发流端内容
     */
    public void onRecvMediaSideInfo(String streamId, String streamInfo) {

    }
}
