/*
 * Runs a voice-chat room for one user by splitting each call between two back ends: a peer built
 * for the engine target, and a chat audio controller that exists only while in a room. Calls must
 * come in order: set the engine parameter, then init, then enterRoom, since most peer calls use
 * basePeer without a null check. Volume, mute and ear-back settings are also written to the shared
 * engine context, so a controller built on the next room entry or a peer rebuilt by an engine
 * switch gets them again. Two private relay objects pass peer events to whichever app listeners
 * are set at the time.
 */
package com.jalbetec.user;

import android.app.Application;
import android.view.ViewGroup;

import com.jalbetec.RtcErrorCode;
import com.jalbetec.audio.AmsSystemAudioInfo;
import com.jalbetec.controller.SMChatController;
import com.jalbetec.listener.AbstractPeerLiveStreamerListener;
import com.jalbetec.listener.AccompanyListener;
import com.jalbetec.listener.ChatRoomPkListener;
import com.jalbetec.listener.SentenceVocalRateListener;
import com.jalbetec.listener.StreamEngineSwitchListener;
import com.jalbetec.listener.VoiceChatListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AMSAccompanyInfo;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.RoomInfo;
import com.jalbetec.model.StreamTokenInfo;
import com.jalbetec.model.StreamerStats;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.model.VoiceChatStat;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerChatPkStateListener;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The voice-chat room user (语聊房). The room, roles, mutes, group mode, speakers, chat-room PK,
 * singing and dumps go to the engine's peer ("zorro" unless the engine parameter names "zego");
 * accompaniment, volumes and scores go to the chat audio controller. The peer's events reach the
 * VoiceChatListener.
 */
public class VoiceChatUser extends BaseUser implements VoiceChatInterface {

  private static final String TAG = "VoiceChatUser";
  /* A limited dump stops by itself after this long, as the live streamer's does. */
  private static final long DUMP_DURATION_LIMIT_MS = 2 * 60 * 1000L;

  /**
   * Built by createPeerFactory on the first init; switchStreamEngine sets it to null so that its
   * init builds a new one.
   */
  private BasePeerInterface basePeer;
  /**
   * Exists only between enterRoom and exitRoom; controller calls are null-checked, so outside a
   * room they are ignored or return fallbacks such as false, 0 or -1.
   */
  private SMChatController chatController;
  private StreamerStreamEngineParameter streamerStreamEngineParameter;
  /**
   * Passed to createPeerFactory; overwritten by setStreamerStreamEngineParameter and
   * switchStreamEngine, and only the "zorro" value makes the controller attach to the stream on
   * room entry.
   */
  private String streamEngineTarget = "zorro";
  /**
   * Last role given to enterRoom or switchRole; the controller's record/play status gets role != 3
   * as its first flag, so a role of 3 turns that flag off.
   */
  private int role = 3;
  /**
   * Kept so enterRoom can apply soft 3A to a peer that did not exist when enableSoft3A was called,
   * including one rebuilt by an engine switch.
   */
  private boolean isSoft3A;
  /**
   * If none is supplied before the first room entry, startChatController builds one from the
   * application.
   */
  private AmsSystemAudioInfo systemAudioInfo;
  /**
   * Only read by startRecord in startChatController, so a change takes effect on the next room
   * entry.
   */
  private int latency;
  private boolean enableAudioDataDump;
  /**
   * When true, startDumpAudio schedules stopDumpRunnable, ending the dump after
   * DUMP_DURATION_LIMIT_MS, that is 2 * 60 * 1000 = 120000 ms.
   */
  private boolean dumpDurationLimit;
  /**
   * One fixed Runnable instance, so removeCallbacks cancels exactly the pending auto-stop.
   */
  private final Runnable stopDumpRunnable = this::stopDumpAudio;

