package com.jalbetec.user;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.controller.SMLiveController;
import com.jalbetec.listener.ConnectListener;
import com.jalbetec.listener.LiveStreamerListener;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.listener.StreamEngineSwitchListener;
import com.jalbetec.listener.VideoPlayerPublishListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.MSConfigInfo;
import com.jalbetec.model.StreamTokenInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.qos.QosStats;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.statistics.StatisticsMainStreamer;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.VideoDumpManager;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.detector.AudioDetectorConfig;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import java.util.ArrayList;
import java.util.List;

/**
 * Host-side streamer for a live room. It owns the peer (basePeer) and the video controller, and
 * handles the peer, PK, encoder, camera and QoS callbacks for the local streamer.
 */
public class LiveMainStreamer extends BaseUser implements LiveMainStreamerInterface, PeerLiveStreamerListener, PeerLivePkStateListener, PeerLiveMultiPkStateListener, IMediaEncoder.VideoFrameEncodeCallback, VideoRecordingController.LiveOnTextureFrameAvailableListener, OnVideoYuvFrameListener, RoomStreamQosListener, IVideoEventCallback,          MediaCodecProfile.MediaCodecProfileCallback, ICameraPreviewCallback, AMSTimeSyncListener {
    private SMLiveController audioRecordingController;
    private BasePeerInterface basePeer;
    private boolean keepCameraPreviewOnExit; // 退出时保留摄像头预览
    private boolean cleanupVideoEngineOnExit; // 退直播间时需要销毁摄像头
    private int connectMode;
    private boolean isSwitchingStreamEngine;
    private boolean isPublishAddressAddedError; // 推流地址出错时，不允许retry
    private boolean is1v1CallStarted; // 标识连麦是否开始入会

    private boolean isUserRetrying; // 标记用户主动触发（重新进房或者切换引擎）的带回调的重试
    private LiveStreamerListener liveStreamerListener;
    private String roomId;
    private SingleStreamerEngineSwitchTimer singleStreamerEngineSwitchTimer;
    private StreamEngineSwitchListener streamEngineSwitchListener;
    private StreamWindowManager streamWindowManager;
    private String streamerUid;
    private VideoPlayerPublishListener videoPlayerPublishListener;
    private VideoRecordingController videoRecordingController;
    private StreamerStreamEngineParameter streamerStreamEngineParameter;
    private String currentStreamEngineType;
    private String streamEngineTarget;
    private boolean currentStreamEngineValid;
    private QosStats localVideoQos;
    private MSConfigInfo msConfigInfo;
    private final Runnable sendVideoRunnable;

    @Override
    public void configAudioParamDetector(AudioDetectorConfig config) {
        // The detector calls do nothing while no video controller exists.
        if (null != videoRecordingController) {
            videoRecordingController.configAudioParamDetector(config);
        }
    }

    @Override
    public void startDetect() {
        if (null != videoRecordingController) {
            videoRecordingController.startDetect();
        }
    }

    @Override
    public void pauseDetect() {
        if (null != videoRecordingController) {
            videoRecordingController.pauseDetect();
        }
    }

    @Override
    public void resumeDetect() {
        if (null != videoRecordingController) {
            videoRecordingController.resumeDetect();
        }
    }

    @Override
    public SMNoteInfo startMidiScore(List<SMLyricSentBean> lyricList, List<SMMidiNote> noteList) {
        final boolean debug = AMSLog.isDebug();
        if (debug) {
            // These flags test only for null, not for empty lists.
            AMSLog.i("LiveMainStreamer", "startMidiScore_LiveMainStreamer useExternalAudioCapture:" + useExternalAudioCapture + " sentenceListEmpty:" + (lyricList == null) + " noteListEmpty:" + (noteList == null));
        }

        SMNoteInfo noteInfo = null;
        // Scoring runs only with external audio capture and a controller; otherwise null is
        // returned.
        if (useExternalAudioCapture && null != audioRecordingController) {
            noteInfo = audioRecordingController.startMidiScore(lyricList, noteList);
        }

        if (debug && null != noteInfo) {
            // A null note list is logged as size 0.
            int noteSize = noteInfo.getNoteList() != null ? noteInfo.getNoteList().size() : 0;
            String infoForPrint = "SMNoteInfo{" + "maxNote=" + noteInfo.getMaxNote() + ", minNote=" + noteInfo.getMinNote() + ", validSentenceNum=" + noteInfo.getValidSentenceNum() + ", size=" + noteSize + '}';
            AMSLog.i("LiveMainStreamer", "startMidiScore_LiveMainStreamer_noteInfo:" + infoForPrint);
        }
        return noteInfo;
    }

