/*
 * Declares the live viewer role on top of UserInterface. It covers stream parameters and
 * listeners, render and window modes, float and full-screen switching, screenshots and snapshots,
 * and bitrate quality selection. It also covers mix-stream display, viewer-side camera preview and
 * controls, room switching and CDN candidate switching.
 */
package com.jalbetec.user;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.listener.AMSSnapshotCompletionListener;
import com.jalbetec.listener.LiveStreamerListener;
import com.jalbetec.listener.LiveViewerListener;
import com.jalbetec.model.ViewerInfo;
import com.jalbetec.model.ViewerStreamEngineParameter;
import com.jalbetec.qos.QosStats;
import com.jalbetec.video.preview.CameraPreviewView;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.stvideosdk.core.filter.FilterParam;
import com.lorrenia.stvideosdk.core.filter.OnSwitchPropsCompleteListener;

public interface LiveViewerInterface extends UserInterface {

  void setViewerStreamEngineParameter(ViewerStreamEngineParameter streamEngineParameter);

  void setStreamerListener(LiveStreamerListener streamerListener);

  void setViewerListener(LiveViewerListener liveViewerListener);

  ViewerStreamEngineParameter getViewerStreamEngineParameter();

  void setRenderViewType(int type);

  /**
   * Takes the new root layout; switchToFloatWindow and switchToFullScreen also take a root layout
   * for the target mode.
   */
  void switchViewerRootLayout(ViewGroup newRootLayout);

  void setViewerWindowMode(int mode);

  void setViewerTopMargin(int topMargin);

  void switchToFloatWindow(ViewGroup rootLayout);

  void switchToFullScreen(ViewGroup rootLayout);

  StreamWindowManager.CRect getViewerRect();

  /**
   * Returns a Bitmap directly, unlike takeSnapshotOfStream, which reports through a completion
   * listener and returns a boolean.
   */
  Bitmap getViewerScreenShot();

  ViewerInfo getViewerInfo();

  boolean isViewerVideoLoading();

  /**
   * 开启对方视频混流
   */
  void enableVideoPartMixStream(boolean enable);

  /**
   * 视频混流的显示模式
   */
  int getVideoMixStreamViewMode();

  int getLiveScenarioStatus();

  void setConnectMode(int mode);

  /**
   * setMuted and setVoiceMute are separate calls that each take a mute flag; the interface does
   * not relate them.
   */
  void setMuted(boolean bMuted);

  void setVoiceMute(boolean bMuted);

  int getViewerVideoDecoder();

  void updateRtcType(String rtcType);

  ////////////////////////////////////特性

  /**
   * 获取可播放的码率档位
   */
  int[] getAvailableQualities();

  /**
   * 获取当前播放的码率档位
   */
  int getCurrentQuality();

  /**
   * 获取实际播放的码率档位
   */
  int getActualQuality();

  /**
   * 改变码率
   */
  void changeQuality(int quality);

  /**
   * 设置动态分辨率范围
   */
  void setAutoVideoQualitySpec(int spec);

  void setPlayerAdaptationType(int adaptationType);

  /**
   * The same fold callback as the streamer role, with the flag named for the fold state.
   */
  void onFoldStateChanged(boolean isFoldState);

  /**
   * 开启观众端本地视频采集
   */
  boolean enableCamera(boolean add);

  void switchCameraLamp();

  int getCameraStatus();

  void switchCamera();

  void switchMirrorMode();

  /**
   * Unlike the streamer and karaoke versions, it takes no frame rate or effects processor, only
   * size, quality policy and callback.
   */
  void startCameraPreview(Context context, CameraPreviewView previewView, int width, int height, int qualityPolicy,
                          ICameraPreviewCallback previewCallback);

  void stopCameraPreview();

  void switchCDNCandidate();

  void setVideoEffects(FilterParam param, OnSwitchPropsCompleteListener onCompleteListener);

  QosStats getVideoQos();

  /**
   * 切换房间
   */
  void switchRoom(ViewerStreamEngineParameter roomInfo, String newRTCType, boolean isConnectMode);


  boolean takeSnapshotOfStream(AMSSnapshotCompletionListener amsSnapshotCompletionListener);

  /**
   * Keyed by a play URI, where the main streamer version takes a user id.
   */
  void switchSlotIndex(String anotherPlayUri, int index);
}
