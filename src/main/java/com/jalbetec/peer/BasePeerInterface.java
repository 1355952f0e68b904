/*
 * Declares the full contract of a stream engine peer. It covers lifecycle, roles and layout, PK
 * and multi-PK sessions, pushing local audio and video, playing remote streams, accompaniment
 * playback and its side messages, audio processing and dumps, singing and MIDI scoring, listener
 * registration, and optional game control. Methods with default bodies are optional, and each
 * default either does nothing or returns a fixed value such as null, false, 0 or -1. An
 * implementation need only override what its engine supports, and callers must handle those fixed
 * returns.
 */
package com.jalbetec.peer;

import android.app.Application;
import android.graphics.Rect;
import android.opengl.EGLContext;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;

import com.jalbetec.listener.AMSGameCommonListener;
import com.jalbetec.listener.AMSGameEngineListener;
import com.jalbetec.listener.AMSSnapshotCompletionListener;
import com.jalbetec.listener.SentenceVocalRateListener;
import com.jalbetec.model.AMSGameInfo;
import com.jalbetec.model.AMSGameUserInfo;
import com.jalbetec.model.AMSMixStreamLayout;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.RtnPublishInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.model.StreamerStats;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.sei.MediaSideInfoTimeSync;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Only the abstract methods bind every implementation; a default method called on an engine that
 * does not override it silently has no effect.
 */
public interface BasePeerInterface {
    /**
     * 构建底层依赖
     *
     * @param context 应用context
     * @param appId   appID
     */
    void init(Application context, String appId);

    /**
     * 注销底层依赖
     */
    void deinit();

    /**
     * 获取版本号
     *
     * @return 版本号字符串
     */
    String getStreamEngineSDKVersion();

    /**
     * 获取内部 SDK 信息
     */
    String getStreamEngineType();

    /**
     * 获取当前业务引擎状态，如 单连，CNC..
     */
    int getStreamEngineState();

    /**
     * 进入房间
     *
     * @param role     用户角色
     * @param streamID 房间号
     */
    void enterRoom(int role, String streamID);

    /**
     * 离开房间
     */
    void exitRoom();

    /**
     * 配置3A
     *
     * @param flags 1 << 0：VQE AGC; 1 << 1: VQE ANS; 1 << 2: VQE AEC
     */
    default void config3A(int flags) {
    }

    /**
     * 配置 AEC 模式
     *
     * @param mode WebRTC AECM_FALLBACK(-1) // Only used internally
     *             APM_NONE (0)
     *             APM_AECM(1) // Mobile echo canceller
     *             APM_AEC(2)  // Echo canceller (Improved with delay agnostic)
     *             APM_HARDWARE(3)  // Hardware echo canceller (Some device, like H9)
     *             APM_AUTO(4)  // Choose the best AEC between APM_AECM APM_AEC based on the target/current device
     */
    void setAudioAECMode(int mode);

    void initSeiFilter();

    /**
     * 切换角色
     *
     * @param role Constants.CLIENT_ROLE_BROADCASTER or CLIENT_ROLE_AUDIENCE
     */
    void switchRole(int role);

    void switchSlotIndex(String uid, int slotIndex);

    /**
     * 获取用户角色
     */
    int getRole();

    /**
     * getRoomId, getUserId and the two engine-parameter methods below match BasePeer's public
     * methods exactly, so a class extending BasePeer and implementing this interface gets them
     * without redeclaring.
     */
    String getRoomId();

    String getUserId();

    String getPushUrl();

    StreamerStats getStreamerStats();

    void setStreamerStreamEngineParameter(StreamerStreamEngineParameter parameter);

    StreamerStreamEngineParameter getStreamerStreamEngineParameter();

    VideoParameter.VideoCodecSupportedState getVideoHwDecSupportedState();

    VideoParameter.VideoCodecSupportedState getVideoHwEncSupportedState();

    /**
     * 设置混流版式参数
     */
    void setMixResolution(int width, int height, int fps);

    /**
     * 设置AUX自动选择模式
     */
    void setAudioMixSelect(int select);

    /**
     * 设置AUX 混流数量
     */
    void setAudioMixCount(int num);

    /**
     * 设置单连mixer布局
     */
    void setStreamResolution(int width, int height, int fps);

    /**
     * 获取单连编码分辨率
     */
    Rect getStreamResolution();

    /**
     * 设置扩展信息(采集端的扩展信息设置，与tag模式不一样)
     */
    void setExtTag(String ext_xml);

