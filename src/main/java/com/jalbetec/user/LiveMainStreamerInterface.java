/*
 * Declares the main live streamer role on top of UserInterface. It covers listener registration,
 * chat preview, PK and multi-PK window layout, one-to-one calls, connect and audio modes, and
 * camera preview and controls. It also covers audio and safety-review detectors, video-player
 * publishing, publish address management, media side info, kicking and room exit. Every mini-game
 * and cloud-game method has an empty default body, so if an implementer does not override one,
 * that call becomes a no-op. onVideoEffectQosStatistics has no default, so every implementer must
 * provide it.
 */
package com.jalbetec.user;

import android.content.Context;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.jalbetec.listener.AMSGameCommonListener;
import com.jalbetec.listener.AMSGameEngineListener;
import com.jalbetec.listener.ConnectListener;
import com.jalbetec.listener.LiveMultiPkListener;
import com.jalbetec.listener.LivePkListener;
import com.jalbetec.listener.LiveStreamerListener;
import com.jalbetec.listener.SwitchStreamListener;
import com.jalbetec.listener.VideoPlayerPublishListener;
import com.jalbetec.model.AMSGameInfo;
import com.jalbetec.model.AMSGameUserInfo;
import com.jalbetec.model.AMSMixStreamLayout;
import com.jalbetec.model.RtnPublishInfo;
import com.jalbetec.qos.QosStats;
import com.jalbetec.video.preview.CameraPreviewView;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.jalbetec.video.preview.VideoEffectEngineParam;
import com.lorrenia.detector.AudioDetectorConfig;
import com.lorrenia.detector.ISafetyReviewDetectorCallback;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.stvideosdk.core.common.OnFaceDetectListener;
import com.lorrenia.stvideosdk.core.filter.FilterParam;
import com.lorrenia.stvideosdk.core.filter.OnSwitchPropsCompleteListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public interface LiveMainStreamerInterface extends UserInterface {

  void setStreamerListener(LiveStreamerListener streamerListener);

  void setPkStateListener(LivePkListener liveViewerListener);

  void setMultiPkStateListener(LiveMultiPkListener mMultiPkListener);

  void buildChatPreviewWindow();

  void buildPkWindow();

  /**
   * Overload of buildPkWindow that takes an explicit width and height; the no-argument form leaves
   * the size to the implementation.
   */
  void buildPkWindow(int width, int height);

  void updatePkLayoutParams(int rightPkWidth, int rightPkHeight);

  /**
   * userWidthMap supplies an integer per user key alongside the overall size;
   * updateMultiPkLayoutParams later takes only a size.
   */
  void buildMultiPkWindow(int size, Map<String, Integer> userWidthMap);

  void updateMultiPkLayoutParams(int size);

  /**
   * The caller supplies the SurfaceView for the other party of the call.
   */
  void start1v1Call(String callUid, SurfaceView oppoSurfaceView);

  void connect(ConnectListener connectListener);

  void setConnectMode(int mode);

  void setAudioMode(int mode);

  void setVoiceMute(boolean mute);

  void setOnFaceDetectListener(OnFaceDetectListener listener);

  void checkEngineStatus();

  float getCameraFPS();

  float getRenderFPS();

  /**
   * Takes a status code and a retry count so callers can ask whether retryEnterRoom should be
   * attempted.
   */
  boolean isRetryEnterRoomSupported(int statusCode, int retryCount);

  void retryEnterRoom();

  void configAudioParamDetector(AudioDetectorConfig audioDetectorConfig);

  void startDetect();

  void pauseDetect();

  void resumeDetect();

  void updateResourceDetector(List<Pair<Integer, String>> modelList);

  void setSafetyReviewDetectorCallback(ISafetyReviewDetectorCallback callback);

  void enableAudioNS(boolean enable);

  void setVideoPlayerPublishListener(VideoPlayerPublishListener videoPlayerPublishListener);

  void startVideoPlayerPublish(SurfaceView surfaceView, String playBackUrl, long soundMixVolume, boolean isFrontOfLocalVideo);

  void stopVideoPlayerPublish();

  void switchSlotIndex(String userId, int index);

  void prepareMultiPk(String roomId);

  /**
   * Remote user ids are passed as a LinkedList, the same type that getMultiPkRemoteUsers returns.
   */
  void startMultiPk(LinkedList<String> remoteUserIds, String roomId);

  void stopMultiPk(LinkedList<String> remoteUserIds, String roomId);

  LinkedList<String> getMultiPkRemoteUsers();

  void preparePk(String roomId);

  /**
   * preparePk and stopPk take only a room id, but startPk also takes a classify id and a
   * connect-mode flag.
   */
  void startPk(String openRoomId, String classifyId, boolean isConnectMode);

  void stopPk(String quitRoomId);

  SurfaceView resetStreamerView(String userId);

  /**
   * Takes a VideoEffectEngineParam, where the karaoke and viewer preview methods take a quality
   * policy or an effects processor instead.
   */
  void startCameraPreview(Context context, CameraPreviewView previewView, int frameRate, int width, int height,
                          ICameraPreviewCallback previewCallback, VideoEffectEngineParam videoEffectEngineParam);

  void stopCameraPreview();

  void destroyCameraPreview();

  void switchResolution(int width, int height);

  void switchCameraLamp();

  void switchCamera();

  void enableCamera(boolean enable);

  void switchMirrorMode();

  void enableLowlightEnhancement(boolean enable);

  void enableVideoDenoise(boolean enable);

  void onFoldStateChanged(boolean screenOrientationMode);

  void setSafeReviewJsonFilePath(String path);

  void setupSafeReviewModelFilePath(String modelPathV6, int parallelNum);

  void enableSafeReview(boolean enable);

  void setStartSafeReviewWhenEnterRoom(boolean startSafeReviewWhenEnterRoom);

  boolean isStartSafeReviewWhenEnterRoom();

  /**
   * Takes an integer and string pair, the same Pair form used in the model list of
   * updateResourceDetector.
   */
  void setDeviceLevelDetail(Pair<Integer, String> pair);

  void setPhonePerfLevel(int phonePerfLevel);

  /* 美颜SDK接口 */

  void setVideoEffects(FilterParam param, OnSwitchPropsCompleteListener listener);

  SMNoteInfo startMidiScore(List<SMLyricSentBean> lyricSentBeanList, List<SMMidiNote> midiNoteList);

  QosStats getVideoQos();

  /**
   * Adding takes the new URL, the old RTN URLs and a listener. The two removePublishAddress
   * overloads differ only in whether a SwitchStreamListener is passed.
   */
  void addPublishAddress(String url, ArrayList<String> oldRtnUrls, SwitchStreamListener listener);

  void removePublishAddress(ArrayList<String> oldRtnUrls);

  void removePublishAddress(ArrayList<String> oldRtnUrls, SwitchStreamListener listener);

  int getCameraStatus();

  long getNativeAccompanyPosition();

  void updatePushUrl(String pushUrl, String cdnName);

  /**
   * 广播消息
   */
  void broadcastMessage(String message);

  /**
   * 发送媒体侧信息
   */
  void sendMediaSideInfoAccompanyStop(String userId, long accomPanion);

  /**
   * The pause and playing variants mirror the stop message: each carries a user id and a long
   * accompaniment value.
   */
  void sendMediaSideInfoAccompanyPause(String userId, long accomPanion);

  void sendMediaSideInfoAccompanyPlaying(String userId, long accomPanion);

  void sendMediaSideInfoBackground(boolean isBackground);

  void kickOut(String userId, String content);

  void removeSecondaryStreamer(String ZegoSecondaryId, String roomId);

  /**
   * 退出房间
   */
  void exitRoom(boolean flags);

  /**
   * 解析推流地址
   */
  RtnPublishInfo parseRtnUri(String url);

  /**
   * 小游戏通用接口
   */
  default void startCloudGame(String roomId, HashMap<String, Object> config, AMSGameCommonListener<String> listener) {
  }

  /**
   * Empty default, like every game method below, so the call is ignored unless an implementation
   * overrides it.
   */
  default void updateGameToken(String token) {

  }

  default void stopCloudGame(String gameId) {

  }

  default void initMiniGameEngine(String roomId, AMSGameUserInfo userInfo, AMSGameCommonListener<String> initListener) {

  }

  default void uninitMiniGameEngine() {

  }

  default void getAllGameList(AMSGameCommonListener<List<AMSGameInfo>> listener) {

  }

  default void setCloudGameContainer(ViewGroup gameContainer) {

  }

  default void resetSingleMixStreamer() {

  }

  default void resetGameSingleMixStreamer() {

  }

  default void updateGameCreatorMixLayout(AMSMixStreamLayout mixStreamLayout) {

  }

  default void setGameEngineListener(AMSGameEngineListener gameEngineListener) {

  }

  /**
   * Abstract, unlike the game methods above, so each implementation must accept a QoS statistics
   * JSON string.
   */
  void onVideoEffectQosStatistics(String qosStatisticsJsonStr);
}