  private VoiceChatListener voiceChatListener;
  private AccompanyListener accompanyListener;
  private ChatRoomPkListener chatRoomPkListener;
  /**
   * Last accompaniment progress each remote streamer reported, keyed by stream id; filled by peer
   * events and cleared on exitRoom.
   */
  private final Map<String, Long> streamerAccompanyPositions = new HashMap<>();

  /**
   * Hands this instance to the UserInterfaceManager singleton at construction, before any init.
   */
  public VoiceChatUser() {
    UserInterfaceManager.getInstance().setUserInterface(this);
  }

  public void setSystemAudioInfo(AmsSystemAudioInfo systemAudioInfo) {
    this.systemAudioInfo = systemAudioInfo;
  }

  public void setLatency(int latency) {
    this.latency = latency;
  }

  /**
   * Applied only to the current peer: ignored before init and not stored, so a peer rebuilt later
   * does not get it.
   */
  public void setForceDumpAudioData(int flag) {
    if (basePeer != null) {
      basePeer.setAudioDumpFlag(flag);
    }
  }

  public void setDumpAudioDataDurationLimit(boolean limit) {
    dumpDurationLimit = limit;
  }

  /**
   * Scores come from the controller, so they read as 0 outside a room.
   */
  public int getAllScore() {
    return chatController != null ? chatController.getAllScore() : 0;
  }

  public int getAverageScore() {
    return chatController != null ? chatController.getAverageScore() : 0;
  }

  @Override
  public boolean setStreamerStreamEngineParameter(StreamerStreamEngineParameter parameter) {
    streamerStreamEngineParameter = parameter;
    streamEngineTarget = parameter.singleStreamerEngineType;
    return true;
  }

  @Override
  public StreamerStreamEngineParameter getStreamerStreamEngineParameter() {
    return streamerStreamEngineParameter;
  }

  @Override
  public boolean init(Application application, String userId) {
    AMSLog.tracker(TAG, "party", "init_VoiceChatUser", "userId=" + userId + " engine=" + streamEngineTarget);
    // Fails fast because the peer and the controller both read this parameter.
    if (streamerStreamEngineParameter == null) {
      throw new IllegalStateException("streamerStreamEngineParameter is null!");
    }
    this.application = application;
    this.userId = userId;
    // An existing peer is reused, so a repeated init only re-attaches listeners and the parameter
    // and inits it again.
    if (basePeer == null) {
      basePeer = createPeerFactory(streamEngineTarget);
    }
    // The relay listeners are field initializers, already built by the time any method runs, so
    // they are never null here.
    basePeer.setPeerLiveStreamerListener(peerListener);
    basePeer.setPeerChatPkStateListener(peerChatPkListener);
    basePeer.setStreamerStreamEngineParameter(streamerStreamEngineParameter);
    basePeer.init(application, userId);
    basePeer.initSeiFilter();
    return true;
  }

  @Override
  public void deinit() {
    // Only the peer is deinitialized here; the controller is left for exitRoom.
    if (basePeer != null) {
      basePeer.deinit();
    }
    // With the app listeners cleared, later peer or controller events are dropped by the relays'
    // null checks.
    voiceChatListener = null;
    accompanyListener = null;
    chatRoomPkListener = null;
  }

  @Override
  public void enterRoom(int roleType, String roomId, ViewGroup localCanvas) {
    AMSLog.tracker(TAG, "party", "enterRoom_VoiceChatUser", "role:" + roleType + " roomId:" + roomId);
    this.roomId = roomId;
    this.role = roleType;
    this.rootLayout = localCanvas;
    // Set first so a switchStreamEngine during the room sees it entered and re-enters after
    // switching.
    isEnterRoom = true;
    // Order matters: the controller starts with the stored role and saved volumes, soft 3A is
    // applied, and only then does the peer join.
    startChatController();
    basePeer.enableSoft3A(isSoft3A);
    basePeer.enterRoom(roleType, roomId);
  }

