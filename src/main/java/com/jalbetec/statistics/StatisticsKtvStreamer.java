/*
 * Builds a per-session stream of quality and lifecycle records and pushes them as key-value
 * records into a QosCollector bucket that streamer or viewer creation opens, closing any earlier
 * bucket first. Tasks posted on QosCollector then keep emitting: a ping every 30 seconds after the
 * first create, a QoS snapshot every 5 seconds once connected, a per-user audio level staleness
 * check every second, and viewer video delay every 5 seconds once started. Engine callbacks only
 * fill shared fields (local audio and video QosStats, the remote audio sample list, per-user level
 * lists), which the periodic snapshot reads, reports and resets. release() writes the closing
 * records, closes the bucket, cancels the timers and clears that state so the next create starts
 * over.
 */
package com.jalbetec.statistics;

import android.text.TextUtils;
import android.util.Log;

import com.jalbetec.log.AMSLog;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.qos.AMSDeviceMonitor;
import com.jalbetec.qos.HeadsetStats;
import com.jalbetec.qos.KeyValues;
import com.jalbetec.qos.QosCollector;
import com.jalbetec.qos.QosStats;
import com.jalbetec.qos.TimeDelta;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.StreamContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StatisticsKtvStreamer {
    public static final String TAG = "StatisticsKtvStreamer";
    /**
     * Shared instance; the constructor is public as well, so another instance would keep its own
     * bucket, timers and maps.
     */
    public static StatisticsKtvStreamer INSTANCE = new StatisticsKtvStreamer();
    final int BUFFER_TRACK_DELTA = 5000;

    /**
     * Slot indices into TimeDelta, where a get() of 0 or less means the slot has not started.
     * FIRST_CREATE runs from the first create until release and feeds ping, end and release
     * durations. CREATE restarts on each streamer create and is read on connect. REQUEST,
     * AUDIO_RENDER and BUFFER_START are used by the Viewer's own TimeDelta.
     */
    private final int TIMER_FIRST_CREATE = 0;
    private final int TIMER_CREATE = 1;
    private final int TIMER_REQUEST = 2;
    private final int TIMER_AUDIO_RENDER = 3;
    private final int TIMER_BUFFER_START = 4;

    /**
     * Starts as an empty object, is replaced by setStatisticsUserParams and is reset on release.
     * Viewer frozen info reads the main streamer uid and country from it.
     */
    private StatisticsUserParams statisticsUserParams = new StatisticsUserParams();

    //音量变化判定相关常量
    private static final long AUDIO_LEVEL_CHECK_INTERVAL_MS = 1000; // 检查间隔1秒
    /**
     * Counted in checks of AUDIO_LEVEL_CHECK_INTERVAL_MS. The first check that sees a value sets
     * the count to 1, so the fifth check that sees the same level clears that user's levels.
     */
    private static final int AUDIO_LEVEL_STABLE_THRESHOLD = 5; // 连续5次(5秒)未变化则清除

    private String roomId;
    private int role;
    /**
     * Destination for every pushRecord; while null, records are logged and dropped.
     */
    private QosCollector.LiveStatistcsBucket bucket;
    private final QosStats localAudioQos = new QosStats("audio_local");
    private QosStats localVideoQos = new QosStats("video_local");
    private boolean cameraPreviewStarted = false;
    private final TimeDelta timerDelta = new TimeDelta();
    /**
     * Held weakly. checkValid compares callers against it by identity, and the QoS loop stops
     * rescheduling itself once the referent is gone.
     */
    private WeakReference<BasePeerInterface> basePeer;
    /**
     * Position data: accompanyPosDiffMs goes into the local audio record as extr2, nTimePosDiffMs
     * into a remote audio record; both are Long so that null can mean no value since the last
     * report.
     */
    private Long accompanyPosDiffMs, nTimePosDiffMs;
    /**
     * Remote audio samples received since the last snapshot. They are added through
     * QosCollector.post and drained by checkQos.
     */
    private List<QosStats> remoteAudioQosList = new ArrayList<>();
    private String songId;
    /**
     * Per-user rolling window of the most recent speaking levels, newest last and capped at 5
     * entries by onUserSpeakingIndication.
     */
    private Map<String, List<Integer>> audioLevelQosMap = new HashMap<>();
    //记录每个用户最后一次的音量值，用于判定是否变化
    private final Map<String, Integer> audioLevelLastValueMap = new HashMap<>();
    //记录每个用户音量值未变化的次数
    private final Map<String, Integer> audioLevelUnchangedCountMap = new HashMap<>();

    /**
     * Non-null only between a viewer create with a URL and the next viewer create or release.
     */
    private Viewer viewer;

    /**
     * Kept in a field so the exact same listener object can be removed and added again; a fresh
     * method reference would be a different object.
     */
    private final AMSDeviceMonitor.SystemInfoListener appSystemInfoListener = this::onAppSystemMonitor;
    /**
     * Latest end-to-end video delay sample, pushed by the 5-second viewer delay loop.
     */
    private QosStats viewerVideoDelay = new QosStats("video_e2e_delay");

    public StatisticsKtvStreamer() {
    }

    /**
     * 设置主播相关信息
     */
    public void setStatisticsUserParams(StatisticsUserParams statisticsUserParams) {
        if (AMSLog.isDebug()) {
            AMSLog.d(TAG, "setStatisticsUserParams:" + statisticsUserParams);
        }
        // Must not be null, because release() calls reset() on it.
        this.statisticsUserParams = statisticsUserParams;
    }

    public void onStreamerCreate(String roomId, int role, BasePeerInterface peer, StreamerStreamEngineParameter parameter) {
        // A create with role 1 and scenario 7 is ignored entirely: no fields change and no bucket
        // is opened.
        if (role == 1 && parameter.scenario == 7) {
            return;
        }
        this.roomId = roomId;
        this.role = role;
        AMSLog.i(TAG, "onStreamerCreate roomId:" + roomId + " peer:" + peer.hashCode() + " role:" + role);
        // These run before createBucket replaces the bucket, so the final ping and the end record
        // of the previous session land in the old bucket. The QoS and level loops are also stopped
        // until onConnected restarts them.
        sendPing();
        reportEndStatistics();
        QosCollector.INSTANCE.removeCallbacks(audioLevelCheckRunnable);
        QosCollector.INSTANCE.removeCallbacks(checkQosRunnable);
        basePeer = new WeakReference<>(peer);
        // Restarted only after reportEndStatistics has checked the previous value, so onConnected
        // measures from this create.
        timerDelta.reset(TIMER_CREATE);
        createBucket(peer, null);

        // The ping loop starts only when FIRST_CREATE is unset, which is on the first create after
        // construction or after release. Later creates keep the running loop.
        if (timerDelta.get(TIMER_FIRST_CREATE) == 0) {
            timerDelta.reset(TIMER_FIRST_CREATE);
            QosCollector.INSTANCE.removeCallbacks(pingRunnable);
            QosCollector.INSTANCE.postDelayed(pingRunnable, 30_000);
        }
        KeyValues kv = new KeyValues();
        kv.append("type", "create");
        pushRecord(kv);
        AMSDeviceMonitor.removeSystemInfoListener(appSystemInfoListener);
        AMSDeviceMonitor.addSystemInfoListener(appSystemInfoListener);
    }

    public void onViewerCreate(String roomId, int role, String playUrl) {
        AMSLog.i(TAG, "onViewerCreate roomId:" + roomId + " role:" + role + " playUrl:" + playUrl);
        // Only a non-empty play URL with role 2 starts the viewer path; any other call just logs.
        if (!TextUtils.isEmpty(playUrl) && role == 2) {
            // The previous viewer reports its frozen info and end record into the old bucket
            // before createBucket closes it.
            if (viewer != null) {
                sendPing();
                viewer.end();
                viewer = null;
            }
            this.role = role;
            this.roomId = roomId;
            // Passing no peer leaves out the SDK fields and adds the play URL to the bucket
            // header.
            createBucket(null, playUrl);
            KeyValues kv = new KeyValues();
            kv.append("type", "viewer_create");
            pushRecord(kv);
            viewer = new Viewer();
            // Runs after the new bucket exists, so viewer_request_play is recorded there and the
            // request timer starts from this moment.
            viewer.onRequestPlay();
            if (timerDelta.get(TIMER_FIRST_CREATE) == 0) {
                timerDelta.reset(TIMER_FIRST_CREATE);
                QosCollector.INSTANCE.removeCallbacks(pingRunnable);
                QosCollector.INSTANCE.postDelayed(pingRunnable, 30_000);
            }
        }
    }

    public void onHeadsetEvent(HeadsetStats stats) {
        KeyValues kv = new KeyValues();
        kv.append("type", "headsetEvent");
        kv.append("code", stats.getHeadsetType());
        kv.append("extr", stats.getWiredHeadsetPlugCount());
        kv.append("extr2", stats.getBluetoothHeadsetPlugCount());
        pushRecord(kv);
    }

    public void onStreamerRoleChanged(int role) {
        // Repeating the current role is ignored. Otherwise the record carries the old role in extr
        // and the new role in code.
        if (this.role == role) {
            return;
        }
        KeyValues kv = new KeyValues();
        kv.append("type", "role_change");
        kv.append("extr", this.role);
        kv.append("code", role);
        pushRecord(kv);
        this.role = role;
    }

    public void onCodecAuthorize(int codecForceType, int errorCode) {
        KeyValues kv = new KeyValues();
        kv.append("type", "codecAuthorize");
        kv.append("msg", codecForceType);
        kv.append("code", errorCode);
        pushRecord(kv);
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public void onConnected(BasePeerInterface peer) {
        // Callbacks from any peer other than the one passed to the latest onStreamerCreate are
        // dropped.
        if (!checkValid(peer)) return;
        // Time from the latest onStreamerCreate to this connection.
        long duration = timerDelta.elapsed(TIMER_CREATE);
        KeyValues kv = new KeyValues();
        kv.append("type", "connected");
        kv.append("duration", duration);
        pushRecord(kv);
        // Removing before posting keeps a repeated connect from running two copies of each loop.
        // The first snapshot comes after 5 s and the first level check after 1 s.
        QosCollector.INSTANCE.removeCallbacks(checkQosRunnable);
        QosCollector.INSTANCE.removeCallbacks(audioLevelCheckRunnable);
        QosCollector.INSTANCE.postDelayed(checkQosRunnable, 5000);
        // 启动音量检查
        QosCollector.INSTANCE.postDelayed(audioLevelCheckRunnable, AUDIO_LEVEL_CHECK_INTERVAL_MS);
    }

    public void setCameraPreviewStart(boolean cameraPreviewStarted) {
        this.cameraPreviewStarted = cameraPreviewStarted;
    }

    /**
     * Forwards a raw media event code as its own record.
     */
    public void onZegoMediaEvent(int code) {
        KeyValues kv = new KeyValues();
        kv.append("type", "zegoMediaEvent");
        kv.append("code", code);
        pushRecord(kv);
    }

    /**
     * Forwards a raw signal event code as its own record.
     */
    public void onZegoSignalEvent(int code) {
        KeyValues kv = new KeyValues();
        kv.append("type", "zegoSignalEvent");
        kv.append("code", code);
        pushRecord(kv);
    }

    /**
     * Only stores the values. checkQos reports them while camera preview is flagged as started.
     */
    public void onLocalVideoQuality(int width, int height, int bitRate, float videoSendFailRatio,
                                    int videoSendFps, int videoDataBitRate, int expectedBitRate,
                                    int expectedFps, int qualityLevel, float captureFps, float realPlayFps, int encType) {
        this.localVideoQos.dropRate = videoSendFailRatio;
        this.localVideoQos.netBr = bitRate;
        this.localVideoQos.fps = videoSendFps;
        this.localVideoQos.dataBr = videoDataBitRate;
        this.localVideoQos.expectBr = expectedBitRate;
        this.localVideoQos.expectFps = expectedFps;
        this.localVideoQos.recordFps = captureFps;
        this.localVideoQos.renderFps = realPlayFps;
        this.localVideoQos.width = width;
        this.localVideoQos.height = height;
        this.localVideoQos.quality = qualityLevel;
        this.localVideoQos.encType = encType;
    }

    /**
     * Stored until the next checkQos, which reports and then resets them; playFps is kept in the
     * delay field and reported as delay.
     */
    public void onLocalAudioQuality(int bitRate, float videoSendFailRatio, int playFps) {
        this.localAudioQos.netBr = bitRate;
        this.localAudioQos.dropRate = videoSendFailRatio;
        this.localAudioQos.delay = playFps;
    }

    public void onRemoteAudioQuality(String userID, int bitrate, float audioRecvFailRatio,
                                     int renderRate, int e2eDelayMs, int totalFrozenTimeMs, int totalFrozenRate, int frozenCounts) {
        // A new object per call keeps each queued sample independent of later callbacks.
        final QosStats stats = new QosStats("audio_remote");
        stats.userId = userID;
        stats.netBr = bitrate;
        stats.delay = renderRate;
        stats.dropRate = audioRecvFailRatio;
        stats.e2eDelayMs = e2eDelayMs;
        stats.totalFrozenTimeMs = totalFrozenTimeMs;
        stats.frozenRate = totalFrozenRate;
        stats.frozenCounts = frozenCounts;

        QosCollector.INSTANCE.post(() -> {
            remoteAudioQosList.add(stats);
            // The cap drops the whole backlog rather than the oldest entry: adding a 51st sample
            // leaves the list empty.
            if (remoteAudioQosList.size() > 50) {
                remoteAudioQosList.clear();
            }
        });
    }

    public void onAccompanyRenderFps(float fps) {
        localAudioQos.renderFps = fps;
    }

    /**
     * position is reported with the local audio record and diffTimeMs with a remote audio record.
     */
    public void onAccompanyPosDiffMs(long position, long diffTimeMs) {
        accompanyPosDiffMs = position;
        nTimePosDiffMs = diffTimeMs;
    }

    /**
     * Only the local fields are cleared here; nTimePosDiffMs is nulled inside the remote loop of
     * checkQos.
     */
    public void resetLocalQos() {
        localAudioQos.reset();
        accompanyPosDiffMs = null;
    }

    /**
     * Turns each system monitor map into one record by expanding its entries into the record.
     */
    private void onAppSystemMonitor(Map<String, Object> monitor) {
        KeyValues kv = new KeyValues();
        kv.append("type", "onAppSystemMonitor");
        kv.appendExpandInfo(monitor);
        pushRecord(kv);
        if (AMSLog.isDebug()) {
            AMSLog.d(TAG, "onAppSystemMonitor_kv:" + kv);
        }
    }

    /**
     * Emitted only if some streamer create has started TIMER_CREATE. Its duration counts from the
     * first create, not from the latest one.
     */
    private void reportEndStatistics() {
        if (timerDelta.get(TIMER_CREATE) <= 0) {
            return;
        }
        KeyValues kv = new KeyValues();
        kv.append("type", "end");
        appendStatistics(kv);
        pushRecord(kv);
    }

    public void onViewerAudioRenderStart() {
        if (viewer != null) {
            viewer.onAudioRenderStart();
        }
    }

    public void onViewerVideoRenderStart(int videoDec) {
        if (viewer != null) {
            viewer.onVideoRenderStart(videoDec);
        }
    }

    public void onViewerBuffering(boolean buffering) {
        if (viewer != null) {
            viewer.onBuffering(buffering);
        }
    }

    public void onViewerError(int code, String msg) {
        if (viewer != null) {
            viewer.onError(code, msg);
        }
    }

    /**
     * Order matters: the ping, the viewer end records and the release record are all pushed before
     * the bucket is closed further down.
     */
    public void release() {
        QosCollector.INSTANCE.removeCallbacks(e2eDelayQosRunnable);
        sendPing();

        if (viewer != null) {
            viewer.end();
            viewer = null;
        }

        // Read before FIRST_CREATE is cleared below, so it covers the time from the first create
        // to release.
        long duration = timerDelta.elapsed(TIMER_FIRST_CREATE);
        KeyValues kv = new KeyValues();
        kv.append("type", "release");
        kv.append("duration", duration);
        pushRecord(kv);
        if (bucket != null) {
            bucket.close();
            bucket = null;
        }
        QosCollector.INSTANCE.removeCallbacks(pingRunnable);
        QosCollector.INSTANCE.removeCallbacks(checkQosRunnable);
        QosCollector.INSTANCE.removeCallbacks(audioLevelCheckRunnable);
        QosCollector.INSTANCE.removeCallbacksAndMessages();
        basePeer = null;
        // Clearing this slot lets the next create restart the ping loop and makes sendPing a no-op
        // until then.
        timerDelta.clear(TIMER_FIRST_CREATE);
        remoteAudioQosList.clear();
        resetLocalQos();
        songId = null;
        // 清除音量数据和相关计数器
        cleanupAudioLevelQosMap();
        audioLevelLastValueMap.clear();
        audioLevelUnchangedCountMap.clear();
        statisticsUserParams.reset();
    }

    private void appendQosLocalAudio(KeyValues kv) {
        kv.append("netBr", localAudioQos.netBr);
        kv.append("drop", localAudioQos.dropRate);
        kv.append("delay", localAudioQos.delay);
        kv.append("renderFps", localAudioQos.renderFps);
    }

    /**
     * Reports nothing without a peer or song id. The local record carries the user id in code, the
     * role in extr, the accompaniment position in extr2, the newest level in extr3 and the song id
     * in msg.
     */
    private void checkQos(BasePeerInterface peer) {
        if (peer == null || TextUtils.isEmpty(songId)) {
            return;
        }
        KeyValues kv = new KeyValues();
        String userId = peer.getUserId();
        kv.append("type", localAudioQos.type);
        kv.append("code", userId);
        kv.append("extr", role);
        Long posDiffMs = accompanyPosDiffMs;
        if (posDiffMs != null) {
            kv.append("extr2", posDiffMs.longValue());
        }
        if (!audioLevelQosMap.isEmpty()) {
            List<Integer> audioLevelList = audioLevelQosMap.get(userId);
            if (audioLevelList != null && !audioLevelList.isEmpty()) {
                // 只取最后一个值（最新值）
                Integer latestAudioLevel = audioLevelList.get(audioLevelList.size() - 1);
                if (latestAudioLevel != null) {
                    Log.d(TAG, "checkQos local audio level:" + latestAudioLevel + " userId:" + userId);
                    kv.append("extr3", latestAudioLevel.intValue());
                }
            }
        }
        kv.append("msg", songId);
        appendQosLocalAudio(kv);
        pushRecord(kv);
        // Resetting after the push keeps the next snapshot from repeating stale local values.
        resetLocalQos();

        // Each remote sample collected since the last snapshot becomes one record, in arrival
        // order.
        int remoteSize = remoteAudioQosList.size();
        if (remoteSize > 0) {
            for (int i = 0; i < remoteSize; i++) {
                String remoteUserId = remoteAudioQosList.get(i).userId;
                kv = new KeyValues();
                kv.append("type", remoteAudioQosList.get(i).type);
                kv.append("code", remoteUserId);
                kv.append("msg", songId);
                kv.append("extr", role);
                Long timePosDiffMs = nTimePosDiffMs;
                if (timePosDiffMs != null) {
                    kv.append("extr2", timePosDiffMs.longValue());
                }
                if (!audioLevelQosMap.isEmpty()) {
                    List<Integer> audioLevelList = audioLevelQosMap.get(remoteUserId);
                    if (audioLevelList != null && !audioLevelList.isEmpty()) {
                        // 音量列表长度大于等于远端数量时按照远端索引取值，否则按索引取值，越界时取最后一个值
                        Integer selectedAudioLevel = null;
                        // Example with remoteSize 3. A list of 5 levels gives indices 2, 3 and 4
                        // for i = 0, 1 and 2, which are its last three. A list of 2 levels gives
                        // indices 0 and 1, then its last entry for i = 2.
                        if (audioLevelList.size() >= remoteSize) {
                            selectedAudioLevel = audioLevelList.get(audioLevelList.size() - remoteSize + i);
                        } else if (i < audioLevelList.size()) {
                            selectedAudioLevel = audioLevelList.get(i);
                        } else {
                            // 如果索引越界，取最后一个值
                            selectedAudioLevel = audioLevelList.get(audioLevelList.size() - 1);
                        }

                        if (selectedAudioLevel != null) {
                            Log.d(TAG, "checkQos remote audio level:" + selectedAudioLevel + " userId:" + remoteUserId);
                            kv.append("extr3", selectedAudioLevel.intValue());
                        }
                    }
                }
                kv.appendQos(remoteAudioQosList.get(i));
                kv.append("frozen_duration", remoteAudioQosList.get(i).totalFrozenTimeMs);
                kv.append("frozen_count", remoteAudioQosList.get(i).frozenCounts);
                pushRecord(kv);
                // Nulled after the first record, so only the first remote record of a snapshot
                // carries extr2.
                nTimePosDiffMs = null;
            }
            // Cleared so each sample is reported exactly once.
            remoteAudioQosList.clear();
        }
        // The local video record is sent only while camera preview is flagged as started.
        // recordFps is zeroed so a capture that stops updating shows 0 in the next snapshot.
        if (cameraPreviewStarted) {
            QosStats videoQos = localVideoQos;
            kv = new KeyValues();
            kv.append("type", videoQos.type);
            kv.append("extr2", videoQos.encType);
            kv.appendQosLocalVideo(videoQos);
            if (!TextUtils.isEmpty(videoQos.scene)) {
                kv.append("scene", videoQos.scene);
            }
            kv.appendQos(videoQos);
            pushRecord(kv);
            videoQos.recordFps = 0;
        }
    }

    private void sendPing() {
        // Nothing is sent until FIRST_CREATE has started, that is, before the first create or
        // after release.
        if (timerDelta.get(TIMER_FIRST_CREATE) <= 0) {
            return;
        }
        KeyValues kv = new KeyValues();
        kv.append("type", "ping");
        appendStatistics(kv);
        pushRecord(kv);
    }

    private void appendStatistics(KeyValues kv) {
        kv.append("duration", timerDelta.elapsed(TIMER_FIRST_CREATE));
    }

    /**
     * Any earlier bucket is closed first, so a bucket never outlives the session that created it.
     * The session id joins the numeric user id and the current epoch millis. The country falls
     * back to "unknown" when missing.
     */
    private void createBucket(BasePeerInterface peer, String url) {
        AMSLog.i(TAG, "createBucket roomId:" + roomId + " role:" + role + " peer:" + AMS.HashCode(peer) + " playUrl:" + url);
        if (bucket != null) {
            bucket.close();
            bucket = null;
        }
        long rawUserId = KeyValues.string2Long(StreamContext.getInstance().getUserId());
        KeyValues kv = new KeyValues();
        String countryCode = StreamContext.getInstance().getCountryCode();
        kv.appendUserInfo(rawUserId, countryCode == null ? "unknown" : countryCode);
        kv.append("session_id", rawUserId + "_" + System.currentTimeMillis());
        kv.append("room_id", roomId);
        kv.append("role", role);
        if (peer != null) {
            kv.append("sdk_ver", peer.getStreamEngineSDKVersion());
            kv.append("sdk_type", peer.getStreamEngineType());
        }
        if (!TextUtils.isEmpty(url)) {
            kv.append("url", url);
        }
        kv.appendSystemInfo();
        String eventId = "qos/ktv/ktv_chat";
        bucket = QosCollector.createBucket(eventId, kv.toString());
    }

    /**
     * Records produced before any create or after release go only to the error log.
     */
    private void pushRecord(KeyValues kv) {
        if (bucket == null) {
            AMSLog.e(TAG, "ignore, " + kv.toString());
            return;
        }
        kv.appendRuntimeInfo();
        bucket.push(kv);
    }

    /**
     * Rejects callers when the weak reference is unset or cleared, or when it holds a different
     * peer object.
     */
    private boolean checkValid(BasePeerInterface peer) {
        if (basePeer == null || basePeer.get() == null) {
            AMSLog.e(TAG, "checkValid false !!!");
            return false;
        }
        if (basePeer.get() != peer) {
            AMSLog.e(TAG, "checkValid false !!!!");
            return false;
        }
        return true;
    }

    /**
     * Empty ids are ignored. Once a list holds 5 levels, each new level evicts the oldest, so
     * levels 1 to 6 leave 2 to 6. A key mapped to null is removed, and that level is lost.
     */
    public void onUserSpeakingIndication(String userID, boolean speaking, int level) {
        if (TextUtils.isEmpty(userID)) {
            return;
        }

        QosCollector.INSTANCE.post(() -> {
            if (audioLevelQosMap.containsKey(userID)) {
                List<Integer> levelList = audioLevelQosMap.get(userID);
                if (levelList != null) {
                    if (levelList.size() >= 5) {
                        levelList.remove(0);
                        levelList.add(level);
                    } else {
                        levelList.add(level);
                    }
                } else {
                    audioLevelQosMap.remove(userID);
                }
            } else {
                List<Integer> levelList = new LinkedList<>();
                levelList.add(level);
                audioLevelQosMap.put(userID, levelList);
            }
        });
    }


    /**
     * Drops all level state for the user: the window, the last value and the unchanged count.
     */
    public void onStreamerDisconnected(String userID) {
        Log.d(TAG, "onStreamerDisconnected: " + Thread.currentThread());
        if (!TextUtils.isEmpty(userID)) {
            removeAudioLevelQosByUserId(userID);
        }
    }


    private void removeAudioLevelQosByUserId(String userID) {
        QosCollector.INSTANCE.post(() -> {
            if (audioLevelQosMap.containsKey(userID)) {
                List<Integer> levelList = audioLevelQosMap.get(userID);
                if (levelList != null) {
                    levelList.clear();
                }
            }
            audioLevelQosMap.remove(userID);
            audioLevelLastValueMap.remove(userID);
            audioLevelUnchangedCountMap.remove(userID);
        });
    }


    /**
     * Each list is emptied before its entry is removed, and the map is cleared once more at the
     * end.
     */
    private void cleanupAudioLevelQosMap() {
        Iterator<Map.Entry<String, List<Integer>>> iterator = audioLevelQosMap.entrySet().iterator();
        while (iterator.hasNext()) {
            List<Integer> levelList = iterator.next().getValue();
            //逐一清理，释放内存引用
            if (levelList != null) {
                levelList.clear();
            }

            iterator.remove();
        }
        audioLevelQosMap.clear();
    }

    /**
     * Example: level 30 on the first check stores last 30 with count 1. Four more checks at 30
     * raise the count to 5, which replaces the list with [0] and resets last value and count to 0.
     * An empty or null list is read as level 0.
     */
    private void checkAudioLevelAndClear() {
        if (audioLevelQosMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<Integer>> entry : audioLevelQosMap.entrySet()) {
            String uid = entry.getKey();
            if (TextUtils.isEmpty(uid)) {
                continue;
            }
            List<Integer> levelList = entry.getValue();
            int currentLevel = 0;
            if (levelList != null && !levelList.isEmpty()) {
                currentLevel = levelList.get(levelList.size() - 1);
            }

            // 检查音量是否变化
            Integer lastValueObj = audioLevelLastValueMap.get(uid);

            // 如果当前值与上次相同，计数加1
            if (lastValueObj != null && lastValueObj == currentLevel) {
                Integer unchangedCountObj = audioLevelUnchangedCountMap.get(uid);
                int unchangedCount = unchangedCountObj == null ? 0 : unchangedCountObj;
                unchangedCount++;
                audioLevelUnchangedCountMap.put(uid, unchangedCount);

                // 如果连续5次未变化，清除该用户的音量数据
                if (unchangedCount >= AUDIO_LEVEL_STABLE_THRESHOLD) {
                    // 清除音量列表并添加一个0值
                    if (levelList == null) {
                        levelList = new LinkedList<>();
                        audioLevelQosMap.put(uid, levelList);
                    }

                    levelList.clear();
                    levelList.add(0);

                    // 重置计数器和最新值
                    audioLevelLastValueMap.put(uid, 0);
                    audioLevelUnchangedCountMap.put(uid, 0);
                }
            } else {
                // 值已变化，更新上次值，重置计数
                audioLevelLastValueMap.put(uid, currentLevel);
                audioLevelUnchangedCountMap.put(uid, 1);
            }
        }
    }

    /**
     * Restarts the 5-second delay loop from a reset sample; a second call does not add a second
     * loop.
     */
    public void onViewerVideoDelayQosStart() {
        AMSLog.i(TAG, "onViewerVideoDelayQosStart");
        QosCollector.INSTANCE.removeCallbacks(e2eDelayQosRunnable);
        viewerVideoDelay.reset();
        QosCollector.INSTANCE.postDelayed(e2eDelayQosRunnable, 5000);
    }

    /**
     * Each call overwrites the pending sample, so only the latest value before a push is reported.
     * extra is stored as country and reported as extr.
     */
    public void onViewerVideoDelay(String userID, String extra, int duration) {
        viewerVideoDelay.userId = userID;
        viewerVideoDelay.country = extra;
        viewerVideoDelay.e2eDelayMs = duration;
    }

    private void pushViewerVideoDelay() {
        // 延时大于 1分钟 不上报
        if (viewerVideoDelay.e2eDelayMs > 0 && viewerVideoDelay.e2eDelayMs <= 60000) {
            KeyValues kv = new KeyValues();
            kv.append("type", viewerVideoDelay.type);
            kv.append("code", viewerVideoDelay.userId);
            kv.append("duration", viewerVideoDelay.e2eDelayMs);
            kv.append("extr", viewerVideoDelay.country);
            pushRecord(kv);
            viewerVideoDelay.reset();
        }
    }

    /**
     * Reschedules itself every 5 s. Once the peer is gone it returns before rescheduling, so the
     * loop ends.
     */
    private final Runnable checkQosRunnable = new Runnable() {
        @Override
        public void run() {
            if (basePeer == null || basePeer.get() == null) {
                return;
            }
            BasePeerInterface peer = basePeer.get();
            checkQos(peer);
            QosCollector.INSTANCE.postDelayed(checkQosRunnable, 5000);
        }
    };

    /**
     * Reschedules itself every 30 s until release removes it.
     */
    private final Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            sendPing();
            QosCollector.INSTANCE.postDelayed(pingRunnable, 30_000);
        }
    };
    /**
     * Reschedules itself every second until a create or release removes it.
     */
    private final Runnable audioLevelCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkAudioLevelAndClear();
            QosCollector.INSTANCE.postDelayed(audioLevelCheckRunnable, AUDIO_LEVEL_CHECK_INTERVAL_MS);
        }
    };
    /**
     * Started by onViewerVideoDelayQosStart and reschedules itself every 5 s. It is removed only
     * by a restart or by release, not by a streamer create.
     */
    Runnable e2eDelayQosRunnable = new Runnable() {
        @Override
        public void run() {
            pushViewerVideoDelay();
            QosCollector.INSTANCE.postDelayed(e2eDelayQosRunnable, 5000);
        }
    };

    /**
     * Tracks one playback request: time to first audio render, stall count and total stall time,
     * and decoder type. end() reports them once.
     */
    class Viewer {
        private final TimeDelta timeDelta = new TimeDelta();
        private int totalFrozenCount = 0;
        private long totalFrozenTimeMs = 0;
        private long firstFrameDurationMs = 0;
        private int videoDec = -1;

        void onRequestPlay() {
            timeDelta.reset(TIMER_REQUEST);
            KeyValues kv = new KeyValues();
            kv.append("type", "viewer_request_play");
            pushRecord(kv);
        }

        /**
         * Audio rendering ends any open stall. The first-frame duration is computed only on the
         * first render, while AUDIO_RENDER is still unset.
         */
        void onAudioRenderStart() {
            if (isBuffering()) {
                onBuffering(false);
            }
            if (timeDelta.get(TIMER_AUDIO_RENDER) <= 0) {
                timeDelta.reset(TIMER_AUDIO_RENDER);
                firstFrameDurationMs = timeDelta.elapsed(TIMER_REQUEST);
                KeyValues kv = new KeyValues();
                kv.append("type", "viewer_rendered");
                kv.append("duration", firstFrameDurationMs);
                if (AMSLog.isDebug()) {
                    AMSLog.d(TAG, "viewer_rendered_kv:" + kv);
                }
            }
        }

        void onVideoRenderStart(int videoDec) {
            this.videoDec = videoDec;
        }

        /**
         * Repeated start or end events are ignored. Example: a stall that starts at 1000 ms and
         * ends at 1800 ms adds 800 ms to totalFrozenTimeMs and clears the stall timer.
         */
        void onBuffering(boolean isBuffering) {
            KeyValues kv = new KeyValues();
            if (isBuffering) {
                // 开始卡顿
                if (isBuffering()) {
                    return;
                }
                totalFrozenCount++;
                timeDelta.reset(TIMER_BUFFER_START);
                kv.append("type", "buffering_start");
            } else {
                // 结束卡顿
                if (!isBuffering()) {
                    return;
                }
                long duration = timeDelta.elapsed(TIMER_BUFFER_START);
                totalFrozenTimeMs += duration;
                kv.append("type", "buffering_end");
                kv.append("duration", duration);
                timeDelta.clear(TIMER_BUFFER_START);
            }
            if (AMSLog.isDebug()) {
                AMSLog.d(TAG, "onBuffering:" + isBuffering + " kv:" + kv + " totalFrozenTimeMs:" + totalFrozenTimeMs);
            }
        }

        /**
         * After the first render, an error is counted as the start of a stall.
         */
        void onError(int code, String msg) {
            KeyValues kv = new KeyValues();
            kv.append("type", "viewer_error");
            kv.append("code", code);
            kv.append("msg", msg);
            pushRecord(kv);
            if (timeDelta.get(TIMER_AUDIO_RENDER) > 0) {
                onBuffering(true);
            }
        }

        boolean isBuffering() {
            return timeDelta.get(TIMER_BUFFER_START) > 0;
        }

        /**
         * A stall still open at report time has already been counted but its time has not been
         * added, so it is left out of the count (3 becomes 2) and flagged with extr3 = 1.
         */
        void pushViewerFrozenInfo() {
            long duration = Math.max(timeDelta.elapsed(TIMER_REQUEST), 0);
            KeyValues kv = new KeyValues();
            kv.append("type", "viewer_frozen_info");
            kv.append("duration", duration);
            kv.append("frozen_duration", totalFrozenTimeMs);
            if (isBuffering()) {
                kv.append("frozen_count", Math.max(totalFrozenCount - 1, 0));
            } else {
                kv.append("frozen_count", totalFrozenCount);
            }

            kv.append("extr2", firstFrameDurationMs);
            kv.append("extr3", isBuffering() ? 1L : 0L);
            kv.append("msg", videoDec);

            //主播uid
            if (!TextUtils.isEmpty(statisticsUserParams.getMainStreamerUid())) {
                kv.append("code", statisticsUserParams.getMainStreamerUid());
            }
            //主播国家
            if (!TextUtils.isEmpty(statisticsUserParams.getMainStreamerCountry())) {
                kv.append("extr", statisticsUserParams.getMainStreamerCountry());
            }
            pushRecord(kv);
            if (AMSLog.isDebug()) {
                AMSLog.d(TAG, "viewer_frozen_info:" + kv);
            }
        }

        /**
         * Runs only while the request timer is set and then clears it, so a second call does
         * nothing.
         */
        void end() {
            if (timeDelta.get(TIMER_REQUEST) > 0) {
                pushViewerFrozenInfo();
                KeyValues kv = new KeyValues();
                kv.append("type", "viewer_end");
                pushRecord(kv);
                timeDelta.clear(TIMER_REQUEST);
                if (AMSLog.isDebug()) {
                    AMSLog.d(TAG, "viewer_end:" + kv);
                }
            }
        }
    }
}