    /**
     * 设置 PKStreamer 信息
     */
    void setPkStreamerInfoList(List<StreamerInfo> pkStreamerInfoList);

    /**
     * Takes an extra int mode that the single-PK and private-call list setters lack.
     */
    void setMultiPkStreamerInfoList(List<StreamerInfo> multiPkStreamerInfoList, int mode);

    /**
     * 设置 PrivateCallStreamer 信息
     */
    void setPrivateCallStreamerInfoList(List<StreamerInfo> privateCallStreamerInfo);

    /**
     * 设置 voice streamer 信息
     */
    default void setVoiceStreamerInfoList(List<StreamerInfo> voiceStreamerInfo) {
    }

    /**
     * 设置 streamer 信息(摇一摇专用)
     */
    void setStreamerInfoList(List<StreamerInfo> streamerInfo);

    /**
     * 启动一个多人房间
     */
    void startMultiPk(String streamID, String token);

    /**
     * 结束多人房间
     */
    void stopMultiPk(String streamID, String token);

    /**
     * 启动单页面 pk
     */
    void startPk(String streamID, String token);

    /**
     * Ignores the call unless overridden, so remote audio in a PK is left as it was.
     */
    default void setPkMuteRemoteAudio(String uid, boolean mute) {
    }

    /**
     * 结束单页面 pk
     */
    void stopPk(String streamID);

    /**
     * 混流准备
     */
    void prepareMultiPk();

    /**
     * 混流准备
     */
    void preparePk();

    /**
     * 查询远端用户
     */
    LinkedList<String> getMultiPkRemoteUsers();

    /**
     * Returns null unless overridden, so callers must null-check before iterating the cache.
     */
    default LinkedList<Map<Integer, ArrayList<Object>>> getPreloadCallbackCache() {
        return null;
    }

    /**
     * 开始推流到 CDN
     */
    void startPublishToCDN();

    /**
     * 进入或退出后台
     */
    void enterBackground(boolean enable);

    /**
     * 广播本地消息
     */
    void broadcastMessage(String msg);

    /**
     * 发送本地视频缓存数据
     */
    void sendVideoFrame(ByteBuffer buffer, int format, long timestamp, long width, int flip_rgb_vertical);

    /**
     * 发送本地音频数据
     */
    void sendAudio(byte[] data, int sz, long pts, int seq);

    /**
     * 发送本地音频数据
     */
    default void sendAudioKtv(byte[] data, int sz, long pts, long mts, int[] deltas, int size) {
    }

    /**
     * enable camera
     */
    void enableCamera(boolean enable);

    /**
     * enable microphone
     */
    void enableMicDevice(boolean enable);

    /**
     * 更新token
     */
    void renewToken(String token);

    /**
     * 更新push url
     */
    void updatePushUrl(String tag, String url);

    /**
     * Ignores the flag unless overridden.
     */
    default void forceEnableRtn(boolean flag) {
    }

    /**
     * 初始化同步服务
     */
    void enableTimeSync(MediaSideInfoTimeSync.TimeSyncInfo timeSyncInfo);

    /**
     * webview renderer
     */
    void onVideoFrameAvailable(int width, int height, int textureID, EGLContext eglContext);

    /**
     * Raw-buffer counterpart of onVideoFrameAvailable, which takes a texture id and EGLContext
     * instead; here the timestamp is an int, not a long.
     */
    void onVideoRawDataAvailable(ByteBuffer buffer, int format, int timestamp);

    /**
     * 设置远端音量
     */
    boolean setRemoteAudioVolume(String id, int volume);

    /**
     * The overload with a String id targets one remote user; this one has no id, and both return a
     * boolean.
     */
    boolean setRemoteAudioVolume(int volume);

    void muteLocalAudio(boolean enable);

    void muteRemoteAudio(String id, boolean enable);

    /**
     * 设置语音混音权重
     */
    void setVoiceVolume(int volume);

    void setAccompanyVolume(int volume);

    void setGuideVolume(int volume);

    void onExternalVideoEGLRelease();

    /**
     * 启动伴音播放
     *
     * @param filePath
     * @param position
     */
    void playAccompany(String musicId, String filePath, long position);

    /**
     * Extends the three-argument playAccompany with asExternalAudio and an AuxStreamInfo.
     */
    void playAccompany(String musicId, String filePath, long position, boolean asExternalAudio, AuxStreamInfo auxStreamInfo);