  private void startChatController() {
    // A second enterRoom keeps the running controller and its current settings.
    if (chatController != null) {
      return;
    }
    if (systemAudioInfo == null) {
      systemAudioInfo = new AmsSystemAudioInfo(application);
    }
    chatController = new SMChatController(application, streamerStreamEngineParameter.scenario);
    chatController.startRecord(application, systemAudioInfo, latency, false,
        streamerStreamEngineParameter.audioParameter.volumeLoudnessGainEnable);
    // Volume channels 2 and 3 carry the voice and guide volumes, the same channels setVoiceVolume
    // and setGuideVolume use.
    chatController.setRecordPlayStatus(role != 3, true);
    chatController.setVolume(2, streamEngineContext.voiceVolume);
    chatController.setVolume(3, streamEngineContext.guideVolume);
    chatController.setBackgroundMusicVolume(streamEngineContext.accompanyVolume);
    chatController.setEarBack(streamEngineContext.enableVoicebackToHeadphone);
    // Callbacks are posted to handler, so app listeners run on that handler's thread, and the
    // listener field is read when the post runs.
    chatController.setPlayEndCallback(() -> handler.post(() -> {
      if (accompanyListener != null) {
        accompanyListener.onAccompanyFinish();
      }
    }));
    chatController.setErrorCallback(code -> handler.post(() -> {
      if (accompanyListener != null) {
        accompanyListener.onAccompanyError(code);
      }
    }));
    // Only the "zorro" target attaches at start; attachStream and detachStream do the same on
    // demand.
    if ("zorro".equals(streamEngineTarget)) {
      chatController.attachZorroStream();
    }
  }

  @Override
  public void exitRoom() {
    AMSLog.tracker(TAG, "party", "exitRoom_VoiceChatUser", "roomId:" + roomId + " isEnterRoom:" + isEnterRoom);
    isEnterRoom = false;
    // Cancels a pending auto-stop so it cannot fire after the room is left.
    handler.removeCallbacks(stopDumpRunnable);
    if (basePeer != null) {
      basePeer.exitRoom();
    }
    if (chatController != null) {
      // Detach and stop recording before dropping the reference; the next enterRoom builds a fresh
      // controller from the saved settings.
      chatController.detachZorroStream();
      chatController.stopRecord();
      chatController = null;
    }
    // Positions belong to the old room; getStreamerAccompanyPosition gives -1 for every id until
    // new reports arrive.
    streamerAccompanyPositions.clear();
  }

  @Override
  public void switchStreamEngine(String sdkType, StreamEngineSwitchListener listener) {
    AMSLog.tracker(TAG, "party", "switchStreamEngine_VoiceChatUser", "from:" + streamEngineTarget + " to:" + sdkType);
    // Captured before exitRoom clears isEnterRoom, so the room can be re-entered with the same
    // role, room id and canvas.
    boolean inRoom = isEnterRoom;
    if (inRoom) {
      exitRoom();
    }
    if (basePeer != null) {
      // Nulling the peer makes init build a new one for sdkType instead of reusing the old one.
      basePeer.deinit();
      basePeer = null;
    }
    // The parameter is updated too, so the new peer and getStreamerStreamEngineParameter see the
    // new engine type.
    streamerStreamEngineParameter.singleStreamerEngineType = sdkType;
    streamEngineTarget = sdkType;
    init(application, userId);
    if (inRoom) {
      enterRoom(role, roomId, rootLayout);
      // Local mute and ear-back are reapplied from the context because the new peer starts without
      // them; soft 3A is reapplied inside enterRoom.
      basePeer.muteLocalAudio(streamEngineContext.muteLocal);
      basePeer.enableVoicebackToHeadPhone(streamEngineContext.enableVoicebackToHeadphone);
    }
    // The switch completes within this call, so the listener is told success with an empty
    // message.
    if (listener != null) {
      listener.onStreamEngineSwitch(true, sdkType, "");
    }
  }

  @Override
  public boolean isSwitchingStreamEngine() {
    // switchStreamEngine finishes inside its own call, so between calls no switch is in progress.
    return false;
  }

  @Override
  public void resetSingleStreamerEngineSwitchTimer() {
  }

