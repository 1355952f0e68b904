package com.jalbetec.peer;

import com.jalbetec.model.MixStreamSlotInfo;
import com.jalbetec.model.MixStreamVolumeInfo;
import com.jalbetec.sei.MediaSideInfoCameraStatus;
import com.jalbetec.sei.MediaSideInfoTimeSync;

import java.util.List;

/**
 * Callbacks a viewer-side peer delivers to the host app. Only the last two methods have default
 * bodies, so every other method must be implemented.
 */
public interface PeerLiveViewerListener {

    //-------------------频道相关----------------------

    /**
     * 主播后台状态变化回调
     * @param isBackground 是否后台
     * @param timestamp 时间戳
     * @param streamID 当前拉流ID
     */
    void onStreamerBackground(boolean isBackground, long timestamp, String streamID);

    /**
     * 主播伴奏播放暂停
     * @param streamID          当前流ID
     * @param timestamp         当前时间戳
     * @param currentTime       当前播放时间
     * @param modId             模板ID
     * @param bgmId             伴奏ID
     */
    void onStreamerAccompanyPause(String streamID, Long timestamp, Long currentTime, String modId, Long bgmId);

    /**
     * 主播伴奏播放
     * @param streamID          当前流ID
     * @param timestamp         当前时间戳
     * @param currentTime       当前播放时间
     * @param modId             模板ID
     * @param bgmId             伴奏ID
     */
    void onStreamerAccompanyPlaying(String streamID, Long timestamp, Long currentTime, String modId, Long bgmId);

    /**
     * 主播伴奏播放停止
     * @param streamID          当前流ID
     * @param timestamp         当前时间戳
     * @param currentTime       当前播放时间戳
     * @param modId             模板ID
     * @param bgmId             伴奏ID
     */
    void onStreamerAccompanyStop(String streamID, Long timestamp, Long currentTime, String modId, Long bgmId);

    /**
     * 主播媒体设备状态变化回调
     * @param mediaStatusInfo 媒体设备状态
     * @param timestamp 时间戳
     * @param streamID 当前拉流ID
     */
    void onStreamerMediaStatus(MediaSideInfoCameraStatus.MediaStatusInfo mediaStatusInfo, long timestamp, String streamID);

    /**
     * 主播时间轴变化回调
     * @param streamID 当前流ID
     * @param timestamp 当前时间戳
     * @param streamPositionInfo 主播时间轴信息
     */
    void onStreamerTimeSyncInfo(String streamID, long timestamp, MediaSideInfoTimeSync.TimeSyncInfo streamPositionInfo);

    /**
     * 混流音量通知
     * @param mixStreamSoundLevels 混流音量信息
     */
    void onMixedAudioVolume(List<MixStreamVolumeInfo> mixStreamSoundLevels);

    /**
     * 混流信息
     * @param layout 布局
     * @param mixStreamSlotInfos 混流槽位信息
     */
    void onMixedSlotInfo(List<MixStreamSlotInfo> mixStreamSlotInfos, MixStreamSlotInfo.Layout layout);

    void onCheckStreamState();

    void onVideoStart();

    void onAudioStart();

    /**
     * 使用的CDN
     * @param domain CDN 域名
     */
    void onUsedCDNDomain(String domain);

    //----------------------------------------

    /**
     * 视频分辨率通知
     */
    void onViewerSizeChanged(int w, int h, boolean is16_9, int color, double count);

    /**
     * 开始缓冲
     */
    void onBufferingStart();

    /**
     * 停止缓冲
     */
    void onBufferingStop();

    /**
     * 切流失败
     */
    void onCDNRoundFailed();

    /**
     * 播放过程收到的广播消息
     * @param content 广播消息
     */
    void onBroadcastMessageReceived(String content);

    /**
     * 画质发生变化
     * @param newQuality 画质
     */
    void onQualityChanged(int newQuality);

    /**
     * 切流候选超时
     */
    void onSwitchCDNCandidateTimeout();

    /**
     * 画质变化的提示
     * @param quality 画质
     */
    void onChangeQualityTip(int quality);
    /**
     *
     * @param defaultHeight 默认高度
     * @param scale 屏幕比例
     */
    int onViewerExternalTopMargin(int defaultHeight, double scale);

    /**
     * Reports the set of quality values currently available; onQualityChanged and
     * onChangeQualityTip each report a single int quality.
     */
    void onQualityAvailable(int[] validQualities);

    /**
     * Default is a no-op, so implementers override it only when they need the player ID.
     */
    default void onViewerPlayerIdReady(long playerId) {
    }
    /**
     * Default is a no-op, so existing implementations compile without overriding it.
     */
    default void onViewerVideoEnabled(boolean justAudioStream) {}
}
