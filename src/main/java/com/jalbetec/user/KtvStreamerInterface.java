/*
 * Declares the karaoke streaming role on top of UserInterface. It covers viewer stream parameters
 * and video display, camera preview with an effects processor, song scoring, MIDI note scoring,
 * and per-sentence vocal rate detection over lyric sentences. It also covers accompaniment
 * position queries and local audio recording that ends with a finish result.
 */
package com.jalbetec.user;

import android.content.Context;
import android.view.ViewGroup;

import com.jalbetec.audio.SMRecordParams;
import com.jalbetec.listener.KtvStreamerListener;
import com.jalbetec.listener.SentenceVocalRateListener;
import com.jalbetec.model.ViewerStreamEngineParameter;
import com.jalbetec.video.preview.CameraPreviewView;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.parms.INoteCallback;
import com.lorrenia.starmaker.audio.parms.IScoreCallback;
import com.lorrenia.starmaker.audio.parms.SMFinishResult;
import com.lorrenia.stvideosdk.core.filter.FilterParam;
import com.lorrenia.stvideosdk.core.filter.OnSwitchPropsCompleteListener;
import com.lorrenia.stvideosdk.core.processor.IVideoEffectProcessor;

import java.util.List;

public interface KtvStreamerInterface extends UserInterface {

  void setKtvStreamerListener(KtvStreamerListener ktvStreamerListener);

  void setViewerStreamEngineParameter(ViewerStreamEngineParameter streamEngineParameter);

  ViewerStreamEngineParameter getViewerStreamEngineParameter();

  void showVideo(ViewGroup videoContainer);

  /**
   * Overload with an explicit flag for showing the streamer; the one-argument form leaves that
   * choice to the implementation.
   */
  void showVideo(ViewGroup videoContainer, boolean isShowStreamer);

  void switchViewerRootLayout(ViewGroup rootLayout);

  /**
   * Overloads the UserInterface enterRoom, taking a stream URL instead of a room id and a local
   * canvas.
   */
  void enterRoom(int roleType, String streamUrl);

  void closeVideo(ViewGroup rootLayout);

  void setBeautySDKType(int type, IVideoEffectProcessor IVideoEffectProcessor);

  void startCameraPreview(Context context, CameraPreviewView previewView, int frameRate, int width, int height,
                          ICameraPreviewCallback previewCallback, int qualityPolicy, IVideoEffectProcessor effectsProcessor);

  /**
   * Same as the preceding overload, plus an explicit frontCamera flag.
   */
  void startCameraPreview(Context context, CameraPreviewView previewView, boolean frontCamera, int frameRate,
                          int width, int height, ICameraPreviewCallback previewCallback, int qualityPolicy, IVideoEffectProcessor effectsProcessor);

  void closeCameraPreview();

  int getCameraStatus();

  void switchCDNCandidate();

  boolean isSystemEarBackEnableSuccess();

  /**
   * Takes an int rather than a boolean; the interface leaves the accepted values to the
   * implementation.
   */
  void setSongScoreAECEnabled(int enabled);

  int[] getViewerAudioScore();

  void setScoreCallback(IScoreCallback scoreCallback);

  void setVideoEffects(FilterParam param, OnSwitchPropsCompleteListener onCompleteListener);

  void startSentenceVocalRateDetection(List<SMLyricSentBean> lyricSentBeanList, SentenceVocalRateListener sentenceVocalRateListener);

  void setPlayerAdaptationType(int adaptationType);

  void setVocalLoudnessGainEnable(boolean enable);

  void switchCamera();

  boolean isFrontCamera();

  void setNoteCallback(INoteCallback noteCallback);

  SMNoteInfo startMidiScore(List<SMLyricSentBean> lyricSentBeanList, List<SMMidiNote> midiNoteList);

  /**
   * Returns a boxed Long, so the result can be null and should be checked before unboxing.
   */
  Long getViewerPlayerId();

  long getViewerAccompanyPosition();

  /**
   * A separate query from getViewerAccompanyPosition; the interface alone does not relate the two
   * values.
   */
  long getNativeAccompanyPosition();

  void setAudioLatency(int val);

  /**
   * initAudioRecord takes the record parameters and startAudioRecord takes an SMFinishResult. Both
   * return int codes whose meaning the interface leaves to the implementation.
   */
  int initAudioRecord(SMRecordParams params);

  int startAudioRecord(SMFinishResult finishResult);

  void setPlayMuted(boolean mute);

  SMFinishResult getAudioRecordFinishResult();

  void stopAudioRecord();
}