  @Override
  public String getStreamEngineType() {
    // Falls back to the target name when no peer exists yet.
    return basePeer != null ? basePeer.getStreamEngineType() : streamEngineTarget;
  }

  @Override
  public String getStreamEngineSDKVersion() {
    return basePeer != null ? basePeer.getStreamEngineSDKVersion() : "";
  }

  @Override
  public int getStreamEngineState() {
    return basePeer != null ? basePeer.getStreamEngineState() : 0;
  }

  @Override
  public StreamerStats getStreamerStats() {
    return basePeer != null ? basePeer.getStreamerStats() : null;
  }

  @Override
  public void setStatisticsInfo(Map<String, Object> streamEngineInfo) {
  }

  @Override
  public RoomInfo getRoomInfo() {
    return null;
  }

  @Override
  public String getRoomId() {
    return roomId;
  }

  @Override
  public int getRole() {
    return role;
  }

  @Override
  public void switchRole(int role) {
    // The peer switches first; the controller's record/play flag then follows the new role, with 3
    // turning it off.
    basePeer.switchRole(role);
    this.role = role;
    if (chatController != null) {
      chatController.setRecordPlayStatus(role != 3, true);
    }
  }

  @Override
  public void kick(String userId, String content) {
  }

  @Override
  public void muteRemoteAudio(String uid, boolean mute) {
    basePeer.muteRemoteAudio(uid, mute);
  }

  @Override
  public void muteLocalAudio(boolean mute) {
    streamEngineContext.muteLocal = mute;
    basePeer.muteLocalAudio(mute);
  }

  @Override
  public void muteAllRemoteAudio(String tag, boolean state) {
    // Only the current speakers are affected, and the local user is skipped by its id; a null list
    // does nothing.
    ArrayList<String> speakers = basePeer.getAudioSpeakers();
    if (speakers != null) {
      for (String speaker : speakers) {
        if (!speaker.equals(userId)) {
          basePeer.muteRemoteAudio(speaker, state);
        }
      }
    }
  }

  @Override
  public ArrayList<String> getAudioSpeakers() {
    return basePeer.getAudioSpeakers();
  }

  @Override
  public void setGroupID(int groupID) {
    basePeer.setGroupID(groupID);
  }

  @Override
  public void enableGroupMode(boolean enable) {
    basePeer.enableGroupMode(enable);
  }

  @Override
  public void setStreamerMaxCount(int maxCount) {
    basePeer.setAudioMixCount(maxCount);
  }

  @Override
  public void setPlayStreamsAlignmentProperty(int alignmentProperty) {
    basePeer.setPlayStreamsAlignmentProperty(alignmentProperty);
  }

  @Override
  public void setPlayStreamDelayMode(String streamId, int playDelayMode, AuxStreamInfo auxStreamInfo) {
  }

  @Override
  public void attachStream() {
    if (chatController != null) {
      chatController.attachZorroStream();
    }
  }

  @Override
  public void detachStream() {
    if (chatController != null) {
      chatController.detachZorroStream();
    }
  }

  @Override
  public void attachKtvViewer(long playTargetMaxDelay) {
  }

  @Override
  public void detachKtvViewer(long playTargetMaxDelay) {
  }

  @Override
  public void setKtvSinger(Boolean ktvSinger) {
    // Null leaves singing unchanged; true starts and false stops singing on the peer.
    if (ktvSinger == null) {
      return;
    }
    if (ktvSinger) {
      basePeer.startSing();
    } else {
      basePeer.stopSing();
    }
  }

  @Override
  public void enableSoft3A(boolean enable) {
    // Stored even without a peer, so the next enterRoom applies it.
    isSoft3A = enable;
    if (basePeer != null) {
      basePeer.enableSoft3A(enable);
    }
  }

  @Override
  public void enableAudioNS(boolean enable) {
    basePeer.enableANS(enable);
  }

