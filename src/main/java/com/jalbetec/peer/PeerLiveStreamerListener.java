package com.jalbetec.peer;

import com.jalbetec.model.MixStreamSlotInfo;
import com.jalbetec.model.MixStreamVolumeInfo;
import com.jalbetec.model.StreamerInfo;

import java.util.List;

/**
 * Callbacks a peer engine raises toward the app. Default methods are optional to implement; all
 * others must be.
 */
public interface PeerLiveStreamerListener {

    /**
     * 已从加入房间连接主播
     *
     * @param peer 多人连麦客户端流ID
     * @param role 直播客户端角色
     */
    void onStreamerConnected(String peer, boolean role, int slotIndex);

    /**
     * 与主播断开连接
     *
     * @param peer 多人连麦客户端流ID
     */
    void onStreamerDisconnected(String peer);

    /**
     * Token 即将过期回调
     */
    void onTokenPrivilegeWillExpire();

    /**
     * 接收到主播端的加入房间前向观众返回多人连麦客户端信息
     *
     * @param streamerListArray 多人连麦客户端信息列表
     */
    void onStreamerInfoReceivedFromMainStreamer(List<StreamerInfo> streamerListArray);

    /**
     * 接收到主播状态改变通知(断网断电等)
     *
     * @param isOnline  是否在线
     * @param timeStamp 时间戳
     */
    void onStreamerStatus(boolean isOnline, long timeStamp);

    /**
     * 已断开所有直播客户端连接
     */
    void onAllOtherStreamerDisconnected();

    /**
     * 直播状态开始
     *
     * @param peer     直播客户端流ID(userID)
     * @param liveId   直播标志id
     * @param streamId 直播流Id
     */
    void onLiveStart(String peer, String liveId, String streamId);

    /**
     * 直播状态停止
     */
    void onLiveStop();

    /**
     * 本地音频质量信息回调
     *
     * @param txquality    上行音频质量(质量评分)：
     *                     最好：描述音质最好，几乎无法察觉到任何不好的地方
     *                     好：描述音质较好，只有游戏发烧友才能察觉到，同时不影响正常游戏
     *                     较差：描述音质较差，用户明显觉得卡顿且听到杂音，不能很好交流
     *                     差：描述音质差，用户基本无法交流
     *                     未知：音频线路碰到重大问题，卡住断开连接或特殊场景没有进行打分
     * @param lossRate     丢包率
     * @param downloadRate 下行音频质量
     */
    void onLocalAudioQuality(int txquality, float lossRate, int downloadRate);

    /**
     * 本地视频质量信息回调
     *
     * @param txquality    上行网络质量, 上行视频质量(质量评分)：
     *                     最好：描述音质最好，几乎无法察觉到任何不好的地方
     *                     好：描述音质较好，只有游戏发烧友才能察觉到，同时不影响正常游戏
     *                     较差：描述音质较差，用户明显觉得卡顿且听到杂音，不能很好交流
     *                     差：描述音质差，用户基本无法交流
     *                     未知：音频线路碰到重大问题，卡住断开连接或特殊场景没有进行打分
     * @param width        视频宽
     * @param height       视频高
     * @param fps          帧率
     * @param kbps         码率
     * @param sendLossRate 视频丢包率
     * @param rtt          RTT(ms)
     * @param sendBytes    发送字节数
     * @param recvBytes    接收字节数
     */
    void onLocalVideoQuality(int txquality, int width, int height, float fps, int kbps, int sendLossRate, int rtt, int sendBytes, int recvBytes);

    /**
     * 远端音频回调
     *
     * @param uid          观众 Id
     * @param txquality    上行音频质量(质量评分)：
     *                     最好：描述音质最好，几乎无法察觉到任何不好的地方
     *                     好：描述音质较好，只有游戏发烧友才能察觉到，同时不影响正常游戏
     *                     较差：描述音质较差，用户明显觉得卡顿且听到杂音，不能很好交流
     *                     差：描述音质差，用户基本无法交流
     *                     未知：音频线路碰到重大问题，卡住断开连接或特殊场景没有进行打分
     * @param recvLossRate 下行丢包率
     * @param lossRate     丢包率
     * @param downdlRate   下行音频质量
     * @param codec        编码方式
     * @param jitter       声音抖动(ms)
     * @param kbps         码率
     * @param samplerate   采样率
     * @param channel      声道数
     */
    void onRemoteAudioQuality(String uid, int txquality, int recvLossRate, float lossRate, int downdlRate, int codec, int jitter, int kbps,
                              int samplerate, int channel);

    /**
     * 远端视频回调
     *
     * @param uid          观众 Id
     * @param txquality    上行网络质量, 上行视频质量(质量评分)：
     *                     最好：描述音质最好，几乎无法察觉到任何不好的地方
     *                     好：描述音质较好，只有游戏发烧友才能察觉到，同时不影响正常游戏
     *                     较差：描述音质较差，用户明显觉得卡顿且听到杂音，不能很好交流
     *                     差：描述音质差，用户基本无法交流
     *                     未知：音频线路碰到重大问题，卡住断开连接或特殊场景没有进行打分
     * @param networkLevel 网络质量等级
     * @param fps          帧率
     * @param width        视频宽
     * @param height       视频高
     * @param kbps         码率
     * @param lossRate     丢包率
     */
    void onRemoteVideoQuality(String uid, int txquality, float networkLevel, int fps, int width, int height, int kbps, int lossRate);