    /**
     * 停止伴音播放
     */
    void stopAccompany();

    /**
     * 发送[静音]AccompanyPause消息
     */
    void sendAccompanyPause(String musicId, long position);

    /**
     * sendAccompanyPlaying carries both position and timestamp, sendAccompanyPause carries
     * position but no timestamp, and sendAccompanyStop carries a timestamp but no position.
     */
    void sendAccompanyPlaying(String musicId, long position, long timestamp);

    void sendAccompanyStop(String musicId, long timestamp);

    /**
     * 暂停伴音播放
     */
    void pauseAccompany();

    /**
     * 恢复伴音播放
     */
    void resumeAccompany();

    /**
     * 获取伴音时长
     */
    long getAccompanyDuration();

    /**
     * 获取用户说话状态
     */
    ArrayList<String> getAudioSpeakers();

    /**
     * 拉流（初次拉流，用于多人 or KTV）
     */
    SurfaceView startPlayStream(String streamID, boolean isRemoteView);

    /**
     * Three startPlayStream overloads exist. The boolean form returns a SurfaceView. This form
     * takes a URL and returns nothing. The SurfaceView form below does nothing unless overridden.
     */
    void startPlayStream(String streamID, String url);

    default void startPlayStream(String streamID, SurfaceView surfaceView) {
    }

    /**
     * 拉流（初次拉流，用于多人 or KTV）
     */
    TextureView startPlayStreamTex(String streamID, boolean isRemoteView);

    /**
     * Does nothing unless overridden, unlike the boolean form above that returns a TextureView.
     */
    default void startPlayStreamTex(String streamID, TextureView textureView) {
    }

    /**
     * 停止拉流（用于多人 or KTV）
     */
    void stopPlayStream(String streamID);

    /**
     * 更新拉流 view（用于多人 or KTV，保持拉流不变）
     */
    default void updatePlayView(String streamId, Object view) {
    }

    /**
     * 设置进度，用于对齐 KTV 进度
     */
    void setAccompanyPosition(long pos);

    /**
     * 开始录制，用于 KTV
     */
    void startAudioRecordStorage(String path);

    /**
     * 停止录制
     */
    void stopAudioRecordStorage();

    /**
     * 获取伴音进度
     */
    long getAccompanyPosition();

    void setPlayStreamsAlignmentProperty(int pos);

    /**
     * 播放音频文件
     *
     * @param url 音频文件路径
     */
    void playSound(String url);

    void prepareChatRoomPk();

    void startChatRoomPk(String roomId, String role, int streamType);

    /**
     * Returns a String, unlike stopPk and stopMultiPk, which return nothing.
     */
    String stopChatRoomPk();

    void kick(String roomId, String uid, boolean ban, int time);

    /**
     * Both publish-info methods ignore the list unless overridden and take the same ArrayList of
     * RtnPublishInfo.
     */
    default void addPublishInfo(ArrayList<RtnPublishInfo> rtnPublishInfoList) {
    }

    default void removePublishInfo(ArrayList<RtnPublishInfo> rtnPublishInfoList) {
    }

    void configAudioMode(int mode);

    void enableVoicebackToHeadPhone(boolean enable);

    void setAudioCodecConfig(byte[] data);

    void enableAudioAudit(boolean enable);

    /**
     * Returns an int, while the neighbouring audio setters return void.
     */
    int setAudioRoute(int route);

    void sendMediaSideInfo(String cont);

    default void sendDebugMessage(String command, String content) {
    }

    void setGroupID(int groupID);

    void setAudioBitrate(int bitrateKbps);

    default void enableLowlightEnhancement(boolean flag) {
    }

    void setH264SpsPps(byte[] cont);

    void setAudioNSMode(int mode);

    void enableAEC(boolean flag);

    void enableANS(boolean flag);

    void enableAGC(boolean flag);

    void setAudioDumpFlag(int flag);

    void setAudioDumpFilenamePrefix(String prefix);

    void setAudioDataDumpPath(String path);

    void startDumpAudio();

    void stopDumpAudio();

    /**
     * startSing and stopSing return an int, matching BasePeer's versions that return 0.
     */
    int startSing();

    int stopSing();

    /**
     * These five setters match BasePeer's public setters, so a BasePeer subclass satisfies them as
     * they stand.
     */
    void setSentenceVocalRateListener(SentenceVocalRateListener listener);

    void setPeerLiveStreamerListener(PeerLiveStreamerListener listener);