  @Override
  public void enableAudioAGC(boolean enable) {
    basePeer.enableAGC(enable);
  }

  @Override
  public void enableAudioAES(boolean enable) {
    basePeer.enableAEC(enable);
  }

  @Override
  public void enableAudioAudit(boolean enable) {
    basePeer.enableAudioAudit(enable);
  }

  @Override
  public void enableHardwareAEC(boolean enable) {
  }

  @Override
  public void enableMicDevice(boolean enable) {
    basePeer.enableMicDevice(enable);
  }

  @Override
  public void enableVoiceBackToHeadphone(boolean enable) {
    // Saved in the context so an engine switch and the next controller can reapply it; it goes to
    // both the peer and the controller.
    streamEngineContext.enableVoicebackToHeadphone = enable;
    if (basePeer != null) {
      basePeer.enableVoicebackToHeadPhone(enable);
    }
    if (chatController != null) {
      chatController.setEarBack(enable);
    }
  }

  @Override
  public boolean setRemoteAudioVolume(int volume) {
    return basePeer.setRemoteAudioVolume(volume);
  }

  @Override
  public boolean setRemoteAudioVolume(String auxId, int volume) {
    return basePeer.setRemoteAudioVolume(auxId, volume);
  }

  @Override
  public void setAudioMixSelect(int mixSelect) {
    basePeer.setAudioMixSelect(mixSelect);
  }

  @Override
  public void renewToken(StreamTokenInfo streamTokenInfo) {
    // Only the token string reaches the peer.
    basePeer.renewToken(streamTokenInfo.token);
  }

  @Override
  public void setVoiceChatUserListener(VoiceChatListener voiceChatListener) {
    this.voiceChatListener = voiceChatListener;
  }

  @Override
  public void setPkStateListener(ChatRoomPkListener chatRoomPkListener) {
    this.chatRoomPkListener = chatRoomPkListener;
  }

  @Override
  public void setAccompanyStateListener(AccompanyListener accompanyListener) {
    this.accompanyListener = accompanyListener;
  }

  @Override
  public VoiceChatStat getVoiceStat() {
    return null;
  }

  @Override
  public void sendMediaSideInfo(String info) {
    basePeer.sendMediaSideInfo(info);
  }

  // ---------------------------------------------------------------- chat-room PK

  @Override
  public void preparePk(String roomId) {
    // The ready callback fires right after the peer call, on the caller's thread.
    basePeer.prepareChatRoomPk();
    if (chatRoomPkListener != null) {
      chatRoomPkListener.onPkReady();
    }
  }

  @Override
  public void startPk(String mainRoomId, String roomId, int pkType) {
    basePeer.startChatRoomPk(mainRoomId, roomId, pkType);
  }

  @Override
  public void stopPk(String roomId) {
    basePeer.stopChatRoomPk();
  }

  // ---------------------------------------------------------------- accompaniment

  @Override
  public boolean playAccompany(String musicFilePath, String guidePath, long accompanyPos, boolean islive) {
    AMSLog.tracker(TAG, "party", "playAccompany_VoiceChatUser", "path:" + musicFilePath + " pos:" + accompanyPos + " live:" + islive);
    // Outside a room nothing plays, and false is returned before the paths are recorded in the
    // context.
    if (chatController == null) {
      return false;
    }
    streamEngineContext.accompanyPath = musicFilePath;
    streamEngineContext.guidePath = guidePath;
    // enablePushAccompany gets 1 when islive is true, else 0; playback starts at accompanyPos.
    chatController.enablePushAccompany(islive ? 1 : 0);
    chatController.playBackgroundMusic(musicFilePath, accompanyPos, 0);
    return true;
  }

  @Override
  public boolean playAccompany(AMSAccompanyInfo info) {
    // startTimeMs becomes the start position and push becomes the live flag.
    return playAccompany(info.accompanyPath, info.guidePath, info.startTimeMs, info.push);
  }