    /**
     * 音频无输出回调
     */
    void onBadQos();

    /**
     * 连麦引擎状态停止
     */
    void onStreamEngineStop();

    /**
     * 接收到主播端消息
     *
     * @param message: string
     */
    void onBroadcastMessageReceived(String message);

    /**
     * 主动连接房间成功
     */
    void onMultiRoomStreamerConnected(String roomId, String userId, String streamId);

    /**
     * 主动连接房间失败
     */
    void onMultiRoomStreamerDisconnected(String roomId, String userId);

    /**
     * 接收到用户角色改变
     */
    void onUserRoleChanged(String userId, int type);

    /**
     * 有人说话或不说话
     */
    void onUserSpeakingIndication(String userId, boolean isAudio, int volume);

    /**
     * 第一次远端音频帧通知
     */
    void onFirstRemoteAudioFrameReceived(String userId, long elapse);

    /**
     * 第一次远端视频帧通知
     */
    void onFirstRemoteVideoFrameReceived(String userId);

    /**
     * 第一次远端视频帧渲染通知
     */
    void onFirstRemoteVideoFrameRendered(String userId);

    /**
     * 直播出错
     */
    void onError(int errCode, String msg);

    /**
     * 关键帧请求
     */
    void onVideoKeyFrameRequest();

    /**
     * 编码参数设置
     *
     * @param width   宽
     * @param height  高
     * @param fps     帧率
     * @param bitrate 比特率
     */
    void onVideoEncodingParameterSet(int width, int height, int fps, int bitrate);

    /**
     * 耳机插入状态
     */
    void onHeadphonePlugIn(boolean isUsed);

    /**
     * 音频播放位置回调
     *
     * @param sliceId      分片索引
     * @param isLastFrame  是否最后一帧
     * @param currentPitch 当前音频pitch
     */
    void onAudioPitchUpdate(int sliceId, boolean isLastFrame, double currentPitch);

    /**
     * 直播视频播放错误码
     */
    void onVideoPlayError(int errCode);

    /**
     * 直播视频播放结束
     */
    void onVideoPlayEnd();

    /**
     * 音视频拉流 QoS 状态
     */
    default boolean onPlayStateUpdate(int state, String msgCont) {
        // Default reports false back to the engine; what the engine does with the result is up to
        // it.
        return false;
    }

    /**
     * 监控服务端传递的 RTN 媒体侧信息
     */
    void onRecvMediaSideInfo(String uid, String cont);

    /**
     * 接收耳机播放路由变化
     */
    void onAudioRouteChange(int route);

    /**
     * Score covers the window from timeStart to timeEnd.
     */
    void onAudioScore(int score, int timeStart, int timeEnd);

    void onRoomSignalEvent(int event, String info);

    /**
     * Stream events carry the stream id; room signal events carry only the event code and info
     * text.
     */
    void onRoomStreamEvent(int event, String streamId, String info);

    /**
     * Optional; slot and volume updates are dropped unless the listener overrides these.
     */
    default void onPeerMixedSlotInfo(String uid, List<MixStreamSlotInfo> slots, MixStreamSlotInfo.Layout layout) {

    }

    default void onPeerMixedAudioVolume(List<MixStreamVolumeInfo> volume) {
    }

    /**
     * reasonCode values are defined by the engine.
     */
    void onAccompanyStop(int reasonCode);

    /**
     * Required, unlike the optional onPeerMixedSlotInfo, so every listener must handle slot
     * updates.
     */
    void onSlotInfoUpdated(String uid, int slotId, boolean isVideoEnabled);

    /**
     * Start and progress callbacks are optional and do nothing by default.
     */
    default void onAccompanyPlayStart(){

    }

    default void onAccompanyPlayingProcess(long position){

    }

    /**
     * Boxed Long parameters can be null; unboxing one without a check throws NullPointerException.
     */
    void onPeerStreamerAccompanyPlaying(String uid, Long srcUid, Long timestamp, String musicId, Long currentProgress, Long duration);

    /**
     * Same fields as onPeerStreamerAccompanyPlaying minus duration.
     */
    void onPeerStreamerAccompanyPause(String uid, Long srcUid, Long timestamp, String musicId, Long currentProgress);

    void onPeerStreamerAccompanyStop(String uid, Long srcUid, Long timestamp, String musicId, Long currentProgress);

    /**
     * Lets the engine ask the app for network time; 0 by default, the same as
     * BasePeerInterface.getNetworkTimeMs without an override.
     */
    default long onGetNetworkTimeMs() {
        return 0;
    }

    default void onAudioDumpUploadComplete(){

    }

    /**
     * Optional; accompaniment errors are dropped unless overridden.
     */
    default void onPeerAccompanyError(int code) {
    }

    default void onMediaConnectionChanged(String uid, String state) {

    }

    /**
     * Optional like the callbacks below; each does nothing unless overridden.
     */
    default void onAuxStreamPlayed(String streamId, String extraInfo) {

    }

    default void onStreamExtraInfoUpdated(String streamerId, String extraInfo) {

    }

    default void onDebugCustomCommand(String command, String content) {

    }

    /**
     * pullStreamID names which pulled stream changed size.
     */
    default void onVideoSizeChangedTo(String pullStreamID, int width, int height) {

    }

    default void onDebugRemoteResponse(String response, String content) {

    }
}
