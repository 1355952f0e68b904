/*
 * Collects chat-session statistics. Each lifecycle or audio callback builds a KeyValues record,
 * and pushRecord appends runtime info and pushes it into the bucket made by onCreate, logging and
 * dropping it while no bucket exists. Durations come from timerDelta slots indexed by the TIMER_
 * constants. Remote and local audio quality and per-user speaking levels are buffered on the
 * QosCollector queue and flushed by checkQos every 5 s. A 1 s check resets level histories that
 * stop changing, and a 30 s loop sends pings. Connect and error callbacks count only for the peer
 * given to the latest onCreate; release stops the loops and closes the bucket.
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
import com.jalbetec.utils.StreamContext;
import com.jalbetec.utils.SystemUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StatisticsChatUser {

    public static final String ACT_REQUEST = "request";
    public static final String ACT_READY = "ready";
    public static final String ACT_START = "start";
    public static final String ACT_STOP = "stop";
    public static final String ACT_ERROR = "error";
    public static final String ACT_RENDER = "render";
    public static final String TAG = "StatisticsChatUser";

    /** 每 N ms 检查一次连续相同的音频级别 */
    private static final long AUDIO_LEVEL_CHECK_INTERVAL_MS = 1000L;
    /** 同一 userId 连续 5 次检查到相同 level 则重置该用户的 audioLevelQosMap */
    private static final int AUDIO_LEVEL_STABLE_THRESHOLD = 5;

    /**
     * Shared instance used by callers.
     */
    public static StatisticsChatUser INSTANCE = new StatisticsChatUser();

    /** 每个 userId 的 level 计数器：level, 连续相同次数 */
    private final Map<String, Integer> audioLevelLastValueMap = new java.util.HashMap<>();
    private final Map<String, Integer> audioLevelUnchangedCountMap = new java.util.HashMap<>();

    /**
     * Starts at 3, so the first onRoleChanged with any other role is recorded; role 1 is the one
     * that runs the record timer and accepts local audio quality.
     */
    private int currentRole = 3;
    /**
     * Weak reference to the peer from the latest onCreate; checkValid compares callers against it
     * and the QoS loop stops when it is cleared.
     */
    private WeakReference<BasePeerInterface> basePeer;
    private String roomId;
    private Map<String, Object> infos;
    private String mediaUri;

    private long totalRecordDuration = 0;
    private StreamerStreamEngineParameter streamerStreamEngineParameter;
    private TimeDelta timerDelta = new TimeDelta();
    //用于数据采集
    QosCollector.LiveStatistcsBucket bucket;
    private IStatisticsParamProxy statisticsParamProxy;
    //本地音频QOS 数据
    private QosStats localAudioQos = new QosStats("audio_local");
    //每个 userId 最近的音量级别
    private Map<String, List<Integer>> audioLevelQosMap = new java.util.HashMap<>();
    /**
     * Remote samples queued on the QosCollector queue and drained by each checkQos pass.
     */
    private List<QosStats> remoteAudioQosList = new ArrayList<>();

    /**
     * Last reported camera indices; -1 means nothing has been reported yet, so onCameraFilter
     * reports any real value.
     */
    private int beautyIndex = -1;
    private int filterIndex = -1;

    public void setStatisticsParamProxy(IStatisticsParamProxy statisticsParamProxy) {
        this.statisticsParamProxy = statisticsParamProxy;
    }

    /**
     * Kept in a field so the same listener object can be removed later; a fresh method reference
     * would be a different object.
     */
    private final AMSDeviceMonitor.SystemInfoListener appSystemInfoListener = this::onAppSystemMonitor;

    /**
     * Starts a new statistics session. The order matters: ping and end records for any previous
     * session are pushed into the old bucket before createBucket replaces it. Right after release
     * the bucket is null, so those records are only logged.
     */
    public void onCreate(String roomId, BasePeerInterface bpi, StreamerStreamEngineParameter param, boolean isEarBackEnable, boolean isHeadsetConnected) {
        sendPing();
        reportEndStatistics();
        QosCollector.INSTANCE.removeCallbacks(checkQosRunnable);
        basePeer = new WeakReference<>(bpi);
        this.streamerStreamEngineParameter = param;
        // Timer 8 (TIMER_FIRST_CREATE) is set only on the first create after release, so the 30 s
        // ping loop is started once per release cycle.
        if (timerDelta.get(8) == 0) {
            timerDelta.reset(8);
            QosCollector.INSTANCE.postDelayed(pingRunnable, 1000 * 30);
        }

        // Restarts the create timer (0) and clears the connected (7), record (5) and first-audio
        // (4) timers, so the next connect reports "connected" with a fresh duration.
        timerDelta.reset(0);
        //清除记录数据
        timerDelta.clear(7);
        timerDelta.clear(5);
        timerDelta.clear(4);
        totalRecordDuration = 0;

        this.roomId = roomId;
        createBucket(roomId, bpi, param);

        KeyValues kv = new KeyValues();
        kv.append("type", "create");
        pushRecord(kv);

        if (isEarBackEnable) {
            onEnableEarBack(isEarBackEnable);
        }

        if (isHeadsetConnected) {
            onHeadSetChanged(isHeadsetConnected, SystemUtils.getHeadphonesType());
        }
        // Re-reports the camera indices into the new bucket. Zeroing the fields makes
        // onCameraFilter see both indices as changed. For example, beauty 3 and filter -1 produce
        // two records, codes 3 and -1.
        int tBeautyIndex = beautyIndex;
        int tFilterIndex = filterIndex;
        if (tBeautyIndex > 0 || tFilterIndex > 0) {
            beautyIndex = 0;
            filterIndex = 0;
            onCameraFilter(tBeautyIndex, tFilterIndex);
        }

        // Removes any earlier registration before adding, so repeated onCreate calls keep a single
        // registration.
        AMSDeviceMonitor.removeSystemInfoListener(appSystemInfoListener);
        AMSDeviceMonitor.addSystemInfoListener(appSystemInfoListener);
    }

    /**
     * Rebuilds the bucket only when one already exists and the peer is still alive, so the new
     * m_conn value reaches the bucket header; the rebuilt bucket gets a new session_id.
     */
    public void setMediaConnInfo(String scheme, String host) {
        this.mediaUri = scheme + "://" + host;
        if (bucket != null) {
            if (basePeer != null && basePeer.get() != null) {
                BasePeerInterface bpi = basePeer.get();
                createBucket(roomId, bpi, streamerStreamEngineParameter);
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


    public void onAudioRecordError(int code) {
        KeyValues kv = new KeyValues();
        kv.append("type", "audioRecordError");
        kv.append("code", code);
        pushRecord(kv);
    }

    public void onEnableEarBack(boolean isEnable) {
        KeyValues kv = new KeyValues();
        kv.append("type", "enableEarBack");
        kv.append("code", isEnable ? 1L : 0L);
        pushRecord(kv);
    }

    /**
     * 主播或观众接收到音频首帧时调用
     */
    public void onFirstRemoteAudioFrameReceived(String userId) {
        // Reports only the first remote audio frame per session, because timer 4 is cleared only
        // by onCreate and release. The duration is measured from onCreate.
        if (timerDelta.get(TIMER_FIRST_AUDIO) > 0) {
            return;
        }
        timerDelta.reset(TIMER_FIRST_AUDIO);
        long duration = timerDelta.elapsed(TIMER_CREATE);
        KeyValues kv = new KeyValues();
        kv.append("type", "first_audio_render");
        kv.append("duration", (duration));
        kv.append("code", userId);

        pushRecord(kv);
    }

    public void onConnectionLost() {
        KeyValues kv = new KeyValues();
        kv.append("type", "error");
        kv.append("code", -999L);
        kv.append("msg", "connection_lost");
        pushRecord(kv);

        // Clears timer 5 (TIMER_RECORD), which stops record time accumulating until a role change
        // to 1 restarts it.
        timerDelta.clear(5);
    }

    public void onConnected(BasePeerInterface bpi) {
        // Ignores callbacks from a peer other than the one registered by the latest onCreate.
        if (!checkValid(bpi)) {
            return;
        }

        long duration = -1;
        String type = "connected";
        // If the connected timer is already running, this is a reconnect: no duration is reported
        // and the original connect time is kept for later duration fields.
        if (timerDelta.get(7) > 0) {
            type = "reconnected";
        } else {
            timerDelta.reset(7);
            duration = timerDelta.elapsed(0);
        }

        KeyValues kv = new KeyValues();
        kv.append("type", type);
        if (duration > 0) {
            kv.append("duration", (duration));
        }
        pushRecord(kv);

        // Removing before posting keeps each loop queued at most once across reconnects.
        QosCollector.INSTANCE.removeCallbacks(checkQosRunnable);
        QosCollector.INSTANCE.removeCallbacks(audioLevelCheckRunnable);
        QosCollector.INSTANCE.postDelayed(checkQosRunnable, 5 * 1000);
        QosCollector.INSTANCE.postDelayed(audioLevelCheckRunnable, AUDIO_LEVEL_CHECK_INTERVAL_MS);

    }

    public void onError(BasePeerInterface bpi, int code) {

        if (!checkValid(bpi)) {
            return;
        }

        KeyValues kv = new KeyValues();

        // An error before any successful connect in this session is reported as connect_failed.
        if (timerDelta.get(7) <= 0) {
            kv.append("type", "connect_failed");
        } else {
            kv.append("type", "error");
        }
        kv.append("code", code);
        pushRecord(kv);
    }


    public void onRoleChanged(int role) {
        Log.d(TAG, "onRoleChanged: " + Thread.currentThread());
        if (role == currentRole) {
            return;
        }
        KeyValues kv = new KeyValues();
        kv.append("type", "role_change");
        kv.append("code", role);
        pushRecord(kv);

        // Role 1 starts the record timer. Any other role stops it and drops the local user's level
        // history, so stale levels are not attached to later QoS records.
        if (role == 1) {
            timerDelta.reset(TIMER_RECORD);
        } else {
            timerDelta.clear(TIMER_RECORD);
            String userId = StreamContext.getInstance().getUserId();
            if (!TextUtils.isEmpty(userId)) {
                removeAudioLevelQosByUserId(userId);
            }
        }
        currentRole = role;
    }

    public void onStreamerDisconnected(String userId) {
        Log.d(TAG, "onStreamerDisconnected: " + Thread.currentThread());
        if (!TextUtils.isEmpty(userId)) {
            removeAudioLevelQosByUserId(userId);
        }
    }

    public void onStreamerConnected(String userId,boolean enableRtcAudio,int enableRtcVideo) {
    }

    private void onAppSystemMonitor(Map<String, Object> params) {
        KeyValues kv = new KeyValues();
        kv.append("type", "onAppSystemMonitor");
        kv.appendExpandInfo(params);
        pushRecord(kv);
        if(AMSLog.isDebug()) {
            AMSLog.d(TAG, "onAppSystemMonitor_kv:" + kv);
        }
    }

    private void removeAudioLevelQosByUserId(String userId) {
        // Posted to QosCollector so the maps are changed on the same queue that runs the periodic
        // checks and onUserSpeakingIndication.
        QosCollector.INSTANCE.post(() -> {
            if (audioLevelQosMap.containsKey(userId)) {
                List<Integer> list = audioLevelQosMap.get(userId);
                if(list != null) {
                    list.clear();
                }
            }
            audioLevelQosMap.remove(userId);
            audioLevelLastValueMap.remove(userId);
            audioLevelUnchangedCountMap.remove(userId);
        });
    }

    /**
     * Clears each list before removing its entry, then empties the map.
     */
    private void cleanupAudioLevelQosMap() {
        for (Iterator<Map.Entry<String, List<Integer>>> it = audioLevelQosMap.entrySet().iterator(); it.hasNext(); ) {
            List<Integer> list = it.next().getValue();
            if (list != null) {
                list.clear();
            }
            it.remove();
        }
        audioLevelQosMap.clear();
    }

    private Runnable checkQosRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends without rescheduling once the peer is gone or release cleared it.
            if (basePeer == null || basePeer.get() == null) {
                return;
            }
            BasePeerInterface bpi = basePeer.get();
            checkQos(bpi);

            QosCollector.INSTANCE.postDelayed(checkQosRunnable, 5 * 1000);
        }
    };

    Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            sendPing();
            QosCollector.INSTANCE.postDelayed(pingRunnable, 1000 * 30);
        }
    };

    /** 每 AUDIO_LEVEL_CHECK_INTERVAL_MS 检查一次，level 连续 AUDIO_LEVEL_STABLE_THRESHOLD 次相同则重置该 userId 的 audioLevelQosMap */
    private final Runnable audioLevelCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkAudioLevelAndClear();
            QosCollector.INSTANCE.postDelayed(audioLevelCheckRunnable, AUDIO_LEVEL_CHECK_INTERVAL_MS);
        }
    };

    /**
     * Example: levels [3,5,7]. The first check stores 7 with count 1. The next four checks still
     * see 7 and count 2 to 5. At 5 the list becomes [0], and the stored value and count become 0.
     * If levels keep not arriving, the following checks count from 1 again and reset after five
     * more.
     */
    private void checkAudioLevelAndClear() {
        if (audioLevelQosMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<Integer>> entry : audioLevelQosMap.entrySet()) {
            String userId = entry.getKey();
            if(TextUtils.isEmpty(userId)){
                continue;
            }
            List<Integer> list = entry.getValue();
            int currentLastLevel = (list != null && !list.isEmpty()) ? list.get(list.size() - 1) : 0;
            Integer lastVal = audioLevelLastValueMap.get(userId);
            // A changed level, or a user seen for the first time, falls to the else branch and
            // restarts the count at 1.
            if (lastVal != null && lastVal == currentLastLevel) {
                Integer lastCount = audioLevelUnchangedCountMap.get(userId);
                int unchangedCount = lastCount != null ? lastCount + 1 : 1;
                audioLevelUnchangedCountMap.put(userId, unchangedCount);
                if (unchangedCount >= AUDIO_LEVEL_STABLE_THRESHOLD) {
                    //逻辑是这样的，如果 list 为空，认为 level 一直是 0 。直接清理掉该 userId。然后添加一个0.此时lastVal 的值也是0. 下次调用会执行到该逻辑
                    //进行计数。计数为5的时候。直接清理掉该 userId。然后添加一个0.计数器也是0
                    if (list == null) {
                        list = new LinkedList<>();
                        audioLevelQosMap.put(userId, list);
                    }
                    list.clear();
                    list.add(0);
                    audioLevelLastValueMap.put(userId, 0);
                    audioLevelUnchangedCountMap.put(userId, 0);
                }
            } else {
                audioLevelLastValueMap.put(userId, currentLastLevel);
                audioLevelUnchangedCountMap.put(userId, 1);
            }
        }
    }

    public void onUserSpeakingIndication(String userId, boolean isSpeaking, int level) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        QosCollector.INSTANCE.post(() -> {
            // An entry mapped to null is removed instead of appended to, so this level is lost and
            // the next call starts a new list.
            if (audioLevelQosMap.containsKey(userId)) {
                List<Integer> list = audioLevelQosMap.get(userId);
                if (list != null) {
                    // Keeps a 5-long window: with [1,2,3,4,5], adding 6 gives [2,3,4,5,6].
                    if (list.size() >= 5) {
                        list.remove(0);
                        list.add(level);
                    } else {
                        list.add(level);
                    }
                } else {
                    audioLevelQosMap.remove(userId);
                }
            } else {
                List<Integer> list = new LinkedList<>();
                list.add(level);
                audioLevelQosMap.put(userId, list);
            }
        });
    }

    /**
     * Folds the running record time into the total and restarts the timer, so each call adds only
     * the time since the previous call. With pings at 30 s and 60 s after role 1, the totals are
     * 30 s and then 60 s.
     */
    private long calcRecordDuration() {
        long recordDur = timerDelta.elapsed(TIMER_RECORD);
        if (recordDur > 0) {
            totalRecordDuration += recordDur;
            timerDelta.reset(TIMER_RECORD);
        }
        return totalRecordDuration;
    }

    public void onCameraFilter(int beautyIndex, int filterIndex) {
        // Pushes a record only for an index that differs from the last one reported.
        if (beautyIndex != this.beautyIndex) {
            this.beautyIndex = beautyIndex;
            KeyValues kv = new KeyValues();
            kv.append("type", "cameraBeautyIndex");
            kv.append("code", beautyIndex);
            pushRecord(kv);
        }

        if (filterIndex != this.filterIndex) {
            this.filterIndex = filterIndex;
            KeyValues kv = new KeyValues();
            kv.append("type", "cameraFilterIndex");
            kv.append("code", filterIndex);
            pushRecord(kv);
        }
    }

    public void onZegoSignalEvent(int code) {
        KeyValues kv = new KeyValues();
        kv.append("type", "zegoSignalEvent");
        kv.append("code", code);
        pushRecord(kv);
    }

    public void onZegoMediaEvent(int code) {
        KeyValues kv = new KeyValues();
        kv.append("type", "zegoMediaEvent");
        kv.append("code", code);
        pushRecord(kv);
    }

    private void reportEndStatistics() {
        // Runs only if a create timer was started, so the first onCreate emits no end record.
        if (timerDelta.get(0) <= 0) {
            return;
        }
        KeyValues kv = new KeyValues();
        kv.append("type", "end");

        appendStatistics(kv);
        pushRecord(kv);
    }

    /**
     * Builds the sample on the caller's thread and queues it for the next checkQos pass. extr is 1
     * when width is 0 or 1 and 2 otherwise.
     */
    public void onRemoteAudioQuality(String userId, int audioQuality, int bitrate, float lostPacketRate, int delay, int voiceSpeedFactor, int e2eDelayMs, int totalFrozenTimeMs, int frozenRate, int frozenCounts, int width) {
        QosStats stats = new QosStats("audio_remote");
        stats.userId = userId;
        stats.netBr = bitrate;
        stats.delay = delay;
        //丢包率
        stats.dropRate = lostPacketRate;
        stats.extr = width == 0 || width == 1 ? 1 : 2;
        //总延迟 采集端到渲染端延迟
        stats.e2eDelayMs = e2eDelayMs;

        stats.totalFrozenTimeMs = totalFrozenTimeMs;

        stats.frozenRate = frozenRate;

        stats.frozenCounts = frozenCounts;

        QosCollector.INSTANCE.post(() -> {
            remoteAudioQosList.add(stats);
        });
    }

    public void onLocalAudioQuality(int netBr, float dropRate, int delay) {

        // Local quality is kept only while in role 1. A non-negative netBr marks it as pending for
        // checkQos.
        if (currentRole != 1) {
            return;
        }
        localAudioQos.netBr = netBr;
        localAudioQos.dropRate = dropRate;
        localAudioQos.delay = delay;
    }

    public void onLocalAudioRecordBr(int br) {
        localAudioQos.recordBr = br;
    }

    /**
     * Pushes a final ping and a release record, with time since the first create, before closing
     * the bucket; after that, pushRecord only logs. Clearing timer 8 lets the next onCreate
     * restart the ping loop.
     */
    public void release() {
        AMSDeviceMonitor.removeSystemInfoListener(appSystemInfoListener);
        sendPing();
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
        timerDelta.clear(TIMER_FIRST_CREATE);
        timerDelta.clear(TIMER_RECORD);
        timerDelta.clear(TIMER_FIRST_AUDIO);
        timerDelta.clear(TIMER_CONNECTED);
        totalRecordDuration = 0;
        cleanupAudioLevelQosMap();
        audioLevelLastValueMap.clear();
        audioLevelUnchangedCountMap.clear();
        remoteAudioQosList.clear();
        localAudioQos.reset();
    }

    /**
     * 上报远端和本地音频 QoS 数据，然后清除
     */
    private void checkQos(BasePeerInterface bpi) {
        if (bpi == null) {
            return;
        }

        int size = remoteAudioQosList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                KeyValues kv = new KeyValues();
                String userId = remoteAudioQosList.get(i).userId;
                kv.append("type", remoteAudioQosList.get(i).type);
                kv.append("code", userId);
                kv.append("extr", remoteAudioQosList.get(i).extr);
                if (!audioLevelQosMap.isEmpty()) {
                    List<Integer> audioLevelQos = audioLevelQosMap.get(userId);
                    if (audioLevelQos != null && !audioLevelQos.isEmpty()) {
                        int levelCount = audioLevelQos.size();
                        Integer audioQos = null;
                        //按记录序号从音量列表末尾对齐取值
                        if (levelCount >= size) {
                            audioQos = audioLevelQos.get(levelCount - size + i);
                        } else if (i < levelCount) {
                            audioQos = audioLevelQos.get(i);
                        } else {
                            audioQos = audioLevelQos.get(levelCount - 1);
                        }
                        if (audioQos != null) {
                            Log.d(TAG, "checkQos remote audio level:" + audioQos + " userId:" + userId);
                            kv.append("extr3", audioQos.intValue());
                        }
                    }
                }
                kv.appendQos(remoteAudioQosList.get(i));
                kv.append("frozen_duration", remoteAudioQosList.get(i).totalFrozenTimeMs);
                kv.append("frozen_count", remoteAudioQosList.get(i).frozenCounts);
                pushRecord(kv);

            }
            remoteAudioQosList.clear();
        }

        // Check local
        if (localAudioQos.netBr >= 0) { //-1表示没有
            KeyValues kv = new KeyValues();
            String userId = bpi.getUserId();
            kv.append("type", localAudioQos.type);
            kv.append("code", (userId));
            if (!audioLevelQosMap.isEmpty()) {
                List<Integer> audioLevelQos = audioLevelQosMap.get(userId);
                if (audioLevelQos != null && !audioLevelQos.isEmpty()) {
                    Integer audioQos = audioLevelQos.get(audioLevelQos.size() - 1);
                    if (audioQos != null) {
                        Log.d(TAG, "checkQos local audio level:" + audioQos + " userId:" + userId);
                        kv.append("extr3", audioQos.intValue());
                    }
                }
            }

            kv.appendQosLocalAudio(localAudioQos);
            pushRecord(kv);

            if(AMSLog.isDebug()){
                AMSLog.d(TAG, "localAudioQos_kv:" + kv);
            }

            localAudioQos.netBr = -1;
            localAudioQos.recordBr = -1;
        }
    }

    /**
     * Slot indices into timerDelta. Several methods use the literal values (0, 4, 5, 7, 8) instead
     * of these names.
     */
    private final int TIMER_CREATE = 0;

    private final int TIMER_PREPARE_JOIN = 1;

    private final int TIMER_JOINTED = 2;

    private final int TIMER_LEAVED = 3;

    private final int TIMER_FIRST_AUDIO = 4;

    private final int TIMER_RECORD = 5;

    private final int TIMER_LAST_REPORT_JOIN_FAILED = 6;

    private final int TIMER_CONNECTED = 7;

    private final int TIMER_FIRST_CREATE = 8;

    /**
     * Appends time since connect, time since first create, and the accumulated record time;
     * record_duration is added only when positive. Calling this also restarts the record timer
     * through calcRecordDuration.
     */
    private void appendStatistics(KeyValues kv) {
        long live_duration = timerDelta.elapsed(TIMER_FIRST_CREATE);
        kv.append("duration", (timerDelta.elapsed(TIMER_CONNECTED)));
        kv.append("live_duration", (live_duration));
        long total_record_duration = calcRecordDuration();

        if (total_record_duration > 0) {
            kv.append("record_duration", (total_record_duration));
        }
    }

    private void sendPing() {
        if (timerDelta.get(TIMER_FIRST_CREATE) <= 0) { // not created
            return;
        }
        KeyValues kv = new KeyValues();
        kv.append("type", "ping");
        appendStatistics(kv);
        pushRecord(kv);
    }

    /**
     * Closes any previous bucket and opens a new one at "qos/ktv/multi_chat". Its header holds
     * user and room ids parsed to longs, a session_id of the form userId_currentMillis, the engine
     * type and version, mediaUri and system info.
     */
    private void createBucket(String matchId, BasePeerInterface bpi, StreamerStreamEngineParameter param) {
        if (bucket != null) {
            bucket.close();
            bucket = null;
        }
        long uid = KeyValues.string2Long(bpi.getUserId());
        long mid = KeyValues.string2Long(matchId);

        KeyValues kv = new KeyValues();

        if (bpi != null && bpi.getStreamerStreamEngineParameter() != null) {
            kv.appendUserInfo(uid, bpi.getStreamerStreamEngineParameter().countryCode);
        } else {
            kv.append("userId", uid);
        }
        kv.append("session_id", uid + "_" + System.currentTimeMillis());
        kv.append("room_id", mid);
        if (param != null && !TextUtils.isEmpty(param.zegoRoomPrefix)) {
            kv.append("room_prefix", param.zegoRoomPrefix);
        }

        kv.append("sdk_type", bpi == null ? "unknown" : bpi.getStreamEngineType());
        kv.append("sdk_version", bpi == null ? "unknown" : bpi.getStreamEngineSDKVersion());
        kv.append("m_conn", mediaUri);
        kv.appendSystemInfo();

        bucket = QosCollector.createBucket("qos/ktv/multi_chat", kv.toString());
    }

    /**
     * Runtime info is added when the record is pushed, so it reflects the moment of push rather
     * than when the record was built.
     */
    private void pushRecord(KeyValues kv) {
        if (bucket == null) {
            AMSLog.i(TAG, "ignore, " + kv.toString());
            return;
        }
        kv.appendRuntimeInfo();

        bucket.push((kv));
    }


    private boolean checkValid(BasePeerInterface bpi) {
        if (basePeer == null || basePeer.get() == null) {
            AMSLog.d(TAG, "checkValid false !!!!");
            return false;
        }
        // Compares by identity: only the exact peer object passed to onCreate is valid.
        if (basePeer.get() != bpi) {
            AMSLog.d(TAG, "checkValid false !!!!");
            return false;
        } else {
            return true;
        }
    }

    public void onHeadSetChanged(boolean isConnected, int headphone) {

    }
}