  @Override
  public boolean playAccompany(String url, String localPath, long accompanion) {
    // This overload always passes true as the live flag.
    return playAccompany(url, localPath, accompanion, true);
  }

  @Override
  public boolean playAccompany(String url, String oggPath, long accompanion, boolean isPlaying, AuxStreamInfo auxStreamInfo) {
    // isPlaying is passed on as the live flag.
    return playAccompany(url, oggPath, accompanion, isPlaying);
  }

  @Override
  public void updateAccompanyPublishing(boolean publishing, AuxStreamInfo accompanyInfo) {
    basePeer.updateAccompanyPublishing(publishing, accompanyInfo);
  }

  @Override
  public void stopAccompany() {
    if (chatController != null) {
      chatController.backgroundMusicStop();
    }
  }

  @Override
  public void pauseAccompany() {
    if (chatController != null) {
      chatController.backgroundMusicPause();
    }
  }

  @Override
  public void resumeAccompany() {
    if (chatController != null) {
      chatController.backgroundMusicResume();
    }
  }

  @Override
  public int accompanyIsPlaying() {
    return chatController != null ? chatController.backgroundMusicIsPlaying() : 0;
  }

  @Override
  public long getAccompanyPosition() {
    // -1 marks that no controller exists, apart from any real position.
    return chatController != null ? chatController.getBackgroundMusicCurrentPosition() : -1L;
  }

  @Override
  public long getNativeAccompanyPosition() {
    return chatController != null ? chatController.getNativeBackgroundMusicCurrentPosition() : -1L;
  }

  @Override
  public void setAccompanyPosition(long pos) {
    if (chatController != null) {
      chatController.setBackgroundMusicPosition(pos);
    }
  }

  @Override
  public long getAccompanyDuration() {
    return chatController != null ? chatController.getBackgroundMusicDuration() : -1L;
  }

  @Override
  public void playSound(String url) {
    if (chatController != null) {
      chatController.playBackgroundEffect(url);
    }
  }

  @Override
  public void setAccompanyVolume(int volume) {
    // The context keeps the value even outside a room, and startChatController applies it on the
    // next entry.
    streamEngineContext.accompanyVolume = volume;
    if (chatController != null) {
      chatController.setBackgroundMusicVolume(volume);
    }
  }

  @Override
  public void setGuideVolume(int volume) {
    streamEngineContext.guideVolume = volume;
    if (chatController != null) {
      chatController.setVolume(3, volume);
    }
  }

  @Override
  public void setVoiceVolume(int volume) {
    streamEngineContext.voiceVolume = volume;
    if (chatController != null) {
      chatController.setVolume(2, volume);
    }
  }

  @Override
  public void setVoiceMute(int flag) {
    // Only flag 1 counts as muted in the context, while the raw flag goes to the controller.
    streamEngineContext.muteVoice = flag == 1;
    if (chatController != null) {
      chatController.setVoiceMute(flag);
    }
  }

  @Override
  public boolean getMuteVoice() {
    return streamEngineContext.muteVoice;
  }

  @Override
  public void setVoiceEffect(AudioEffects audioEffects, AEParam aeParam) {
    if (chatController != null) {
      chatController.setAudioEffect(audioEffects, aeParam);
    }
  }

  @Override
  public void resetMidiConfig() {
    if (chatController != null) {
      chatController.resetMidiConfig();
    }
  }

  @Override
  public void startSentenceVocalRateDetection(List<SMLyricSentBean> lyricSentenceList, SentenceVocalRateListener listener) {
    // The listener reaches the peer even outside a room, but the sentence list reaches the
    // controller only when one exists.
    basePeer.setSentenceVocalRateListener(listener);
    if (chatController != null) {
      chatController.setSentenceList(lyricSentenceList);
    }
  }

  @Override
  public void startAudioRecordStorage(String filepath) {
    basePeer.startAudioRecordStorage(filepath);
  }

  @Override
  public void stopAudioRecordStorage() {
    basePeer.stopAudioRecordStorage();
  }

