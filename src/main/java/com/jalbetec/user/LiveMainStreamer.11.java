package com.jalbetec.user;

import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.controller.SMLiveController;
import com.jalbetec.listener.LiveMultiPkListener;
import com.jalbetec.listener.LiveStreamerListener;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.listener.StreamEngineSwitchListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.qos.QosStats;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.statistics.StatisticsMainStreamer;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.FastChecker;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class LiveMainStreamer extends BaseUser implements
    LiveMainStreamerInterface,
    PeerLiveStreamerListener,
    PeerLivePkStateListener,
    PeerLiveMultiPkStateListener,
    IMediaEncoder.VideoFrameEncodeCallback,
    VideoRecordingController.LiveOnTextureFrameAvailableListener,
    OnVideoYuvFrameListener,
    RoomStreamQosListener,
    IVideoEventCallback,
    MediaCodecProfile.MediaCodecProfileCallback,
    ICameraPreviewCallback,
    AMSTimeSyncListener {

  private LiveStreamerListener liveStreamerListener;
  private LiveMultiPkListener liveMultiPkListener;
  private StreamWindowManager streamWindowManager;
  private SMLiveController audioRecordingController;
  private VideoRecordingController videoRecordingController;
  private BasePeerInterface basePeer;
  private StreamEngineSwitchListener streamEngineSwitchListener;
  private Map<String, SurfaceView> remoteUserSurfaceMap;
  private boolean isUserRetrying;
  private boolean isSwitchingStreamEngine;
  private boolean isPkStart;
  private boolean isMultiPkStart;
  private boolean isMultiPkingError;
  private boolean is1v1CallStarted;
  private String streamEngineTarget;
  private String currentStreamEngineType;
  private String streamerUid;
  private StreamerStreamEngineParameter streamerStreamEngineParameter;
  private boolean publishAddressAdded;
  private boolean isPublishAddressAddedError;
  private int connectMode;
  private Float videoEncFrameRate;
  private QosStats localVideoQos;
  private FastChecker fastChecker;

  private ViewGroup rootLayout;
  int role;
  private int videoExpectFps;

  @Override
  public void onError(int detailErrCode, String message) {
    AMSLog.tracker("LiveMainStreamer", 5, "mainstreamer", "onError_LiveMainStreamer",
        new HashMap<String, Object>() {
          {
            put("msg",
                "error=" + detailErrCode
                    + " switchingEngine:" + isSwitchingStreamEngine
                    + " currentStreamEngineType:" + currentStreamEngineType
                    + " publishAddressAdded:" + publishAddressAdded
                    + " isUserRetrying:" + isUserRetrying
                    + " objIsEmpty:" + (liveStreamerListener == null)
            );
            put("error", detailErrCode);
          }
        });
    // Statistics get every code, including codes no case below handles; those are only logged and
    // traced.
    StatisticsMainStreamer.INSTANCE.onError(basePeer, detailErrCode);
    switch (detailErrCode) {
      // failures while entering the room
      case 3002:
      case 1011:
      case 1012:
      case 1013:
      case 1014:
      case 2001:
      case 4001:
      case 4002:
      case 4003:
      case 4004:
      case 4005:
      case 4009:
      case 4010:
      case 4019:
        AMSLog.i("LiveMainStreamer", "onError_enterRoom isPking:" + isPking() + " isConnecting:" + isConnecting());
        // Enter-room errors during pk or connection are only traced and never reported as an
        // interrupt.
        if (!isPking() && !isConnecting()) {
          if (!isSwitchingStreamEngine) {
            AMSLog.i("LiveMainStreamer", "onError_enterRoom_no_switch currentStreamEngineType:" + currentStreamEngineType);
            // With no switch in progress, an interrupt is reported only while the engine type is
            // still "unknown"; any other type is traced as an illegal state.
            if (currentStreamEngineType.equals("unknown")) {
              reportLiveInterrupt(101, detailErrCode, message);
            } else {
              AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onError_IllegalState_case2",
                  "detailErrCode=" + detailErrCode
                      + ", switchingEngine=" + false
                      + ", currentStreamEngineType=" + currentStreamEngineType);
            }
          } else {
            // Read once here so the log and the branch below see the same value before the switch
            // state is reset.
            boolean userRetryLast = isUserRetrying;
            AMSLog.i("LiveMainStreamer", "onError_enterRoom_switching"
                + " currentStreamEngineType:" + currentStreamEngineType
                + " userRetrying:" + userRetryLast);
            if (streamEngineSwitchListener != null) {
              streamEngineSwitchListener.onStreamEngineSwitch(
                  false,
                  streamEngineTarget,
                  "switch_to_new_engine_fail");
              // Cleared after notifying so this listener hears the failed switch at most once.
              streamEngineSwitchListener = null;
            }
            // The switching flag is cleared and the target set to the still-current engine before
            // switchStreamEngine runs, so the new call starts a fresh switch back to the old
            // engine instead of retrying the failed target.
            isSwitchingStreamEngine = false;
            String streamEngineType = currentStreamEngineType;
            streamEngineTarget = streamEngineType;
            // switch back to the engine that was in use before the failed switch
            if (userRetryLast) {
              reportLiveInterrupt(101, detailErrCode, message);
            } else {
              switchStreamEngine(
                  streamEngineType,
                  (success, lastCurrentStreamEngineType, reason) -> {
                    AMSLog.i("LiveMainStreamer", "onError_enterRoom_switched:" + success
                        + " lastCurrentStreamEngineType:" + lastCurrentStreamEngineType);
                    if (!success) {
                      reportLiveInterrupt(101, detailErrCode, message);
                    }
                  });
            }
          }
        } else {
          AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onError_IllegalState_case1",
              "detailErrCode=" + detailErrCode
                  + ", isPking=" + isPking()
                  + ", isConnecting=" + isConnecting());
        }
        break;
      // disconnections after the room was entered
      case 1008:
      case 3005:
      case 3003:
      case 3009:
      case 1001:
      case 1002:
      case 1003:
      case 1004:
      case 1005:
      case 1010:
      case 1015:
      case 1016:
      case 2002:
      case 2004:
      case 2005:
      case 2006:
      case 4006:
      case 4011:
      case 4012:
      case 4013:
      case 4014:
      case 4015:
      case 4016:
      case 4017:
      case 4018:
        AMSLog.i("LiveMainStreamer", "onError_disconnect isPking:" + isPking() + " isConnecting:" + isConnecting());
        // Captured before the switch so the async callback below reports with the pk state from
        // the moment of the error, even if pk state changes during the switch.
        boolean isPkState = isPking();
        if (!isPkState && !isConnecting()) {
          if (!isSwitchingStreamEngine) {
            if (currentStreamEngineType.equals("unknown")) {
              AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onError_IllegalState_case4",
                  "detailErrCode=" + detailErrCode
                      + ", switchingEngine=" + false
                      + ", currentStreamEngineType=" + currentStreamEngineType);
            } else {
              AMSLog.i("LiveMainStreamer", "onError_disconnect_canFallbackToSingleStreamerEngine:" + canFallbackToSingleStreamerEngine());
              // A disconnect after a publish address was added sets the error flag, and this
              // method never clears it, so every later disconnect in this branch skips the
              // fallback.
              if (publishAddressAdded) {
                publishAddressAdded = false;
                isPublishAddressAddedError = true;
              }
              // fall back to the single streamer engine when possible
              if (canFallbackToSingleStreamerEngine() && !isPublishAddressAddedError) {
                String streamEngineType = streamerStreamEngineParameter.singleStreamerEngineType;
                streamEngineTarget = streamEngineType;
                switchStreamEngine(
                    streamEngineType,
                    (success, lastCurrentStreamEngineType, reason) -> {
                      AMSLog.i("LiveMainStreamer", "onError_disconnect_switched:" + success
                          + " canFallbackToSingleStreamerEngine:" + lastCurrentStreamEngineType);
                      if (!success) {
                        reportLiveInterrupt(102, detailErrCode, message);
                      }
                    });
              } else {
                reportLiveInterrupt(102, detailErrCode, streamerUid);
              }
            }
          } else {
            // A disconnect during a switch fails the switch and resets the target to "unknown",
            // but reports no interrupt.
            if (streamEngineSwitchListener != null) {
              streamEngineSwitchListener.onStreamEngineSwitch(
                  false,
                  streamEngineTarget,
                  "switch_to_new_engine_fail");
              streamEngineSwitchListener = null;
            }
            isSwitchingStreamEngine = false;
            streamEngineTarget = "unknown";
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onError_IllegalState_case3",
                "detailErrCode=" + detailErrCode
                    + ", switchingEngine=" + false);
          }
        } else {
          // Marked before the fallback so the multi-pk error state holds whether or not the switch
          // succeeds.
          if (isMultiPkStart) {
            isMultiPkingError = true;
          }
          AMSLog.i("LiveMainStreamer", "onError_disconnect_pk_connect_canFallbackToSingleStreamerEngine:" + canFallbackToSingleStreamerEngine());
          // during pk or connection, fall back to the single streamer engine when possible
          if (canFallbackToSingleStreamerEngine()) {
            String streamEngineType = streamerStreamEngineParameter.singleStreamerEngineType;
            streamEngineTarget = streamEngineType;
            switchStreamEngine(
                streamEngineType,
                (success, lastCurrentStreamEngineType, reason) -> {
                  AMSLog.i("LiveMainStreamer", "onError_disconnect_pk_connect_switched:" + success
                      + " canFallbackToSingleStreamerEngine:" + lastCurrentStreamEngineType);
                  if (!success) {
                    reportLiveInterrupt(102, detailErrCode, message);
                  } else {
                    // After a successful fallback the live is kept and only a 104 (pk active at
                    // error time) or 103 error is passed on.
                    liveStreamerListener.onError(
                        isPkState ? 104 : 103,
                        detailErrCode, message
                    );
                  }
                });
          } else {
            reportLiveInterrupt(102, detailErrCode, streamerUid);
          }
        }
        break;
      case 3010:
        liveStreamerListener.onError(110, detailErrCode, message);
        break;
      case 2003:
        liveStreamerListener.onError(105, detailErrCode, message);
        break;
      // These codes drop a pending switch without notifying its listener, then always report an
      // interrupt with 101.
      case 5001:
      case 5002:
        if (isSwitchingStreamEngine) {
          streamEngineSwitchListener = null;
          isSwitchingStreamEngine = false;
        }
        reportLiveInterrupt(101, detailErrCode, message);
        break;
    }
  }

  @Override
  public void onAccompanyStop(int accompanyState) {
    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onAccompanyStop_LiveMainStreamer", "state=" + accompanyState);
    onAccompanyCallback(accompanyState);
  }

  @Override
  public void onPeerAccompanyError(int code) {
    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onPeerAccompanyError_LiveMainStreamer", "errorCode:" + code);
    onAccompanyCallback(7, code);
  }

  @Override
  public void onVideoEncodingParameterSet(int bitRate, int frameRate, int gopSize, int iFrameInterval) {
    // Any exception, for example from a missing parameter object, is swallowed and logged only in
    // debug builds, leaving the encoder config unchanged.
    try {
      int encodeMaxFrameRate = streamerStreamEngineParameter.videoParameter.encodeMaxFrameRate;
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("bitRate=").append(bitRate)
          .append(", fps=").append(frameRate)
          .append(", encodeMaxFrameRate=").append(encodeMaxFrameRate)
          .append(", gopSize=").append(gopSize)
          .append(", iframe=").append(iFrameInterval)
          .append(", useExternalVideoEncoding=").append(useExternalVideoEncoding)
          .append(", objIsEmpty=").append(videoRecordingController == null);
      if (!fastChecker.isFast(1000L)) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onVideoEncodingParameterSet_LiveMainStreamer",
            stringBuilder.toString());
      }
      if (videoRecordingController != null && useExternalVideoEncoding) {
        // For example frameRate 30 with encodeMaxFrameRate 24 gives 24; with encodeMaxFrameRate 0
        // it stays 30. videoExpectFps is updated only when external encoding is used.
        int expectFps = frameRate;
        // cap the fps at the configured encoder maximum, 0 means no limit
        if (encodeMaxFrameRate != 0) {
          if (expectFps > encodeMaxFrameRate) {
            expectFps = encodeMaxFrameRate;
          }
        }
        videoExpectFps = expectFps;
        videoRecordingController.hotConfig(bitRate, expectFps, gopSize, iFrameInterval);
      }
    } catch (Exception e) {
      if (AMSLog.isDebug()) {
        AMSLog.e("LiveMainStreamer", "onVideoEncodingParameterSet_exception:" + e.getMessage());
      }
    }
  }

  @Override
  public void onVideoKeyFrameRequest() {
    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onVideoKeyFrameRequest_LiveMainStreamer",
        "objIsEmpty=" + (videoRecordingController == null));
    // A key frame is forced only with external encoding; otherwise the request is just traced.
    if (videoRecordingController != null && useExternalVideoEncoding) {
      videoRecordingController.forceGenKeyFrame();
    }
  }

  @Override
  public void onUserSpeakingIndication(String speakers, boolean vad, int volume) {
    if (liveStreamerListener != null) {
      liveStreamerListener.onUserSpeakingIndication(speakers, vad, volume);
    }
    StatisticsMainStreamer.INSTANCE.onUserSpeakingIndication(speakers, vad, volume);
  }

  @Override
  public void onTokenPrivilegeWillExpire() {
    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onTokenPrivilegeWillExpire_LiveMainStreamer",
        "objIsEmpty=" + (liveStreamerListener == null));
    if (liveStreamerListener != null) {
      liveStreamerListener.onTokenPrivilegeWillExpire();
    }
  }

  @Override
  public void onRemoteAudioQuality(String uid, int kbps, int totalLost, float lossRate, int delay, int jitter, int rtt, int codecType, int frequency, int samples) {
    StatisticsMainStreamer.INSTANCE.onRemoteAudioQuality(uid, kbps, totalLost, lossRate, delay, rtt,
        codecType, frequency, samples, role);
    if (liveStreamerListener != null) {
      liveStreamerListener.onRemoteAudioQuality(uid, kbps, totalLost, lossRate, delay, jitter, rtt, codecType, frequency, samples);
    }
  }

  @Override
  public void onLocalAudioQuality(int kbps, float lossRate, int score) {
    StatisticsMainStreamer.INSTANCE.onLocalAudioQuality(kbps, lossRate, score);
    if (liveStreamerListener != null) {
      liveStreamerListener.onLocalAudioQuality(kbps, lossRate, score);
    }
  }

  @Override
  public void onRemoteVideoQuality(String uid, int width, float lossRate, int kbps, int beBr, int reBr, int fps, int frameRate) {
    StatisticsMainStreamer.INSTANCE.onRemoteVideoQuality(uid, width, lossRate, kbps, beBr, reBr, fps, frameRate, getVideoQosScene());
    if (liveStreamerListener != null) {
      liveStreamerListener.onRemoteVideoQuality(uid, width, lossRate, kbps, beBr, reBr, fps, frameRate);
    }
  }

  @Override
  public void onLocalVideoQuality(int upWidth, int upHeight, int kbps, float lossRate, int fps, int beBr, int reBr, int reFps, int frameRate) {
    localVideoQos.width = upWidth;
    localVideoQos.height = upHeight;
    localVideoQos.dropRate = lossRate;
    localVideoQos.netBr = kbps;
    localVideoQos.fps = fps;
    localVideoQos.dataBr = beBr;
    localVideoQos.expectBr = reBr;
    localVideoQos.expectFps = reFps;
    // Reset to 0 first so that without a videoRecordingController the stats carry zeros instead of
    // values from the previous report.
    localVideoQos.recordFps = 0;
    localVideoQos.renderFps = 0;
    localVideoQos.extr = 0;
    localVideoQos.encFps = videoEncFrameRate;
    localVideoQos.scene = getVideoQosScene();
    if (videoRecordingController != null) {
      localVideoQos.recordFps = videoRecordingController.getCameraFPS();
      localVideoQos.renderFps = videoRecordingController.getRenderFPS();
      localVideoQos.extr = videoRecordingController.getFaceNum();
      localVideoQos.encType = videoRecordingController.getVideoEncoderType();
      // The face-valid flag for accompaniment is updated only when both recording controllers
      // exist.
      if (audioRecordingController != null) {
        audioRecordingController.setAccompanyPlayingFaceValid(videoRecordingController.getFaceNum() > 0);
      }
    }
    localVideoQos.quality = frameRate;
    StatisticsMainStreamer.INSTANCE.onLocalVideoQuality(upWidth, upHeight, kbps, lossRate, fps, beBr, reBr, reFps, frameRate,
        localVideoQos.recordFps, localVideoQos.renderFps, localVideoQos.extr, localVideoQos.encFps, localVideoQos.scene, localVideoQos.encType);
    if (liveStreamerListener != null) {
      liveStreamerListener.onLocalVideoQuality(kbps, lossRate, fps, beBr, reBr, reFps, frameRate, localVideoQos.recordFps);
    }
  }

  /**
   * Order decides the scene: pk wins over a 1v1 call, which wins over multi pk; "video_call" needs
   * more than one window key, otherwise null is returned.
   */
  private String getVideoQosScene() {
    if (isPkStart) {
      return "pk";
    } else if (connectMode == 5
        || is1v1CallStarted) {
      return "video_call_1v1";
    } else if (isMultiPkStart) {
      return "pk-4";
    } else if (streamWindowManager != null && streamWindowManager.getKeys().size() > 1) {
      return "video_call";
    }
    return null;
  }

  private String getConnectFirstFrameRenderScene() {
    if (connectMode == 5) {
      return "video_call_1v1";
    } else {
      return "video_call";
    }
  }

  private void startFirstFrameRenderStats(String uid, boolean local, String scene) {
    // An empty or null uid starts no first-frame stats.
    if (TextUtils.isEmpty(uid)) {
      return;
    }
    // Scenario falls back to 0 when no engine parameter is set.
    StatisticsMainStreamer.INSTANCE.onFirstFrameRenderStart(uid, local, scene, streamerStreamEngineParameter == null ? 0 : streamerStreamEngineParameter.scenario);
  }

  private void stopFirstFrameRenderStats(String uid) {
    StatisticsMainStreamer.INSTANCE.onFirstFrameRenderStop(uid);
  }

  @Override
  public void onPeerMultiPkStart(String currentUid, String remoteUid, SurfaceView surfaceView) {
    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onPeerMultiPkStart_LiveMainStreamer",
        "uid=" + currentUid
            + ", remoteUid=" + remoteUid
            + ", surfaceView=" + AMS.HashCode(surfaceView));
    if (basePeer != null) {
      // Remote audio is muted when a multi-pk peer joins.
      basePeer.muteRemoteAudio(remoteUid, true);
    }
    // The map holds at most one surface per uid, so a repeated start for the same uid does not add
    // a second view.
    if (surfaceView != null && !remoteUserSurfaceMap.containsKey(remoteUid)) {
      remoteUserSurfaceMap.put(remoteUid, surfaceView);
      rootLayout.addView(surfaceView);
    }
    if (liveMultiPkListener != null) {
      liveMultiPkListener.onMultiPkStart(currentUid, remoteUid);
    }
  }

  @Override
  public void onPeerMultiPkStop(String remoteUid) {
    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onPeerMultiPkStop_LiveMainStreamer",
        "remoteUid:" + remoteUid + " liveMultiPkListener=" + AMS.HashCode(liveMultiPkListener));
    // Without a root layout the map entry is left in place.
    if (rootLayout != null) {
      SurfaceView surfaceView = remoteUserSurfaceMap.get(remoteUid);
      if (surfaceView != null) {
        rootLayout.removeView(surfaceView);
        remoteUserSurfaceMap.remove(remoteUid);
      }
    }
    if (liveMultiPkListener != null) {
      liveMultiPkListener.onMultiPkStop(remoteUid);
    }
  }

  @Override
  public void onPeerMultiPkError(int errCode, String uid, String message) {
    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onPeerMultiPkError_LiveMainStreamer",
        "error=" + errCode
            + ", uid=" + uid
            + ",objIsEmpty=" + (liveMultiPkListener == null));
    if (liveMultiPkListener != null) {
      liveMultiPkListener.onMultiPkError(errCode, uid, message);
    }
    AMSLog.i("LiveMainStreamer", "onMultiPkError callback complete");
    // The failure is forwarded first, then multi pk is stopped for the failing uid alone.
    LinkedList<String> uidList = new LinkedList<>();
    uidList.add(uid);
    stopMultiPk(uidList, null);
  }
}
