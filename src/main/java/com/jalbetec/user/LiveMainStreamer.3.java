package com.jalbetec.user;

import android.app.Application;
import android.text.TextUtils;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.listener.AccompanyListener;
import com.jalbetec.listener.LiveMultiPkListener;
import com.jalbetec.listener.LivePkListener;
import com.jalbetec.listener.LiveStreamerListener;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.log.AMSLogManager;
import com.jalbetec.log.Logger;
import com.jalbetec.model.MSConfigInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.qos.LiveMainStreamerQosChecker;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.stari.AMSTimeSynchronizerInterface;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.StreamContext;
import com.jalbetec.utils.VideoDumpManager;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import com.lorrenia.stvideosdk.core.filter.FilterParam;
import com.lorrenia.stvideosdk.core.filter.OnSwitchPropsCompleteListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The main streamer user. It owns the peer, the local preview and the pk window layout, and
 * receives peer, encoder, camera, qos and time-sync callbacks.
 */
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

    private String streamerUid;
    private int mixVideoWidth;
    private int streamVideoWidth;
    private int lastPkMarginTop;
    private ViewGroup rootLayout;
    private StreamWindowManager streamWindowManager;
    private LiveMainStreamerQosChecker streamerQosChecker = null;
    private Map<String, SurfaceView> remoteUserSurfaceMap;
    private Map<String, Integer> multiPkUsersSlotIndex; //multi pk slot index, valid range 40-43
    private ArrayList<String> multiPkMutedRemoteUids; //pk是静音的主播列表，支持多个同时在pk的连麦情况
    private boolean isMultiPkStart;
    private LiveMultiPkListener liveMultiPkListener;
    private LivePkListener livePkListener;
    private LiveStreamerListener liveStreamerListener;
    private AccompanyListener liveAccompanyListener;
    private VideoRecordingController videoRecordingController;
    private BasePeerInterface basePeer;
    private boolean isSoft3A;
    private Logger framerateLogger;
    private boolean keepCameraPreviewOnExit;
    private boolean cleanupVideoEngineOnExit;
    private SurfaceView localPkSurfaceView;
    private int phonePerfLevel;

    /**
     * When true, init keeps the existing peer settings and loaded config.
     */
    private boolean isSwitchingStreamEngine;
    private StreamerStreamEngineParameter streamerStreamEngineParameter;
    private String streamEngineTarget;
    private MSConfigInfo msConfigInfo;

    //server time sync
    private final AMSTimeSynchronizerInterface timeSynchronizer;

    @Override
    public void buildMultiPkWindow(int marginTop, Map<String, Integer> usersSlotIndex) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "buildMultiPkWindow_LiveMainStreamer", " marginTop:"
                + marginTop + " remoteUserSurfaceMap:" + remoteUserSurfaceMap + " basePeer=" + AMS.HashCode(basePeer) +
                " usersSlotIndex:" + usersSlotIndex + "usersSlotIndex size=" + usersSlotIndex.size());
        // Everything below is skipped until multi-pk has started, so slot maps sent earlier are
        // not kept.
        if (!isMultiPkStart) {
            return;
        }
        // The slot map is replaced, not merged, so users missing from usersSlotIndex lose their
        // slot.
        multiPkUsersSlotIndex.clear();
        multiPkUsersSlotIndex.putAll(usersSlotIndex);
        Integer selfSlotIndex = usersSlotIndex.get(streamerUid);
        // A missing or out-of-range self slot falls back to 40 so the local picture still gets a
        // slot and a layout. Only 40 to 43 are accepted, matching the range noted on
        // multiPkUsersSlotIndex.
        if (null == selfSlotIndex || selfSlotIndex < 40 || selfSlotIndex > 43) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "buildMultiPkWindow_LiveMainStreamer",
                    "buildMultiPkWindow selfSlotIndex is  invalid !!!, userId is " + userId + " selfSlotIndex=" + selfSlotIndex);
            //保底选择值，不然会影响其它主播看自己的画面
            selfSlotIndex = 40;
        }
        int streamerCount = usersSlotIndex.size();
        // Kept so later layouts can reuse the last multi-pk top margin.
        lastPkMarginTop = marginTop;
        localPkSurfaceView = videoRecordingController.getPreviewView();

        //没有远端画面时, 本地画面全屏显示
        if (remoteUserSurfaceMap.isEmpty()) {
            FrameLayout.LayoutParams localPkParams = (FrameLayout.LayoutParams) localPkSurfaceView.getLayoutParams();
            localPkParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            localPkParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            localPkParams.setMargins(0, 0, 0, 0);
            localPkParams.setMarginStart(0);
            localPkSurfaceView.setLayoutParams(localPkParams);
        } else {
            layoutMultiPkView(selfSlotIndex, localPkSurfaceView, streamerCount, marginTop);
        }

        List<StreamerInfo> streamerInfoList = new ArrayList<>();
        StreamerInfo info = new StreamerInfo();
        info.isVideo = true;
        info.slotIndex = selfSlotIndex;
        info.userId = streamerUid;
        info.surfaceView = localPkSurfaceView;
        streamerInfoList.add(info);
        for (Map.Entry<String, SurfaceView> entry : remoteUserSurfaceMap.entrySet()) {
            String userId = entry.getKey();
            Integer index = usersSlotIndex.get(userId);
            SurfaceView surfaceView = entry.getValue();
            // A remote user with no valid slot in the new map has its surface taken out of
            // rootLayout and is left out of the streamer list. A user dropped from the slot map
            // therefore disappears from the screen, not just from the mix.
            if (null == index || index < 40 || index > 43) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "buildMultiPkWindow_LiveMainStreamer",
                        "buildMultiPkWindow index=" + index + " usersSlotIndex missing userId=" + userId);
                if (null != rootLayout && null != surfaceView) {
                    rootLayout.removeView(surfaceView);
                }
                continue;
            }
            if (null == surfaceView) {
                continue;
            }
            layoutMultiPkView(index, surfaceView, streamerCount, marginTop);
            StreamerInfo remoteInfo = new StreamerInfo();
            remoteInfo.isVideo = true;
            remoteInfo.slotIndex = index;
            remoteInfo.userId = userId;
            remoteInfo.surfaceView = surfaceView;
            streamerInfoList.add(remoteInfo);
            // A remote user's audio is unmuted on every rebuild unless that user is in
            // multiPkMutedRemoteUids. That list is what keeps a muted streamer silent across
            // layout changes.
            if (!multiPkMutedRemoteUids.contains(userId) && null != basePeer) {
                basePeer.muteRemoteAudio(userId, false);
            }
        }
        // The 4p branch applies only when the config flag is set and at least four streamers, the
        // local one included, made it into the list. In that branch the qos checker is stopped and
        // not restarted; the other branch restarts it.
        if (msConfigInfo.multi.pk4.switchStreamSize4p && streamerInfoList.size() >= 4) {
            VideoParameter newVideoParams = buildMultiPk4pVideoParameter();
            switchResolutionStreamerMultiPk4p(newVideoParams, () -> performQosChecker(false));
            if (msConfigInfo.multi.pk4.switchCameraSize4p && null != videoRecordingController) {
                videoRecordingController.updateCameraHotConfig(newVideoParams.width, newVideoParams.width);
            }
        } else {
            int newVideoWidth = getPKStreamVideoWidth(streamVideoWidth);
            doSwitchResolution(newVideoWidth, mixVideoWidth, () -> performQosChecker(true));
            if (msConfigInfo.multi.pk4.switchCameraSize4p) {
                if (null != videoRecordingController) {
                    Pair<Integer, Integer> captureResolution = getVideoCaptureSize();
                    videoRecordingController.updateCameraHotConfig(captureResolution.first, captureResolution.second);
                }
            }
        }
        // The streamer list goes to the peer only while it reports multi-pk remote users. Before
        // any join, only the local layout changes.
        if (null != basePeer && !basePeer.getMultiPkRemoteUsers().isEmpty()) {
            basePeer.setMultiPkStreamerInfoList(streamerInfoList, msConfigInfo.multi.pk4.vidMixBrKbps);
        }
    }

    private void layoutMultiPkView(int index, SurfaceView objView, int streamerCount, int marginTop) {
        StreamWindowManager.CRect rect = StreamWindowManager.getMultiPkStreamerRectByIndex(index, streamerCount);
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "layoutMultiPkView_LiveMainStreamer",
                "index=" + index + ", width=" + rect.width + ", height=" + rect.height + ", x=" + rect.left + ", y=" + rect.top
                        + " marginTop:" + marginTop + " objIsEmpty=" + (objView == null) + " streamerCount=" + streamerCount);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width, rect.height);
        // The right margin is whatever width is left after the rect. For example, full width 1080,
        // left 540 and width 540 give right 0. marginTop is added to rect.top, so the grid moves
        // down as a whole.
        int right = StreamWindowManager.getFullWindowWidth() - rect.left - rect.width;
        params.setMargins(rect.left, marginTop + rect.top, right, 0);
        // With a null view the params are computed and logged only.
        if (null != objView) {
            objView.setLayoutParams(params);
        }
    }

    @Override
    public void buildPkWindow() {
        buildPkWindow(0, 0);
    }

    private void layoutPkView(int index, SurfaceView objView, int marginTop, int streamHeight) {
        StreamWindowManager.CRect rect = streamWindowManager.getPkRectByindex(index);
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "layoutPkView_LiveMainStreamer",
                "index=" + index + ", width=" + rect.width + ", height=" + rect.height + ", x=" + rect.left + ", y=" + rect.top
                        + " marginTop:" + marginTop + " streamHeight:" + streamHeight + " objIsEmpty=" + (objView == null));
        // A non-positive streamHeight or marginTop falls back to the rect's own height or top.
        // Unlike the multi-pk layout, a positive marginTop replaces rect.top rather than being
        // added to it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width, streamHeight <= 0 ? rect.height : streamHeight);
        int right = StreamWindowManager.getFullWindowWidth() - rect.left - rect.width;
        params.setMargins(rect.left, marginTop <= 0 ? rect.top : marginTop, right, 0);
        if (null != objView) {
            objView.setLayoutParams(params);
        }
    }

    @Override
    public void setPkStateListener(LivePkListener objListener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setPkStateListener_LiveMainStreamer",
                "objIsEmpty=" + (objListener == null));
        livePkListener = objListener;
    }

    @Override
    public void setMultiPkStateListener(LiveMultiPkListener objListener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setMultiPkStateListener_LiveMainStreamer",
                "liveMultiPkListener=" + AMS.HashCode(objListener));
        liveMultiPkListener = objListener;
    }

    @Override
    public void setStreamerListener(LiveStreamerListener objListener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "setStreamerListener_LiveMainStreamer",
                "objIsEmpty=" + (objListener == null));
        liveStreamerListener = objListener;
    }

    @Override
    public void broadcastMessage(String msg) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "broadcastMessage_LiveMainStreamer",
                "msg=" + msg + ", objIsEmpty=" + (basePeer == null));
        if (null != basePeer) {
            basePeer.broadcastMessage(msg);
        }
    }

    @Override
    public void sendMediaSideInfoBackground(boolean enter) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "sendMediaSideInfoBackground_LiveMainStreamer",
                "start=" + enter + ", objIsEmpty=" + (basePeer == null));
        if (null != basePeer) {
            basePeer.enterBackground(enter);
        }
        if (null != streamerQosChecker) {
            streamerQosChecker.onBecameBackground(enter);
        }
    }

    //restarts the qos checker (scenario 1 only); a new checker is started only when configAmsQos is set
    private void performQosChecker(boolean configAmsQos) {
        if (streamerStreamEngineParameter.scenario != 1) {
            return;
        }

        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "performQosChecker_LiveMainStreamer",
                    "start=" + configAmsQos);

        // The old checker is always stopped first, so a false argument just stops it. Until a new
        // one starts, background and restart calls on the checker do nothing.
        if (null != streamerQosChecker) {
            streamerQosChecker.stop();
            streamerQosChecker = null;
        }

        if (configAmsQos) {
            streamerQosChecker = new LiveMainStreamerQosChecker(this, streamerStreamEngineParameter, this);
            streamerQosChecker.setMsQosConfig(msConfigInfo.solo.vidQosCheckerJson);
            streamerQosChecker.start();
        }
    }

    public void restQosChecker() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "restQosChecker_LiveMainStreamer",
                "objIsEmpty=" + (streamerQosChecker == null));
        if (null != streamerQosChecker) {
            streamerQosChecker.restartQosChecker();
        }
    }

    @Override
    public void sendMediaSideInfoAccompanyPlaying(String songID, long mPlayPos) {
        if (null != basePeer) {
            basePeer.sendAccompanyPlaying(songID, mPlayPos, 0);
        }
    }

    @Override
    public void sendMediaSideInfoAccompanyPause(String songID, long mPlayPos) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "sendMediaSideInfoAccompanyPause_LiveMainStreamer",
                "songId=" + songID + "progress=" + mPlayPos + "objIsEmpty=" + (basePeer == null));
        if (null != basePeer) {
            basePeer.sendAccompanyPause(songID, mPlayPos);
        }
    }

    @Override
    public void sendMediaSideInfoAccompanyStop(String songID, long mPlayPos) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "sendMediaSideInfoAccompanyStop_LiveMainStreamer",
                "songId=" + songID + ", progress=" + mPlayPos + ", objIsEmpty=" + (basePeer == null));
        if (null != basePeer) {
            basePeer.sendAccompanyStop(songID, mPlayPos);
        }
    }

    @Override
    public void removeSecondaryStreamer(String roomId, String userId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "removeSecondaryStreamer_LiveMainStreamer",
                "roomId=" + roomId + ", uid=" + userId);
        removePeer(userId);
    }

    @Override
    public void kickOut(String roomId, String userId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "kickOut_LiveMainStreamer",
                "roomId=" + roomId + ", uid=" + userId);
        // Only users known to the window manager are kicked. The local peer is removed before the
        // kick is sent through basePeer.
        if (streamWindowManager.containsKey(userId)) {
            removePeer(userId);
            if (null != basePeer) {
                basePeer.kick(roomId, userId, true, 0);
            }
        }
    }


    @Override
    public void onVideoEffectQosStatistics(String taskNameAndCostTime) {
        // This only logs; empty statistics or no controller produce nothing.
        if (null != videoRecordingController && !TextUtils.isEmpty(taskNameAndCostTime)) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onVideoEffectQosStatistics_LiveMainStreamer",
                    "effects=" + taskNameAndCostTime);
        }
    }

    @Override
    public float getCameraFPS() {
        // Zero is returned when there is no recording controller.
        if (videoRecordingController != null) {
            return videoRecordingController.getCameraFPS();
        }
        return 0;
    }

    @Override
    public float getRenderFPS() {
        if (videoRecordingController != null) {
            return videoRecordingController.getRenderFPS();
        }

        return 0;
    }

    @Override
    public void setVideoEffects(FilterParam filterParam, OnSwitchPropsCompleteListener l) {
        // Without a recording controller, effects are dropped and the mask flag is untouched.
        if (videoRecordingController != null) {
            if (filterParam != null) {
                // Types 6, 8 and 9 with a non-empty path, and type 20000 with subtype "motion",
                // mark masks as present. Any other filter clears the flag. A null filterParam
                // leaves the flag unchanged but is still passed on.
                if ((filterParam.filterType == 6
                        || filterParam.filterType == 8
                        || filterParam.filterType == 9)
                        && !TextUtils.isEmpty(filterParam.path)) {
                    //贴纸道具
                    VideoDumpManager.getInstance().setHasMasks(true);
                } else if (filterParam.filterType == 20000
                        && "motion".equals(filterParam.filterSubType)) {
                    //贴纸道具
                    VideoDumpManager.getInstance().setHasMasks(true);

                } else {
                    //美颜相关
                    VideoDumpManager.getInstance().setHasMasks(false);
                }
            }
            videoRecordingController.setVideoEffects(filterParam, l);
        }
    }

    @Override
    public void enableSoft3A(boolean enable) {
        isSoft3A = enable;
    }

    @Override
    public void setAudioMixSelect(int audioMixSelect) {
        if (null != basePeer) {
            basePeer.setAudioMixSelect(audioMixSelect);
        }
    }

    @Override
    public void enableMicDevice(boolean enabled) {
        if (null != basePeer) {
            basePeer.enableMicDevice(enabled);
        }
    }

    @Override
    public boolean init(Application application, String userId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "init_LiveMainStreamer",
                "userId=" + userId + ", useExternalVideoCapture=" + useExternalVideoCapture + " keepCameraPreviewOnExit:"
                        + keepCameraPreviewOnExit + " useExternalVideoEncoding:" + useExternalVideoEncoding +
                        " basePeer:" + AMS.HashCode(basePeer) + " isSwitchingStreamEngine:" + isSwitchingStreamEngine
                        + " amsVersion:3.3.90-3.0 buildTime:2026-10-26T15:05:42.613592 amsTestEnv:"
                        + StreamContext.getInstance().getAmsConfigTestEnv());


        streamWindowManager = new StreamWindowManager(application, userId);
        // This check runs after streamWindowManager is created, so a failed init still replaces
        // the window manager.
        if (null == streamerStreamEngineParameter) {
            throw new IllegalStateException("streamerStreamEngineParameter is null!");
        }
        cleanupVideoEngineOnExit = false;

        // An existing peer is kept, as during an engine switch, and its listeners and tag are set
        // again on every init.
        if (null == basePeer) {
            basePeer = createPeerFactory(streamEngineTarget);
        }
        basePeer.setExtTag("Live");
        basePeer.setPeerLiveStreamerListener(this);
        basePeer.setPeerLivePkStateListener(this);
        basePeer.setPeerLiveMultiPkStateListener(this);
        // Log cleanup and config loading run only when not switching engines, so a switch keeps
        // the config already loaded.
        if (!isSwitchingStreamEngine) {
            //第一次或者清空引擎后才重置
            AMSLogManager.removeExpiredFile();
            loadConfig(streamerStreamEngineParameter, userId);
        }
        //转化为Peer只认识的参数类
        StreamerStreamEngineParameter peerStreamParameter = streamer2PeerStreamEngineParameter(streamerStreamEngineParameter);
        // If the conversion fails, init reports interrupt code 109 and returns false. By then the
        // peer already has its listeners, but application, streamerUid and time sync are not set.
        if (null == peerStreamParameter) {
            reportLiveInterrupt(109, 109, this.streamerUid);
            return false;
        }
        basePeer.setStreamerStreamEngineParameter(peerStreamParameter);
        basePeer.init(application, userId);
        basePeer.initSeiFilter();
        VideoDumpManager.init(application);

        this.application = application;
        this.streamerUid = userId;

        // Time sync starts only after init has fully succeeded and uses the push URL from the
        // engine parameters.
        timeSynchronizer.startTimeSync(false, streamerStreamEngineParameter.pushUrl, this);

        setLiveEncodeType();
        return true;
    }

    @Override
    public void setPhonePerfLevel(int level) {
        this.phonePerfLevel = level;
    }

    @Override
    public void deinit() {
        // The peer is released first. The listeners, application and rootLayout are cleared after
        // it.
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "deinit_LiveMainStreamer", null);
        releasePeer();
        if (null != framerateLogger) {
            framerateLogger.destroy();
        }

        livePkListener = null;
        liveStreamerListener = null;
        liveAccompanyListener = null;
        application = null;
        rootLayout = null;
    }
}