  @Override
  public long getStreamerAccompanyPosition(String userId) {
    // Looked up against the stream ids stored by onPeerStreamerAccompanyPlaying; an unknown id or
    // a stored null progress gives -1.
    Long position = streamerAccompanyPositions.get(userId);
    return position != null ? position : -1L;
  }

  @Override
  public void sendMediaSideInfoAccompanyPlaying(String userId, long position, long duration) {
    basePeer.sendAccompanyPlaying(userId, position, duration);
  }

  @Override
  public void sendMediaSideInfoAccompanyPause(String userId, long position) {
    basePeer.sendAccompanyPause(userId, position);
  }

  @Override
  public void sendMediaSideInfoAccompanyStop(String userId, long position) {
    basePeer.sendAccompanyStop(userId, position);
  }

  // ---------------------------------------------------------------- audio dump

  @Override
  public void setAudioDataDumpPath(String audioDataDumpPath) {
    basePeer.setAudioDataDumpPath(audioDataDumpPath);
  }

  @Override
  public void setAudioDumpFilenamePrefix(String filenamePrefix) {
    basePeer.setAudioDumpFilenamePrefix(filenamePrefix);
  }

  @Override
  public void enableAudioDataDump(boolean enable) {
    // Only sets the gate; it neither starts nor stops a dump.
    enableAudioDataDump = enable;
  }

  @Override
  public void startDumpAudio() {
    // Without enableAudioDataDump(true) the request is ignored and no start callback fires.
    if (!enableAudioDataDump) {
      return;
    }
    basePeer.startDumpAudio();
    if (voiceChatListener != null) {
      voiceChatListener.onAudioDataDumpStart();
    }
    // Any earlier timer is cancelled first, so a restart gets a full new limit: restarting 90 s
    // into a limited dump stops it 120 s after the restart, not 30 s later.
    handler.removeCallbacks(stopDumpRunnable);
    if (dumpDurationLimit) {
      handler.postDelayed(stopDumpRunnable, DUMP_DURATION_LIMIT_MS);
    }
  }

  @Override
  public void stopDumpAudio() {
    // Also runs as the timed auto-stop; cancelling first means a manual stop drops any pending
    // timer, and the finish callback fires either way.
    handler.removeCallbacks(stopDumpRunnable);
    basePeer.stopDumpAudio();
    if (voiceChatListener != null) {
      voiceChatListener.onAudioDataDumpFinish();
    }
  }

  // ---------------------------------------------------------------- peer events

  private final PeerChatPkStateListener peerChatPkListener = new PeerChatPkStateListener() {
    @Override
    public void onPkStart(String roomId, String pkRoomId) {
      if (chatRoomPkListener != null) {
        chatRoomPkListener.onPkStart(roomId, pkRoomId);
      }
    }

    @Override
    public void onPkStop() {
      if (chatRoomPkListener != null) {
        chatRoomPkListener.onPkStop();
      }
    }

    @Override
    public void onPkError(int code, String host, String extend) {
      if (chatRoomPkListener != null) {
        chatRoomPkListener.onPkError(code, host, extend);
      }
    }
  };