    void setPeerLivePkStateListener(PeerLivePkStateListener listener);

    void setPeerLiveMultiPkStateListener(PeerLiveMultiPkStateListener listener);

    void setPeerChatPkStateListener(PeerChatPkStateListener listener);

    void setVoiceEffect(AudioEffects audioEffect, AEParam info);

    void enableGroupMode(boolean flag);

    /**
     * Two setPlayVolume overloads exist, one per uid and one without; both ignore the call unless
     * overridden.
     */
    default void setPlayVolume(int volume, String uid) {
    }

    /**
     * Takes lyric sentences and MIDI notes and returns an SMNoteInfo; it is the only method here
     * using these note types.
     */
    SMNoteInfo startMidiScore(List<SMLyricSentBean> list, List<SMMidiNote> list2);

    void setExternalAudioCaptureVolumeLevel(int level);

    default void setKtvChorus(boolean flag) {
    }

    default void setAudioViewerAEC(boolean flag) {
    }

    default void resetMidiConfig() {
    }

    default void startAudioDumpWithUpload() {
    }

    default void stopAudioDumpWithUpload(long limit) {
    }

    default void startUploadAudioDump() {
    }

    /**
     * The game defaults do nothing and never call the supplied listener, so a caller waiting on
     * initMiniGameEngine, startCloudGame or getAllGameList gets no callback unless the
     * implementation overrides them.
     */
    default void initMiniGameEngine(String token,
                                    AMSGameUserInfo userInfo, AMSGameCommonListener<String> listener) {

    }

    default void setCloudGameContainer(ViewGroup gameContainer) {

    }

    default void setGameEngineListener(AMSGameEngineListener listener) {

    }

    /**
     * These game methods take fewer arguments than BaseCloudGameInterface's: startCloudGame has no
     * transCode or subCode, stopCloudGame takes only gameCode, and initMiniGameEngine has no appId
     * or sdkVersion.
     */
    default void startCloudGame(String gameCode,
                                HashMap<String, Object> params, AMSGameCommonListener<String> listener) {

    }

    default void getAllGameList(AMSGameCommonListener<List<AMSGameInfo>> listener) {

    }

    default void stopCloudGame(String gameCode) {

    }

    default void uninitMiniGameEngine() {

    }

    /**
     * Video and audio limits are set together and scoped by roomId.
     */
    void setRecvBufferLevelLimit(int videoLimit, int audioLimit, String roomId);

    default void setPlayVolume(int volume) {
    }

    default void setConnectMode(int groupMode) {
    }

    default void updateGameToken(String token) {
    }

    default void updateGameCreatorMixLayout(AMSMixStreamLayout mixStreamLayout) {
    }

    default void resetSingleMixStreamer() {
    }

    default void resetGameSingleMixStreamer() {
    }

    default void liveRoomReConfig() {
    }

    /**
     * Takes a boxed Boolean, so BasePeer's enableSoft3A(boolean) does not satisfy it; an
     * implementation must declare this signature itself.
     */
    void enableSoft3A(Boolean flag);

    /**
     * Returns null, not an empty list, unless overridden.
     */
    default List<String> getStreamerAuxId(String streamId) {
        return null;
    }

    /**
     * Returns 0L unless overridden.
     */
    default long getNetworkTimeMs() {
        return 0L;
    }

    /**
     * Returns false and never invokes the listener unless overridden, so with the default a false
     * result means no callback will follow.
     */
    default boolean takeSnapshotOfStream(String streamId, AMSSnapshotCompletionListener listener) {
        return false;
    }

    void startVideoPlayerPublish(SurfaceView view, String filePath, long position, boolean loopPlay);

    void stopVideoPlayerPublish();

    default void updateAccompanyPublishing(boolean isPlaying, AuxStreamInfo auxStreamInfo) {
    }

    /**
     * With the defaults, isPreload keeps returning false even after setPreload(true), since the
     * default setPreload stores nothing; override the pair together.
     */
    default boolean isPreload() {
        return false;
    }

    default void setPreload(boolean isSmartPreload) {
    }

    default void enableVideoDenoise(boolean isDenoise) {
    }

    /**
     * Returns null unless overridden, so callers must null-check the map.
     */
    default HashMap<String, Integer> getRenderingStreamMap() {
        return null;
    }

    /**
     * Returns -1 unless overridden, a value no real frame rate takes, so callers can tell it apart
     * from an actual reading.
     */
    default float getAccompanyRenderFps(){
        return -1;
    }

}
