/*
 * Collects quality and lifecycle statistics for the main streamer and writes them as key/value
 * records into a QosCollector bucket created under "qos/live/publish". onCreate binds a peer,
 * rebuilds the bucket with a session header and restarts the session timers. Later callbacks check
 * the peer through checkValid, measure durations with indexed TimeDelta slots and push one record
 * each through pushRecord, which only logs while no bucket exists. Quality samples are buffered in
 * fields and lists and flushed every 5 s by checkQosRunnable once onConnected runs, while
 * audioLevelCheckRunnable ages out stale sound levels each second and pingRunnable sends
 * cumulative durations every 30 s. release stops these loops, closes the bucket and clears
 * per-session state.
 */
package com.jalbetec.statistics;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.jalbetec.log.AMSLog;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.qos.AMSDeviceMonitor;
import com.jalbetec.qos.HeadsetStats;
import com.jalbetec.qos.KeyValues;
import com.jalbetec.qos.QosCollector;
import com.jalbetec.qos.QosStats;
import com.jalbetec.qos.TimeDelta;
import com.jalbetec.utils.StreamContext;
import com.jalbetec.utils.SystemUtils;
import com.jalbetec.video.encoder.MediaCodecUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Callers use it as a process-wide singleton through INSTANCE, so all of them share its timers,
 * buffers and bucket. The audio-level maps and the remote QoS lists are changed inside tasks
 * posted to QosCollector.INSTANCE.
 */
public class StatisticsMainStreamer {
    public static final String LIVE_VIDEO_QOS_SCENE_PK = "pk";
    public static final String LIVE_VIDEO_QOS_SCENE_MULTI_PK = "pk-4";
    public static final String LIVE_VIDEO_QOS_SCENE_VIDEO_CALL = "video_call";
    public static final String LIVE_VIDEO_QOS_SCENE_VIDEO_CALL_1V1 = "video_call_1v1";
    public static final String TAG = "StatisticsMainStreamer";
    /**
     * Callers pass these as msg. onSwitchStreamEngine, onPkToFirstRemoteVideo, onEnterRoom and
     * onPK compare msg with equals, so msg must not be null there.
     */
    public static final String ACT_ERROR = "error";
    public static final String ACT_START = "start";
    public static final String ACT_STOP = "stop";
    public static final String ACT_READY = "ready";
    public static final String ACT_REQUEST = "request";
    public static final String ACT_RENDER = "render";
    /**
     * Shared instance that holds all session state below.
     */
    public static StatisticsMainStreamer INSTANCE = new StatisticsMainStreamer();
    /**
     * Period of audioLevelCheckRunnable, and also the delay before its first run after
     * onConnected.
     */
    private static final long AUDIO_LEVEL_CHECK_INTERVAL_MS = 1000L; // 1秒检查间隔
    /**
     * Serves two purposes: it is the sliding-window size of each user's sound-level list, and the
     * number of consecutive equal checks before that list is reset to a single 0.
     */
    private static final int AUDIO_LEVEL_STABLE_THRESHOLD = 5; // 连续5次相同值则清空

    // timerDelta 中各计时器的索引
    private final int TIMER_FIRST_CREATE = 0;
    /**
     * TIMER_FIRST_CREATE in slot 0 is started only by the first onCreate after construction or
     * release and gives live_duration. TIMER_CREATE is restarted by every onCreate and gives the
     * time to first connect.
     */
    private final int TIMER_CREATE = 1;
    /**
     * Started by the first onConnected of a session. While it is positive, later connects are
     * recorded as reconnected and errors as error instead of connect_failed.
     */
    private final int TIMER_CONNECTED = 2;
    /**
     * Started by a pk request. onRemoteVideo reads it, and pk stop reads and then clears it.
     */
    private final int TIMER_PK_REQUEST = 3;
    /**
     * Started by pk start. On stop its elapsed time is folded into pkDuration.
     */
    private final int TIMER_PK_START = 4;
    /**
     * Session-level call timers driven by connectType in onConnectTypeChanged. The per-stream
     * TimeDelta objects in uidTimeDeltaMap reuse the video index for their own timers.
     */
    private final int TIMER_VIDEOCALL_START = 5;
    private final int TIMER_AUDIOCALL_START = 6;
    /**
     * Spans from start to stop in onSwitchStreamEngine.
     */
    private final int TIMER_SWITCH_STREAM_ENGINE_START = 7;
    /**
     * Spans from request to start in onEnterRoom.
     */
    private final int TIMER_ENTER_ROOM_START = 8;
    /**
     * Spans from start to the first reported remote video in onPkToFirstRemoteVideo.
     */
    private final int TIMER_PK_PREPARE = 9;
    /**
     * Runs while more than one stream is connected, as seen by onConnectTypeChanged.
     */
    private final int TIMER_STREAMER_CONNECT = 10;

    /**
     * Expanded into each new bucket header, so it must be set before onCreate or setMediaConnInfo
     * for it to appear.
     */
    private Map<String, Object> infos;
    /**
     * Written to the header as qtag only when it is non-empty.
     */
    private String qtag;
    private String mediaUri;
    /**
     * Parameters of the current session. A null value gives liveId 0 (left out of the header) and
     * live_resolution 0*0.
     */
    private StreamerStreamEngineParameter streamerStreamEngineParameter;
    /**
     * Held weakly, so a peer that has been collected makes checkValid fail and ends the QoS loop.
     */
    private WeakReference<BasePeerInterface> basePeer;
    private IStatisticsParamProxy statisticsParamProxy;

    /**
     * Target of every record. It is null before onCreate and after release, and pushRecord only
     * logs while it is null.
     */
    QosCollector.LiveStatistcsBucket bucket;
    private TimeDelta timerDelta = new TimeDelta();
    /**
     * Per-stream timers keyed by streamUri in onConnectTypeChanged and looked up by uid in
     * onConnectToFirstRemoteVideo, so both callers must pass the same key.
     */
    private Map<String, TimeDelta> uidTimeDeltaMap = new HashMap<>();

    /**
     * Last reported indices, with -1 meaning nothing reported yet. onCameraFilter pushes an index
     * only when it differs from the stored one.
     */
    private int beautyIndex = -1;
    private int filterIndex = -1;
    /**
     * Totals from finished call and pk segments. appendStatistics adds the segment still running.
     */
    private long videoCallDuration = 0;
    private long audioCallDuration = 0;
    private long pkDuration = 0;

    /**
     * Local audio sample overwritten in place by each callback. A netBr of 0 or more marks it as
     * not yet reported.
     */
    private QosStats localAudioQos = new QosStats("audio_local");
    /**
     * Remote samples queued by posted tasks and drained by checkQos. When a 51st entry is added,
     * the whole list is emptied.
     */
    private List<QosStats> remoteAudioQosList = new ArrayList<>();
    private QosStats localVideoQos = new QosStats("video_local");
    private List<QosStats> remoteVideoQosList = new ArrayList<>();
    private final FirstFrameRenderTracker firstFrameRenderTracker = new FirstFrameRenderTracker();

