/*
 * Collects live-stream quality statistics for a viewer who may switch to a call participant and
 * back, turning callbacks into key/value records pushed into QosCollector buckets. A session
 * starts in createViewerTrack or onViewerRequestPlay when sessionChanged reports a new live id or
 * url; createSession then ends the previous Viewer and SecondaryStreamer and creates or relabels
 * the shared viewer bucket. Viewer reports render, buffering, pause and error timing into that
 * bucket, while SecondaryStreamer, created by onChangeToStreamer, writes participant records into
 * its own bucket until onChangeToViewer or release ends it. Runnables posted on QosCollector send
 * pings every 30 seconds, flush queued remote audio and video QoS every 5 seconds, and age
 * per-user audio-level windows every second. release ends everything, pushes a closing record,
 * closes the bucket and resets state so sessionChanged treats the next url as new.
 */
package com.jalbetec.statistics;

import android.text.TextUtils;
import android.util.Log;

import com.jalbetec.log.AMSLog;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.qos.AMSDeviceMonitor;
import com.jalbetec.qos.KeyValues;
import com.jalbetec.qos.QosCollector;
import com.jalbetec.qos.QosStats;
import com.jalbetec.qos.TimeDelta;
import com.jalbetec.utils.StreamContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsLiveViewer {
    public static final String TAG = "StatisticsLiveViewer";
    public  static StatisticsLiveViewer INSTANCE = new StatisticsLiveViewer();
    static final String ROLE_CHANGE = "role_change";
    /**
     * Supplies the live id and the main streamer uid and country read by sessionChanged, the
     * headers and frozen info; replaced by setStatisticsUserParams and reset by release.
     */
    private StatisticsUserParams statisticsUserParams = new StatisticsUserParams();
    /**
     * Viewer bucket shared across sessions: created once in createSession, relabelled with
     * resetExtra on later sessions, and closed and nulled only in release. Records pushed while it
     * is null are dropped.
     */
    private QosCollector.LiveStatistcsBucket bucket;
    /**
     * Only TIMER_CREATE is used on this outer timer set; it spans from the first createViewerTrack
     * to release.
     */
    private TimeDelta timeDelta = new TimeDelta();
    /**
     * -1 means no session yet or a released one, which makes sessionChanged accept any positive
     * live id.
     */
    private long liveId = -1;
    /**
     * Sum of finished participant phases for the current viewer session, added into the ping's
     * videocall_duration; reset in createSession.
     */
    private long videoCallDuration = 0;
    private String playUrl;
    private SecondaryStreamer secondaryStreamer;
    private Viewer viewer;
    private String userID = "";
    private String countryCode = "";

    private long sid = 0;
    /**
     * Interval in ms between buffer_loading records while the viewer stays in a buffering state.
     */
    final int BUFFER_TRACK_DELTA = 5000;

    /**
     * Latest local audio sample, overwritten by onLocalAudioQuality and read by
     * SecondaryStreamer.checkQos, which sets netBr to -1 after each push.
     */
    private QosStats localAudioQos = new QosStats("audio_local");
    /**
     * Queued remote audio samples, appended through QosCollector posts and drained by whichever
     * checkQos runs next; emptied outright once it holds more than 50 entries.
     */
    private List<QosStats> remoteAudioQosList = new ArrayList<>();

    private QosStats localVideoQos = new QosStats("video_local");
    private List<QosStats> remoteVideoQosList = new ArrayList<>();

    /**
     * Per-user window of up to AUDIO_LEVEL_STABLE_THRESHOLD recent speaking levels, attached as
     * extr3 to audio QoS records.
     */
    private Map<String, List<Integer>> audioLevelQosMap = new HashMap<>();
    /**
     * Latest level seen per user at the previous checkAudioLevelAndClear run.
     */
    private final Map<String, Integer> audioLevelLastValueMap = new HashMap<>();
    /**
     * Number of consecutive checks per user in which the latest level stayed the same.
     */
    private final Map<String, Integer> audioLevelUnchangedCountMap = new HashMap<>();
    /**
     * Cdn label of the current viewer phase; an unchanged label lets onChangeToViewer skip
     * rebuilding the bucket header.
     */
    private String mCdnType = "";
    private String sessionId = "";
    /**
     * Extra fields appended to every header through appendExpandInfo, so they must be set before a
     * session or participant phase starts to appear in its header.
     */
    private Map<String, Object> infos;

    /**
     * Should be called before createViewerTrack: sessionChanged ignores requests while the
     * supplied live id is not positive.
     */
    public void setStatisticsUserParams(StatisticsUserParams audioUserParams) {
        if(AMSLog.isDebug()){
            AMSLog.d(TAG,"setStatisticsUserParams:"+audioUserParams);
        }
        statisticsUserParams = audioUserParams;
    }

    public void setStatisticsInfo(Map<String, Object> infos){
        this.infos = infos;
    }

    /**
     * Starts a viewer session only when sessionChanged reports a new live id or url; a repeat call
     * with the same pair is ignored, so timers and the ping loop keep running.
     */
    public void createViewerTrack(String url){
        AMSLog.i(TAG,"createViewerTrack");
        if(!sessionChanged(url)) {
            return;
        }
        // Keeps the first start time across url changes, so release reports duration from the
        // first create rather than from the latest one.
        if(timeDelta.get(TIMER_CREATE)<=0){
            timeDelta.reset(TIMER_CREATE);
        }
        viewer = createSession(url);
        viewer.onRequestPlay(url);
        KeyValues values = new KeyValues().append("type", "create");
        // Pushed after createSession so the record lands in the bucket that createSession just
        // created or relabelled.
        pushRecord(values);
        // Removing before posting keeps a single 30-second ping chain even when sessions are
        // created repeatedly.
        QosCollector.INSTANCE.removeCallbacks(pingRunnable);
        QosCollector.INSTANCE.postDelayed(pingRunnable, 30 * 1000);

        // Remove then add, so repeated creates leave the listener registered once.
        AMSDeviceMonitor.removeSystemInfoListener(appSystemInfoListener);
        AMSDeviceMonitor.addSystemInfoListener(appSystemInfoListener);
    }


    /**
     * The listener and the e2e delay loop are stopped even when no session is active; everything
     * else runs only while a viewer or participant still exists.
     */
    public void release() {
        AMSLog.i(TAG,"release viewer qos");
        AMSDeviceMonitor.removeSystemInfoListener(appSystemInfoListener);
        QosCollector.INSTANCE.removeCallbacks(e2eDelayQosRunnable);
        if(viewer == null && secondaryStreamer == null){
            return;
        }
        if(viewer != null){
            // The ping goes out before viewer.end so it still carries the viewer's status and the
            // call duration; end then adds frozen info and an end record.
            sendPing();
            viewer.end();
            viewer = null;
        }
        if(secondaryStreamer != null) {
            secondaryStreamer.end();
            secondaryStreamer = null;
        }
        long duration = timeDelta.elapsed(TIMER_CREATE);
        KeyValues values = new KeyValues().append("type", "release")
                .append("duration",duration);
        // Must come before bucket.close: once bucket is null, pushRecord silently drops records.
        pushRecord(values);
        if (bucket != null) {
            bucket.close();
            bucket = null;
        }
        timeDelta.clear(TIMER_CREATE);
        // Resetting liveId to -1 and playUrl to null makes sessionChanged accept the next url as a
        // new session.
        liveId = -1;
        mCdnType = "";
        sessionId = "";
        playUrl = null;
        QosCollector.INSTANCE.removeCallbacks(pingRunnable);
        QosCollector.INSTANCE.removeCallbacks(checkQosRunnable);
        QosCollector.INSTANCE.removeCallbacks(audioLevelCheckRunnable);
        QosCollector.INSTANCE.removeCallbacksAndMessages();
        // Cleared here directly rather than through a QosCollector post, unlike
        // removeAudioLevelQosByUserId.
        cleanupAudioLevelQosMap();
        audioLevelLastValueMap.clear();
        audioLevelUnchangedCountMap.clear();
        statisticsUserParams.reset();
    }

    public void onCodecAuthorize(int code,int errorCode) {
        KeyValues values = new KeyValues().append("type", "codecAuthorize")
                .append("msg", code)
                .append("code", errorCode);
        pushRecord(values);
    }

    /**
     * Acts only after createViewerTrack has created the bucket; unlike createViewerTrack it does
     * not start the ping loop or the create timer, and it fixes the role at 2 right away.
     */
    public void onViewerRequestPlay(String url){
        AMSLog.i(TAG,"onViewerRequestPlay urlIsEmpty:"+(url==null)+" bucketIsEmpty:"+(bucket==null));
        if(url == null ||bucket == null) {
            return;
        }
        if(!sessionChanged(url)) {
            return;
        }
        viewer = createSession(url);
        viewer.onRequestPlay(url);
        viewer.setRole(2);
    }

    private QosStats viewerVideoDelay = new QosStats("video_e2e_delay");

    /**
     * Restarts the 5-second delay report loop; removing first keeps a single loop, and the sample
     * is reset so an earlier value is not reported.
     */
    public void onViewerVideoDelayQosStart(){
        AMSLog.i(TAG,"onViewerVideoDelayQosStart");
        QosCollector.INSTANCE.removeCallbacks(e2eDelayQosRunnable);
        viewerVideoDelay.reset();
        QosCollector.INSTANCE.postDelayed(e2eDelayQosRunnable, 5000);
    }

    /**
     * Only stores the latest sample; pushViewerVideoDelay reports it on the next 5-second tick, so
     * samples arriving in between overwrite each other.
     */
    public void onViewerVideoDelay(String userId, String country, int e2eDelayMs) {
        viewerVideoDelay.userId = userId;
        viewerVideoDelay.country = country;
        viewerVideoDelay.e2eDelayMs = e2eDelayMs;
    }

    private void pushViewerVideoDelay() {
        // Samples outside 1 to 60000 ms are skipped, e.g. 0 or 75000 is dropped while 250 is
        // pushed; reset runs only after a push, so a skipped value stays until overwritten.
        if (viewerVideoDelay.e2eDelayMs <= 0 ||viewerVideoDelay.e2eDelayMs > 60000) {
            return;
        }
        KeyValues values = new KeyValues().append("type", viewerVideoDelay.type)
                .append("code", viewerVideoDelay.userId)
                .append("duration", viewerVideoDelay.e2eDelayMs)
                .append("extr", viewerVideoDelay.country);
        pushRecord(values);
        viewerVideoDelay.reset();
    }

    /**
     * This and the viewer callbacks below are forwarded only while a viewer session exists; before
     * createViewerTrack or after release they are dropped.
     */
    public void onViewerAutoChangeVideoQuality(String rtcType, int speedKbps,
                                               int curQuality, int targetQuality) {
        if (viewer != null) {
            viewer.onAutoChangeVideoQuality(rtcType, speedKbps, curQuality, targetQuality);
        }
    }

    public void onViewerVideoRenderStart(boolean video, int decoder) {
        if (viewer != null) {
            viewer.onVideoRenderStart(video, decoder);
        }
    }

    public void onViewerBuffering(boolean buffering){
        if(viewer!=null){
            viewer.onBuffering(buffering);
        }
    }

    public void onViewerError(int code,String msg){
        if(viewer!=null){
            viewer.onError(code, msg);
        }
    }

    public void onViewerVideoSizeChanged(int width,int height,String extr){
        if(viewer!=null){
            viewer.onVideoSizeChanged(width, height, extr);
        }
    }

    public void onVideoHwDecode(int hwDecode, int hwReason, String failedStage){
        if(viewer!=null){
            viewer.onVideoHwDecode(hwDecode, hwReason, failedStage);
        }
    }

    /**
     * Switches from viewing to a call participant. A previous participant phase is ended first,
     * even when bpi is null, and nothing happens without a viewer bucket.
     */
    public void onChangeToStreamer(BasePeerInterface bpi, Boolean withVideo) {
        if(bucket == null) return;
        if(secondaryStreamer!=null){
            secondaryStreamer.end();
            secondaryStreamer = null;
        }
        if(bpi == null) return;
        if(viewer!=null){
            // Pausing keeps call time out of the viewer's playing duration and ends any buffering
            // episode; the viewer-side QoS flush stops because the participant's own 5-second loop
            // reports QoS instead.
            viewer.puase(true);
            QosCollector.INSTANCE.removeCallbacks(checkQosRunnable);
        }
        // code is 1 for a video call and 0 for audio only.
        KeyValues values = new KeyValues().append("type", ROLE_CHANGE)
                .append("code", withVideo?1L:0L)
                .append("msg", "participant");
        pushRecord(values);

        // The play url moves into the participant header and playUrl becomes null, so a later
        // sessionChanged with a positive live id reports a new session even for the same url.
        String url = playUrl;
        playUrl = null;
        secondaryStreamer = new SecondaryStreamer(bpi, withVideo, url);
    }

    /**
     * Returns from a participant phase, or changes role while viewing, and records the role change
     * into the viewer bucket.
     */
    public void onChangeToViewer(String url, int role, String rtcType){
        if(bucket == null) return;
        KeyValues values = new KeyValues().append("type", ROLE_CHANGE)
                .append("msg", "viewer");
        String cdnName = rtcType;
        if (role == 2){
            cdnName = TextUtils.isEmpty(url)? "cdn"
                    : url.toLowerCase().startsWith("rtmp://play-ws")
                    ? "cdn-ws" : "cdn";
            QosCollector.INSTANCE.removeCallbacks(checkQosRunnable);
        }
        // The header is rebuilt only when the label changes; createHeader gets isNewSession false
        // so session_id stays, and it may rewrite mCdnType from the url again unless the label is
        // the one literal it keeps as is.
        if (!TextUtils.isEmpty(mCdnType) && mCdnType.equals(cdnName)) {
            AMSLog.d(TAG,"onChangeToViewer not reset bucket");
        }else {
            mCdnType = cdnName;
            KeyValues kv=createHeader(url,false);
            bucket.resetExtra(kv.toString());
        }
        pushRecord(values);
        AMSLog.d(TAG,"onChangeToViewer: " + values+" role:"+role+" rtc_type:"+rtcType);
        // duration() must be read before end, because end clears the participant's render timer.
        if(secondaryStreamer!=null){
            secondaryStreamer.onChangeToViewer(role, rtcType);
            videoCallDuration += secondaryStreamer.duration();
            secondaryStreamer.end();
            secondaryStreamer = null;
        }
        // Resuming folds the paused time into pauseDuration, and the 5-second remote QoS flush
        // restarts on the viewer bucket.
        if(viewer!=null){
            viewer.puase(false);
            viewer.setRole(role);
            QosCollector.INSTANCE.removeCallbacks(checkQosRunnable);
            QosCollector.INSTANCE.postDelayed(checkQosRunnable, 5000L);
        }
    }

    /**
     * Flushes remote audio and video samples queued since the last tick into the viewer bucket,
     * then empties both lists; driven by checkQosRunnable every 5 seconds.
     */
    private void checkQos(){
        int size = remoteAudioQosList.size();
        if (size > 0) {
            for(int i=0;i<size;i++) {
                KeyValues values = new KeyValues();
                String userId = remoteAudioQosList.get(i).userId;

                values.append("type", remoteAudioQosList.get(i).type)
                        .append("code", userId)
                        .append("extr", remoteAudioQosList.get(i).extr);
                
                // Pairs the i-th queued sample with a level from that user's window, aligning the
                // window's tail with the queue. Example: 3 samples and a 5-level window use
                // indexes 2, 3, 4; 3 samples and a 2-level window use 0, 1, 1. Users without
                // levels get no extr3.
                if (!audioLevelQosMap.isEmpty()) {
                    List<Integer> audioLevelList = audioLevelQosMap.get(userId);
                    if (audioLevelList != null && !audioLevelList.isEmpty()) {
                        int levelIndex = 0;
                        // 按索引对应，i表示第几个音频QoS，对应音频电平列表的最后i个值
                        if (audioLevelList.size() >= size) {
                            // 如果音频电平数量大于等于audioQos数量，取最后i个值
                            levelIndex = audioLevelList.size() - size + i;

                        } else {
                            // 如果音频电平数量小于audioQos数量，按相同索引取值
                            if (i < audioLevelList.size()) {
                                levelIndex = i;
                            } else {
                                // 如果i超出音频电平列表范围，使用最后一个值
                                levelIndex = audioLevelList.size() - 1;
                            }
                        }

                        Integer audioLevel = audioLevelList.get(levelIndex);
                        if(audioLevel != null){
                            Log.d("StatisticsLiveViewer", "checkQos remote audio level:"+audioLevel+" userId:"+userId);
                            values.append("extr3", audioLevel.intValue());
                        }
                    }
                }
                values.appendQos(remoteAudioQosList.get(i))
                        .append("frozen_duration",remoteAudioQosList.get(i).totalFrozenTimeMs)
                        .append("frozen_count",remoteAudioQosList.get(i).frozenCounts);
                pushRecord(values);
            }
            // Emptied after the loop so each sample is reported once.
            remoteAudioQosList.clear();
        }

        if (remoteVideoQosList.size() > 0) {
            for(int i=0;i<remoteVideoQosList.size();i++) {
                KeyValues values = new KeyValues();
                values.append("type", remoteVideoQosList.get(i).type)
                        .append("code", remoteVideoQosList.get(i).userId)
                        .appendQos(remoteVideoQosList.get(i))
                        .append("frozen_duration",remoteVideoQosList.get(i).totalFrozenTimeMs)
                        .append("frozen_count",remoteVideoQosList.get(i).frozenCounts);
                pushRecord(values);
            }
            remoteVideoQosList.clear();
        }
    }

    public void onStreamerConnected(){
        if(secondaryStreamer!=null){
            secondaryStreamer.onStreamerConnected();
        }
    }

    public void onStreamerDisconnected(String reason){
        if(secondaryStreamer!=null){
            secondaryStreamer.onStreamerDisconnected(reason);
        }
    }

    /**
     * The event id is stored as code; like the other records below it goes to the viewer bucket
     * even during a participant phase.
     */
    public void onZegoMediaEvent(int eventId){
        KeyValues values = new KeyValues()
                .append("type", "zegoMediaEvent")
                .append("code", eventId);
        pushRecord(values);
    }

    public void onZegoSignalEvent(int eventId){
        KeyValues values = new KeyValues()
                .append("type", "zegoSignalEvent")
                .append("code", eventId);
        pushRecord(values);
    }

    public void onHeadSetChanged(boolean hasHeadset, int bluetoothState) {
        KeyValues values = new KeyValues()
                .append("type", "hasHeadSet")
                .append("code", hasHeadset ? 1L : 0L)
                .append("msg", bluetoothState);
        pushRecord(values);
    }

    /**
     * Recorded twice: as error_video_call in the viewer bucket and, when a participant phase
     * exists, as error or interrupt in the participant bucket.
     */
    public void onStreamerError(int code, String msg) {
        KeyValues values = new KeyValues()
                .append("type", "error_video_call")
                .append("code", code)
                .append("msg", msg);
        pushRecord(values);
        if(secondaryStreamer != null){
            secondaryStreamer.onStreamerError(code, msg);
        }
    }

    /**
     * Builds the sample on the caller's thread but appends it through a QosCollector post, the
     * same queue that runs the checkQos loops draining the list.
     */
    public void onRemoteAudioQuality(String userId, int kbps, int bit_rate,
                                     float drop_rate, int rtt, int e2eDelayMs,
                                     int audioTotalFrozenTime, int audioFrozenRate,
                                     int audioFrozenTimes, final int decType) {
        final QosStats qos = new QosStats("audio_remote");
        qos.userId = userId;
        qos.netBr = bit_rate;
        qos.delay = rtt;
        qos.dropRate = drop_rate;
        qos.e2eDelayMs = e2eDelayMs;
        qos.totalFrozenTimeMs = audioTotalFrozenTime;
        qos.frozenRate = audioFrozenRate;
        qos.frozenCounts = audioFrozenTimes;
        // extr is 1 when decType is 0 or 1 and 2 for any other value.
        qos.extr = decType == 0 || decType == 1 ? 1 : 2;
        QosCollector.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                remoteAudioQosList.add(qos);
                // Caps the backlog: when no flush has run, the 51st sample empties the list,
                // dropping everything queued so far.
                if (remoteAudioQosList.size() > 50) {
                    remoteAudioQosList.clear();
                }
            }
        });
    }

    /**
     * Overwrites the single local sample; only the value present at the next participant tick is
     * reported.
     */
    public void onLocalAudioQuality(int upBr, float upLossRate, int rtt) {
        localAudioQos.netBr = upBr;
        localAudioQos.dropRate = upLossRate;
        localAudioQos.delay = rtt;
    }

    /**
     * Same queueing as remote audio: appended by a QosCollector post, emptied past 50 entries,
     * drained by either checkQos.
     */
    public void onRemoteVideoQuality(String userId, int bit_rate, float drop_rate,
                                     int fps, int videoTotalFrozenTime, int videoFrozenRate,
                                     int videoFrozenTimes, int e2eDelayMs) {
        final QosStats qos = new QosStats("video_remote");
        qos.userId = userId;
        qos.netBr = bit_rate;
        qos.dropRate = drop_rate;
        qos.fps = fps;
        qos.totalFrozenTimeMs = videoTotalFrozenTime;
        qos.frozenRate = videoFrozenRate;
        qos.frozenCounts = videoFrozenTimes;
        qos.e2eDelayMs = e2eDelayMs;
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

    /**
     * Fields are read by SecondaryStreamer.checkQos on its next tick, which reports them only when
     * the call is not audio only.
     */
    public void onLocalVideoQuality(int upBr, float upLossRate, int fps, int dataBr
            , int expectVideoBr, int expectVideoFps
            , int qualityType, float recordFps, int encType) {
        localVideoQos.dropRate = upLossRate;
        localVideoQos.netBr = upBr;
        localVideoQos.fps = fps;
        localVideoQos.dataBr = dataBr;
        localVideoQos.expectBr = expectVideoBr;
        localVideoQos.expectFps = expectVideoFps;
        localVideoQos.recordFps = recordFps;
        localVideoQos.quality = qualityType;
        localVideoQos.encType = encType;
    }

    /**
     * Per-session viewer timers and counters; createSession makes a fresh instance, so every
     * counter starts at zero. All records go to the outer viewer bucket.
     */
    class Viewer{

        /**
         * null until setRole; only role 2 produces viewer_frozen_info.
         */
        private Integer role = null;
        /**
         * -1 until the first video render, then the time from the play request to that render.
         */
        private long videoRenderDuration = -1;
        private long audioRenderDuration = -1;
        private int totalBufferCount = 0;
        private long totalBufferTime = 0;
        /**
         * Sum of finished pauses; an ongoing pause is added whenever the value is read.
         */
        private long pauseDuration = 0;
        /**
         * Decoder id from the latest video render start, -1 before any; reported as msg of
         * viewer_frozen_info.
         */
        private int vidoeDec = -1;
        private TimeDelta timeDelta = new TimeDelta();
        /**
         * While buffering, every 5 s it adds the elapsed slice to totalBufferTime and restarts the
         * buffer timer, so buffer_end later adds only the remainder. Example: a 12 s stall adds 5,
         * 5, then 2 at buffer_end, totalling 12, and buffer_end's duration reads 2.
         */
        Runnable bufferTrackRunnable = new Runnable() {
            @Override
            public void run() {
                if(isBuffering()){
                    KeyValues values = new KeyValues();
                    long bufferTime = timeDelta.elapsed(TIMER_BUFFER_START);
                    totalBufferTime+=bufferTime;
                    values.append("type", "buffer_loading");
                    pushRecord(values);
                    timeDelta.reset(TIMER_BUFFER_START);
                    // Reposts itself only while buffering; onBuffering(false) also removes it.
                    QosCollector.INSTANCE.postDelayed(bufferTrackRunnable, BUFFER_TRACK_DELTA);
                    if(AMSLog.isDebug()) {
                        AMSLog.d(TAG,"buffer_loading_kv:"+values+" totalBufferTime:"+totalBufferTime);
                    }
                }
            }
        };

        void setRole(int role){
            this.role = role;
            if(AMSLog.isDebug()){
                AMSLog.i(TAG,"setRole:"+role);
            }
        }

        void onRequestPlay(String url){
            timeDelta.reset(TIMER_REQUEST);
            boolean isCnc = false;
            if(!TextUtils.isEmpty(url)&&url.toLowerCase().startsWith("rtmp://play-ws")){
                isCnc = true;
            }
            KeyValues values = new KeyValues();
            values.append("type", "request_play");
            values.append("code", isCnc?1L:0L);
            pushRecord(values);
            Log.d(TAG,"onRequestPlay isCnc:"+isCnc);
        }

        /**
         * The four values are packed as JSON text in msg; a JSONException is rethrown unchecked.
         */
        void onAutoChangeVideoQuality(String msg, int code, int subCode,int extr2) {
            JSONObject j = new JSONObject();
            try {
                j.put("rtcType", msg);
                j.put("speedKbps", code);
                j.put("curQuality", subCode);
                j.put("targetQuality", extr2);
                KeyValues values = new KeyValues()
                    .append("type", "auto_video_quality")
                    .append("msg", j.toString());
                pushRecord(values);
                Log.d(TAG,"onAutoChangeVideoQuality msg:"+j.toString());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * A render ends any open buffering episode first. Only the first video and first audio
         * render start their timers and set render durations; later ones are reported as
         * reconnected with the time since the request.
         */
        void onVideoRenderStart(boolean video, int decoder){
            if(isBuffering()) {
                onBuffering(false);
            }
            long viewDuration = timeDelta.elapsed(TIMER_REQUEST);
            String type;
            if(video){
                vidoeDec = decoder;
                if(timeDelta.get(TIMER_VIDEO_RENDER)<=0){
                    timeDelta.reset(TIMER_VIDEO_RENDER);
                    videoRenderDuration = viewDuration;
                    type = "video_render";
                }else{
                    type = "video_reconnected";
                }
            }else{
                if(timeDelta.get(TIMER_AUDIO_RENDER)<=0){
                    timeDelta.reset(TIMER_AUDIO_RENDER);
                    audioRenderDuration = viewDuration;
                    type = "audio_render";
                }else{
                    type = "audio_reconnected";
                }
            }
            KeyValues values = new KeyValues().append("type", type)
                    .append("duration", viewDuration);
            pushRecord(values);
        }

        /**
         * A start while already buffering is ignored so totalBufferCount counts each episode once;
         * an end without an open episode pushes nothing.
         */
        void onBuffering(boolean isStart) {
            KeyValues values =new KeyValues();
            if(isStart){
                if(isBuffering()){
                    return;
                }
                totalBufferCount++;
                timeDelta.reset(TIMER_BUFFER_START);
                values.append("type", "buffer_start");
                QosCollector.INSTANCE.postDelayed(bufferTrackRunnable, BUFFER_TRACK_DELTA);
            }else{
                QosCollector.INSTANCE.removeCallbacks(bufferTrackRunnable);
                if(isBuffering()){
                    long bufferTime = timeDelta.elapsed(TIMER_BUFFER_START);
                    totalBufferTime+=bufferTime;
                    values.append("type", "buffer_end");
                    values.append("duration", bufferTime);
                    // Clearing the timer is what makes isBuffering return false.
                    timeDelta.clear(TIMER_BUFFER_START);
                }else{
                    return;
                }
            }
            if(AMSLog.isDebug()) {
                AMSLog.d(TAG,"onBuffering:"+isStart+" kv:"+values+" totalBufferTime:"+totalBufferTime);
            }
            pushRecord(values);
        }

        /**
         * After the first video render, an error outside a pause counts as the start of a
         * buffering episode, which a later render start or pause closes.
         */
        void onError(int code, String msg) {
            KeyValues kv = new KeyValues().append("type", "error")
                    .append("code", code)
                    .append("msg", msg);
            pushRecord(kv);
            if(timeDelta.get(TIMER_VIDEO_RENDER)>0 && timeDelta.get(TIMER_PAUSE)<=0){
                onBuffering(true);
            }
        }

        void onVideoSizeChanged(int width, int height, String encType) {
            KeyValues kv = new KeyValues().append("type", "videoSizeChanged")
                    .append("msg", String.format("%dx%d", width, height));
            if (!TextUtils.isEmpty(encType)) {
                kv.append("extr", encType);
            }
            pushRecord(kv);
        }

        void onVideoHwDecode(int enableHwDecode, int extr, String msg) {
            KeyValues kv = new KeyValues().append("type", "video_hw_decode")
                    .append("code", enableHwDecode)
                    .append("extr", extr);
            if (!TextUtils.isEmpty(msg)) {
                kv.append("msg", msg);
            }
            pushRecord(kv);
        }

        /**
         * Starting a pause closes any buffering episode so paused time is not counted as frozen;
         * ending it adds the pause length, clamped at zero, to pauseDuration.
         */
        void puase(boolean puase){
            if(puase){
                timeDelta.reset(TIMER_PAUSE);
                if(isBuffering()){
                    onBuffering(false);
                }
            }else{
                pauseDuration += Math.max(timeDelta.elapsed(TIMER_PAUSE),0);
                timeDelta.clear(TIMER_PAUSE);
            }
        }

        /**
         * Reports time since the play request minus all pause time, clamped at zero, plus total
         * frozen time including an open episode. Example: a request 100 s ago with 30 s of pauses
         * gives a duration of 70 s.
         */
        void pushViewerFrozenInfo(){
            if(role !=null && role == 2) {
                long pauseDuration = this.pauseDuration+Math.max(timeDelta.elapsed(TIMER_PAUSE),0);
                long spDuration = Math.max((timeDelta.elapsed(TIMER_REQUEST)-pauseDuration),0);
                long bufferTime = Math.max(timeDelta.elapsed(TIMER_BUFFER_START),0);
                KeyValues values =new KeyValues();
                values.append("type","viewer_frozen_info");
                values.append("duration", spDuration);
                values.append("frozen_duration", totalBufferTime+bufferTime);
                values.append("frozen_count", totalBufferCount);
                values.append("extr2", videoRenderDuration);
                values.append("extr3", isBuffering()?1L:0L);
                values.append("msg", vidoeDec);
                // code and extr are added only when the main streamer uid and country are
                // non-empty.
                String mainStreamerUid = statisticsUserParams.getMainStreamerUid();
                if(!TextUtils.isEmpty(mainStreamerUid)){
                    values.append("code", mainStreamerUid);
                }
                String mainStreamerCountry = statisticsUserParams.getMainStreamerCountry();
                if(!TextUtils.isEmpty(mainStreamerCountry)){
                    values.append("extr", mainStreamerCountry);
                }
                pushRecord(values);
                if(AMSLog.isDebug()){
                    AMSLog.d(TAG,"viewer_frozen_info:"+values+" pauseDurationMs:"+pauseDuration);
                }
            }
        }

        /**
         * Does nothing unless a request was started, and clears the request timer afterwards, so a
         * second call pushes no duplicate records; the buffer tracker is removed in any case.
         */
        void end(){
            QosCollector.INSTANCE.removeCallbacks(bufferTrackRunnable);
            if(timeDelta.get(TIMER_REQUEST)<=0){
                return;
            }
            pushViewerFrozenInfo();
            KeyValues values =new KeyValues();
            values.append("type", "end");
            appendStatus(values);
            pushRecord(values);
            timeDelta.clear(TIMER_REQUEST);
        }

        /**
         * Unlike frozen info, duration counts from the first video render rather than the request,
         * minus pauses and clamped at zero; buffer time includes an open episode.
         */
        void appendStatus(KeyValues values){
            long pauseDuration = this.pauseDuration+Math.max(timeDelta.elapsed(TIMER_PAUSE),0);
            long spDuration = Math.max((timeDelta.elapsed(TIMER_VIDEO_RENDER)-pauseDuration),0);
            long bufferTime = Math.max(timeDelta.elapsed(TIMER_BUFFER_START),0);
            values.append("duration", spDuration);
            values.append("buffer_count", totalBufferCount);
            values.append("buffer_time", totalBufferTime+bufferTime);
            values.append("video_render_time", videoRenderDuration);
            values.append("audio_render_time", audioRenderDuration);
        }

        /**
         * A positive buffer timer means an episode is open; clear closes it.
         */
        boolean isBuffering(){
            return timeDelta.get(TIMER_BUFFER_START)>0;
        }


        void pushRecord(KeyValues values){
            StatisticsLiveViewer.this.pushRecord(bucket, values);
        }
    }

    /**
     * Period in ms of audioLevelCheckRunnable.
     */
    private final static long AUDIO_LEVEL_CHECK_INTERVAL_MS = 1000;
    /**
     * Both the window length per user and the number of unchanged checks after which a window is
     * reset.
     */
    private final static int AUDIO_LEVEL_STABLE_THRESHOLD = 5;

    /**
     * Participant phase: owns its own bucket and timers, holds the peer weakly, and reports QoS
     * every 5 s from connection until end.
     */
    class SecondaryStreamer{

        private WeakReference<BasePeerInterface> basePeer;
        TimeDelta timeDelta = new TimeDelta();
        private QosCollector.LiveStatistcsBucket bucketStreamer;
        boolean onlyAudio;

        /**
         * Stops rescheduling itself once the peer has been collected, so no QoS is read after
         * that.
         */
        Runnable qosTrackRunnable = new Runnable() {
            @Override
            public void run() {
                if (basePeer == null) {
                    return;
                } 
                BasePeerInterface bpi = basePeer.get();
                if (bpi == null) {
                    return;
                } 
                checkQos(bpi);
                QosCollector.INSTANCE.postDelayed(qosTrackRunnable, 5000L);
            }
        };

        /**
         * The header gets a fresh session_id and the peer's engine type and SDK version. The
         * bucket must exist before the create record, since pushRecord drops records with a null
         * bucket.
         */
        SecondaryStreamer(BasePeerInterface permanentBackend, boolean videoCall, String url){
            basePeer = new WeakReference<>(permanentBackend);
            onlyAudio = !videoCall;
            timeDelta.reset(TIMER_REQUEST);
            KeyValues header = createHeaderStreamer(url,permanentBackend.getStreamEngineType(),
                    permanentBackend.getStreamEngineSDKVersion());
            bucketStreamer = QosCollector.createBucket("qos/live/participant", header.toString());

            KeyValues values = new KeyValues().append("type", "create")
                    .append("msg", (videoCall ? "video":"audio"));
            pushRecord(values);
        }

        /**
         * Removes the QoS loop first and returns early when already ended. Duration counts from
         * connection, not creation, and both timers are cleared so a second end is a no-op.
         */
        void end(){
            QosCollector.INSTANCE.removeCallbacks(qosTrackRunnable);
            if (timeDelta.get(TIMER_REQUEST) <= 0 || bucketStreamer == null) {
                return;
            }
            KeyValues values = new KeyValues();
            long spDuration = timeDelta.elapsed(TIMER_VIDEO_RENDER);
            values.append("type", "end");
            values.append("duration", spDuration);
            pushRecord(values);
            bucketStreamer.close();
            bucketStreamer = null;
            timeDelta.clear(TIMER_REQUEST);
            timeDelta.clear(TIMER_VIDEO_RENDER);
        }

        /**
         * Only the first connection counts: later calls return while the render timer runs, so the
         * QoS loop is not posted twice.
         */
        void onStreamerConnected(){
            if(timeDelta.get(TIMER_VIDEO_RENDER)>0){
                return;
            }
            timeDelta.reset(TIMER_VIDEO_RENDER);
            long viewDuration = timeDelta.elapsed(TIMER_REQUEST);
            KeyValues values = new KeyValues().append("type", "video_render")
                    .append("duration", viewDuration);
            pushRecord(values);
            QosCollector.INSTANCE.postDelayed(qosTrackRunnable, 5000L);
        }

        /**
         * An error after connection is recorded as an interrupt; before it, as a failure to
         * connect.
         */
        void onStreamerError(int code, String msg){
            KeyValues kv =new KeyValues();
            if(timeDelta.get(TIMER_VIDEO_RENDER)>0){
                kv.append("type", "interrupt");
            }else{
                kv.append("type", "error");
            }
            kv.append("code", code);
            kv.append("msg", msg);
            pushRecord(kv);
        }

        /**
         * Time since connection, clamped at zero; added by the outer class into
         * videocall_duration.
         */
        long duration(){
            return Math.max(0, timeDelta.elapsed(TIMER_VIDEO_RENDER));
        }

        /**
         * Reads the shared samples written by the onLocal and onRemote callbacks and pushes them
         * into the participant bucket.
         */
        void checkQos(BasePeerInterface bpi) {
            if (bpi == null) return;

            // netBr of -1 marks the local audio sample as already reported until
            // onLocalAudioQuality sets it again.
            if (localAudioQos.netBr >= 0) {
                String userId = bpi.getUserId();
                KeyValues values = new KeyValues();
                values.append("type", localAudioQos.type).append("code", userId);
                    
                // For the local user only the most recent level in the window is attached.
                if (!audioLevelQosMap.isEmpty()) {
                    List<Integer> audioLevelList = audioLevelQosMap.get(userId);
                    if (audioLevelList != null && !audioLevelList.isEmpty()) {
                        // 取最后一个值
                        Integer audioLevel = audioLevelList.get(audioLevelList.size() - 1);
                        if(audioLevel != null){
                            Log.d("StatisticsLiveViewer", "checkQos local audio level:"+audioLevel+" userId:"+userId);
                            values.append("extr3", audioLevel.intValue());
                        }
                    }
                }
                values.appendQosLocalAudio(localAudioQos);
                pushRecord(values);
                localAudioQos.netBr = -1;
                localAudioQos.recordBr = -1;
            }

            int size = remoteAudioQosList.size();
            if (size > 0) {
                for(int i=0;i<size;i++) {
                    KeyValues values = new KeyValues();
                    String userId = remoteAudioQosList.get(i).userId;

                    values.append("type", remoteAudioQosList.get(i).type).append("code", userId)
                            .append("extr", remoteAudioQosList.get(i).extr);
                    
                    // Same tail alignment as the outer checkQos; e.g. 2 samples and a 5-level
                    // window take indexes 3 and 4.
                    if (!audioLevelQosMap.isEmpty()) {
                        List<Integer> audioLevelList = audioLevelQosMap.get(userId);
                        if (audioLevelList != null && !audioLevelList.isEmpty()) {
                            int levelIndex = 0;
                            // 按索引对应，i表示第几个音频QoS，对应音频电平列表的最后i个值
                            if (audioLevelList.size() >= size) {
                                // 如果音频电平数量大于等于音频QoS数量，取最后i个值
                                levelIndex = audioLevelList.size() - size + i;

                            } else {
                                // 如果音频电平数量小于音频QoS数量，按相同索引取值
                                if (i < audioLevelList.size()) {
                                    levelIndex = i;
                                } else {
                                    // 如果i超出音频电平列表范围，使用最后一个值
                                    levelIndex = audioLevelList.size() - 1;
                                }
                            }

                            Integer audioLevel = audioLevelList.get(levelIndex);
                            if(audioLevel != null){
                                Log.d("StatisticsLiveViewer", "checkQos remote audio level:"+audioLevel+" userId:"+userId);
                                values.append("extr3", audioLevel.intValue());
                            }
                        }
                    }
                    values.appendQos(remoteAudioQosList.get(i))
                            .append("frozen_duration",remoteAudioQosList.get(i).totalFrozenTimeMs)
                            .append("frozen_count",remoteAudioQosList.get(i).frozenCounts);
                    pushRecord(values);
                }
                remoteAudioQosList.clear();
            }

            // Local video is pushed on every tick for video calls, even without a new sample;
            // recordFps is zeroed after the push.
            if (!onlyAudio) {
                QosStats tmp = localVideoQos;
                KeyValues values = new KeyValues();
                values.append("type", tmp.type)
                        .append("extr2",tmp.encType);
                values.appendQosLocalVideo(tmp);

                if (!TextUtils.isEmpty(tmp.scene)) {
                    values.append("scene", tmp.scene);
                }

                values.appendQos(tmp);
                pushRecord(values);
                tmp.recordFps = 0.0f;
            }

            // Shares remoteVideoQosList with the outer checkQos; whichever runs first empties it.
            if (!remoteVideoQosList.isEmpty()) {
                for(int i=0;i<remoteVideoQosList.size();i++) {
                    KeyValues values = new KeyValues();
                    values.append("type", remoteVideoQosList.get(i).type)
                            .append("code", remoteVideoQosList.get(i).userId)
                            .appendQos(remoteVideoQosList.get(i))
                            .append("frozen_duration",remoteVideoQosList.get(i).totalFrozenTimeMs)
                            .append("frozen_count",remoteVideoQosList.get(i).frozenCounts);
                    pushRecord(values);
                }
                remoteVideoQosList.clear();
            }
        }

        void pushRecord(KeyValues values){
            StatisticsLiveViewer.this.pushRecord(bucketStreamer, values);
        }

        /**
         * Drops the audio-level window and counters for the given id so stale levels are not
         * attached after disconnection.
         */
        public void onStreamerDisconnected(String userId) {
            Log.d(TAG, "onStreamerDisconnected: "+ Thread.currentThread());
            if (!TextUtils.isEmpty(userId)) {
                removeAudioLevelQosByUserId(userId);
            }
        }

        /**
         * Role 4 drops the local user's audio levels, as returning to viewer does.
         */
        public void onRoleChanged(int role) {
            if (role == 4) {
                String userId = StreamContext.getInstance().getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    removeAudioLevelQosByUserId(userId);
                }
            }
        }

        /**
         * Only the local user's audio levels are dropped here; role and rtcType are handled by the
         * outer onChangeToViewer.
         */
        public void onChangeToViewer(int role, String rtcType){
            String userId = StreamContext.getInstance().getUserId();
            if (!TextUtils.isEmpty(userId)) {
                removeAudioLevelQosByUserId(userId);
            }
        }
    }


    /**
     * Indexes into a TimeDelta; the outer class, each Viewer and each SecondaryStreamer keep
     * separate timer sets under these same indexes.
     */
    private final int TIMER_CREATE = 0;
    private final int TIMER_REQUEST = 1;
    private final int TIMER_VIDEO_RENDER = 2;
    private final int TIMER_AUDIO_RENDER = 3;
    private final int TIMER_BUFFER_START = 4;
    private final int TIMER_PAUSE = 5;

    /**
     * Requires a positive live id and a non-null url. With no previous session any such url is
     * new; otherwise it changes when playUrl was dropped, the live id differs or the url text
     * differs. Example: after 42 with url A, 42 with A is unchanged, 42 with B or 43 with A is
     * new.
     */
    private boolean sessionChanged(String url) {
        boolean sessionChanged = false;
        long newLiveId = statisticsUserParams.getLiveId();
        if(newLiveId>0 && url!=null){
            if(liveId >=0){
                sessionChanged = playUrl == null
                        || liveId != newLiveId
                        || url.compareTo(playUrl)!=0;
            }else{
                sessionChanged = true;
            }
        }
        AMSLog.i(TAG,"sessionChanged:"+sessionChanged+" liveId:"+newLiveId+" lastLiveId:"+liveId+" url:"+url+" lastUrl:"+playUrl);
        return sessionChanged;
    }

    /**
     * Ends the previous viewer, with a final ping, and participant before switching playUrl and
     * liveId, so their closing records keep the old session's timing. The bucket is created once
     * and later relabelled with a new header and session_id.
     */
    private Viewer createSession(String url){
        if(viewer!=null){
            sendPing();
            viewer.end();
            viewer = null;
        }

        if(secondaryStreamer!=null){
            secondaryStreamer.end();
            secondaryStreamer = null;
        }
        playUrl = url;
        liveId = statisticsUserParams.getLiveId();
        videoCallDuration = 0;
        KeyValues header = createHeader(url,true);
        if(bucket == null) {
            bucket = QosCollector.createBucket("qos/live/viewer", header.toString());
        } else {
            bucket.resetExtra(header.toString());
        }

        return new Viewer();
    }

    /**
     * videocall_duration adds the running participant phase to finished ones. Example: finished
     * calls of 40 s and 20 s plus a current call running 15 s give 75 s.
     */
    private void sendPing(){
        KeyValues values = new KeyValues().append("type", "ping");
        if(viewer!=null) {
            viewer.appendStatus(values);
        }
        long callD = videoCallDuration;
        if (null != secondaryStreamer) {
            callD += secondaryStreamer.duration();
        }
        values.append("videocall_duration", callD);
        pushRecord(values);
    }

    /**
     * Reposts itself every 5 s until onViewerVideoDelayQosStart restarts it or release removes it.
     */
    Runnable e2eDelayQosRunnable = new Runnable() {
        @Override
        public void run() {
            StatisticsLiveViewer.this.pushViewerVideoDelay();
            QosCollector.INSTANCE.postDelayed(e2eDelayQosRunnable, 5000);
        }
    };
    /**
     * Posted by onConnected and onChangeToViewer, stopped when switching to participant, on
     * onCreate and on release.
     */
    private Runnable checkQosRunnable = new Runnable() {
        @Override
        public void run() {
            checkQos();
            QosCollector.INSTANCE.postDelayed(checkQosRunnable, 5000L);
        }
    };
    /**
     * Ping loop started by createViewerTrack, repeating every 30 s until release.
     */
    Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            sendPing();
            QosCollector.INSTANCE.postDelayed(pingRunnable, 30 * 1000);
        }
    };

    /**
     * Peer registered by onCreate; held weakly so the shared instance does not keep it alive.
     */
    private WeakReference<BasePeerInterface> mBasePeer;

    /**
     * Only the peer registered in onCreate starts the loops; other peers are ignored. Removing
     * before posting avoids duplicate chains on reconnection.
     */
    public void onConnected(BasePeerInterface bm) {
        if (!checkValid(bm)) return;
        QosCollector.INSTANCE.removeCallbacks(checkQosRunnable);
        QosCollector.INSTANCE.removeCallbacks(audioLevelCheckRunnable);
        QosCollector.INSTANCE.postDelayed(checkQosRunnable, 5000L);
        QosCollector.INSTANCE.postDelayed(audioLevelCheckRunnable, AUDIO_LEVEL_CHECK_INTERVAL_MS);
    }


    /**
     * Identity comparison, not equals; false when no peer is registered or it has been collected.
     */
    private boolean checkValid(BasePeerInterface bm) {
        if (mBasePeer == null || mBasePeer.get() == null) {
            AMSLog.d(TAG,"checkValid false !!!!");
            return false;
        }
        if (mBasePeer.get() != bm) {
            AMSLog.d(TAG,"checkValid false !!!!");
            return false;
        }

        return true;
    }

    /**
     * Registers the peer that checkValid accepts and stops the remote QoS flush until onConnected
     * restarts it.
     */
    public void onCreate(BasePeerInterface bm, StreamerStreamEngineParameter params) {
        QosCollector.INSTANCE.removeCallbacks(checkQosRunnable);
        mBasePeer = new WeakReference<>(bm);
    }

    public void onRoleChanged(int role) {
        if(secondaryStreamer != null){
            secondaryStreamer.onRoleChanged(role);
        }
    }

    /**
     * Keeps a sliding window of the last 5 levels per user. Example: [1,2,3,4,5] receiving 6
     * becomes [2,3,4,5,6]. Updates run as QosCollector posts; a key mapped to null is removed and
     * that sample dropped, and empty ids are ignored.
     */
    public void onUserSpeakingIndication(String userId, boolean isSelf, int audioLevel) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        QosCollector.INSTANCE.post(() -> {
            if (audioLevelQosMap.containsKey(userId)) {
                List<Integer> audioLevelList = audioLevelQosMap.get(userId);
                if (audioLevelList != null) {
                    if (audioLevelList.size() >= AUDIO_LEVEL_STABLE_THRESHOLD) {
                        audioLevelList.remove(0);
                        audioLevelList.add(audioLevel);
                    } else {
                        audioLevelList.add(audioLevel);
                    }
                } else {
                    audioLevelQosMap.remove(userId);
                }
            } else {
                LinkedList<Integer> audioLevelList = new LinkedList<>();
                audioLevelList.add(audioLevel);
                audioLevelQosMap.put(userId, audioLevelList);
            }
        });
    }

    /**
     * All three per-user maps are cleared together inside a QosCollector post.
     */
    private void removeAudioLevelQosByUserId(String userId) {
        QosCollector.INSTANCE.post(() -> {
            if (audioLevelQosMap.containsKey(userId)) {
                List<Integer> audioLevelList = audioLevelQosMap.get(userId);
                if (audioLevelList != null) {
                    audioLevelList.clear();
                }
            }
            audioLevelQosMap.remove(userId);
            audioLevelLastValueMap.remove(userId);
            audioLevelUnchangedCountMap.remove(userId);
        });
    }

    /**
     * Empties each window as well as the map; called directly by release.
     */
    private void cleanupAudioLevelQosMap() {
        Iterator<Map.Entry<String, List<Integer>>> iterator = audioLevelQosMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Integer>> entry = iterator.next();
            List<Integer> audioLevelList = entry.getValue();
            if (audioLevelList != null) {
                audioLevelList.clear();
            }
            iterator.remove();
        }
        audioLevelQosMap.clear();
    }

    /**
     * Started by onConnected; reposts itself every second until release removes it.
     */
    private final Runnable audioLevelCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkAudioLevelAndClear();
            QosCollector.INSTANCE.postDelayed(this, AUDIO_LEVEL_CHECK_INTERVAL_MS);
        }
    };

    /**
     * Once a user's latest level has stayed the same over five one-second checks, the window
     * becomes a single 0. Example: latest stays 37: the first check stores 37 with count 1, checks
     * 2 to 5 raise it to 5, then the window becomes [0], last value 0, count 0. A missing or empty
     * window counts as level 0.
     */
    private void checkAudioLevelAndClear() {
        if (audioLevelQosMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, List<Integer>> entry : audioLevelQosMap.entrySet()) {
            String userId = entry.getKey();
            if (TextUtils.isEmpty(userId)) continue;

            List<Integer> audioLevelList = entry.getValue();

            int currentAudioLevel = 0;
            if(audioLevelList != null && !audioLevelList.isEmpty()){
                currentAudioLevel = audioLevelList.get(audioLevelList.size() - 1);
            }

            Integer lastValue = audioLevelLastValueMap.get(userId);
            // lastValue is unboxed for the comparison, so equal levels compare by number rather
            // than by object.
            if (lastValue != null && lastValue == currentAudioLevel) {
                Integer unchangedCount = audioLevelUnchangedCountMap.get(userId);
                int count = (unchangedCount != null) ? unchangedCount + 1 : 1;
                audioLevelUnchangedCountMap.put(userId, count);

                // 如果连续5次未变化，清空列表
                if (count >= AUDIO_LEVEL_STABLE_THRESHOLD) {
                    // Replacing the value of a key already in the map is not a structural change,
                    // so the loop's iterator stays valid.
                    if (audioLevelList == null) {
                        audioLevelList = new LinkedList<>();
                        audioLevelQosMap.put(userId, audioLevelList);
                    }
                    audioLevelList.clear();
                    audioLevelList.add(0);
                    audioLevelLastValueMap.put(userId, 0);
                    audioLevelUnchangedCountMap.put(userId, 0);
                }
            } else {
                // 值发生变化，重置计数器并更新最后值
                audioLevelLastValueMap.put(userId, currentAudioLevel);
                audioLevelUnchangedCountMap.put(userId, 1);
            }
        }
    }
    /**
     * Viewer header without SDK info: both SDK values are passed as null.
     */
    private KeyValues createHeader(String url,boolean isNewSession){
        return createHeader(url, null, null, isNewSession);
    }

    /**
     * Builds the viewer bucket's header. session_id is viewerUid, an underscore and
     * currentTimeMillis, e.g. uid 1001 gives 1001_ followed by the time; it is kept across role
     * changes and regenerated for a new session or when empty.
     */
    private KeyValues createHeader(String url,String localSdkVersion,
                                   String localSdkType,boolean isNewSession){
        long liveId = statisticsUserParams.getLiveId();
        long streamerUid = KeyValues.string2Long(statisticsUserParams.getMainStreamerUid());
        long viewerUid = KeyValues.string2Long(StreamContext.getInstance().getUserId());
        KeyValues values = new KeyValues();
        values.appendUserInfo(viewerUid, StreamContext.getInstance().getCountryCode());
        if(isNewSession || TextUtils.isEmpty(sessionId)) {
            sessionId = viewerUid + "_" + System.currentTimeMillis();
        }
        values.append("session_id", sessionId);
        values.append("liveId", liveId);
        values.append("broadcastorId", streamerUid);
        // cdn_type appears only once mCdnType is non-empty, so not for the first session after
        // release; any label but the one literal kept as is gets recomputed from the url.
        if (!TextUtils.isEmpty(mCdnType)) {
            if (!"zegoplus".equals(mCdnType)) {
                mCdnType = TextUtils.isEmpty(url)? "cdn"
                        : url.toLowerCase().startsWith("rtmp://play-ws")
                        ? "cdn-ws" : "cdn";
            }
            values.append("cdn_type", mCdnType);

        }

        values.append("url", url==null?"":url);
        values.append("sdk_type", localSdkVersion);
        values.append("sdk_ver", localSdkType);
        values.appendSystemInfo();
        values.appendExpandInfo(infos);
        return values;
    }

    /**
     * Participant header: always a fresh session_id and no cdn_type.
     */
    private KeyValues createHeaderStreamer(String url,String localSdkVersion, String localSdkType){
        long liveId = statisticsUserParams.getLiveId();
        long streamerUid = KeyValues.string2Long(statisticsUserParams.getMainStreamerUid());
        long viewerUid = KeyValues.string2Long(StreamContext.getInstance().getUserId());
        KeyValues values = new KeyValues();
        values.appendUserInfo(viewerUid, StreamContext.getInstance().getCountryCode());
        values.append("session_id", viewerUid + "_" + System.currentTimeMillis());
        values.append("liveId", liveId);
        values.append("broadcastorId", streamerUid);
        values.append("url", url==null?"":url);
        values.append("sdk_type", localSdkVersion);
        values.append("sdk_ver", localSdkType);
        values.appendSystemInfo();
        values.appendExpandInfo(infos);
        return values;
    }

    private void pushRecord(KeyValues values) {
        pushRecord(bucket, values);
    }

    /**
     * Drops null records and records with no bucket, so events before createViewerTrack, after
     * release, or for an ended participant phase are lost silently. Runtime info is appended at
     * push time.
     */
    private void pushRecord(QosCollector.LiveStatistcsBucket bucket, KeyValues kv) {
        if(kv == null || bucket == null){
            return;
        }
        kv.appendRuntimeInfo();
        bucket.push(kv);
    }

    /**
     * Held in one final field so removeSystemInfoListener receives the same object that was added;
     * evaluating the method reference again could yield a different instance.
     */
    private final AMSDeviceMonitor.SystemInfoListener appSystemInfoListener = this::onAppSystemMonitor;
    /**
     * Device monitor samples become records in the viewer bucket while a session is open.
     */
    private void onAppSystemMonitor(Map<String, Object> expandInfos){
        KeyValues kv = new KeyValues();
        kv.append("type", "onAppSystemMonitor");
        kv.appendExpandInfo(expandInfos);
        pushRecord(kv);
        if(AMSLog.isDebug()){
            AMSLog.d(TAG,"onAppSystemMonitor_kv:"+kv);
        }
    }
}
