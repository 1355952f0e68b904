package com.milelin.st_media_stream;

import android.content.Context;

import com.milelin.st_media_stream.listeners.AccompanyStateListener;
import com.milelin.st_media_stream.listeners.PkStateListener;
import com.milelin.st_media_stream.listeners.VoiceChatUserListener;

import java.util.List;

/**
 * Facade over the media SDK. Events come back through setVoiceChatUserListener,
 * setAccompanyStateListener and setPkStateListener, and ListenerAdapters maps each of these onto
 * the matching SDK listener. Accompany positions are in milliseconds. The getters return long, but
 * setAccompanyPosition takes int, so a position above 2,147,483,647 ms (about 24.8 days) cannot be
 * set.
 */
public interface MediaStreamInterface {

    /**
     * 初始化媒体SDK
     *
     * @param userId 用户ID
     */
    void init(Context context, String userId);

    /**
     * 释放媒体SDK
     */
    void deinit();

    /**
     * 进入房间
     *
     * @param roomId 房间ID
     */
    void enterRoom(String roomId);

    /**
     * 退出房间
     */
    void exitRoom();

    /**
     * 初始化语音连麦回调
     */
    void initVoiceChatUser();

    /**
     * 切换媒体引擎  ams<-->zorro
     *
     * @param streamEngineType 媒体引擎 ZORRO：ZORRO引擎，AMS：AMS引擎
     */
    void switchStreamEngine(String streamEngineType);

    /**
     * Zorro测试环境
     */
    void setZorroTestEnv(boolean enable);

    /**
     * 切换角色
     *
     * @param role Audience :观众  Broadcaster: 主播
     */
    void switchRole(String role);

    /**
     * 设置直播参数
     *
     * @param config 直播参数
     */
    void setStreamerStreamEngineParameter(String config);

    // 语音連麥

    /**
     * mlso 公共属性
     */
    void setUserId(String userId);

    /**
     * Part of the mlso common attributes, like the setters around it.
     */
    void setAppDomain(String appDomain);

    void setCountryCode(String countryCode);

    void setLanguageCode(String languageCode);

    void setAppName(String appName);

    void setVersionName(String versionName);

    void setSystemAudioInfo(String audioInfo);

    /**
     * 切换是否为普通语音模式或者 ktv模式
     *
     * @param ktvSinger true 表示为ktv模式 否则为普通语音模式
     */
    void setKtvSinger(boolean ktvSinger);

    /**
     * 设置连麦房间号
     */
    void setGroupID(String groupId);

    // 设置是否是cp模式
    void enableGroupMode(boolean enable);

    // 设置回调
    void setVoiceChatUserListener(VoiceChatUserListener listener);

    /**
     * 连麦混音
     *
     * @param volume 音量0~100
     */
    void setVoiceVolume(int volume);

    /**
     * 耳返
     *
     * @param enable 打开关闭耳返
     */
    void enableVoiceBackToHeadphone(boolean enable);

    // 设置麦克风是否静音
    void setVoiceMute(boolean mute);

    /**
     * 是否打开语音评分
     *
     * @param filePath 伴奏Midi歌词地址
     */
    void startMidiScore(String filePath);

    /**
     * 获取语音评分
     *
     * @return 音频评分结果
     */
    int getAverageScore();

    /**
     * 获取总分
     *
     * @return 总分
     */
    int getAllScore();

    /**
     * 静音所有的远端音频流
     *
     * @param streamID 服务端的房间ID，即客户端enterRoom(roomId)的房间ID。
     * @param isMute   true:静音
     */

    void muteAllRemoteAudio(String streamID, boolean isMute);

    /**
     * 静音指定的远端音频流
     *
     * @param uid    服务端的用户ID
     * @param isMute true:静音
     */
    void muteRemoteAudio(String uid, boolean isMute);

    /**
     * 设置远端音频音量
     * 设置所有远端音频流的播放音量
     *
     * @param volume 音量
     */
    void setRemoteAudioVolume(int volume);

    /**
     * 静音本地音频
     * @param isMute true:静音
     */
    void muteLocalAudio(boolean isMute);

    // 设置最大连麦人数
    void setStreamerMaxCount(int maxCount);

    List<String> getAudioSpeakers();

    // 设置噪音消除开关
    void enableAudioNS(boolean enable);

    // 设置回声消除开关
    void enableAudioAES(boolean enable);

    // 设置自动增益开关
    void enableAudioAGC(boolean enable);

    // 设置是否启用3A增强功能
    public void enableSoft3A(boolean enable);

    // 合唱
    // 混音模式

    /**
     * 获取伴奏时长
     *
     * @return 伴奏时长 毫秒
     */
    long getAccompanyDuration();

    /**
     * 伴唱播放进度
     *
     * @return 伴奏播放进度 毫秒
     */
    long getAccompanyPosition();

    /**
     * 播放伴奏
     *
     * @param path          伴奏地址
     * @param guidePath     导唱地址
     * @param startPosition 播放位置（毫秒）
     */
    void playAccompany(String path, String guidePath, int startPosition);

    /**
     * 暂停播放
     */
    void pauseAccompany();

    /**
     * 恢复播放
     */
    void resumeAccompany();

    /**
     * 停止播放
     */
    void stopAccompany();

    /**
     * 伴奏播放进度
     *
     * @param position 伴奏播放进度 毫秒
     */
    void setAccompanyPosition(int position);

    /**
     * 伴奏音量
     *
     * @param volume 伴奏
     */
    void setAccompanyVolume(int volume);

    /**
     * 获取混音状态
     *
     * @return 混音状态 0 false， 正常状态  1 true
     */
    int accompanyIsPlaying();

    /**
     * 设置伴奏回调
     */
    void setAccompanyStateListener(AccompanyStateListener accompanyListener);

    /**
     * 设置对战回调
     *
     * @param pkStateListener 对战回调
     */
    void setPkStateListener(PkStateListener pkStateListener);

    /**
     * 准备对战
     *
     * @param pkRoomID 对战房间号
     */
    void preparePk(String pkRoomID);

    /**
     * 开始对战
     *
     * @param pkRoomId    对战房间号
     * @param pkId        对战ID
     * @param durationSec 对战时长（秒）
     */
    void startPk(String pkRoomId, String pkId, int durationSec);

    /**
     * 结束对战
     *
     * @param pkRoomID 对战房间号
     */
    void stopPk(String pkRoomID);

    /**
     * AMS 环境
     *
     * @param usingTest true 使用测试环境 false 正式环境
     */
    void setAmsConfigTestEnv(boolean usingTest);

    /**
     * 耳返
     *
     * @param volume 耳返音量
     */
    void setGuideVolume(float volume);

    /**
     * dump audio 数据到文件
     */
    void startDumpAudio();

    /**
     * Ends a dump started by startDumpAudio.
     */
    void stopDumpAudio();

    /**
     * Where the audio written between startDumpAudio and stopDumpAudio goes.
     */
    void setAudioDataDumpPath(String path);

    void enableAudioDataDump(boolean enable);

    /**
     * This limit is in seconds, while the accompany position and duration methods above use
     * milliseconds.
     */
    void setDumpAudioDataDurationLimit(int durationSecond);

    void setForceDumpAudioData(boolean isDumpMode);

    /**
     * 合唱
     * 告诉远端观众，主播停止伴奏。
     */
    void sendMediaSideInfoAccompanyStop();

}