    /**
     * Recent sound levels per user, newest last, holding at most AUDIO_LEVEL_STABLE_THRESHOLD
     * entries.
     */
    private Map<String, List<Integer>> audioLevelQosMap = new HashMap<>();
    // 用于跟踪每个用户音频等级的最后一个值和连续相同值的次数
    private final Map<String, Integer> audioLevelLastValueMap = new HashMap<>();
    private final Map<String, Integer> audioLevelUnchangedCountMap = new HashMap<>();
    /**
     * Kept in a field so the same listener object is both added and removed. A fresh method
     * reference would be a different object, and removing it would not match.
     */
    private final AMSDeviceMonitor.SystemInfoListener appSystemInfoListener = this::onAppSystemMonitor;

    public void setStatisticsParamProxy(IStatisticsParamProxy statisticsParamProxy) {
        this.statisticsParamProxy = statisticsParamProxy;
    }

    public void setStatisticsInfo(Map<String, Object> infos) {
        this.infos = infos;
    }

    public StatisticsMainStreamer setMsConfigQosTag(String tag) {
        this.qtag = tag;
        return this;
    }

    /**
     * Rebuilds the bucket only when one already exists and the peer is still alive, so the new
     * m_conn appears in the header. Otherwise the next createBucket picks it up.
     */
    public void setMediaConnInfo(String protocolStack, String addrStr) {
        this.mediaUri = protocolStack + "://" + addrStr;
        if (bucket != null && basePeer != null && basePeer.get() != null) {
            createBucket(basePeer.get());
        }
    }

    public void onCreate(BasePeerInterface basePeer,
                         StreamerStreamEngineParameter zegoAudienceParameter,
                         boolean isUseEarPhone,
                         boolean isHeadphoneOn) {
        AMSLog.i(TAG, "onCreate objIsEmpty:" + (basePeer == null));
        // Flushes a final ping and an end record for the previous session into the old bucket,
        // before the timers are reset and the bucket is replaced.
        sendPing();
        reportEndStatistics();
        // Stops both QoS loops. onConnected starts them again for the new session.
        QosCollector.INSTANCE.removeCallbacks(checkQosRunnable);
        QosCollector.INSTANCE.removeCallbacks(audioLevelCheckRunnable);
        this.basePeer = new WeakReference<>(basePeer);
        this.streamerStreamEngineParameter = zegoAudienceParameter;
        this.videoCallDuration = 0;
        this.audioCallDuration = 0;
        this.pkDuration = 0;
        this.firstFrameRenderTracker.clearAll();
        this.timerDelta.reset(TIMER_CREATE);
        // Clearing this slot makes the next onConnected count as a first connect and report time
        // since TIMER_CREATE.
        this.timerDelta.clear(TIMER_CONNECTED);
        this.timerDelta.clear(TIMER_PK_START);
        this.timerDelta.clear(TIMER_VIDEOCALL_START);
        this.timerDelta.clear(TIMER_AUDIOCALL_START);
        this.uidTimeDeltaMap.clear();

        createBucket(basePeer);
        // Runs once per lifecycle. A second onCreate without release skips it; release clears the
        // slot, so the next onCreate registers the monitor and starts a new 30 s ping loop.
        if (this.timerDelta.get(TIMER_FIRST_CREATE) == 0) {
            this.timerDelta.reset(TIMER_FIRST_CREATE);
            mainStreamerStart();
            QosCollector.INSTANCE.postDelayed(pingRunnable, 1000 * 30);
        }

        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "create");
        pushRecord(keyValues);

        if (isUseEarPhone) {
            onEnableEarBack(isUseEarPhone);
        }
        if (isHeadphoneOn) {
            onHeadSetChanged(isHeadphoneOn, SystemUtils.getHeadphonesType());
        }

