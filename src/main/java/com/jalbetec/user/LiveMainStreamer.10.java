package com.jalbetec.user;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.listener.LiveStreamerListener;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.ConnectModel;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.statistics.StatisticsMainStreamer;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LiveMainStreamer
        extends BaseUser
        implements LiveMainStreamerInterface,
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

    private StreamWindowManager streamWindowManager;

    private int connectMode;

    private String streamerUid;

    private String roomId;

    private ViewGroup rootLayout;

    private BasePeerInterface basePeer;

    private VideoRecordingController videoRecordingController;

    private StreamerStreamEngineParameter streamerStreamEngineParameter;

    private String currentStreamEngineType;

    private LiveStreamerListener liveStreamerListener;

    private final Set<String> multiPkFirstFrameRenderedUids;

    private boolean isPkStart;

    private boolean isMultiPkStart;

    private int mixVideoWidth;

    private int streamVideoWidth;

    private boolean is1v1CallStarted;

    int role;

    @Override
    public void onAllOtherStreamerDisconnected() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onAllOtherStreamerDisconnected_LiveMainStreamer", " roomId:" + roomId + " role:" + role + " streamType:" + currentStreamEngineType + " is1v1CallStarted:" + is1v1CallStarted);
        // During a 1v1 call, disconnect events are ignored and every peer window is kept.
        if (is1v1CallStarted) {
            return;
        }
        removeAllSecondaryStreamerPeers();
    }

    public void removeAllSecondaryStreamerPeers() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "removeAllSecondaryStreamerPeers_LiveMainStreamer", "connectMode=" + connectMode);
        if (streamWindowManager != null) {
            // iterate over a copy, removePeer modifies the window set
            for (String userId : new ArrayList<>(streamWindowManager.getKeys())) {
                // The main streamer's own entry is kept, so only guest windows are removed.
                if (userId.equals(streamerUid)) {
                    continue;
                }
                // Render stats for each guest are stopped before its window is removed.
                stopFirstFrameRenderStats(userId);
                removePeer(userId);
            }
        }
    }

    @Override
    public void onStreamerDisconnected(String userId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onStreamerDisconnected_LiveMainStreamer", "uid=" + userId + ", connectMode=" + connectMode + " is1v1CallStarted:" + is1v1CallStarted);
        if (is1v1CallStarted) {
            return;
        }

        removePeer(userId);

        checkStreamer3A();

        StatisticsMainStreamer.INSTANCE.onStreamerDisconnected(userId);
    }

    private void updateStreamInfos2Peer() {
        // Only role 0 pushes streamer info to the peer, and only when transcodeMode is not 1. In
        // every other case the peer's list is left unchanged.
        if (role == 0) {
            if (streamerStreamEngineParameter.transcodeMode != 1) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "updateStreamInfos2Peer_LiveMainStreamer", null);
                List<StreamerInfo> streamerInfoList = new ArrayList<>();

                boolean isSuperSplitMode = connectMode == 5;
                for (String s : streamWindowManager.getKeys()) {
                    StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(s);
                    StreamerInfo streamerInfo = new StreamerInfo();
                    streamerInfo.isVideo = subWindowModel.isVideo;
                    if (isSuperSplitMode) {
                        // In super split mode, slots come from the uid rather than the window
                        // index: the entry whose uid equals roomId gets slot 30 and every other
                        // entry gets 31.
                        streamerInfo.slotIndex = subWindowModel.uid.equals(roomId) ? 30 : 31;
                    } else {
                        streamerInfo.slotIndex = subWindowModel.index;
                    }
                    streamerInfo.userId = subWindowModel.uid;
                    streamerInfo.surfaceView = subWindowModel.surfaceView;
                    streamerInfoList.add(streamerInfo);
                }

                // Super split mode sends the list through the private-call setter. Every other
                // mode uses setStreamerInfoList.
                if (isSuperSplitMode) {
                    basePeer.setPrivateCallStreamerInfoList(streamerInfoList);
                } else {
                    basePeer.setStreamerInfoList(streamerInfoList);
                }
            }
        }

    }

    @Override
    public void onFirstRemoteVideoFrameReceived(String s) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onFirstRemoteVideoFrameReceived_LiveMainStreamer", "uid=" + s + ", connectMode=" + connectMode);
        StatisticsMainStreamer.INSTANCE.onRemoteVideo(s);

        if (null != liveStreamerListener) {
            StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(s);
            if (subWindowModel != null) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onFirstRemoteVideoFrameReceived_LiveMainStreamer", "uid=" + s + ", isVideo=" + subWindowModel.isVideo + ", index=" + subWindowModel.index);
            }
        }
    }

    private void addPeer(String userId, boolean isVideo, int index) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "addPeer_LiveMainStreamer", "uid=" + userId + " isVideo=" + isVideo + " index=" + index + " connectMode=" + connectMode + " layoutSize:" + printLayoutSize(rootLayout));
        // stream actually played, may differ from the reported isVideo
        boolean playVideo = isVideo;
        boolean shouldManageSurface = true;
        if (connectMode == 0) {
            // An index of -2 means no slot was given. In mode 0 the window manager assigns one,
            // and a negative result means no slot, so the method returns before any stream is
            // played or stats are started.
            if (index == -2) {
                index = streamWindowManager.getStreamerSlot(userId, true);
            }
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "addPeer_LiveMainStreamer_multi", "index=" + index);
            if (index < 0) {
                return;
            }

        } else if (connectMode == 1) {
            if (index == -2) {
                // In mode 1 a guest without a slot defaults to 11, and the main streamer's own
                // window is moved to index 10.
                index = 11;
            }

            StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(streamerUid);
            if (subWindowModel != null) {
                subWindowModel.index = 10;
            }
            StreamWindowManager.CRect rect = StreamWindowManager.mainStreamerGetRectByindex(10);

            SurfaceView surfaceView = videoRecordingController.getPreviewView();
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "addPeer_LiveMainStreamer_split", "index=" + subWindowModel.index + ", width=" + rect.width + ", height=" + rect.height + ", x=" + rect.left + ", y=" + rect.top + ", objIsEmpty=" + (surfaceView == null));
            if (surfaceView != null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect.width, rect.height);
                int marginLeft = rect.left;
                // The right margin fills out the full window width. For example, with a full width
                // of 720 and a rect at left 360 with width 360, marginRight is 720 - 360 - 360 =
                // 0.
                int marginRight = StreamWindowManager.getFullWindowWidth() - marginLeft - rect.width;

                int marginTop = rect.top;
                lp.setMargins(marginLeft, marginTop, marginRight, 0);
                // 设置大小和位置
                surfaceView.setLayoutParams(lp);
            }

        } else if (connectMode == 5) {
            index = 31;
            // In mode 5 the peer's surface is not given a z-order and is not added to rootLayout.
            // Video is always played, whatever isVideo says, and the sub-window is still recorded
            // with the reported isVideo.
            shouldManageSurface = false;
            playVideo = true;
        }

        // Stats start before startPlayStream, so the first-frame render timer covers stream
        // start-up.
        startFirstFrameRenderStats(userId, isVideo, getConnectFirstFrameRenderScene());

        SurfaceView surfaceView = basePeer.startPlayStream(userId, playVideo);
        if (surfaceView != null && shouldManageSurface) {
            surfaceView.setZOrderMediaOverlay(true);
            // The new view stays 1x1 until its first frame is rendered.
            // onFirstRemoteVideoFrameRendered then gives it its real rect.
            surfaceView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
            if (rootLayout != null) {
                rootLayout.addView(surfaceView);
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "addPeer_addSurfaceView_LiveMainStreamer", "uid:" + userId);
            }
        }
        // The sub-window must be registered before updateStreamInfos2Peer, or the new peer would
        // be missing from the list sent to the peer.
        streamWindowManager.addSubWindowModel(new StreamWindowManager.SubWindowModel(userId, index, isVideo, surfaceView));

        updateStreamInfos2Peer();

        // Mode 1 switches the encoder to the PK width when a guest joins, and runs a QoS check
        // once the switch completes.
        if (connectMode == 1) {
            doSwitchResolution(
                    getPKStreamVideoWidth(streamVideoWidth),
                    mixVideoWidth,
                    () -> performQosChecker(true)
            );
        }

        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "addPeer_onStreamerConnected_LiveMainStreamer", "uid=" + userId + ", isVideo=" + isVideo + ", index=" + index + ", objIsEmpty=" + (surfaceView == null));
        if (liveStreamerListener != null) {
            ConnectModel connectModel = new ConnectModel.Builder()
                    .userId(userId)
                    .isVideo(isVideo)
                    .slotIndex(index)
                    .connectMode(connectMode)
                    .surfaceView(surfaceView)
                    .build();
            liveStreamerListener.onStreamerConnected(connectModel);
        }
        // 更新RTS流类型上报
        updateConnectTypeStats(userId, isVideo, true);
    }

    /**
     * 统计连麦类型状态更新
     */
    private void updateConnectTypeStats(String userId, boolean isVideo, boolean isAdd) {
        // 检查是否有除主播和当前用户外的视频
        boolean hasOtherVideo = false;
        // Looks for a video window other than the main streamer's and the user being added or
        // removed.
        for (String s : streamWindowManager.getKeys()) {
            StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(s);
            if (!subWindowModel.uid.equals(streamerUid) && !subWindowModel.uid.equals(userId) && subWindowModel.isVideo) {
                hasOtherVideo = subWindowModel.isVideo;
                break;
            }
        }
        // Type 0 is reported when none of the cases below match.
        int connectType = 0;
        if (isAdd) {
            // This runs after the window is added, so a size of 2 means the main streamer plus
            // this first guest. Type 1 is a video guest and type 2 is audio. Type 3 is a video
            // guest joining when no other guest has video.
            if (streamWindowManager.getSubWindowModelSize() == 2 && isVideo) {
                connectType = 1;

            } else if (streamWindowManager.getSubWindowModelSize() == 2 && !isVideo) {
                connectType = 2;

            } else if (!hasOtherVideo && isVideo) {
                connectType = 3;

            }
        } else {
            // This runs after the window is removed, so a size of 1 means the last guest just
            // left. Type 4 is video and type 5 is audio. Type 6 is a video guest leaving when no
            // other guest has video.
            if (streamWindowManager.getSubWindowModelSize() == 1 && isVideo) {
                connectType = 4;

            } else if (streamWindowManager.getSubWindowModelSize() == 1 && !isVideo) {
                connectType = 5;
            } else {
                if (!hasOtherVideo && isVideo) {
                    connectType = 6;
                }

            }
        }
        StatisticsMainStreamer.INSTANCE.onConnectTypeChanged(basePeer, connectType, userId, isVideo, isAdd, streamWindowManager.getKeys().size());
    }

    private void removePeer(String userId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "removePeer_LiveMainStreamer", "uid=" + userId);
        if (basePeer != null) {
            // Playback stops first, even when the window lookup below finds nothing.
            basePeer.stopPlayStream(userId);
        }

        if (streamWindowManager != null) {

            int index = -1;
            if (connectMode == 0) {
                // In mode 0 a negative slot ends here. The sub-window entry and its view are left
                // in place, and no disconnect callback is sent.
                index = streamWindowManager.getStreamerSlot(userId, false);
                if (index < 0) return;

            } else if (connectMode == 1) {
                StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(streamerUid);
                if (subWindowModel != null) {
                    // In mode 1 the main streamer's window returns to index -1, and its preview is
                    // resized to the rect for -1.
                    subWindowModel.index = -1;
                }
                StreamWindowManager.CRect rect = StreamWindowManager.mainStreamerGetRectByindex(-1);

                if (videoRecordingController != null) {
                    SurfaceView surfaceView = videoRecordingController.getPreviewView();
                    if (surfaceView != null) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                        lp.width = rect.width;
                        lp.height = rect.height;
                        lp.topMargin = rect.top;
                        lp.setMarginStart(rect.left);
                        surfaceView.setLayoutParams(lp);
                    }
                }

                // This index is only written to the log below.
                index = 11;

            }


            StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(userId);
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "removePeer_removeView_LiveMainStreamer", "uid:" + userId + " index=" + index + " objIsEmpty=" + (subWindowModel == null));
            if (subWindowModel != null) {
                if (rootLayout != null && subWindowModel != null && subWindowModel.surfaceView != null) {
                    subWindowModel.surfaceView.setVisibility(View.GONE);
                    rootLayout.removeView(subWindowModel.surfaceView);
                    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "removePeer_removeSurfaceView_LiveMainStreamer", "uid:" + userId + " getIndex:" + subWindowModel.index);
                }

                // The sub-window is removed before updateStreamInfos2Peer, so the departed peer is
                // dropped from the list sent to the peer.
                streamWindowManager.removeSubWindowModel(userId);
                updateStreamInfos2Peer();

                // The switch back to streamVideoWidth only happens when it differs from the
                // configured video width.
                if (connectMode == 1 && streamVideoWidth != streamerStreamEngineParameter.videoParameter.width) {
                    doSwitchResolution(
                            streamVideoWidth,
                            mixVideoWidth,
                            () -> performQosChecker(true)
                    );
                }

                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "removePeer_onStreamerDisconnected_LiveMainStreamer", "uid=" + subWindowModel.uid + ", index=" + subWindowModel.index + ", objIsEmpty=" + (liveStreamerListener == null));
                if (liveStreamerListener != null && subWindowModel != null) {
                    ConnectModel connectModel = new ConnectModel.Builder()
                            .userId(subWindowModel.uid)
                            .slotIndex(subWindowModel.index)
                            .connectMode(connectMode)
                            .build();
                    liveStreamerListener.onStreamerDisconnected(connectModel);
                }
                // 更新RTS流类型上报
                updateConnectTypeStats(userId, subWindowModel.isVideo, false);
            }
        }
    }

    @Override
    public void onFirstRemoteAudioFrameReceived(String uid, long elapsed) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onFirstRemoteAudioFrameReceived_LiveMainStreamer", "uid=" + uid);
        StatisticsMainStreamer.INSTANCE.onFirstRemoteAudioRendered(uid);
        if (streamWindowManager != null && !TextUtils.isEmpty(uid)) {
            StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(uid);
            if (null != liveStreamerListener && subWindowModel != null && !subWindowModel.isVideo) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onFirstRemoteAudioFrameReceived_LiveMainStreamer", "uid=" + uid + ", isVideo=" + subWindowModel.isVideo + ", index=" + subWindowModel.index);
            }
        }
    }

    @Override
    public void onFirstRemoteVideoFrameRendered(String uid) {
        StatisticsMainStreamer.INSTANCE.onFirstRemoteVideoRendered(uid);
        // During a multi-PK session, every uid with a rendered first frame is collected.
        if (isMultiPkStart && !TextUtils.isEmpty(uid)) {
            multiPkFirstFrameRenderedUids.add(uid);
        }

        // While in PK, the first-frame delay is measured from PK start. Otherwise it is measured
        // from connect.
        long firstRemoteVideoDurationMs = isPkStart ?
                StatisticsMainStreamer.INSTANCE.onPkToFirstRemoteVideo("stop", uid) : StatisticsMainStreamer.INSTANCE.onConnectToFirstRemoteVideo(uid);

        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onFirstRemoteVideoFrameRender_LiveMainStreamer", "uid=" + uid + ", connectMode=" + connectMode + ", firstRemoteVideoDurationMs=" + firstRemoteVideoDurationMs);

        // place the remote view once its first frame is rendered
        StreamWindowManager.SubWindowModel subWindowModel = streamWindowManager.getSubWindowByUID(uid);
        if (subWindowModel != null && subWindowModel.surfaceView != null) {
            StreamWindowManager.CRect rect = StreamWindowManager.mainStreamerGetRectByindex(subWindowModel.index);
            // Windows in mode 5 are never repositioned here. In that case the same log line is
            // written as for a missing rect.
            if (rect != null && connectMode != 5) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect.width, rect.height);
                int marginLeft = rect.left;
                int marginRight = StreamWindowManager.getFullWindowWidth() - marginLeft - rect.width;
                int marginTop = rect.top;
                lp.setMargins(marginLeft, marginTop, marginRight, 0);
                // 设置大小和位置
                subWindowModel.surfaceView.setLayoutParams(lp);
            } else {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onFirstRemoteVideoFrameRender_RectNull_LiveMainStreamer", "uid:" + subWindowModel.uid);
            }
        }

        if (liveStreamerListener != null) {
            liveStreamerListener.onFirstRemoteVideoFrameReceived(uid);
        }
    }

    private boolean isPking() {
        if (AMSLog.isDebug()) {
            AMSLog.i("LiveMainStreamer", "isPking isPkStart:" + isPkStart + " isMultiPkStart:" + isMultiPkStart);
        }
        return isPkStart || isMultiPkStart;
    }

    private boolean isConnecting() {
        // The main streamer's own entry counts as one key, so more than one key means at least one
        // guest is connected.
        return streamWindowManager.getKeys().size() > 1;
    }

    private boolean canFallbackToSingleStreamerEngine() {
        // 1. StreamEngineType 正常 且
        // 2. 当前 StreamEngineType 不是 singleStreamEngine
        return !currentStreamEngineType.equals("unknown")
                && !currentStreamEngineType.equals(streamerStreamEngineParameter.singleStreamerEngineType);
    }
}
