/*
 * Declares the operations shared by the user role interfaces. These cover engine type and version
 * queries, init and deinit, and entering, exiting and switching roles. They also cover remote and
 * local muting, volume settings, accompaniment playback and positioning, stream engine switching,
 * audio dumping, voice effects, stream parameters and token renewal. The viewer, main streamer and
 * karaoke streamer interfaces all extend it.
 */
package com.jalbetec.user;

import android.app.Application;
import android.view.ViewGroup;

import com.jalbetec.listener.AccompanyListener;
import com.jalbetec.listener.StreamEngineSwitchListener;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.RoomInfo;
import com.jalbetec.model.StreamTokenInfo;
import com.jalbetec.model.StreamerStats;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;

import java.util.Map;

public interface UserInterface {
  String getStreamEngineType();

  String getStreamEngineSDKVersion();

  int getRole();

  /**
   * Returns a boolean, so callers can detect a failed init.
   */
  boolean init(Application application, String appSceneMode);

  /**
   * 退出房间
   */
  void exitRoom();

  /**
   * 获取流引擎状态
   */
  int getStreamEngineState();

  void setStatisticsInfo(Map<String, Object> streamEngineInfo);

  StreamerStats getStreamerStats();

  void deinit();

  void switchRole(int role);

  /**
   * Sub-interfaces add overloads, such as a stream-URL form for karaoke.
   */
  void enterRoom(int roleType, String roomId, ViewGroup localCanvas);

  void muteRemoteAudio(String uid, boolean mute);

  void muteLocalAudio(boolean mute);

  void kick(String userId, String content);

  /**
   * 设置远端音量
   */
  boolean setRemoteAudioVolume(int volume);

  /**
   * 设置伴奏音量，给用户自己听的哦~
   */
  void setAccompanyVolume(int volume);

  // 引导歌
  void setGuideVolume(int volume);

  // 设置人声音量
  void setVoiceVolume(int volume);

  // 设置混缩选择
  void setAudioMixSelect(int mixSelect);

  /**
   * 播放混伴
   *
   * @param url         远程伴奏混缩地址
   * @param localPath   本地伴奏混缩地址
   * @param accompanion 伴奏播放起始位置
   */
  boolean playAccompany(String url, String localPath, long accompanion);

  void setAccompanyPosition(long pos);

  long getAccompanyDuration();

  /**
   * Extended playAccompany overload that adds a playing flag and an AuxStreamInfo; the
   * three-argument form documented above lacks both.
   */
  boolean playAccompany(String url, String oggPath, long accompanion, boolean isPlaying, AuxStreamInfo auxStreamInfo);

  /**
   * Overload of setRemoteAudioVolume addressed by an aux id; the single-argument form carries no
   * id.
   */
  boolean setRemoteAudioVolume(String auxId, int volume);

  long getAccompanyPosition();

  void pauseAccompany();

  void resumeAccompany();

  // 播放导唱
  void playSound(String url);

  void stopAccompany();

  void setAccompanyStateListener(AccompanyListener mAccompanyStateListener);

  RoomInfo getRoomInfo();

  /**
   * Empty default, so aux muting is a no-op unless an implementation overrides it.
   */
  default void muteRemoteAudioAux(String auxId, boolean mute, AuxStreamInfo auxStreamInfo) {
  }

  /**
   * Results arrive through the listener; isSwitchingStreamEngine lets callers ask whether a switch
   * is in progress.
   */
  void switchStreamEngine(String sdkType, StreamEngineSwitchListener streamEngineListener);

  boolean isSwitchingStreamEngine();

  /**
   * The dump path, filename prefix, enable flag and start and stop calls are separate methods; the
   * interface does not fix their order.
   */
  void setAudioDataDumpPath(String audioDataDumpPath);

  void startDumpAudio();

  void stopDumpAudio();

  void enableAudioDataDump(boolean enableAudioDataDump);

  void setAudioDumpFilenamePrefix(String filenamePrefix);

  void enableVoiceBackToHeadphone(boolean enable);

  boolean setStreamerStreamEngineParameter(StreamerStreamEngineParameter streamEngineParameter);

  void setVoiceEffect(AudioEffects audioEffects, AEParam aeParam);

  StreamerStreamEngineParameter getStreamerStreamEngineParameter();

  void resetSingleStreamerEngineSwitchTimer();

  /**
   * Both vocal gain setters have empty defaults and do nothing unless overridden.
   */
  default void setVocalVolumeGainMultiplier(float streamVocalGainMultiplier) {
  }

  default void setVocalVolumeGainEnabled(boolean isEnable) {
  }

  void renewToken(StreamTokenInfo streamTokenInfo);

  /**
   * ktv 麦克风调节
   */
  void enableMicDevice(boolean enable);


  /**
   * ktv 混缩排除系统3A
   */
  void enableSoft3A(boolean mEnableSoft3A);
}