        // Replays the remembered beauty and filter settings into the new bucket; zeroing the
        // fields forces onCameraFilter to see a change. For beauty 3 and filter -1, both fields
        // become 0, then 3 != 0 pushes cameraBeautyIndex 3 and -1 != 0 pushes cameraFilterIndex
        // -1.
        if (this.beautyIndex > 0 || this.filterIndex > 0) {
            int beautyIndex = this.beautyIndex;
            int filterIndex = this.filterIndex;
            this.beautyIndex = 0;
            this.filterIndex = 0;
            onCameraFilter(beautyIndex, filterIndex);
        }
    }

    public void onHwCodecSupportState(BasePeerInterface basePeer) {
        if (basePeer == null) {
            return;
        }
        try {
            KeyValues keyValues = new KeyValues();
            // The engine type string decides where support states come from. Any other type leaves
            // enc and dec empty, so no record is pushed, and a null type throws and is caught
            // below.
            String type = basePeer.getStreamEngineType();
            String enc = "";
            String dec = "";
            String info = null;
            if (type.equals("zegoplus")) {
                VideoParameter.VideoCodecSupportedState enState = basePeer.getVideoHwEncSupportedState();
                if (enState != null) {
                    enc = codecSupportedStateToString(enState.h264State, enState.h265State);
                }
                VideoParameter.VideoCodecSupportedState deState = basePeer.getVideoHwDecSupportedState();
                if (deState != null) {
                    dec = codecSupportedStateToString(deState.h264State, deState.h265State);
                }
                info = MediaCodecUtils.getDebugInfo();
            } else if (type.equals("kax") || type.equals("zorro")) {
                enc = codecSupportedStateToString(MediaCodecUtils.getH264EncoderState(), MediaCodecUtils.getH265EncoderState());
                dec = codecSupportedStateToString(MediaCodecUtils.getH264DecoderState(), MediaCodecUtils.getH265DecoderState());
                info = MediaCodecUtils.getDebugInfo();
            }

            AMSLog.i(TAG, "onHwCodecSupportState streamType:" + type + " enc:" + enc + " dec:" + dec + " info:" + info);
            // A record is pushed when either side produced a string. Even a fully unknown state
            // yields "/", which is not empty.
            if (!enc.isEmpty() || !dec.isEmpty()) {
                keyValues.append("type", "video_hw_codec_supported");
                keyValues.append("msg", enc);
                keyValues.append("extr", dec);
                keyValues.append("extr3", info);
                pushRecord(keyValues);
            }
        } catch (Exception e) {
            AMSLog.e(TAG, "onHwCodecSupportState_exception:" + e.getMessage());
        }
    }

    /**
     * Maps 1 to yes, 0 to no and any other value to nothing. For example (1, 0) gives
     * "h264_yes/h265_no" and (2, -1) gives "/".
     */
    private String codecSupportedStateToString(int h264State, int h265State) {
        String type = "";
        if (h264State == 1) {
            type += "h264_yes";
        } else if (h264State == 0) {
            type += "h264_no";
        }
        type += "/";
        if (h265State == 1) {
            type += "h265_yes";
        } else if (h265State == 0) {
            type += "h265_no";
        }
        return type;
    }

    public void onSetupEncoder(String msg) {
        Log.d(TAG, "onSetupEncoder json:" + msg);
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "enc_format");
        keyValues.append("msg", msg);
        pushRecord(keyValues);
    }

    public void onSetupVideoBeautyEngine(int type, boolean result, Pair<Integer, String> errorInfo) {
        Log.d(TAG, "onSetupVideoBeautyEngine type:" + type);
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "beauty_sdk_type");
        keyValues.append("msg", type);
        // result is sent as 1 or 0 in code. An error pair such as (3, "x") is sent as "3-x" in
        // extr.
        keyValues.append("code", result ? 1L : 0L);
        if (errorInfo != null) {
            keyValues.append("extr", errorInfo.first + "-" + errorInfo.second);
        }
        pushRecord(keyValues);
    }

    public void onVideoEffectSetup(String msg) {
        Log.d(TAG, "onVideoEffectSetup json:" + msg);
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "video_effects");
        keyValues.append("msg", msg);
        pushRecord(keyValues);
    }

    public void onCameraPreview(int expectW, int expectH, int realW, int realH) {
        Log.d(TAG, "onCameraPreview expectWidth:" + expectW + " expectHeight:" + expectH + " realWidth:" + realW + " realHeight:" + realH);
        // A negative expected or real dimension skips the record.
        if (expectW < 0 || expectH < 0 || realW < 0 || realH < 0) {
            return;
        }
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "cameraResolution");
        keyValues.append("msg", expectW + "x" + expectH);
        keyValues.append("extr", realW + "x" + realH);
        pushRecord(keyValues);
    }

    /**
     * start restarts the timer. stop pushes the elapsed time and returns it. Any other msg returns
     * 0 and pushes nothing.
     */
    public long onSwitchStreamEngine(String msg, int liveScene) {
        long duration = 0;
        if (msg.equals(ACT_START)) {
            timerDelta.reset(TIMER_SWITCH_STREAM_ENGINE_START);
        } else if (msg.equals(ACT_STOP)) {
            duration = timerDelta.elapsed(TIMER_SWITCH_STREAM_ENGINE_START);
            KeyValues keyValues = new KeyValues();
            keyValues.append("type", "switchStreamEngine");
            keyValues.append("duration", duration);
            keyValues.append("live_scene", liveScene);
            pushRecord(keyValues);
        }
        return duration;
    }

    /**
     * Reported at most once per start: the slot is cleared after a positive duration. A stop with
     * no running timer returns 0.
     */
    public long onPkToFirstRemoteVideo(String msg, String streamUri) {
        long duration = 0;
        if (msg.equals(ACT_START)) {
            timerDelta.reset(TIMER_PK_PREPARE);
        } else if (msg.equals(ACT_STOP) && timerDelta.get(TIMER_PK_PREPARE) > 0) {
            duration = timerDelta.elapsed(TIMER_PK_PREPARE);
            if (duration > 0) {
                KeyValues keyValues = new KeyValues();
                keyValues.append("type", "preparePkToFirstRemoteVideo");
                keyValues.append("duration", duration);
                keyValues.append("code", streamUri);
                pushRecord(keyValues);
                timerDelta.clear(TIMER_PK_PREPARE);
            }
        }
        return duration;
    }

    /**
     * Reads the per-stream timer that onConnectTypeChanged started when it added the stream.
     * Clearing it afterwards means only the first remote video for that key is reported; a missing
     * key returns 0.
     */
    public long onConnectToFirstRemoteVideo(String uid) {
        long duration = 0;
        TimeDelta td = uidTimeDeltaMap.get(uid);
        if (td != null && td.get(TIMER_VIDEOCALL_START) > 0) {
            duration = td.elapsed(TIMER_VIDEOCALL_START);
            if (duration > 0) {
                KeyValues keyValues = new KeyValues();
                keyValues.append("type", "connectToFirstRemoteVideo");
                keyValues.append("duration", duration);
                keyValues.append("code", uid);
                pushRecord(keyValues);
                td.clear(TIMER_VIDEOCALL_START);
            }
        }
        return duration;
    }

    /**
     * The tracker records start times only; the render callbacks below turn them into records.
     */
    public void onFirstFrameRenderStart(String userId, boolean isVideoCall, String liveId, int connectType) {
        firstFrameRenderTracker.start(userId, isVideoCall, liveId, connectType);
    }

    public void onFirstFrameRenderStop(String userId) {
        firstFrameRenderTracker.clear(userId);
    }

    public void onFirstRemoteAudioRendered(String userId) {
        pushFirstFrameRenderEvent(firstFrameRenderTracker.completeAudio(userId));
    }

    public void onFirstRemoteVideoRendered(String userId) {
        pushFirstFrameRenderEvent(firstFrameRenderTracker.completeVideo(userId));
    }

    private void mainStreamerStart() {
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "mainStreamerStart");
        pushRecord(keyValues);

        // Removing before adding keeps a single registration even if this runs again.
        AMSDeviceMonitor.removeSystemInfoListener(appSystemInfoListener);
        AMSDeviceMonitor.addSystemInfoListener(appSystemInfoListener);
    }

    /**
     * A record is pushed for every msg. Only start carries the time since the last request;
     * request and any other value report 0.
     */
    public long onEnterRoom(String msg) {
        long duration = 0;
        if (msg.equals(ACT_REQUEST)) {
            timerDelta.reset(TIMER_ENTER_ROOM_START);
        } else if (msg.equals(ACT_START)) {
            duration = timerDelta.elapsed(TIMER_ENTER_ROOM_START);
        }

        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "enterRoom");
        keyValues.append("msg", msg);
        keyValues.append("duration", duration);
        pushRecord(keyValues);
        return duration;
    }

    public void onCodecAuthorize(int errorCode, int localStreamError) {
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "codecAuthorize");
        keyValues.append("msg", errorCode);
        keyValues.append("code", localStreamError);
        pushRecord(keyValues);
    }

    public void onConnected(BasePeerInterface basePeer) {
        if (!checkValid(basePeer)) {
            return;
        }

        long duration = 0;
        String type = "";
        // A positive connect slot means this session has already connected once, so the record is
        // reconnected with -1.
        if (this.timerDelta.get(TIMER_CONNECTED) > 0) {
            duration = -1L;
            type = "reconnected";
        } else {
            this.timerDelta.reset(TIMER_CONNECTED);
            duration = this.timerDelta.elapsed(TIMER_CREATE);
            type = "connected";
        }
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", type);
        // Reconnects (-1) and a zero first-connect time push the record without a duration.
        if (duration > 0) {
            keyValues.append("duration", duration);
        }
        pushRecord(keyValues);
        // Removing before posting keeps repeated connects from stacking extra copies of the loops.
        // The first QoS check runs 5 s later, and the first level check 1 s later.
        QosCollector.INSTANCE.removeCallbacks(checkQosRunnable);
        QosCollector.INSTANCE.removeCallbacks(audioLevelCheckRunnable);
        QosCollector.INSTANCE.postDelayed(checkQosRunnable, 5000L);
        QosCollector.INSTANCE.postDelayed(audioLevelCheckRunnable, AUDIO_LEVEL_CHECK_INTERVAL_MS);
    }

    public void onRemoteVideo(String streamUri) {
        // Reports time since the pk request each time remote video appears, but only while that
        // elapsed value is positive.
        long duration = this.timerDelta.elapsed(TIMER_PK_REQUEST);
        if (duration > 0) {
            KeyValues keyValues = new KeyValues();
            keyValues.append("type", "pk");
            keyValues.append("msg", "render");
            keyValues.append("code", streamUri);
            keyValues.append("duration", duration);
            pushRecord(keyValues);
        }
    }

    public void onError(BasePeerInterface basePeer, int localErrorCode) {
        if (!checkValid(basePeer)) {
            return;
        }
        KeyValues keyValues = new KeyValues();
        // Errors before any connect are recorded as connect_failed.
        if (this.timerDelta.get(TIMER_CONNECTED) <= 0) {
            keyValues.append("type", "connect_failed");
        } else {
            keyValues.append("type", "error");
        }
        keyValues.append("code", localErrorCode);
        pushRecord(keyValues);
    }

    public void onLiveInterrupt(BasePeerInterface basePeer, int interruptCode) {
        if (!checkValid(basePeer)) {
            return;
        }
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "liveInterrupt");
        keyValues.append("code", interruptCode);
        pushRecord(keyValues);
    }

    public void onSingVocalLoudness(String loudness) {
        if (!TextUtils.isEmpty(loudness)) {
            KeyValues keyValues = new KeyValues();
            keyValues.append("type", "live_sing_vocal_loudness");
            keyValues.append("msg", loudness);
            pushRecord(keyValues);
        }
    }

    public void onConnectTypeChanged(BasePeerInterface basePeer, int connectType, String streamUri, boolean needTrack, boolean isAdd, int streamCount) {
        if (!checkValid(basePeer)) {
            return;
        }

        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "video_call");
        keyValues.append("code", streamUri);

        // A streamCount above 1 starts the streamer-connect timer once and tags the record start.
        // Exactly 1 stops it, with the elapsed time and a scene_id of userId_currentMillis. A
        // count of 0 or less pushes the record with no msg.
        if (streamCount > 1) {
            if (this.timerDelta.get(TIMER_STREAMER_CONNECT) <= 0) {
                this.timerDelta.reset(TIMER_STREAMER_CONNECT);
                keyValues.append("msg", "start");
            }
            AMSLog.i(TAG, "onStreamerConnect_start streamerSize:" + streamCount);
        } else if (streamCount == 1) {
            long elapsed = this.timerDelta.elapsed(TIMER_STREAMER_CONNECT);
            this.timerDelta.clear(TIMER_STREAMER_CONNECT);
            keyValues.append("msg", "stop");
            keyValues.append("duration", elapsed);
            keyValues.append("scene_id", basePeer.getUserId() + "_" + System.currentTimeMillis());
            AMSLog.i(TAG, "onStreamerConnect_stop duration:" + (elapsed / 1000) + "s");
        }
        pushRecord(keyValues);

        // Adding restarts a per-stream timer, reusing any existing TimeDelta for that streamUri.
        // Removing drops it, so onConnectToFirstRemoteVideo then reports nothing for it.
        if (needTrack) {
            if (isAdd) {
                TimeDelta timeDelta = uidTimeDeltaMap.get(streamUri);
                if (timeDelta == null) {
                    timeDelta = new TimeDelta();
                }
                timeDelta.reset(TIMER_VIDEOCALL_START);
                uidTimeDeltaMap.put(streamUri, timeDelta);
            } else {
                uidTimeDeltaMap.remove(streamUri);
            }
        }

        // connectType drives the session call timers. 1 and 2 start video or audio if idle; 3
        // moves from audio to video; 4 and 5 end video or audio; 6 moves from video to audio. For
        // example, an audio segment with elapsed 40000 followed by type 3 adds 40000 to
        // audioCallDuration and starts video.
        switch (connectType) {
            case 1:
                if (this.timerDelta.get(TIMER_VIDEOCALL_START) <= 0) {
                    this.timerDelta.reset(TIMER_VIDEOCALL_START);
                }
                break;
            case 2:
                if (this.timerDelta.get(TIMER_AUDIOCALL_START) <= 0) {
                    this.timerDelta.reset(TIMER_AUDIOCALL_START);
                }
                break;
            case 3:
                this.audioCallDuration += this.timerDelta.elapsed(TIMER_AUDIOCALL_START);
                this.timerDelta.clear(TIMER_AUDIOCALL_START);
                if (this.timerDelta.get(TIMER_VIDEOCALL_START) <= 0) {
                    this.timerDelta.reset(TIMER_VIDEOCALL_START);
                }
                break;
            case 4:
                this.videoCallDuration += this.timerDelta.elapsed(TIMER_VIDEOCALL_START);
                this.timerDelta.clear(TIMER_VIDEOCALL_START);
                break;
            case 5:
                this.audioCallDuration += this.timerDelta.elapsed(TIMER_AUDIOCALL_START);
                this.timerDelta.clear(TIMER_AUDIOCALL_START);
                break;
            case 6:
                this.videoCallDuration += this.timerDelta.elapsed(TIMER_VIDEOCALL_START);
                this.timerDelta.clear(TIMER_VIDEOCALL_START);
                if (this.timerDelta.get(TIMER_AUDIOCALL_START) <= 0) {
                    this.timerDelta.reset(TIMER_AUDIOCALL_START);
                }
                break;
            default:
                break;
        }
    }

    public void onPK(BasePeerInterface basePeer, String msg, String streamUri) {
        if (!checkValid(basePeer)) {
            return;
        }

        // request restarts the pk flow. Any other msg is dropped while no request is running, so
        // start or stop without a request records nothing.
        if (msg.equals(ACT_REQUEST)) {
            this.timerDelta.reset(TIMER_PK_REQUEST);
        } else {
            if (this.timerDelta.get(TIMER_PK_REQUEST) <= 0) {
                return;
            }
        }

        // Only start begins the timer whose elapsed time later feeds pkDuration.
        if (msg.equals(ACT_START)) {
            AMSLog.i(TAG, "onPk_start");
            this.timerDelta.reset(TIMER_PK_START);
        }

        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "pk");
        keyValues.append("msg", msg);
        keyValues.append("code", streamUri);

        // stop reports the time since the request, adds the time since start to pkDuration, and
        // clears both slots, so the next pk needs a new request.
        if (msg.equals(ACT_STOP)) {
            long elapsed = this.timerDelta.elapsed(TIMER_PK_REQUEST);
            keyValues.append("duration", elapsed);
            keyValues.append("scene_id", basePeer.getUserId() + "_" + System.currentTimeMillis());
            AMSLog.i(TAG, "onPk_stop duration:" + (elapsed / 1000) + "s");
            this.pkDuration += this.timerDelta.elapsed(TIMER_PK_START);
            this.timerDelta.clear(TIMER_PK_REQUEST);
            this.timerDelta.clear(TIMER_PK_START);
        }
        pushRecord(keyValues);
    }

    public void onMultiPkStats(BasePeerInterface basePeer, int localPkStatsCode, int localPkStatsExtra) {
        if (!checkValid(basePeer)) {
            return;
        }
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "pk_stats");
        keyValues.append("code", localPkStatsCode);
        keyValues.append("extr", localPkStatsExtra);
        pushRecord(keyValues);

        // The record is logged only in debug builds of the logger.
        if (AMSLog.isDebug()) {
            AMSLog.d(TAG, "onMultiPkStats:" + keyValues);
        }
    }

    public void onForegroundChange(boolean isEnter) {
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "gotoBackground");
        // code is 1 when isEnter is true and 0 otherwise.
        keyValues.append("code", isEnter ? 1L : 0L);
        pushRecord(keyValues);
    }

    public void onHeadSetChanged(boolean isPlugin, int type) {

    }
    /**
     * 推流结束时，清除对应的音频等级缓存
     */
    public void onStreamerDisconnected(String userId) {
        Log.d(TAG, "onStreamerDisconnected: " + Thread.currentThread());
        // Empty ids are ignored. The level cleanup is posted to QosCollector.INSTANCE, while the
        // tracker entry is cleared immediately.
        if (!TextUtils.isEmpty(userId)) {
            // 清除该用户相关的音频等级数据，避免内存泄漏和避免让后续使用缓存导致上报旧数据
            removeAudioLevelQosByUserId(userId);
            firstFrameRenderTracker.clear(userId);
        }
    }

    public void onUserSpeakingIndication(String userId, boolean isVoiceActive, int soundLevel) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // Map updates run in a task posted to QosCollector.INSTANCE, the queue that also runs the
        // level check. Each user keeps its last 5 levels, so [1,2,3,4,5] plus 6 becomes
        // [2,3,4,5,6].
        QosCollector.INSTANCE.post(() -> {
            if (audioLevelQosMap.containsKey(userId)) {
                List<Integer> audioLevelList = audioLevelQosMap.get(userId);
                // A key mapped to null is removed and this sample is dropped. The next sample for
                // that user then creates a new list.
                if (audioLevelList == null) {
                    audioLevelQosMap.remove(userId);
                    return;
                }
                if (audioLevelList.size() >= AUDIO_LEVEL_STABLE_THRESHOLD) {
                    audioLevelList.remove(0);
                    audioLevelList.add(soundLevel);
                } else {
                    audioLevelList.add(soundLevel);
                }
            } else {
                List<Integer> audioLevelList = new LinkedList<>();
                audioLevelList.add(soundLevel);
                audioLevelQosMap.put(userId, audioLevelList);
            }
        });
    }

    /**
     * 删除某个用户的audioLevelList
     */
    private void removeAudioLevelQosByUserId(String userId) {
        // Also clears the detection counters, so a returning user starts a fresh unchanged-level
        // count.
        QosCollector.INSTANCE.post(() -> {
            if (audioLevelQosMap.containsKey(userId)) {
                List<Integer> audioLevelList = audioLevelQosMap.get(userId);
                if (audioLevelList != null) {
                    audioLevelList.clear();
                }
            }
            audioLevelQosMap.remove(userId);
            // 同时清理检测相关的缓存
            audioLevelLastValueMap.remove(userId);
            audioLevelUnchangedCountMap.remove(userId);
        });
    }
    /**
     * 清理 audioLevelQosMap 中的所有内存
     */
    private void cleanupAudioLevelQosMap() {
        // 清理所有 List 中的数据并清空 Map
        Iterator<Map.Entry<String, List<Integer>>> entries = audioLevelQosMap.entrySet().iterator();
        // Clears each list before removing its entry, then clears the map itself.
        while (entries.hasNext()) {
            Map.Entry<String, List<Integer>> entry = entries.next();
            List<Integer> audioLevelList = entry.getValue();
            if (audioLevelList != null) {
                audioLevelList.clear();
            }
            entries.remove();
        }
        // 清空 Map
        audioLevelQosMap.clear();
    }

    /**
     * 定时检查 audioLevelQosMap 中的值，如果某个 list 中的 data 最新值和前面至少连续5个相同，则清空该 list 然后重新 add 0
     */
    private final Runnable audioLevelCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every second until onCreate, onConnected or release removes it.
            checkAudioLevelAndClear();
            QosCollector.INSTANCE.postDelayed(audioLevelCheckRunnable, AUDIO_LEVEL_CHECK_INTERVAL_MS);
        }
    };

    /**
     * 检查 audioLevelQosMap 并执行清空逻辑
     */
    private void checkAudioLevelAndClear() {
        // Nothing is tracked until some user has reported a level.
        if (audioLevelQosMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, List<Integer>> entry : audioLevelQosMap.entrySet()) {
            String userId = entry.getKey();
            if (TextUtils.isEmpty(userId)) {
                continue;
            }

            List<Integer> audioLevelList = entry.getValue();
            // A null or empty list counts as level 0.
            int currentValue = 0;
            if (audioLevelList != null && !audioLevelList.isEmpty()) {
                currentValue = audioLevelList.get(audioLevelList.size() - 1);
            }

            // Compares the newest level between checks, not between samples. With a steady level
            // 7, the first check stores 7 with count 1, the next four checks raise the count to 5,
            // and the list becomes [0] with last value 0 and count 0.
            Integer lastValue = audioLevelLastValueMap.get(userId);
            if (lastValue != null && lastValue == currentValue) {
                // 值相同，累加计数
                Integer count = audioLevelUnchangedCountMap.get(userId);
                int unchangedCount = (count != null ? count : 0) + 1;
                audioLevelUnchangedCountMap.put(userId, unchangedCount);

                // 如果连续5次相同，则清空并重新添加 0
                if (unchangedCount >= AUDIO_LEVEL_STABLE_THRESHOLD) {
                    // A null list is replaced so that the reset always leaves exactly [0].
                    if (audioLevelList == null) {
                        audioLevelList = new LinkedList<>();
                        audioLevelQosMap.put(userId, audioLevelList);
                    }
                    audioLevelList.clear();
                    audioLevelList.add(0);

                    // 重置状态
                    audioLevelLastValueMap.put(userId, 0);
                    audioLevelUnchangedCountMap.put(userId, 0);
                }
            } else {
                // 值不同，更新最后一个值并重置计数
                audioLevelLastValueMap.put(userId, currentValue);
                audioLevelUnchangedCountMap.put(userId, 1);
            }
        }
    }

    public void onRemoteAudioQuality(String uid, int audioLevel,
                                     int bitrate, float lostRate,
                                     int rtt, int e2eDelayMs,
                                     int totalFreezeTime, int freezeRate,
                                     int freezeCount, int localStreamError) {
        // audioLevel is not copied into the sample; levels come from audioLevelQosMap in checkQos
        // instead.
        QosStats qos = new QosStats("audio_remote");
        qos.userId = uid;
        qos.netBr = bitrate;
        qos.delay = rtt;
        qos.dropRate = lostRate;
        qos.e2eDelayMs = e2eDelayMs;
        qos.totalFrozenTimeMs = totalFreezeTime;
        qos.frozenRate = freezeRate;
        qos.frozenCounts = freezeCount;

        // extr is 1 for error codes 0 or 1 and 2 for any other value.
        qos.extr = (localStreamError == 0 || localStreamError == 1) ? 1 : 2;

        // When a 51st sample arrives the whole list is emptied rather than trimmed, so samples
        // gathered since the last check are lost.
        QosCollector.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                remoteAudioQosList.add(qos);
                if (remoteAudioQosList.size() > 50) {
                    remoteAudioQosList.clear();
                }
            }
        });
    }

    public void onLocalAudioQuality(int enBr, float lostRate, int rtt) {
        // Overwrites the sample on the calling thread. Setting netBr to 0 or more arms the next
        // local audio report.
        localAudioQos.netBr = enBr;
        localAudioQos.dropRate = lostRate;
        localAudioQos.delay = rtt;
    }

    public void onRemoteVideoQuality(String uid,
                                     int bitrate, float lostRate,
                                     int framerate,
                                     int freezeTime, int freezeRate,
                                     int freezeCount, int delayMs) {
        // Delegates with a null scene, which checkQos leaves out of the record.
        onRemoteVideoQuality(uid, bitrate, lostRate, framerate, freezeTime, freezeRate, freezeCount, delayMs, null);
    }

    public void onRemoteVideoQuality(String uid,
                                     int bitrate, float lostRate,
                                     int framerate,
                                     int freezeTime, int freezeRate,
                                     int freezeCount, int delayMs,
                                     String opt) {
        QosStats qos = new QosStats("video_remote");
        qos.userId = uid;
        qos.netBr = bitrate;
        qos.dropRate = lostRate;
        qos.fps = framerate;
        qos.totalFrozenTimeMs = freezeTime;
        qos.frozenRate = freezeRate;
        qos.frozenCounts = freezeCount;
        qos.e2eDelayMs = delayMs;
        qos.scene = opt;

        QosCollector.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                remoteVideoQosList.add(qos);
                if (remoteVideoQosList.size() > 50) {
                    remoteVideoQosList.clear();
                }
            }
        });
    }

    public void onLocalVideoQuality(int width, int height, int bitrate, float lostRate, int framerate,
                                    int dataBitRate,
                                    int expectedBitRate, int expectedFramerate, int levelIndex,
                                    float inCaptureFramerate, float outCapFramerate, int renderMode,
                                    float encodeFramerate, String extra, int extr2) {
        // Overwrites the local video sample in place. Its capture, render and encode fps are
        // zeroed after each report, so a check with no update reports 0 for them.
        localVideoQos.width = width;
        localVideoQos.height = height;
        localVideoQos.encFps = encodeFramerate;
        localVideoQos.scene = extra;
        localVideoQos.dropRate = lostRate;
        localVideoQos.netBr = bitrate;
        localVideoQos.fps = framerate;
        localVideoQos.dataBr = dataBitRate;
        localVideoQos.expectBr = expectedBitRate;
        localVideoQos.expectFps = expectedFramerate;
        localVideoQos.recordFps = inCaptureFramerate;
        localVideoQos.renderFps = outCapFramerate;
        localVideoQos.quality = levelIndex;
        localVideoQos.extr = renderMode;
        localVideoQos.encType = extr2;
    }

    public void resetLocalQos() {
        localVideoQos.reset();
        localAudioQos.reset();
    }

    public void onLocalAudioRecordBr(int recordStreamBitRate) {
        // recordBr is set back to -1 after each local audio report.
        localAudioQos.recordBr = recordStreamBitRate;
    }

    public void onHeadsetEvent(HeadsetStats stats) {
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "headsetEvent");
        // stats must not be null.
        keyValues.append("code", stats.getHeadsetType());
        keyValues.append("extr", stats.getWiredHeadsetPlugCount());
        keyValues.append("extr2", stats.getBluetoothHeadsetPlugCount());
        pushRecord(keyValues);
    }

    public void onEnableEarBack(boolean enable) {
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "enableEarBack");
        keyValues.append("code", enable ? 1L : 0L);
        pushRecord(keyValues);
    }

    public void onCameraFilter(int beautyIndex, int filterIndex) {
        // Each index is pushed only when it differs from the stored one, which is then updated, so
        // one call can push both records.
        if (beautyIndex != this.beautyIndex) {
            this.beautyIndex = beautyIndex;
            KeyValues keyValues = new KeyValues();
            keyValues.append("type", "cameraBeautyIndex");
            keyValues.append("code", beautyIndex);
            pushRecord(keyValues);
        }
        if (filterIndex != this.filterIndex) {
            this.filterIndex = filterIndex;
            KeyValues keyValues = new KeyValues();
            keyValues.append("type", "cameraFilterIndex");
            keyValues.append("code", filterIndex);
            pushRecord(keyValues);
        }
    }

    public void onZegoSignalEvent(int errorCode) {
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "zegoSignalEvent");
        keyValues.append("code", errorCode);
        pushRecord(keyValues);
    }

    public void onZegoMediaEvent(int errorCode) {
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "zegoMediaEvent");
        keyValues.append("code", errorCode);
        pushRecord(keyValues);
    }

    private void reportEndStatistics() {
        // Skipped until an onCreate has started TIMER_CREATE. Otherwise it pushes the cumulative
        // durations labelled end.
        if (this.timerDelta.get(TIMER_CREATE) <= 0) {
            return;
        }
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "end");
        appendStatistics(keyValues);
        pushRecord(keyValues);
    }

    /**
     * Invoked by the device monitor after mainStreamerStart registers the listener; the received
     * map is expanded into one record.
     */
    private void onAppSystemMonitor(Map<String, Object> info) {
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "onAppSystemMonitor");
        keyValues.appendExpandInfo(info);
        pushRecord(keyValues);
        if (AMSLog.isDebug()) {
            AMSLog.d(TAG, "onAppSystemMonitor_kv:" + keyValues);
        }
    }

    public void release() {
        AMSDeviceMonitor.removeSystemInfoListener(appSystemInfoListener);
        // The final ping and the release record are pushed before the bucket is closed; after that
        // pushRecord only logs.
        sendPing();
        long duration = this.timerDelta.elapsed(TIMER_FIRST_CREATE);
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "release");
        keyValues.append("duration", duration);
        pushRecord(keyValues);

        if (this.bucket != null) {
            this.bucket.close();
            this.bucket = null;
        }
        QosCollector.INSTANCE.removeCallbacks(pingRunnable);
        QosCollector.INSTANCE.removeCallbacks(checkQosRunnable);
        QosCollector.INSTANCE.removeCallbacks(audioLevelCheckRunnable);
        QosCollector.INSTANCE.removeCallbacksAndMessages();
        this.basePeer = null;
        // Clearing the first-create slot stops sendPing and lets the next onCreate start a fresh
        // lifecycle.
        this.timerDelta.clear(TIMER_FIRST_CREATE);
        this.uidTimeDeltaMap.clear();
        this.firstFrameRenderTracker.clearAll();

        // Level caches are cleared directly here rather than through a posted task.
        cleanupAudioLevelQosMap();
        this.audioLevelLastValueMap.clear();
        this.audioLevelUnchangedCountMap.clear();
    }

    private Runnable checkQosRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop stops rescheduling once basePeer is null after release, or its peer has
            // been collected.
            if (basePeer != null && basePeer.get() != null) {
                BasePeerInterface basePeer = StatisticsMainStreamer.this.basePeer.get();
                checkQos(basePeer);
                QosCollector.INSTANCE.postDelayed(checkQosRunnable, 5000);
            }
        }
    };

    private void checkQos(BasePeerInterface basePeer) {
        if (basePeer == null) {
            return;
        }
        // A netBr of 0 or more means a local audio sample arrived since the last report. Setting
        // netBr and recordBr to -1 after the push stops the same sample from being reported again.
        if (this.localAudioQos.netBr >= 0) {
            String localUserId = basePeer.getUserId();

            KeyValues keyValues = new KeyValues();
            keyValues.append("type", this.localAudioQos.type);
            keyValues.append("code", localUserId);

            // 本地语音质量avgSoundLevel
            if (!audioLevelQosMap.isEmpty()) {
                // extr3 carries the newest level recorded for the local user's id, if there is
                // one.
                List<Integer> audioLevelList = audioLevelQosMap.get(localUserId);
                if (audioLevelList != null && !audioLevelList.isEmpty()) {
                    Integer localSoundLevel = audioLevelList.get(audioLevelList.size() - 1);
                    if (localSoundLevel != null) {
                        int localAudioLevel = localSoundLevel;
                        Log.d(TAG, "checkQos local audio level:" + localAudioLevel + " userId:" + localUserId);
                        keyValues.append("extr3", localAudioLevel);
                    }
                }
            }

            keyValues.appendQosLocalAudio(this.localAudioQos);
            pushRecord(keyValues);
            this.localAudioQos.netBr = -1;
            this.localAudioQos.recordBr = -1;
        }

        // The size is captured once and also used for the level pairing below.
        int remoteAudioQosListSize = this.remoteAudioQosList.size();
        // 联播场景qos
        if (remoteAudioQosListSize > 0) {
            for (int i = 0; i < remoteAudioQosListSize; ++i) {
                KeyValues keyValues = new KeyValues();
                String userId = this.remoteAudioQosList.get(i).userId;

                keyValues.append("type", this.remoteAudioQosList.get(i).type);
                keyValues.append("code", userId);

                keyValues.append("extr", this.remoteAudioQosList.get(i).extr);

                // 远端语音质量avgSoundLevel
                if (!audioLevelQosMap.isEmpty()) {
                    List<Integer> audioLevelList = audioLevelQosMap.get(userId);
                    if (audioLevelList != null && !audioLevelList.isEmpty()) {
                        // Levels and samples are paired from the end. With 5 levels and 3 samples,
                        // i = 0, 1, 2 read indices 2, 3, 4. With 2 levels and 3 samples they read
                        // 0, 1, then the last one, 1.
                        Integer remoteSoundLevel;

                        // 处理userId相同，但是remoteAudioQosList和audioLevelList中的数量不同的情况
                        // 根据远端列表的索引和总数，从末尾向前对应获取音频等级
                        if (audioLevelList.size() >= remoteAudioQosListSize) {
                            // 从 audioLevelList 的末尾向前获取对应的值
                            int startIndex = audioLevelList.size() - remoteAudioQosListSize + i;
                            remoteSoundLevel = audioLevelList.get(startIndex);
                        } else if (i < audioLevelList.size()) {
                            // 如果远端列表数量大于等级列表，直接使用当前索引
                            remoteSoundLevel = audioLevelList.get(i);
                        } else {
                            // 如果索引超出范围，使用最后一个值
                            remoteSoundLevel = audioLevelList.get(audioLevelList.size() - 1);
                        }

                        if (remoteSoundLevel != null) {
                            int remoteAudioLevel = remoteSoundLevel;
                            Log.d(TAG, "checkQos remote audio level:" + remoteAudioLevel + " userId:" + userId);
                            keyValues.append("extr3", remoteAudioLevel);
                        }
                    }
                }

                keyValues.appendQos(this.remoteAudioQosList.get(i));
                keyValues.append("frozen_duration", this.remoteAudioQosList.get(i).totalFrozenTimeMs);
                keyValues.append("frozen_count", this.remoteAudioQosList.get(i).frozenCounts);
                pushRecord(keyValues);
            }
            // Emptied after reporting so each remote sample is sent once.
            this.remoteAudioQosList.clear();
        }

        // Local video is reported on every check, even with no fresh sample.
        QosStats localVideoQos = this.localVideoQos;
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", localVideoQos.type);
        keyValues.append("extr2", localVideoQos.encType);
        keyValues.appendQosLocalVideo(localVideoQos);
        if (!TextUtils.isEmpty(localVideoQos.scene)) {
            keyValues.append("scene", localVideoQos.scene);
        }
        pushRecord(keyValues);
        // Zeroed so that stale fps values are not repeated if no update arrives before the next
        // check.
        localVideoQos.recordFps = 0.f;
        localVideoQos.renderFps = 0.f;
        localVideoQos.encFps = 0.f;

        if (this.remoteVideoQosList.size() > 0) {
            for (int i = 0; i < this.remoteVideoQosList.size(); ++i) {
                KeyValues keyValues2 = new KeyValues();
                keyValues2.append("type", this.remoteVideoQosList.get(i).type);
                keyValues2.append("code", this.remoteVideoQosList.get(i).userId);
                keyValues2.appendQos(this.remoteVideoQosList.get(i));

                if (!TextUtils.isEmpty(this.remoteVideoQosList.get(i).scene)) {
                    keyValues2.append("scene", this.remoteVideoQosList.get(i).scene);
                }
                keyValues2.append("frozen_duration", this.remoteVideoQosList.get(i).totalFrozenTimeMs);
                keyValues2.append("frozen_count", this.remoteVideoQosList.get(i).frozenCounts);
                pushRecord(keyValues2);
            }
            // Emptied after reporting so each remote video sample is sent once.
            this.remoteVideoQosList.clear();
        }
    }

    private void appendStatistics(KeyValues keyValues) {
        long duration = this.timerDelta.elapsed(TIMER_FIRST_CREATE);
        long connectDuration = this.timerDelta.elapsed(TIMER_CONNECTED);
        // Running segments are added to the finished totals, and a negative elapsed value counts
        // as 0. For example, pkDuration 60000 with a pk started 5000 ago gives 65000.
        long pkDuration = this.pkDuration + Math.max(this.timerDelta.elapsed(TIMER_PK_START), 0);
        long videoCallDuration = this.videoCallDuration + Math.max(this.timerDelta.elapsed(TIMER_VIDEOCALL_START), 0);
        long audioCallDuration = this.audioCallDuration + Math.max(this.timerDelta.elapsed(TIMER_AUDIOCALL_START), 0);
        // duration is the time since the first connect; live_duration is the time since the first
        // create.
        keyValues.append("duration", connectDuration);
        keyValues.append("live_duration", duration);
        keyValues.append("pk_duration", pkDuration);
        keyValues.append("videocall_duration", videoCallDuration);
        keyValues.append("audiocall_duration", audioCallDuration);
    }

    Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            sendPing();
            // Repeats every 30 s until release removes it.
            QosCollector.INSTANCE.postDelayed(pingRunnable, 1000 * 30);
        }
    };

    private void sendPing() {
        // Pings are sent only between the first onCreate and release.
        if (this.timerDelta.get(TIMER_FIRST_CREATE) <= 0) {
            return;
        }
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", "ping");
        appendStatistics(keyValues);
        pushRecord(keyValues);
    }

    private void createBucket(BasePeerInterface basePeerInterface) {
        // Only one bucket is open at a time, so the old one is closed first.
        if (this.bucket != null) {
            this.bucket.close();
            this.bucket = null;
        }

        // Ids are parsed to long with KeyValues.string2Long. A null parameter or peer gives 0, and
        // liveId is written only when nonzero.
        long liveIdValue = this.streamerStreamEngineParameter == null ? 0L : KeyValues.string2Long(this.streamerStreamEngineParameter.mixedStreamId);
        long userIdValue = basePeerInterface == null ? 0L : KeyValues.string2Long(basePeerInterface.getUserId());
        KeyValues keyValues = new KeyValues();
        // A null country code is written as unknown.
        String countryCode = StreamContext.getInstance().getCountryCode();
        if (countryCode == null) {
            countryCode = "unknown";
        }
        keyValues.appendUserInfo(userIdValue, countryCode);
        // session_id is userId_currentMillis, so each rebuilt bucket gets a new one.
        keyValues.append("session_id", userIdValue + "_" + System.currentTimeMillis());

        if (liveIdValue != 0) {
            keyValues.append("liveId", liveIdValue);
        }
        if (this.streamerStreamEngineParameter != null) {
            // enable_rtc is 1 only when enableConnect equals 2.
            keyValues.append("enable_rtc", this.streamerStreamEngineParameter.enableConnect == 2 ? 1L : 0L);
            keyValues.append("enable_rtn", this.streamerStreamEngineParameter.rtn ? 1L : 0L);
            keyValues.append("rtc_type", this.streamerStreamEngineParameter.connectEngineType);
        }

        keyValues.append("sdk_ver", basePeerInterface == null ? "unknown" : basePeerInterface.getStreamEngineSDKVersion());
        keyValues.append("sdk_type", basePeerInterface == null ? "unknown" : basePeerInterface.getStreamEngineType());
        keyValues.append("m_conn", this.mediaUri);

        keyValues.appendSystemInfo();
        keyValues.appendExpandInfo(this.infos);
        if (!TextUtils.isEmpty(this.qtag)) {
            keyValues.append("qtag", this.qtag);
        }

        if (this.streamerStreamEngineParameter != null) {
            // Uses the HD size when vidHdAvailable is set and the normal size otherwise, written
            // as width*height, such as 1280*720.
            if (this.streamerStreamEngineParameter.videoParameter.vidHdAvailable) {
                keyValues.append("live_resolution", this.streamerStreamEngineParameter.videoParameter.vidHdWidth + "*" + this.streamerStreamEngineParameter.videoParameter.vidHdHeight);
            } else {
                keyValues.append("live_resolution", this.streamerStreamEngineParameter.videoParameter.width + "*" + this.streamerStreamEngineParameter.videoParameter.height);
            }

            // A null or empty push URL is written as none.
            keyValues.append("cdn", TextUtils.isEmpty(this.streamerStreamEngineParameter.pushUrl) ? "none" : this.streamerStreamEngineParameter.pushUrl);
            keyValues.append("bitrate_mode", streamerStreamEngineParameter.videoParameter.encBitrateMode);
            keyValues.append("encode_mode", streamerStreamEngineParameter.videoParameter.encStrategy);
        } else {
            keyValues.append("live_resolution", "0*0");
        }
        // The header is passed as the serialized string of these key/values.
        this.bucket = QosCollector.createBucket("qos/live/publish", keyValues.toString());
    }

    private void pushRecord(KeyValues keyValues) {
        if (this.bucket == null) {
            AMSLog.i(TAG, "ignore, " + keyValues.toString());
            return;
        }
        // Runtime info is appended only to records that are actually pushed.
        keyValues.appendRuntimeInfo();
        this.bucket.push(keyValues);
    }

    private void pushFirstFrameRenderEvent(FirstFrameRenderTracker.Event event) {
        // Null events from the tracker, meaning no pending start or an empty id, push nothing.
        if (event == null || event.durationMs < 0) {
            return;
        }
        KeyValues keyValues = new KeyValues();
        keyValues.append("type", event.type);
        keyValues.append("code", event.userId);
        keyValues.append("duration", event.durationMs);
        if (!TextUtils.isEmpty(event.scene)) {
            keyValues.append("scene", event.scene);
        }
        keyValues.append("extr", event.scenario);
        pushRecord(keyValues);
    }

    /**
     * Its synchronized methods record one start per user for audio and, for video calls, for
     * video. The first matching render callback turns that start into an Event.
     */
    static class FirstFrameRenderTracker {
        static final String TYPE_AUDIO_RENDER = "audio_render";
        static final String TYPE_VIDEO_RENDER = "video_render";

        /**
         * The time source can be injected. The default uses System.nanoTime converted to
         * milliseconds, which does not jump with wall-clock changes.
         */
        interface Clock {
            long nowMs();
        }

        static class Event {
            final String type;
            final String userId;
            final long durationMs;
            final String scene;
            final int scenario;

            Event(String type, String userId, long durationMs, String scene, int scenario) {
                this.type = type;
                this.userId = userId;
                this.durationMs = durationMs;
                this.scene = scene;
                this.scenario = scenario;
            }
        }

        private static class StartInfo {
            final long startMs;
            final String scene;
            final int scenario;

            StartInfo(long startMs, String scene, int scenario) {
                this.startMs = startMs;
                this.scene = scene;
                this.scenario = scenario;
            }
        }

        private final Clock clock;
        private final Map<String, StartInfo> audioStarts = new HashMap<>();
        private final Map<String, StartInfo> videoStarts = new HashMap<>();

        FirstFrameRenderTracker() {
            // Default clock: nanoseconds divided by 1_000_000, so 2_500_000_000 ns becomes 2500
            // ms.
            this(() -> System.nanoTime() / 1_000_000L);
        }

        FirstFrameRenderTracker(Clock clock) {
            this.clock = clock;
        }

        /**
         * A new start for the same user replaces any pending one. Both maps hold the same
         * StartInfo, so audio and video are timed from the same instant.
         */
        synchronized void start(String userId, boolean isVideoCall, String liveId, int connectType) {
            if (isEmpty(userId)) {
                return;
            }
            long now = clock.nowMs();
            StartInfo info = new StartInfo(now, liveId, connectType);
            audioStarts.put(userId, info);
            if (isVideoCall) {
                videoStarts.put(userId, info);
            }
        }

        synchronized Event completeAudio(String userId) {
            return complete(audioStarts, TYPE_AUDIO_RENDER, userId);
        }

        synchronized Event completeVideo(String userId) {
            return complete(videoStarts, TYPE_VIDEO_RENDER, userId);
        }

        synchronized void clear(String userId) {
            if (isEmpty(userId)) {
                return;
            }
            audioStarts.remove(userId);
            videoStarts.remove(userId);
        }

        synchronized void clearAll() {
            audioStarts.clear();
            videoStarts.clear();
        }

        /**
         * Removing the entry makes completion one-shot: a second render callback for the user
         * returns null until start runs again. Negative durations are clamped to 0.
         */
        private Event complete(Map<String, StartInfo> startMap, String type, String userId) {
            if (isEmpty(userId)) {
                return null;
            }
            StartInfo info = startMap.remove(userId);
            if (info == null) {
                return null;
            }
            long duration = clock.nowMs() - info.startMs;
            if (duration < 0) {
                duration = 0;
            }
            return new Event(type, userId, duration, info.scene, info.scenario);
        }

        private boolean isEmpty(String value) {
            return value == null || value.length() == 0;
        }
    }

    /**
     * Accepts only the exact peer object bound by onCreate, compared by reference. A released,
     * collected or different peer makes callers return without recording.
     */
    private boolean checkValid(BasePeerInterface basePeer) {
        if (this.basePeer == null || this.basePeer.get() == null) {
            AMSLog.d(TAG, "checkValid false !!!!");
            return false;
        } else if (this.basePeer.get() != basePeer) {
            AMSLog.d(TAG, "checkValid false !!!!");
            return false;
        }
        return true;
    }
}
