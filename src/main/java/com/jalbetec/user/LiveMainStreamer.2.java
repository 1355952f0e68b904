package com.jalbetec.user;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.listener.LiveMultiPkListener;
import com.jalbetec.listener.LivePkListener;
import com.jalbetec.listener.LiveStreamerListener;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.MSConfigInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.qos.QosStats;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.statistics.StatisticsMainStreamer;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.SystemUtils;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 推流者、混流者
 */

public class LiveMainStreamer extends BaseUser implements
        LiveMainStreamerInterface,
        PeerLiveStreamerListener,
        PeerLivePkStateListener,
        IMediaEncoder.VideoFrameEncodeCallback,
        VideoRecordingController.LiveOnTextureFrameAvailableListener,
        OnVideoYuvFrameListener,
        RoomStreamQosListener,
        IVideoEventCallback,
        MediaCodecProfile.MediaCodecProfileCallback,
        ICameraPreviewCallback,
        PeerLiveMultiPkStateListener,
        AMSTimeSyncListener {

    private BasePeerInterface basePeer;

    private VideoRecordingController videoRecordingController;
    private LiveStreamerListener liveStreamerListener;
    private LivePkListener livePkListener;
    private LiveMultiPkListener liveMultiPkListener;

    private SurfaceView localPkSurfaceView;     // pk时，本地主播的视图
    private SurfaceView remotePkSurfaceView;    // pk时，另一个主播的视图
    private int lastPkMarginTop;    // 上一次pk的顶部margin
    private int lastPkStreamHeight; // 上一次pk的高度
    private boolean localWindowOnTheLeft;   // 本地窗口在左侧

    private int connectMode;        // 连麦模式
    private boolean isPkStart;      // PK是否开始
    private boolean isMultiPkStart; // 多人PK是否开始
    private boolean abortPk;        // stopPk的时候设置为true
    private String streamerUid;     // 当前主播（Streamer）的uid
    private String remotePkUid;     // 另一个主播（参与pk的嘉宾）的uid
    private String currentStreamEngineType; // 当前实际使用的流引擎
    private ViewGroup rootLayout;   // 推流者的顶层 layout，折叠屏展开和关闭时调整
    private boolean isSwitchingStreamEngine;        // 正在切换混流引擎
    private MSConfigInfo msConfigInfo;

    private StreamerStreamEngineParameter streamerStreamEngineParameter;    // 当前推流者的混流参数

    private int streamVideoWidth;                   // 当前视频宽
    private int mixVideoWidth;                     // 混流视频宽
    private StreamWindowManager streamWindowManager;

    // 多人PK模式：已渲染首帧的对方主播uid
    private final Set<String> multiPkFirstFrameRenderedUids;
    // 多人PK模式：视频流拉取统计（退出PK时上报，每个对方主播一条）
    private final List<QosStats> multiPkPullStatsList;

    private ArrayList<String> multiPkMutedRemoteUids;

    @Override
    public void updatePushUrl(String pushUrl, String cncPushUrl) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "updatePushUrl_LiveMainStreamer", "objIsEmpty=" + (basePeer == null));
        if (basePeer != null) {
            // An empty final URL leaves the stored parameters unchanged and skips the peer update.
            String finalPushUrl = generatePushUrl(pushUrl, basePeer.getStreamEngineType());
            if (!TextUtils.isEmpty(finalPushUrl)) {
                // An empty argument keeps the previously stored URL.
                if (!TextUtils.isEmpty(pushUrl)) {
                    streamerStreamEngineParameter.pushUrl = pushUrl;
                }
                if (!TextUtils.isEmpty(cncPushUrl)) {
                    streamerStreamEngineParameter.cncPushUrl = cncPushUrl;

                    // The flag is appended only to the URL handed to the peer. The stored
                    // cncPushUrl above keeps the plain value, and every call builds a new flag.
                    // nanoTime is monotonic, so the value is milliseconds from an arbitrary
                    // origin, not a wall-clock time.
                    String nowTimeStr = System.nanoTime() / 1000000 + "";
                    String priFlag = "wsPRI=" + nowTimeStr;

                    cncPushUrl = cncPushUrl + "&" + priFlag;
                }
                basePeer.updatePushUrl(finalPushUrl, cncPushUrl);
            }
        }
    }

    @Override
    public void switchResolution(int width, int height) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "switchResolution_LiveMainStreamer", "width=" + width + ", height=" + height + ", objIsEmpty=" + (basePeer == null));
        // 若当前已经在pk状态中，则分辨率维持在小流状态
        if (this.streamVideoWidth != this.streamerStreamEngineParameter.videoParameter.width) {
            doSwitchResolution(getPKStreamVideoWidth(width), width);
        } else {
            doSwitchResolution(width, width);
        }
    }

    @Override
    public void prepareMultiPk(String streamType) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "prepareMultiPk_LiveMainStreamer", "streamType=" + streamType + ", currentStreamEngineType=" + currentStreamEngineType + ", liveMultiPkListener=" + AMS.HashCode(liveMultiPkListener));

        // 检查当前引擎是否已可直接使用（zego 与 zegoplus 互相兼容）
        boolean sameEngine = TextUtils.equals(streamType, currentStreamEngineType)
                || (TextUtils.equals(streamType, "zego")&& TextUtils.equals(currentStreamEngineType, "zegoplus"))
                || (TextUtils.equals(streamType, "zegoplus")&& TextUtils.equals(currentStreamEngineType, "zego"));
        if (!isSwitchingStreamEngine && sameEngine) {
            if (basePeer != null) {
                basePeer.prepareMultiPk();
            }
            if (liveMultiPkListener != null) {
                liveMultiPkListener.onMultiPkReady();
            }
        } else {
            // A start/stop pair. The stop call returns the elapsed switch time that is logged
            // below.
            StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("start", 1);
            switchStreamEngine(streamType, (state, s, s1) -> {
                long timeCost = StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("stop", 1);
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "prepareMultiPk_result_LiveMainStreamer", "state=" + state + ", liveMultiPkListener=" + AMS.HashCode(liveMultiPkListener) + ", switchStreamEngineDurationMs=" + timeCost);
                // When no listener is set, neither success nor failure is acted on. That includes
                // the peer's prepareMultiPk.
                if (liveMultiPkListener != null) {
                    if (state) {
                        if (basePeer != null) {
                            basePeer.prepareMultiPk();
                        }
                        liveMultiPkListener.onMultiPkReady();
                    } else {
                        // 106 is the same code preparePk uses for a failed engine switch.
                        liveMultiPkListener.onMultiPkError(106, streamerUid, "switchStreamFail");
                    }
                }
            });
        }
    }

    @Override
    public void startMultiPk(LinkedList<String> remoteUids, String pkId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "startMultiPk_LiveMainStreamer", "remoteUids=" + remoteUids + ",pkId=" + pkId + ", basePeer=" + AMS.HashCode(basePeer));
        // A null or empty list returns before any state changes.
        if (remoteUids == null || remoteUids.isEmpty()) {
            return;
        }

        // Stats are reset only for a fresh session. Adding opponents to a running multi-PK keeps
        // the earlier first-frame and pull records.
        if (!isMultiPkStart) {
            multiPkFirstFrameRenderedUids.clear();
            multiPkPullStatsList.clear();
        }

        // Secondary streamer peers are removed before the opponents are added.
        removeAllSecondaryStreamerPeers();
        isMultiPkStart = true;

        for (String uid : remoteUids) {
            startFirstFrameRenderStats(uid, true, "pk-4");
            if (basePeer != null) {
                basePeer.startMultiPk(uid, pkId);
            }
        }

        checkStreamer3A();
    }

    /**
     * 记录单个对方主播的播放统计，并从首帧记录中移除。
     */
    private void recordMultiPkPlayStatsForUid(String uid) {
        // A uid the peer does not list is skipped, so stopping the same uid twice adds no second
        // record. With no peer, this check is bypassed.
        if (basePeer != null && !basePeer.getMultiPkRemoteUsers().contains(uid)) {
            return;
        }
        if (TextUtils.isEmpty(uid) || TextUtils.equals(uid, userId)) return;
        QosStats pullStats = new QosStats("video_remote");
        pullStats.userId = uid;
        // extr is 1 only if a first frame was seen for this uid. The later report counts the
        // entries with extr == 1 as rendered.
        pullStats.extr = multiPkFirstFrameRenderedUids.contains(uid) ? 1 : 0;
        multiPkPullStatsList.add(pullStats);
        multiPkFirstFrameRenderedUids.remove(uid);
    }

    /**
     * 退出 PK 时上报视频流拉取统计，并清空状态。
     */
    private void reportMultiPkPlayStatsQos() {
        // With no records, the state is just cleared and nothing is reported.
        int totalPkAnchorCount = multiPkPullStatsList.size();
        if (totalPkAnchorCount <= 0) {
            multiPkFirstFrameRenderedUids.clear();
            multiPkPullStatsList.clear();
            return;
        }
        int rendered = 0;
        for (QosStats s : multiPkPullStatsList) {
            if (s.extr == 1) rendered++;
        }
        StatisticsMainStreamer.INSTANCE.onMultiPkStats(basePeer, totalPkAnchorCount, rendered);
        multiPkFirstFrameRenderedUids.clear();
        multiPkPullStatsList.clear();
    }


    /**
     * @param remoteUids 为空或者为null表示结束所有的
     * @param pkId       组队pk的id
     */
    @Override
    public void stopMultiPk(LinkedList<String> remoteUids, String pkId) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopMultiPk_LiveMainStreamer", "remoteUids=" + remoteUids + ", pkId=" + pkId + ", basePeer=" + AMS.HashCode(basePeer));
        if (basePeer != null) {
            if (remoteUids == null || remoteUids.isEmpty()) {
                // A null or empty list stops every opponent currently in the multi-PK.
                for (String uid : getMultiPkRemoteUsers()) {
                    // Record before the peer stop, because the record is skipped for any uid the
                    // peer no longer lists in getMultiPkRemoteUsers.
                    recordMultiPkPlayStatsForUid(uid);
                    stopFirstFrameRenderStats(uid);     // 停止首帧渲染统计
                    basePeer.stopMultiPk(uid, pkId);
                    multiPkMutedRemoteUids.remove(uid);  // 清除静音记录
                }
            } else {
                for (String uid : remoteUids) {
                    recordMultiPkPlayStatsForUid(uid);
                    stopFirstFrameRenderStats(uid);     // 停止首帧渲染统计
                    basePeer.stopMultiPk(uid, pkId);
                    multiPkMutedRemoteUids.remove(uid);  // 清除静音记录
                }
            }

            // Only when the last opponent is gone is the single-stream state restored: full-screen
            // local view, big stream, stats report and camera size.
            if (basePeer.getMultiPkRemoteUsers().isEmpty()) {
                // 已经没有对方了
                isMultiPkStart = false;
                if (localPkSurfaceView != null) {
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) localPkSurfaceView.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.setMargins(0, 0, 0, 0);
                    params.setMarginStart(0);
                    localPkSurfaceView.setLayoutParams(params);
                }
                // 切换回大流
                if (this.streamVideoWidth != this.streamerStreamEngineParameter.videoParameter.width) {
                    doSwitchResolution(this.streamVideoWidth, this.mixVideoWidth, () -> {
                        performQosChecker(true);
                    });
                }
                // 退出 PK：上报视频流拉取统计
                reportMultiPkPlayStatsQos();
                // 多人PK结束后恢复摄像头采集尺寸
                if (msConfigInfo.multi.pk4.switchCameraSize4p && this.videoRecordingController != null) {
                    Pair<Integer, Integer> size = getVideoCaptureSize();
                    videoRecordingController.switchCameraPreviewSize(size.first, size.second);
                }
            }
        }
        checkStreamer3A();
    }

    @Override
    public void preparePk(String streamType) {
        // Timing to the first remote video starts here, before any engine switch.
        StatisticsMainStreamer.INSTANCE.onPkToFirstRemoteVideo("start", "");
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "preparePk_LiveMainStreamer", "streamType=" + streamType + ", currentStreamEngineType=" + currentStreamEngineType + ", objIsEmpty=" + (livePkListener == null));

        // 检查当前引擎是否已可直接使用（zego 与 zegoplus 互相兼容）
        boolean sameEngine = TextUtils.equals(streamType, currentStreamEngineType)
                || (TextUtils.equals(streamType, "zego")&& TextUtils.equals(currentStreamEngineType, "zegoplus"))
                || (TextUtils.equals(streamType, "zegoplus")&& TextUtils.equals(currentStreamEngineType, "zego"));
        if (!isSwitchingStreamEngine && sameEngine) {
            if (this.basePeer != null) {
                this.basePeer.preparePk();
            }
            if (livePkListener != null) {
                livePkListener.onPkReady();
            }
        } else {
            StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("start", 1);
            switchStreamEngine(streamType, (state, s, s1) -> {
                long timeCost = StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("stop", 1);
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "preparePk_result_LiveMainStreamer", "state=" + state + ", objIsEmpty=" + (livePkListener == null) +", switchStreamEngineDurationMs=" + timeCost);
                if (livePkListener != null) {
                    if (state) {
                        if (this.basePeer != null) {
                            this.basePeer.preparePk();
                        }
                        livePkListener.onPkReady();
                    } else {
                        livePkListener.onPkError(106, streamerUid, "switchStreamFail");
                    }
                }
            });
        }
    }

    @Override
    public void startPk(String uid, String pkId, boolean localWindowOnTheLeft) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "startPk_LiveMainStreamer", "uid=" + uid + ",pkId=" + pkId + ", localWindowOnTheLeft=" + localWindowOnTheLeft + ", objIsEmpty=" + (basePeer == null));
        StatisticsMainStreamer.INSTANCE.onPK(basePeer, "request", uid);

        removeAllSecondaryStreamerPeers();
        // Clearing abortPk lets buildPkWindow proceed. stopPk sets it back, so a buildPkWindow
        // call arriving after the stop is ignored.
        this.abortPk = false;
        this.isPkStart = true;
        this.localWindowOnTheLeft = localWindowOnTheLeft;
        this.remotePkUid = uid;
        // First-frame stats start before the peer is asked to start the PK.
        startFirstFrameRenderStats(uid, true, "pk");

        if (basePeer != null) {
            basePeer.startPk(uid, pkId);
        }

        checkStreamer3A();
    }

    @Override
    public void stopPk(String uid) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stopPk_LiveMainStreamer", "uid=" + uid + ", objIsEmpty=" + (basePeer == null));
        // Set before the peer stop, so any buildPkWindow that comes in later does nothing.
        this.abortPk = true;
        this.isPkStart = false;
        stopFirstFrameRenderStats(uid); // PK 结束，停止首帧渲染统计

        if (basePeer != null) {
            // 切换回大流
            if (this.streamVideoWidth != this.streamerStreamEngineParameter.videoParameter.width) {
                doSwitchResolution(this.streamVideoWidth, this.mixVideoWidth, () -> {
                    performQosChecker(true);
                });
            }
            basePeer.stopPk(uid);
        }
        checkStreamer3A();
    }

    /**
     * 创建连麦下的预览画面
     */
    @Override
    public void buildChatPreviewWindow() {
        if (this.videoRecordingController == null || application == null) {
            return;
        }
        // Scenario 5 sizes the camera by connect mode and scenario 1 uses 720x1280. For other
        // scenarios the preview size is left as it is.
        if (streamerStreamEngineParameter.scenario == 5) {
            if (this.connectMode == 4) {
                this.videoRecordingController.switchCameraPreviewSize(180, 180);
            } else if (this.connectMode == 2) {
                this.videoRecordingController.switchCameraPreviewSize(480, 480);
            } else {
                this.videoRecordingController.switchCameraPreviewSize(176, 176);
            }
        } else if (streamerStreamEngineParameter.scenario == 1) {
            this.videoRecordingController.switchCameraPreviewSize(720, 1280);
        }

        // 区域宽高计算
        SurfaceView previewView = this.videoRecordingController.getPreviewView();
        int slotIndex = streamerStreamEngineParameter.slotIndex;

        // 获取当前slot对应的rect
        StreamWindowManager.CRect curCRect = StreamWindowManager.mainStreamerGetRectByindex(slotIndex);
        if (previewView == null || curCRect == null) {
            return;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(curCRect.width, curCRect.height);
        // 右侧margin = 全宽 - 左侧距离 - 宽
        int marginRight = StreamWindowManager.getFullWindowWidth() - curCRect.left - curCRect.width;
        lp.setMargins(curCRect.left, curCRect.top, marginRight, 0);
        previewView.setLayoutParams(lp);

        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "buildChatPreviewWindow_LiveMainStreamer", "index=" + slotIndex
                + ", width=" + curCRect.width
                + ", height=" + curCRect.height
                + ", x=" + curCRect.left
                + ", y=" + curCRect.top
                + ", connectMode=" + connectMode);
    }

    /**
     * 折叠屏展开/关闭时调整窗口视区
     *
     * @param isExpanded true=展开, false=关闭
     */
    @Override
    public void onFoldStateChanged(boolean isExpanded) {
        if (rootLayout == null) {
            return;
        }

        int renderHeight = StreamWindowManager.getFullWindowHeight();
        int screenWidth = SystemUtils.getScreenWidth();
        // Without a positive screen size and height, nothing is changed.
        if (screenWidth <= 0 || renderHeight <= 0) {
            return;
        }

        int stageWidth = 0;
        int stageHeight = 0;
        int offsetX = 0;
        int offsetY = 0;

        if (isExpanded) {
            // 展开：保持9:16，最宽占满屏幕，水平居中
            stageWidth = Math.min(screenWidth, Math.round(renderHeight * 0.5625F));
            stageHeight = renderHeight;
            offsetX = Math.max(0, (screenWidth - stageWidth) / 2);
        } else {
            // 关闭：占满屏幕宽
            stageWidth = screenWidth;
            stageHeight = renderHeight;
        }

        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onFoldStateChanged_LiveMainStreamer",
                "expanded:" + isExpanded
                        + " parentWidth:" + screenWidth
                        + " parentHeight:" + renderHeight
                        + " stageW:" + stageWidth
                        + " stageH:" + stageHeight
                        + " offsetX:" + offsetX
                        + " offsetY:" + offsetY
                        + " layoutSize:" + printLayoutSize(rootLayout));

        if (stageWidth <= 0) {
            return;
        }

        ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
        // FrameLayout parents centre the stage with gravity and zero margins. Other margin layouts
        // use offsetX on both sides instead. A plain LayoutParams only gets the width.
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            flp.width = stageWidth;
            flp.gravity = Gravity.CENTER;
            flp.setMargins(0, 0, 0, 0);
            rootLayout.setLayoutParams(flp);
        } else if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.width = stageWidth;
            mlp.setMargins(offsetX, offsetY, offsetX, 0);
            rootLayout.setLayoutParams(mlp);
        } else if (lp != null) {
            lp.width = stageWidth;
            rootLayout.setLayoutParams(lp);
        }


        // Slot rectangle calculations that follow use the stage width rather than the full screen.
        StreamWindowManager.setExternalFullWindowWidth(stageWidth);

        if (liveStreamerListener != null) {
            liveStreamerListener.onViewportChanged(
                    stageWidth,
                    stageHeight,
                    offsetX,
                    offsetY,
                    isExpanded
            );
        }

        final int finalStageWidth = stageWidth;
        // Posted to the handler, so the relayout runs after this method returns and after the new
        // root layout params have been set.
        handler.post(() -> onRenderViewportChanged(finalStageWidth));
    }

    private void onRenderViewportChanged(int width) {
        AMSLog.i("LiveMainStreamer", "onRenderViewportChanged width:" + width + " layoutSize:" + printLayoutSize(this.rootLayout));

        // Before entering the room, or without a window manager, nothing is laid out.
        if (!isEnterRoom || streamWindowManager == null) {
            return;
        }

        // An active PK takes precedence over multi-PK and chat. It reuses the margin and height
        // from the last buildPkWindow.
        if (isPkStart && !abortPk) {
            updatePkLayoutParams(lastPkMarginTop, lastPkStreamHeight);
            return;
        }

        if (isMultiPkStart) {
            // 多人pk
            updateMultiPkLayoutParams(lastPkMarginTop);
            return;
        }

        // In the chat scenario, the local preview is placed again for the new width.
        if (streamerStreamEngineParameter != null && streamerStreamEngineParameter.scenario == 5) {
            // 连麦场景刷新预览窗口
            buildChatPreviewWindow();
        }

        // Each remote sub-window is laid out again. Keys without a model are skipped.
        for (String key : streamWindowManager.getKeys()) {
            StreamWindowManager.SubWindowModel windowModel = streamWindowManager.getSubWindowByUID(key);
            if (windowModel == null) {
                continue;
            }
            updateStreamerLayout(windowModel);
        }
    }

    @Override
    public void buildPkWindow(int marginTop, int streamHeight) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "buildPkWindow_LiveMainStreamer", "abortPk=" + abortPk + " marginTop:" + marginTop + "streamHeight:" + streamHeight + " objIsEmpty=" + (basePeer == null));
        if (abortPk) {
            // pk已结束，不再构建pk窗口
            return;
        }
        // Kept so that onRenderViewportChanged can rebuild the PK layout after a fold change.
        this.lastPkMarginTop = marginTop;
        this.lastPkStreamHeight = streamHeight;
        // 本地主播画面尺寸以及位置
        localPkSurfaceView = videoRecordingController.getPreviewView();
        // The two slots are swapped depending on side. The local view takes slot 20 when it is on
        // the left.
        int localSlotIndex = this.localWindowOnTheLeft ? 20 : 21;
        int remoteSlotIndex = this.localWindowOnTheLeft ? 21 : 20;
        layoutPkView(localSlotIndex, localPkSurfaceView, marginTop, streamHeight);
        layoutPkView(remoteSlotIndex, remotePkSurfaceView, marginTop, streamHeight);

        // 更新pk流
        if (basePeer != null) {
            List<StreamerInfo> pkStreamers = new ArrayList<>();
            StreamerInfo streamerInfo = new StreamerInfo();
            streamerInfo.isVideo = true;
            streamerInfo.slotIndex = localSlotIndex;
            streamerInfo.userId = streamerUid;
            streamerInfo.surfaceView = localPkSurfaceView;
            pkStreamers.add(streamerInfo);
            streamerInfo = new StreamerInfo();
            streamerInfo.isVideo = true;
            streamerInfo.slotIndex = remoteSlotIndex;
            streamerInfo.userId = remotePkUid;
            streamerInfo.surfaceView = remotePkSurfaceView;
            pkStreamers.add(streamerInfo);
            basePeer.setPkStreamerInfoList(pkStreamers);

            // 切换到pk分辨率
            int adjustPKStreamVideoWidth = getPKStreamVideoWidth(streamVideoWidth);
            doSwitchResolution(adjustPKStreamVideoWidth, mixVideoWidth, () -> {
                performQosChecker(true);
            });
            // false unmutes the PK opponent's audio.
            basePeer.muteRemoteAudio(remotePkUid, false);
        }

        StatisticsMainStreamer.INSTANCE.onPK(basePeer, "start", remotePkUid);
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "buildPkWindow_LiveMainStreamer_callback", "callback objIsEmpty=" + (livePkListener == null));
    }

}