    @Override
    public void connect(ConnectListener listener) {
        // 非kax引擎且不在切换中时，可直接连麦
        boolean streamEngineValid = (!currentStreamEngineType.equals("kax")
                && !isSwitchingStreamEngine);
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "connect_LiveMainStreamer", "streamEngineValid=" + streamEngineValid);
        if (streamEngineValid) {
            listener.onConnected(true);
        } else {
            // The "start" here pairs with "stop" in the callback; the duration between them is
            // logged. The listener gets either an immediate true or the switch result.
            StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("start", 0);
            // 切换至配置指定的推流引擎
            switchStreamEngine(streamerStreamEngineParameter.connectEngineType, (isSuccess, streamEngineType, error) -> {
                long switchStreamEngineDurationMs = StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("stop", 0);
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "connect_result_LiveMainStreamer", "result=" + isSuccess + ", switchStreamEngineDurationMs=" + switchStreamEngineDurationMs);
                listener.onConnected(isSuccess);
            });
        }
    }

    @Override
    public void checkEngineStatus() {
        if (null != videoRecordingController && videoRecordingController.getCameraStatus() ==
                1) {
            //只有开了摄像头的时候才去校验摄像头
            videoRecordingController.checkEngineStatus();
        }
    }

    @Override
    public QosStats getVideoQos() {
        return localVideoQos;
    }

    @Override
    public void enableCamera(boolean enable) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "enableCamera_LiveMainStreamer", "enable:" + enable + " vControllerIsEmpty:" + (videoRecordingController == null) + " useExternalVideoEncoding:" + useExternalVideoEncoding + " windowManagerIsEmpty:" + (streamWindowManager == null));
        if (videoRecordingController != null) {
            videoRecordingController.enableCamera(enable);
        }
        if (useExternalVideoEncoding) {
            if (enable) {
                startVideoEngine(currentStreamEngineType);
            } else {
                stopVideoEngine();
            }
        }
        if (null != basePeer) {
            basePeer.enableCamera(enable);
        }

        // Any queued runnable is removed first, so repeated toggles never leave two copies
        // pending. Turning the camera on only cancels it; it is posted only when the camera goes
        // off and forceVideoSei is set.
        handler.removeCallbacks(sendVideoRunnable);
        if (!enable) {
            if (streamerStreamEngineParameter.forceVideoSei) {
                handler.post(sendVideoRunnable);
            }
        }

        if (null != streamWindowManager) {
            StreamWindowManager.SubWindowModel streamerSlot = streamWindowManager.getSubWindowByUID(streamerUid);
            if (null != streamerSlot) {
                // The slot's video flag is updated so that peers receive the new stream info.
                streamerSlot.isVideo = enable;
                updateStreamInfos2Peer();
            }
        }
    }

    @Override
    public int getCameraStatus() {
        // 0 is returned when there is no controller; checkEngineStatus treats 1 as the camera
        // being on.
        if (null == videoRecordingController) {
            return 0;
        }
        return videoRecordingController.getCameraStatus();
    }

    @Override
    public void startVideoPlayerPublish(SurfaceView videoLayout, String videoPath, long startPos, boolean isRepeat) {
        // Only zegoplus supports publishing a video file. Other engines report error 202/8001 to
        // the listener. While playing, the camera is off and the mic muted.
        if (basePeer != null && basePeer.getStreamEngineType().equals("zegoplus")) {
            if (videoRecordingController != null) {
                videoRecordingController.enableCamera(false);
            }
            basePeer.startVideoPlayerPublish(videoLayout, videoPath, startPos, isRepeat);
            basePeer.muteLocalAudio(true); // 播放时把麦克风静音
        } else {
            if (null != videoPlayerPublishListener) {
                videoPlayerPublishListener.onVideoPlayError(202, 8001); //不支持的类型
            }
        }
    }

    @Override
    public void stopVideoPlayerPublish() {
        if (basePeer != null && basePeer.getStreamEngineType().equals("zegoplus")) {
            if (videoRecordingController != null) {
                // Re-enables the camera whatever its state was before playback started.
                videoRecordingController.enableCamera(true);
            }
            basePeer.stopVideoPlayerPublish();
            basePeer.muteLocalAudio(false);
        }

    }

    private void updateStreamerLayout(StreamWindowManager.SubWindowModel streamerSlot) {
        SurfaceView previewCtn;
        // The local streamer uses the controller's preview view; other slots use their own
        // surface.
        if (streamerSlot.uid.equals(streamerUid) && videoRecordingController != null) {
            previewCtn = videoRecordingController.getPreviewView();
        } else {
            previewCtn = streamerSlot.surfaceView;
        }
        if (null == previewCtn) {
            return;
        }

        StreamWindowManager.CRect streamerRect = StreamWindowManager.secondaryStreamerGetRectByindex(streamerSlot.index);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(streamerRect.width, streamerRect.height);

        // The right margin fills the rest of the full width and is clamped at 0. With full width
        // 1080, left 540 and width 540 it is 0; with left 600 it would be -60 and is clamped to 0.
        // A zero width keeps the margin at 0.
        int rightMargin = 0;
        if (streamerRect.width > 0) {
            rightMargin = StreamWindowManager.getFullWindowWidth() - streamerRect.left - streamerRect.width;
            if (rightMargin < 0) rightMargin = 0;
        }
        layoutParams.setMargins(streamerRect.left, streamerRect.top, rightMargin, 0);
        previewCtn.setLayoutParams(layoutParams);
    }

    /*************************** LiveMainStreamer.java static method **************************************/
    public static List<String> getSupportedStreamEngine() {
        // A new list is built on every call, so callers may modify it.
        List<String> source = new ArrayList<String>();
        source.add("kax");
        source.add("zego");
        source.add("zegoplus");
        source.add("zorro");
        return source;
    }

    @Override
    public void renewToken(StreamTokenInfo tokenInfo) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "renewTokenr_LiveMainStreamer", "objIsEmpty=" + (tokenInfo == null));
        if (null != tokenInfo) {
            // The fields are copied into the stored token so that later engine switches use the
            // renewed values. Only the token string is passed to the peer; a null tokenInfo is
            // ignored.
            streamerStreamEngineParameter.streamTokenInfo.appid = tokenInfo.appid;
            streamerStreamEngineParameter.streamTokenInfo.expires = tokenInfo.expires;
            streamerStreamEngineParameter.streamTokenInfo.scenario = tokenInfo.scenario;
            streamerStreamEngineParameter.streamTokenInfo.token = tokenInfo.token;
            if (null != basePeer) {
                basePeer.renewToken(tokenInfo.token);
            }
        }
    }

    @Override
    public void setConnectMode(int connectMode) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setConnectMode_LiveMainStreamer", "connectMode=" + connectMode);
        this.connectMode = connectMode;
    }

    @Override
    public void retryEnterRoom() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "retryEnterRoom_LiveMainStreamer", "isUserRetrying:" + isUserRetrying + " isSwitchingStreamEngine:" + isSwitchingStreamEngine + " currentStreamEngineValid:" + currentStreamEngineValid + " peerEmpty:" + (basePeer == null));
        // isUserRetrying blocks overlapping retries; it is cleared by the callback or by
        // onLiveStart. currentStreamEngineValid stays false until onLiveStart sets it again.
        if (!isUserRetrying && null != basePeer) {
            isUserRetrying = true;
            currentStreamEngineValid = false;
            // 以当前引擎重新切换一次，相当于重新进房
            String streamEngineType = basePeer.getStreamEngineType();
            switchStreamEngine(streamEngineType, (isSuccess, engineType, error) -> {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "retryEnterRoom_switched_LiveMainStreamer", "streamType:" + streamEngineType + " success:" + isSuccess);
                isUserRetrying = false;
            });
        }
    }

    @Override
    public boolean isRetryEnterRoomSupported(int errCode, int detailErrCode) {
        // Retry is offered only for errCode 101 or 102 combined with one of the listed detail
        // codes, and never after a publish address error.
        boolean supported = !isPublishAddressAddedError && (errCode == 102 || errCode == 101)
                && (detailErrCode == 3002 || detailErrCode == 3003 || detailErrCode == 2001
                || detailErrCode == 2006 || detailErrCode == 5001 || detailErrCode == 5002);
        AMSLog.i("LiveMainStreamer", "isRetryEnterRoomSupported:" + supported + " errCode:" + errCode + " detailErrCode:" + detailErrCode + " isPublishAddressAddedError:" + isPublishAddressAddedError);
        return supported;
    }

    @Override
    public void setAudioMode(int audioMode) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setAudioMode_LiveMainStreamer", "audioMode:" + audioMode);
        // Stored in the parameters even when no peer exists yet.
        streamerStreamEngineParameter.audioMode = audioMode;
        if (null != basePeer) {
            basePeer.configAudioMode(audioMode);
        }
    }

    @Override
    public void enableLowlightEnhancement(boolean enable) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "enableLowlightEnhancement_LiveMainStreamer", "enable:" + enable + " config:" + msConfigInfo.solo.vidLowlightEnhancement + " peer:" + AMS.HashCode(basePeer));
        if (null != basePeer) {
            // 配置有效时以配置为准
            if (msConfigInfo.solo.vidLowlightEnhancement == ConfigManagerQueryEntry.INVALID_VALUE) {
                basePeer.enableLowlightEnhancement(enable);
            } else {
                basePeer.enableLowlightEnhancement(msConfigInfo.solo.vidLowlightEnhancement == 1);
            }
        }
    }

    @Override
    public void enableVideoDenoise(boolean enable) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "enableVideoDenoise_LiveMainStreamer", "enable:" + enable + " config:" + msConfigInfo.solo.vidDenoise + " peer:" + AMS.HashCode(basePeer));
        if (null != basePeer) {
            // 配置有效时以配置为准
            if (msConfigInfo.solo.vidDenoise == ConfigManagerQueryEntry.INVALID_VALUE) {
                basePeer.enableVideoDenoise(enable);
            } else {
                basePeer.enableVideoDenoise(msConfigInfo.solo.vidDenoise == 1);
            }
        }
    }

    @Override
    public void onLiveStart(String streamType, String streamInfo, String pullUrl) {
        long enterRoomDuration = StatisticsMainStreamer.INSTANCE.onEnterRoom("start");
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onLiveStart_LiveMainStreamer", "streamType=" + streamType + ", streamInfo=" + streamInfo + " enableVideo=" + streamerStreamEngineParameter.enableVideo + ", creatorPeerInfo=" + pullUrl + " switchingEngine=" + isSwitchingStreamEngine + " isUserRetrying:" + isUserRetrying + " enterRoomDuration=" + enterRoomDuration + ", objIsEmpty=" + (basePeer == null) + " sdkVersion:" + (basePeer != null ? basePeer.getStreamEngineSDKVersion() : ""));

        StreamWindowManager.SubWindowModel streamerSlot = new StreamWindowManager.SubWindowModel(streamerUid, streamerStreamEngineParameter.slotIndex, streamerStreamEngineParameter.enableVideo);
        streamWindowManager.addSubWindowModel(streamerSlot);
        currentStreamEngineValid = true;
        // Created once on the first live start and reused for every later engine.
        if (null == singleStreamerEngineSwitchTimer) {
            singleStreamerEngineSwitchTimer = new SingleStreamerEngineSwitchTimer();
        }
        singleStreamerEngineSwitchTimer.updateStreamEngine(streamType);
        // This must run before streamEngineTarget is reset to "unknown" below, or the new engine
        // type would be lost.
        currentStreamEngineType = streamEngineTarget;

        if (isSwitchingStreamEngine) {
            streamEngineContextResume();
            // 切换引擎时沿用之前的流信息
            streamInfo = streamerStreamEngineParameter.streamInfo;
            pullUrl = streamerStreamEngineParameter.pullUrl;
            if (null != liveStreamerListener) {
                liveStreamerListener.onLiveStart(streamType, streamInfo, pullUrl, true);
            }
            System.currentTimeMillis();
            if (null != streamEngineSwitchListener) {
                streamEngineSwitchListener.onStreamEngineSwitch(true, streamType, pullUrl);
                // Cleared after one call, so each switch reports its result only once.
                streamEngineSwitchListener = null;
            }
            // Cleared only after the switch listeners have fired, so they still run in switching
            // mode.
            isSwitchingStreamEngine = false;
            if (isZorroPeer()) {
                boolean enableDump = VideoDumpManager.getInstance().getEnableDump();
                if (null != videoRecordingController) {
                    videoRecordingController.setEnableYUVFrameConvert(enableDump);
                }
            }
        } else {
            if (null != liveStreamerListener) {
                liveStreamerListener.onLiveStart(streamType, streamInfo, pullUrl, false);
            }
        }
        performQosChecker(true);
        // Also cleared here, so a retry can be issued again even if the retry callback has not run
        // yet.
        isUserRetrying = false;
        streamEngineTarget = "unknown";
        streamerStreamEngineParameter.streamInfo = streamInfo;
        streamerStreamEngineParameter.pullUrl = pullUrl;
        if (null != basePeer) {
            // CDN publishing starts only after streamInfo and pullUrl have been stored for this
            // session.
            basePeer.startPublishToCDN();
        }
        StatisticsMainStreamer.INSTANCE.onConnected(basePeer);
    }

    @Override
    public void onLiveStop() {
        // Zego peers keep the controller while switching or when the preview is kept, and only
        // release the texture encoder. Otherwise the whole video pipeline is stopped and the
        // controller dropped, so a later start needs a new one.
        boolean zegoPeer = isZegoPeer();
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onLiveStop_LiveMainStreamer", "isUserRetrying:" + isUserRetrying + " isSwitchingStreamEngine=" + isSwitchingStreamEngine + " currentStreamEngineValid=" + currentStreamEngineValid + " isZegoPeer:" + zegoPeer + " peer:" + AMS.HashCode(basePeer) + " videoEngine:" + AMS.HashCode(videoRecordingController) + " cleanupVideoEngineOnExit:" + cleanupVideoEngineOnExit + " keepCameraPreviewOnExit:" + keepCameraPreviewOnExit);
        if (zegoPeer) {
            if (isSwitchingStreamEngine) {
                if (null != videoRecordingController) {
                    videoRecordingController.releaseTextureEncoder();
                }
            } else if (keepCameraPreviewOnExit) {
                // Flags the video engine for cleanup later instead of stopping it now, so the
                // preview keeps running.
                cleanupVideoEngineOnExit = true;
                if (null != videoRecordingController) {
                    videoRecordingController.releaseTextureEncoder();
                }
            } else {
                if (null != videoRecordingController) {
                    videoRecordingController.stop();
                    videoRecordingController.stopDetectorManager();
                    videoRecordingController.setSafetyReviewDetectorCallback(null);
                    videoRecordingController.clearDetectorManager();
                    videoRecordingController = null;
                }
            }
        } else if (isSwitchingStreamEngine) {
            // 非zego引擎切换时，重建peer并重新进房
            releasePeer();
            // The old peer is released before init builds a new one, and startPeer rejoins the
            // same roomId. Non-zego peers do nothing on a stop that is not part of a switch.
            init(application, streamerUid);
            startPeer(0, roomId);
            // When dumping is on, YUV conversion is turned off and the dump state and file are
            // reset for the new engine. onLiveStart turns conversion back on for zorro peers.
            if (VideoDumpManager.getInstance().getEnableDump()) {
                if (null != videoRecordingController) {
                    videoRecordingController.setEnableYUVFrameConvert(false);
                }
                VideoDumpManager.getInstance().resetProcessNode();
                VideoDumpManager.deleteVideoFile();
                VideoDumpManager.getInstance().enableDumpVideo();
            }
        }
    }

    /*************************** 多房间连麦相关 ***********************************/

    @Override
    public void onStreamerConnected(String peerId, boolean enableVideo, int slotIndex) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onStreamerConnected_LiveMainStreamer", "uid:" + peerId + " isVideo:" + enableVideo + " connectMode:" + connectMode + " slotIndex:" + slotIndex + " is1v1CallStarted:" + is1v1CallStarted);
        // 1v1连麦已开始时不处理
        if (is1v1CallStarted) {
            return;
        }
        // A uid that already has a slot is logged and ignored, so a repeated connect never adds a
        // second window.
        if (streamWindowManager.getSubWindowByUID(peerId) != null) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onStreamerConnected_error_LiveMainStreamer", "uid:" + peerId + " exception:already exist");
            return;
        }
        addPeer(peerId, enableVideo, slotIndex);
        checkStreamer3A();
    }
}