  /**
   * Each relay reads its app listener at event time, so a listener set after init still receives
   * events.
   */
  private final AbstractPeerLiveStreamerListener peerListener = new AbstractPeerLiveStreamerListener() {
    @Override
    public void onLiveStart(String peer, String liveId, String streamId) {
      if (voiceChatListener != null) {
        // Reports this object's room id, role and user id rather than the peer's arguments.
        voiceChatListener.onJoinRoomSuccess(roomId, role, userId);
      }
    }

    @Override
    public void onLiveStop() {
      if (voiceChatListener != null) {
        voiceChatListener.onLeaveRoom(userId);
      }
    }

    @Override
    public void onStreamerConnected(String streamerId, boolean forceSubVideo, int rank) {
      if (voiceChatListener != null) {
        voiceChatListener.onSpeakerJoined(streamerId);
      }
    }

    @Override
    public void onStreamerDisconnected(String streamerId) {
      if (voiceChatListener != null) {
        voiceChatListener.onSpeakerLeft(streamerId);
      }
    }

    @Override
    public void onMultiRoomStreamerConnected(String channelId, String streamId, String extraInfo) {
      if (voiceChatListener != null) {
        voiceChatListener.onMultiRoomSpeakerJoined(channelId, streamId);
      }
    }

    @Override
    public void onMultiRoomStreamerDisconnected(String channelId, String streamId) {
      if (voiceChatListener != null) {
        voiceChatListener.onMultiRoomSpeakerLeft(channelId, streamId);
      }
    }

    @Override
    public void onUserSpeakingIndication(String uid, boolean isSpeaking, int level) {
      if (voiceChatListener != null) {
        voiceChatListener.onUserSpeakingIndication(uid, isSpeaking, level);
      }
    }

    @Override
    public void onUserRoleChanged(String streamId, int role) {
      if (voiceChatListener != null) {
        voiceChatListener.onRoleChanged(role);
      }
    }

    @Override
    public void onError(int code, String message) {
      if (voiceChatListener != null) {
        // Codes listed in isEnterRoomError go out as an enter-room failure and all others as a
        // general exception: 4002 yields ERROR_ENTER_ROOM_FAILED, 500 yields ERROR_EXCEPTION.
        int module = isEnterRoomError(code) ? RtcErrorCode.ERROR_ENTER_ROOM_FAILED : RtcErrorCode.ERROR_EXCEPTION;
        voiceChatListener.onError(module, code, message);
      }
    }

    @Override
    public void onTokenPrivilegeWillExpire() {
      if (voiceChatListener != null) {
        voiceChatListener.onTokenPrivilegeWillExpire();
      }
    }

    @Override
    public void onFirstRemoteAudioFrameReceived(String streamId, long elapsed) {
      if (voiceChatListener != null) {
        voiceChatListener.onFirstRemoteAudioFrameComing(streamId, elapsed);
      }
    }

    @Override
    public void onRecvMediaSideInfo(String streamId, String streamInfo) {
      if (voiceChatListener != null) {
        voiceChatListener.onRecvMediaSideInfo(streamId, streamInfo);
      }
    }

    @Override
    public void onAudioRouteChange(int route) {
      if (voiceChatListener != null) {
        voiceChatListener.onAudioRouteChange(route);
      }
    }

    @Override
    public void onAudioScore(int number, int total, int all) {
      if (voiceChatListener != null) {
        voiceChatListener.onAudioScore(number, total, all);
      }
    }

    @Override
    public void onAudioPitchUpdate(int seqid, boolean isStart, double pitch) {
      if (voiceChatListener != null) {
        voiceChatListener.onAudioPitchUpdate(seqid, isStart, pitch);
      }
    }

    @Override
    public void onAccompanyPlayingProcess(long position) {
      if (accompanyListener != null) {
        accompanyListener.onAccompanyProgress(position);
      }
    }

    @Override
    public void onPeerAccompanyError(int code) {
      if (accompanyListener != null) {
        accompanyListener.onAccompanyError(code);
      }
    }

    @Override
    public void onPeerStreamerAccompanyPlaying(String streamId, Long srcUid, Long timestamp, String musicId,
                                               Long currentProgress, Long duration) {
      // Later reports for a stream overwrite earlier ones, and only the progress is kept.
      streamerAccompanyPositions.put(streamId, currentProgress);
    }
  };

  /**
   * The engines' codes for a failed room entry, as the live streamer groups them.
   */
  private static boolean isEnterRoomError(int code) {
    // A fixed lookup: any code not listed, including 0 and negative values, gives false.
    switch (code) {
      case 3002: case 1011: case 1012: case 1013: case 1014: case 2001:
      case 4001: case 4002: case 4003: case 4004: case 4005: case 4009: case 4010: case 4019:
        return true;
      default:
        return false;
    }
  }
}
