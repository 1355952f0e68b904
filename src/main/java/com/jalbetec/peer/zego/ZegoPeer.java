/*
 * Adapts the Zego live-room SDK to BasePeerInterface. enterRoom initialises the SDK, registers the
 * inner callback classes and logs into a room, and it starts publishing for roles 0 and 1.
 * exitRoom unwinds callbacks, publish targets, media players and room logins. Results from the SDK
 * come back through the inner callback classes. These update shared state such as
 * streamerInfoList, currentStatus, isPublishingToCDN and the retry counters, then call
 * startPublishToCDN, startPublishing or loginRoom again after a delay that grows by one second per
 * attempt. Accompaniment and guide tracks play on two ZegoMediaPlayer instances kept in step by
 * position callbacks, and side information goes out in-band through a self-rescheduling SeiSender.
 * enterRoom reads APP_ID, APP_SIGN, scenario and the encode settings that
 * setStreamerStreamEngineParameter fills, so that call has to come first.
 */
package com.jalbetec.peer.zego;

import android.app.Application;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.SurfaceView;
import com.jalbetec.audio.engine.IAudioEngine;
import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.sei.AudioSideInfoHelper;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.FastChecker;
import com.jalbetec.utils.VolumeLogLimiter;
import com.zego.zegoavkit2.ZegoMediaPlayer;
import com.zego.zegoavkit2.mixstream.IZegoMixStreamExCallback;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamConfig;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamResultEx;
import com.zego.zegoavkit2.mixstream.ZegoStreamMixer;
import com.zego.zegoavkit2.soundlevel.ZegoSoundLevelMonitor;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.callback.IZegoAudioRecordCallback2;
import com.zego.zegoliveroom.callback.IZegoAudioRouteCallback;
import com.zego.zegoliveroom.callback.IZegoDeviceEventCallback;
import com.zego.zegoliveroom.callback.IZegoInitSDKCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoLiveEventCallback;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoUpdatePublishTargetCallback;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;
import com.zego.zegoliveroom.entity.ZegoUser;
import com.zego.zegorangeaudio.ZegoRangeAudio;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import com.jalbetec.model.StreamAppIdInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.utils.AppSecretDecryptor;
import com.jalbetec.utils.StreamContext;
import com.zego.zegoavkit2.entities.ZegoDumpDataConfig;
import com.zego.zegoliveroom.callback.IZegoDumpDataCallback;
import java.util.Objects;
import android.opengl.EGLContext;
import android.widget.FrameLayout;
import com.jalbetec.sei.MediaSideInfoAccompany;
import com.jalbetec.sei.MediaSideInfoBackground;
import com.jalbetec.sei.VideoSideInfoHelper;
import com.jalbetec.utils.JSONExtObject;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.parms.SMAudioEffectUtils;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.zego.zegoavkit2.networktime.ZegoNetworkTime;
import java.util.Iterator;
import org.json.JSONArray;
import com.jalbetec.StreamWindowManager;
import com.jalbetec.sei.MediaSideInfoCustom;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.zego.zegoavkit2.audioobserver.ZegoAudioObserverSource;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamInfo;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamOutput;
import com.zego.zegoliveroom.constants.ZegoAvConfig;
import com.zego.zegoliveroom.entity.ZegoPublishStreamParams;
import java.io.File;
import com.zego.zegoavkit2.ZegoStreamExtraPlayInfo;
import com.zego.zegoavkit2.audiodevice.ZegoExternalAudioDevice;
import com.zego.zegoliveroom.entity.ZegoPlayStreamParams;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import org.json.JSONException;
import org.json.JSONObject;
import android.view.TextureView;
import com.jalbetec.model.StreamerStats;
import com.jalbetec.sei.MediaSideInfoTimeSync;
import com.zego.zegoavkit2.soundlevel.IZegoSoundLevelCallback;
import com.zego.zegoavkit2.soundlevel.ZegoSoundLevelInfo;
import com.zego.zegoliveroom.entity.ZegoRoomInfo;
import android.graphics.Bitmap;
import com.zego.zegoavkit2.IZegoMediaPlayerWithIndexCallback;
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback;
import com.zego.zegoliveroom.entity.ZegoPublishStreamQuality;
import com.zego.zegoliveroom.callback.IZegoAVEngineCallback;
import com.zego.zegoliveroom.callback.IZegoCustomCommandCallback;
import com.zego.zegoliveroom.callback.im.IZegoIMCallback;
import com.zego.zegoliveroom.entity.ZegoBigRoomMessage;
import com.zego.zegoliveroom.entity.ZegoPlayStats;
import com.zego.zegoliveroom.entity.ZegoPlayStreamQuality;
import com.zego.zegoliveroom.entity.ZegoRoomMessage;
import com.zego.zegoliveroom.entity.ZegoUserState;

public class ZegoPeer extends AbstractZegoPeer implements BasePeerInterface {

    /**
     * Static inner classes such as MyZegoDeviceEventCallback and RTKtvMixStreamExCallback cannot
     * reach the instance TAG, so they log with this base name instead.
     */
    private static final String BASE_TAG = "ZegoPeer";
    /**
     * Instance log tag. setExtTag replaces it with the base name plus a caller-supplied suffix, so
     * several peers can be told apart in the logs.
     */
    private String TAG = BASE_TAG;

    private static final int NONE = 0;
    private static final int ADD = 1;
    private static final int MIX = 2;
    /**
     * Shared cap for every retry loop: login, publish, play, mix, publish-target and custom
     * command. Each loop retries while its own counter, post-incremented, is below 5. That gives
     * at most five retries after the first failure, with delays of 1 s, 2 s, 3 s, 4 s and 5 s,
     * before an error is reported.
     */
    public static final int RETRY_COUNT = 5;
    private static final boolean ENABLE_DEBUG_SEI_LOG = false;
    private static final String SCENE_CONNECT = "connect";
    private static final String SCENE_PK = "pk";
    /**
     * Player indexes passed to ZegoMediaPlayer.init. MyZegoMediaPlayerWithIndexCallback compares
     * the callback index against these to tell the accompaniment from the guide track; the
     * sound-effect player in playSound uses index 2.
     */
    private static final int ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX = 0;
    private static final int ZEGO_MEDIA_PLAYER_GUIDE_INDEX = 1;
    private static final String ZEGO_PK_BACKGROUND_IMAGE_URL = "preset-id://3947161574_20200610_1.jpg";
    private static final int ZEGO_SEND_MEDIA_SIDE_INFO_MIN_RATE_MS = 66;
    private static final String ZEGO_SPLIT_BACKGROUND_IMAGE_URL = "preset-id://3947161574_20200814_1.png";

    /**
     * Set by MyZegoRoomCallback.onStreamUpdated when the streamer count crosses between one and
     * two. configMixStream reads it: with SwitchToAnchorOnly it builds an empty input list, and
     * startPublishToCDN then skips the mix request.
     */
    private enum SwitchStatus {
        DoNothing,
        SwitchToMixStream,
        SwitchToAnchorOnly
    }

    //配置相关
    public long APP_ID = 0L;                                    //注册的应用ID
    /**
     * Bytes decoded from the hex app sign in setStreamerStreamEngineParameter; enterRoom passes
     * them with APP_ID to initSDK.
     */
    public byte[] APP_SIGN;                                     //应用签名

    /**
     * pushURL is the CDN address used both as the single-stream publish target and as the output
     * of every mix. pkChatRoomId and remotePkUid name the extra rooms joined by startChatRoomPk
     * and startPk, and exitRoom logs out of both. mixedStreamId names the mixed stream that
     * exitRoom stops.
     */
    private String pushURL/*推流URL*/, pkChatRoomId, mixedStreamId, remotePkUid;
    /**
     * Reused by getStreamResolution, so callers get the same Rect instance on every call,
     * overwritten with the current stream size.
     */
    private Rect resolution;/*推流帧尺寸*/
    /**
     * hwEncoder is true when the parameter's encStrategy is 0 and is passed to
     * requireHardwareEncoder in setPublishConfig. enableVideo chooses the "Video" or "Audio" extra
     * info that startPublishing attaches to the stream.
     */
    private boolean hwEncoder /*硬件编码器*/, enableVideo;
    /**
     * Bitrates are kept in bits per second; setters and setStreamerStreamEngineParameter multiply
     * the incoming kbps by 1000, for example 800 kbps becomes 800000.
     */
    private int streamWidth, streamHeight, mixWidth, mixHeight,
            videoFrameRate, streamVideoBitrateBps, mixVideoBitrateBps,
            audioBitrateBps;
    private int audioEncodeSamplerate, audioEncodeChannel;
    /**
     * bitrateMinPercent is the share of streamVideoBitrateBps that setVideoEncodeConfig gives as
     * the traffic-control floor. For example, 1000000 bps at 30 gives a floor of 300000 bps.
     */
    private int reconnectTimeoutSec, bitrateMinPercent; /*码率变化范围:percent*/
    private Application application;
    private AuxStreamInfo auxStreamInfo;
    private AudioSideInfoHelper audioSideInfoHelper;
    //控制信号
    private List<StreamerInfo> streamerInfoList = new ArrayList<>();

    //状态信息
    private boolean exitRoom;
    /**
     * Set when login succeeds and cleared by onAVEngineStop. If it is still false in exitRoom,
     * onLiveStop is fired there and the listener dropped, because the engine-stop path that would
     * normally do it may not come.
     */
    private boolean enterRoomSuccess;
    /**
     * Set and cleared by MyZegoAVEngineCallback. It gates audio-route forwarding and external
     * video frames. exitRoom releases resources itself only while this is false or the role is 3;
     * otherwise onAVEngineStop does it.
     */
    private boolean isAvEngineStarted;
    /**
     * Each counter belongs to one retry loop and is reset to 0 on that loop's next success. The
     * counter value also sets the delay of the next retry in seconds.
     */
    private int retryLoginCount = 0, retryPushCount = 0, retryPlayCount = 0, retryMixCount = 0, retryTargetUpdateCount = 0;
    /**
     * SDK login role derived from the caller's role in enterRoom; the login retry in
     * MyZegoLoginCompletionCallback reuses it.
     */
    private int zegoRole;

    //自定义推流相关
    private int videoDec = ConfigManagerQueryEntry.INVALID_VALUE;
    /**
     * True while a custom command is in flight. The mix callback sends a new one only when this is
     * false; MYZegoCustomCommandCallback clears it once the latest message has gone out or the
     * retries are used up.
     */
    private boolean isSendingCustomCommond = false;
    private int retryCustomCommandCount = 0;
    /**
     * customMsg is the newest participant message built by genCustomMsg; preCustomMsg is the one
     * last handed to the SDK. MYZegoCustomCommandCallback compares the two to decide whether
     * another send is needed.
     */
    private String customMsg = "", preCustomMsg = "";
    /**
     * Last custom command passed to RecvCustomCommandProcess. onRecvCustomCommand drops an
     * incoming command equal to it, so repeats are processed once.
     */
    private String currentReceivedMsg = "";
    /**
     * Set on each successful login so that onVideoFrameAvailable logs the first texture it
     * forwards afterwards, then clears it.
     */
    private boolean pushFirstVideoFrame = false;

    //音视频混流相关
    private ZegoMixStreamConfig zegoMixStreamConfig = new ZegoMixStreamConfig();
    /**
     * Created lazily by startPublishToCDN or updateRTKtvMixStream and shared by both. The
     * zegoMixStreamConfig object above is likewise shared and rewritten by configMixStream,
     * configPkMixStream and configRTKtvMixStream, so whichever ran last decides what mixStreamEx
     * sends.
     */
    private ZegoStreamMixer zegoStreamMixer;
    /**
     * Only attached when it is first created; startPublishToCDN attaches MyZegoMixStreamExCallback
     * on every call, so the mixer reports to whichever callback was set last.
     */
    private RTKtvMixStreamExCallback rtKtvMixStreamExCallback;

    //PK相关
    private ArrayList<ZegoUser> listMem = new ArrayList<ZegoUser>(); // 房间用户列表
    /**
     * While true, onStreamUpdated ignores stream add and remove notices and setMixResolution
     * builds the PK layout. preparePk and startPk set it; stopPk clears it.
     */
    private boolean isPkStart = false;                              //是否在PK过程中
    /**
     * Makes stopPk act once per PK session; startPk clears it again.
     */
    private boolean isPkStop = false;                               //是否PK结束
    // 静音本地音频和视频采集
    private boolean muteLocal = false;
    /**
     * Zero-sized view created in startPk for the remote PK stream, handed to the PK listener and
     * reused when a failed remote play is retried.
     */
    private SurfaceView remotePkSurfaceview = null;

    /**
     * Bit mask of audio features allowed by remote config: 1 for AEC, 2 for AGC, 4 for ANS.
     * INVALID_VALUE means no mask is set, and then each feature may be switched freely.
     */
    public int global3AEnabled = ConfigManagerQueryEntry.INVALID_VALUE;

    /**
     * Numeric mode copied from the engine parameter that many methods branch on. For example, 1
     * selects video side info, 3 enables song publishing and audio scoring, and 6 routes audio
     * through ZegoRangeAudio instead of a normal publish.
     */
    private int scenario;

    private ChatRoomPkLoginMultiCallback chatRoomPkLoginMultiCallback;

    /**
     * Target of writeAudioData; a write error is printed and dropped without stopping later
     * writes.
     */
    private RandomAccessFile recordFile;
    private String audioDataDumpPath;

    /**
     * Cleared by setMixResolution and set by startPublishToCDN when it actually starts a publish.
     * If a publish was already in flight, the mix callback sees it false and publishes again, so
     * the new resolution is applied.
     */
    private boolean hdVideoChangedNotified = false;
    /**
     * Caller's role code, defaulting to 3. It decides publishing in enterRoom and switchRole, the
     * play mode in startPlayingStreamWithParams, and the release path in exitRoom.
     */
    private int role = 3;
    /**
     * Guard that lets only one CDN publish step run at a time. Set by startPublishToCDN and
     * cleared by the publish-target and mix callbacks, or directly when no mix can be requested.
     */
    private boolean isPublishingToCDN = false;
    /**
     * Streamer count captured when the current publish step started; the result callbacks compare
     * it with streamerInfoList.size() to see whether the list changed while the request was
     * pending.
     */
    private int lastStreamerCountWhenPublishToCDN = -1;
    /**
     * CDN path state: 0 before a confirmed publish or while switching paths, 1 once the
     * single-stream publish target is confirmed, 2 once a mix is confirmed. startPublishToCDN uses
     * it to tear down the other path before starting a new one.
     */
    private int currentStatus = 0;
    /**
     * Selects the SDK audio device mode in enterRoom: 0 maps to 4, 3 maps to 5, 1 and 4 map to 2,
     * and other values keep the SDK default.
     */
    private int audioMode = 0;
    /**
     * -99 means no noise-suppression mode was supplied; config3A then falls back to mode 3.
     */
    private int audioNSMode = -99;
    private boolean isSoft3A = false;
    /**
     * While true, MyZegoAudioRecordCallback appends each recorded buffer to recordFile.
     */
    private boolean isStartAudioRecordStorage = false;
    /**
     * Remembers whether the guide track should be audible. setGuideVolume updates it even when no
     * guide is loaded, so the next playAccompany mutes a new guide at once.
     */
    private boolean isPlayGuide = true;
    private boolean duckOtherSoundWhenVoip = false;

    //伴奏/导唱相关
    private boolean accompanyMidiValid;
    private String accompanyPath;
    /**
     * True while the accompaniment is published on channel 1. It makes startSongPublishing act
     * once until stopSongPublishing clears it.
     */
    private boolean accompanyPush;
    private String guidPath;
    /**
     * Accompaniment player. It is recreated when the file type or aux stream changes and is
     * released in stopResourceMediaPlayer.
     */
    private ZegoMediaPlayer zegoAccMediaPlayer;
    private ZegoMediaPlayer zegoEffectMediaPlayer;
    private ZegoMediaPlayer zegoGuidMediaPlayer;
    /**
     * Last reported wall-clock time and position of each player, used by syncMediaPlayPos to
     * measure drift between the accompaniment and the guide.
     */
    private final AccompanyPosInfo accompanyPosInfo = new AccompanyPosInfo();
    private final AccompanyPosInfo guidePosInfo = new AccompanyPosInfo();
    /**
     * File extension of the previous accompaniment; playAccompany compares it with the new one to
     * decide whether the player must be rebuilt.
     */
    private String lastAccompanySuffix = null;

    /**
     * Current periodic side-info sender, or null when none is scheduled. checkRunSEISender creates
     * it, and it clears itself when nothing remains to send.
     */
    private SeiSender seiSender;

    //回调
    private MyZegoAVEngineCallback zegoAVEngineCallback;
    private ZegoAudioPreProcess zegoAudioPreProcess;
    private ZegoAudioProcessObserver zegoAudioProcessObserver;
    private MyZegoAudioRecordCallback zegoAudioRecordCallback;
    private MyZegoAudioRouteCallback zegoAudioRouteCallback;
    private MYZegoCustomCommandCallback zegoCustomCommandCallback;
    private MyZegoDeviceEventCallback zegoDeviceEventCallback;
    private MyZegoIMCallback zegoIMCallback;
    private MyZegoInitSDKCompletionCallback zegoInitSDKCompletionCallback;
    private MyZegoLivePlayerCallback zegoLivePlayerCallback;
    private MyZegoLivePublisherCallback zegoLivePublisherCallback;
    private MyZegoLoginCompletionCallback zegoLoginCompletionCallback;
    private MyZegoLoginMultiRoomCallback zegoLoginMultiRoomCallback;
    private ZegoMediaPlayerPreProcess zegoMediaPlayerPreProcess;
    private MyZegoMediaPlayerWithIndexCallback zegoMediaPlayerWithIndexCallback;
    private MyZegoMixStreamExCallback zegoMixStreamExCallback;
    private MyZegoRoomCallback zegoRoomCallback;
    private MyZegoSoundLevelCallback zegoSoundLevelCallback;
    private MyZegoUpdatePublishTargetCallback zegoUpdatePublishTargetCallback;

    /**
     * Maps a user id to the ids of that user's extra streams. A stream counts as an extra stream
     * when its stream id differs from its user id. Filled by login and stream-add notices, trimmed
     * on stream removal, and used to map sound levels back to users in scenario 6.
     */
    private Map<String, List<String>> streamerAuxIdMap = new HashMap<>();
    /**
     * Rate limiters for logging and updates: the score-progress check in onProcessInterval, drift
     * debug logs, and seek-complete logs.
     */
    private final FastChecker fcAudioScorePosUpdate = new FastChecker();
    private final FastChecker fcGuidSyncPos = new FastChecker();
    private final FastChecker fcAccSyncPos = new FastChecker();
    private final FastChecker fcSeekComplete = new FastChecker();
    /**
     * Each volume setter logs through its own limiter, so frequent slider changes do not flood the
     * tracker.
     */
    private final VolumeLogLimiter fcAccompanyVolume = new VolumeLogLimiter();
    private final VolumeLogLimiter fcVoiceVolume = new VolumeLogLimiter();
    private final VolumeLogLimiter fcGuideVolume = new VolumeLogLimiter();
    private SwitchStatus switchStatus = SwitchStatus.DoNothing;
    /**
     * Rooms this peer is logged into, without duplicates. MyZegoRoomCallback hands out this same
     * list, so additions and removals here are visible to its reader. exitRoom clears it and
     * stopPk and stopChatRoomPk remove their rooms.
     */
    private LinkedList<String> loginRoomIds = new LinkedList<>();

    /**
     * Scoring results arrive from the audio pre-process chain and are moved to the UI thread
     * before reaching the listener. The listener is checked inside the posted task because it may
     * be cleared by then.
     */
    private final IAudioEngine.AudioScoreCallback audioScoreCallback = new IAudioEngine.AudioScoreCallback() {
        @Override
        public void onAudioScore(int score, int totalScore, int index) {
            runOnUi(() -> {
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onAudioScore(score, totalScore, index);
                }
            });
        }

        @Override
        public void onAudioPitchUpdate(int index, boolean hit, double pitch) {
            runOnUi(() -> {
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onAudioPitchUpdate(index, hit, pitch);
                }
            });
        }
    };

    private final IZegoLiveEventCallback eventCallback = new IZegoLiveEventCallback() {
        @Override
        public void onStreamEvent(int event, String streamId, HashMap<String, String> info) {
            // 只转发 100~105 和 200~205 的流事件
            switch (event) {
                // Events outside 100-105 and 200-205 return early; the listed codes fall through
                // to the forward below.
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 200:
                case 201:
                case 202:
                case 203:
                case 204:
                case 205:
                    break;
                default:
                    return;
            }
            // Only the event code and stream id are forwarded; the listener always receives null
            // in place of the SDK's info map.
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onRoomStreamEvent(event, streamId, null);
            }
        }

        @Override
        public void onLiveEvent(int event, HashMap<String, String> info) {

        }
    };

    /**
     * Periodic side-info sender. The constructor schedules the first run one second out, and each
     * run sends once and reschedules itself while sendSEIData returns true. When it returns false
     * the sender clears seiSender, so the next checkRunSEISender starts a fresh one.
     */
    private class SeiSender implements Runnable {

        public SeiSender() {
            runOnUi(this, 1000L);
        }

        @Override
        public void run() {
            // sendSEIData's result decides whether this sender stays alive. stopSeiSender can also
            // remove the pending run from the handler.
            if (sendSEIData()) {
                runOnUi(this, 1000L);
            } else {
                AMSLog.i(TAG, "stop sending sei");
                seiSender = null;
            }
        }

    }

    /**
     * Result handler for the KTV audio mix. It only logs, and unlike MyZegoMixStreamExCallback it
     * neither clears isPublishingToCDN nor retries.
     */
    private static class RTKtvMixStreamExCallback implements IZegoMixStreamExCallback {
        @Override
        public void onMixStreamExConfigUpdate(int stateCode, String mixStreamID, ZegoMixStreamResultEx result) {
            AMSLog.tracker(BASE_TAG, "peer", "onRTKtvMixStreamExConfigUpdate_ZegoPeer",
                    "stateCode:" + stateCode + " mixStreamID:" + mixStreamID);
        }
    }

    /**
     * Login callback for the remote PK room in startPk. The result is ignored; playback failures
     * surface later through onPlayStateUpdate.
     */
    class MyZegoLoginMultiRoomCallback implements IZegoLoginCompletionCallback {
        @Override
        public void onLoginCompletion(int errorCode, ZegoStreamInfo[] zegoStreamInfos) {

        }
    }

    /**
     * Marks the SDK as initialised in the inherited zegoSDKInited flag once initSDK completes
     * asynchronously.
     */
    class MyZegoInitSDKCompletionCallback implements IZegoInitSDKCompletionCallback {
        @Override
        public void onInitSDK(int state) {
            AMSLog.tracker(TAG, "peer", "onInitSDK_ZegoPeer",
                    "state=" + state + ", videoSideInfoHelper=" + AMS.HashCode(videoSideInfoHelper)
                            + ", zegoSDKInited=" + zegoSDKInited);
            zegoSDKInited = true;
        }
    }

    static class MyZegoDeviceEventCallback implements IZegoDeviceEventCallback {
        @Override
        public void onDeviceError(String deviceName, int errorCode) {
            AMSLog.tracker(BASE_TAG, 5, "peer", "onDeviceError_ZegoPeer", new HashMap<String, Object>() {
                {
                    put("msg", "deviceName:" + deviceName);
                    put("error", errorCode);
                }
            });
        }
    }

    /**
     * Route changes reach the listener only after the AV engine has started, so changes reported
     * during setup are logged but not forwarded.
     */
    class MyZegoAudioRouteCallback implements IZegoAudioRouteCallback {
        @Override
        public void onAudioRouteChange(int audioRoute) {
            AMSLog.i(TAG, "onAudioRouteChange audioRoute: " + audioRoute + " isAvEngineStarted\uff1a"
                    + isAvEngineStarted + " listener:" + String.valueOf(peerLiveStreamerListener));
            if (peerLiveStreamerListener != null && isAvEngineStarted) {
                peerLiveStreamerListener.onAudioRouteChange(audioRoute);
            }
        }
    }

    /**
     * Appends each recorded buffer to recordFile while isStartAudioRecordStorage is set; the
     * format arguments are ignored.
     */
    class MyZegoAudioRecordCallback implements IZegoAudioRecordCallback2 {
        @Override
        public void onAudioRecordCallback(byte[] data, int sampleRate, int channels, int bitDepth, int type) {
            if (isStartAudioRecordStorage) {
                writeAudioData(data);
            }
        }
    }

    /**
     * Snapshot of a player's last progress report: the wall-clock time in mediaTime and the player
     * position in pos. seekCount counts consecutive reports where the other player lagged by more
     * than 100 ms.
     */
    static class AccompanyPosInfo {
        public long mediaTime;
        public long pos;
        public int seekCount;

        public void setInfo(long mediaTime, long pos) {
            this.mediaTime = mediaTime;
            this.pos = pos;
        }

        /**
         * Zeroing mediaTime and pos makes syncMediaPlayPos skip the comparison until a fresh
         * report arrives.
         */
        public void reset() {
            mediaTime = 0L;
            pos = 0L;
            seekCount = 0;
        }
    }

    @Override
    public void init(Application application, String uid) {
        AMSLog.tracker(TAG, "peer", "init_ZegoPeer", "uid=" + uid + " audioMode:" + audioMode);

        this.application = application;
        this.userId = uid;
        loginRoomIds = new LinkedList<>();
        setConfig(streamerStreamEngineParameter);
        ZegoLiveRoom.setUser(uid, uid);
    }

    @Override
    public void deinit() {
        // Only logs; room, player and engine cleanup happens in exitRoom and the engine callbacks.
        AMSLog.tracker(TAG, "peer", "deinit_ZegoPeer", "objIsEmpty=" + (zegoLiveRoom == null) + "");
    }

    private void addLoginRoomId(String roomId) {
        // Adds a room only once, so the delegate's login list holds each joined room a single
        // time.
        if (loginRoomIds != null && !loginRoomIds.contains(roomId)) {
            loginRoomIds.add(roomId);
        }
    }

    @Override
    public void enterRoom(int roleType, String streamId) {

        // 日志中隐藏部分AppID
        String appID = String.valueOf(APP_ID);
        // Masks characters 2 to 4 of an app id longer than six digits before logging. For example,
        // 1234567890 is logged as 12***67890.
        if (!TextUtils.isEmpty(appID) && appID.length() > 6) {
            StringBuilder stringBuilder = new StringBuilder(appID);
            appID = String.valueOf(stringBuilder.replace(2, 5, "***"));
        }
        AMSLog.tracker(TAG, "peer", "enterRoom_ZegoPeer", "zegoSDKInited="  + zegoSDKInited + " role=" + roleType + ", roomId=" + streamId
                + " isSoft3A:" + isSoft3A
                + " appID:" + appID);
        // SDK config
        this.exitRoom = false;
        // Resetting exitRoom lets callbacks that check it, such as startPublishToCDN and the
        // side-info senders, work again after an earlier exit.
        this.roomId = streamId;
        this.role = roleType;

        // Maps the caller's role to the SDK login role: 0 becomes 1; 1, 3 and 4 become 2. Any
        // other value leaves zegoRole at its previous value.
        switch (roleType) {
            case 0:
                zegoRole = 1;
                break;
            case 1:
            case 3:
            case 4:
                zegoRole = 2;
                break;
        }

        // Every callback object is created anew on each entry, so objects registered for a
        // previous room are replaced rather than reused.
        zegoMediaPlayerPreProcess = new ZegoMediaPlayerPreProcess();
        zegoInitSDKCompletionCallback = new MyZegoInitSDKCompletionCallback();
        zegoRoomCallback = new MyZegoRoomCallback();
        zegoLoginCompletionCallback = new MyZegoLoginCompletionCallback();
        zegoLivePublisherCallback = new MyZegoLivePublisherCallback();
        zegoLivePlayerCallback = new MyZegoLivePlayerCallback();
        zegoAVEngineCallback = new MyZegoAVEngineCallback();
        zegoMediaPlayerWithIndexCallback = new MyZegoMediaPlayerWithIndexCallback();
        zegoUpdatePublishTargetCallback = new MyZegoUpdatePublishTargetCallback();
        zegoCustomCommandCallback = new MYZegoCustomCommandCallback();
        zegoSoundLevelCallback = new MyZegoSoundLevelCallback();
        zegoAudioRecordCallback = new MyZegoAudioRecordCallback();
        zegoDeviceEventCallback = new MyZegoDeviceEventCallback();
        zegoAudioRouteCallback = new MyZegoAudioRouteCallback();
        // The device latency mode is set before initSDK: mode 2 for scenario 3 and mode 0 for
        // every other scenario.
        if (scenario == 3) {
            zegoLiveRoom.callExperimentalAPI("{\"method\": \"liveroom.audio.set_device_latency_mode\",\"params\": {\"mode\":2}}");
        } else {
            zegoLiveRoom.callExperimentalAPI("{\"method\": \"liveroom.audio.set_device_latency_mode\",\"params\": {\"mode\":0}}");
        }
        // The return value is only logged; zegoSDKInited is set later by
        // MyZegoInitSDKCompletionCallback.
        boolean ret = zegoLiveRoom.initSDK(APP_ID, APP_SIGN, zegoInitSDKCompletionCallback);

        // The microphone pre-process chain is built with the encode sample rate and channel count
        // from the engine parameter. The scoring and voice-effect calls below and elsewhere go
        // through it.
        zegoAudioPreProcess = new ZegoAudioPreProcess(audioEncodeSamplerate, audioEncodeChannel);
        AMSLog.i(TAG, "enterRoom_initSDK ret:" + ret + " zegoAudioPreProcess:" + AMS.HashCode(zegoAudioPreProcess));
        setLiveRoomDefaultConfig();
        // Registers the side-info delegate for this room. Sending flags are set only if
        // initSeiFilter already created a helper, so initSeiFilter has to run before enterRoom.
        setMediaSideInfo();

        // Registers this user-room pair in the inherited multi-room table. exitRoom's
        // removeLoginMultiRoomId count decides whether the global callbacks are torn down.
        putLoginMultiRoomId(userId, streamId);
        // The remote 3A mask is applied first. The enable calls below go through the
        // global*Enabled gates, so a feature the mask turns off cannot be turned back on here.
        initGlobal3AByMSConfig();
        // With software 3A, AEC and ANS are turned on and config3A picks the modes for the
        // scenario. AGC is left to config3A, which turns it on for scenarios 0, 1, 4 and 6, off
        // for 3, and leaves it unchanged otherwise.
        if (isSoft3A) {
            enableAEC(true);
            enableANS(true);
            config3A(scenario);
        } else {
            enableAEC(false);
            enableAGC(false);
            enableANS(false);
        }
        zegoLiveRoom.enableMic(true);
        if (audioMode == 0) {
            ZegoLiveRoom.setAudioDeviceMode(4);
        } else if (audioMode == 3) {
            ZegoLiveRoom.setAudioDeviceMode(5);
        } else if (audioMode == 4 || audioMode == 1) {
            ZegoLiveRoom.setAudioDeviceMode(2);
        }

        // Room and player callbacks are stored in inherited per-room tables keyed by this room id,
        // so several peers can share one SDK instance.
        setRoomCallback(streamId, zegoRoomCallback);
        setLivePlayerCallback(streamId, zegoLivePlayerCallback);

        zegoLiveRoom.setZegoAVEngineCallback(zegoAVEngineCallback);
        zegoLiveRoom.setZegoDeviceEventCallback(zegoDeviceEventCallback);
        zegoLiveRoom.setZegoAudioRouteCallback(zegoAudioRouteCallback);
        zegoLiveRoom.setZegoLiveEventCallback(eventCallback);
        // Event 100 is posted to the handler thread before login starts; it is posted again at the
        // end of this method.
        handler.post(() -> {
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onRoomSignalEvent(100, null);
            }
        });

        // The result only says whether the request was accepted. The login outcome arrives in
        // MyZegoLoginCompletionCallback, which retries on failure.
        ret = zegoLiveRoom.loginRoom(streamId, zegoRole, zegoLoginCompletionCallback);

        AMSLog.i(TAG, "enterRoom_loginRoom ret:" + ret);

        addLoginRoomId(streamId);

        // Roles 0 and 1 publish immediately with the configured encoder settings; roles 3 and 4
        // only play until switchRole changes them.
        if (role == 0 || role == 1) {
            setVideoEncodeConfig();
            startPublishing();
        }

        // Pitch updates are produced only in scenario 3; score callbacks are wired for scenarios 2
        // and 3. startMidiScore can wire them later for other scenarios.
        if (scenario == 3) {
            zegoAudioPreProcess.enableAudioPitchUpdate(true);
        }
        if (scenario == 3 || scenario == 2) {
            zegoAudioPreProcess.setAudioScoreCallback(audioScoreCallback);
        }
        // Sound levels are sampled every 300 ms and delivered to MyZegoSoundLevelCallback.
        // exitRoom stops the monitor only when this user has no rooms left.
        ZegoSoundLevelMonitor.getInstance().setCycle(300);
        ZegoSoundLevelMonitor.getInstance().setCallback(zegoSoundLevelCallback);
        ZegoSoundLevelMonitor.getInstance().start();
        zegoLiveRoom.setRoomConfig(true, true);
        zegoLiveRoom.enableTrafficControl(1, true);
        // Range audio is set up only for scenario 6 and torn down in releaseAvResource.
        if (scenario == 6) {
            ZegoRangeAudio.getInstance().init();
        }
        handler.post(() -> {
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onRoomSignalEvent(100, null);
            }
        });
    }

    @Override
    public void exitRoom() {
        AMSLog.tracker(TAG, "peer", "exitRoom_ZegoPeer", "roomId:" + roomId + " isAvEngineStarted:" + isAvEngineStarted
                + " scenario:" + scenario + " role:" + role + " mixedStreamId:" + mixedStreamId
                + " objIsEmpty:" + (peerLiveStreamerListener == null));

        // Event 103 goes out only on the first exit, because exitRoom is set right after.
        if (!exitRoom) {
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onRoomSignalEvent(103, null);
            }
        }
        exitRoom = true;
        if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onAllOtherStreamerDisconnected();
        }
        // Per-room callbacks are detached first, so SDK events that arrive during teardown no
        // longer reach this peer.
        setMediaSideCallback(roomId, null);
        setRoomCallback(roomId, null);
        setLivePlayerCallback(roomId, null);
        // The count of rooms this user still has open decides whether the shared callbacks below
        // are cleared; other rooms keep theirs.
        int loginRoomCount = removeLoginMultiRoomId(userId, roomId);
        AMSLog.i(TAG, "exitRoom userId=" + userId + " roomId=" + roomId + " loginRoomCount=" + loginRoomCount);
        // 已无登录的房间时清理全局回调
        if (loginRoomCount == 0) {
            ZegoSoundLevelMonitor.getInstance().setCallback(null);
            ZegoSoundLevelMonitor.getInstance().stop();
            cleanMediaSideCallback();
            cleanRoomCallback();
            cleanLivePlayerCallback();
        }

        // Stopping the publish and deleting the CDN target uses a throwaway callback, so the
        // result does not re-enter the publish state machine and its retries.
        if (zegoLiveRoom != null) {
            zegoLiveRoom.stopPublishing();
            zegoLiveRoom.deletePublishTarget(pushURL, userId, new IZegoUpdatePublishTargetCallback() {
                @Override
                public void onUpdatePublishTargetState(int errorCode, String streamID) {

                }
            });

            // Players, the audio observer and the media-player pre-process are released before
            // logout.
            stopResourceMediaPlayer();

            // Logs out of the PK room, the chat PK room and the main room. The three results are
            // only logged, and the local room list is emptied either way.
            boolean ret1 = zegoLiveRoom.logoutRoom(remotePkUid);
            boolean ret2 = zegoLiveRoom.logoutRoom(pkChatRoomId);
            boolean ret = zegoLiveRoom.logoutRoom(roomId);
            loginRoomIds.clear();
            AMSLog.i(TAG, "exitRoom pkLiveRoom:" + ret1 + " pkChatRoom:" + ret2 + " room:" + ret);
        }
        // The mix callback is detached before the stop request, so the final result cannot
        // schedule a retry. A null input list is sent to end the mix.
        if (zegoStreamMixer != null) {
            zegoStreamMixer.setMixStreamExCallback(null);
            zegoMixStreamConfig.inputStreamList = null;
            zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
        }
        // If login never succeeded, onLiveStop is delivered here and the listener dropped, because
        // the engine-stop path that normally does this may not run.
        if (!enterRoomSuccess) {
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onLiveStop();
                peerLiveStreamerListener = null;
            }
        }
        stopSeiSender();
        // Without a running AV engine, or for role 3, resources are released now. Otherwise
        // onAVEngineStop releases them when the engine stops, since exitRoom is now true.
        if (!isAvEngineStarted || role == 3) {
            releaseAvResource();
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onLiveStop();
            }
        }
    }

    private void stopSeiSender() {
        // Removing the pending run stops the self-rescheduling loop; clearing the field lets
        // checkRunSEISender start a new one later.
        AMSLog.i(TAG, "stopSeiSender " + AMS.HashCode(seiSender));
        if (this.seiSender != null) {
            handler.removeCallbacks(seiSender);
            seiSender = null;
        }
    }
    @Override
    public void setExtTag(String extTag) {
        // Suffix is appended to the base name, for example "ZegoPeer" plus "_pk" gives
        // "ZegoPeer_pk".
        TAG = "ZegoPeer" + extTag ;

    }

    @Override
    public SurfaceView startPlayStream(String streamId, boolean isVideo) {
        AMSLog.tracker(TAG, "peer", "startPlayStream_ZegoPeer", "uid=" + streamId + ", isVideo=" +  isVideo);
        // A video play gets a new SurfaceView for the SDK to render into; an audio-only play
        // passes null and returns null.
        SurfaceView view = null;
        if (isVideo) {
            view = new SurfaceView(application);
        }
        startPlayingStreamWithParams(streamId, roomId, view);
        return view;
    }

    @Override
    public void stopPlayStream(String streamId) {
        AMSLog.tracker(TAG, "peer", "stopPlayStream_ZegoPeer", "uid=" + streamId);
        // The view is detached before the play stops.
        if (zegoLiveRoom != null) {
            zegoLiveRoom.updatePlayView(streamId, null);
            zegoLiveRoom.stopPlayingStream(streamId);
        }
    }

    @Override
    public void startPlayStream(String roomId, String streamId) {
        // Plays a stream from the given room with no view, as audio only.
        startPlayingStreamWithParams(streamId, roomId, null);
    }

    @Override
    public void enableMicDevice(boolean enabled) {
        if (zegoLiveRoom != null) {
            zegoLiveRoom.enableMicDevice(enabled);
        }
    }

    @Override
    public VideoParameter.VideoCodecSupportedState getVideoHwEncSupportedState() {
        // Codec id 0 fills h264State and codec id 3 fills h265State, both queried with the same
        // second argument. Without a room object both keep their defaults.
        VideoParameter.VideoCodecSupportedState state = new VideoParameter.VideoCodecSupportedState();
        if (zegoLiveRoom != null) {
            state.h264State = zegoLiveRoom.isVideoEncoderSupported(0, 2);
            state.h265State = zegoLiveRoom.isVideoEncoderSupported(3, 2);
        }
        AMSLog.tracker(TAG, "peer", "getVideoHwEncSupportedState_ZegoPeer", "h264State:" + state.h264State + " h265State:" + state.h265State);
        return state;
    }

    @Override
    public VideoParameter.VideoCodecSupportedState getVideoHwDecSupportedState() {
        VideoParameter.VideoCodecSupportedState state = new VideoParameter.VideoCodecSupportedState();
        if (zegoLiveRoom != null) {
            state.h264State = zegoLiveRoom.isVideoDecoderSupported(0, 2);
            state.h265State = zegoLiveRoom.isVideoDecoderSupported(3, 2);
        }

        AMSLog.tracker(TAG, "peer", "getVideoHwDecSupportedState_ZegoPeer", "h264State:" + state.h264State + " h265State:" + state.h265State);
        return state;
    }

    @Override
    public void enableANS(boolean enabled) {
        // The switch takes effect only when the remote 3A mask allows ANS; enableAEC and enableAGC
        // below follow the same rule for their bits.
        boolean globalANS = globalANSEnabled();
        AMSLog.tracker(TAG, "peer", "enableANS_ZegoPeer", "enable:" + enabled + " global3AEnabled:" + global3AEnabled + " globalANS:" + globalANS + " objIsEmpty=" +  (zegoLiveRoom== null));
        if (zegoLiveRoom != null && globalANS) {
            zegoLiveRoom.enableNoiseSuppress(enabled);
        }
    }

    @Override
    public void enableAEC(boolean enabled) {
        boolean globalAEC = globalAECEnabled();
        AMSLog.tracker(TAG, "peer", "enableAEC_ZegoPeer", "enable:" + enabled + " global3AEnabled:" + global3AEnabled + " globalAEC:" + globalAEC + " objIsEmpty=" +  (zegoLiveRoom== null));
        if (zegoLiveRoom != null && globalAEC) {
            zegoLiveRoom.enableAEC(enabled);
        }
    }

    @Override
    public void enableAGC(boolean enabled) {
        boolean globalAGC = globalAGCEnabled();
        AMSLog.tracker(TAG, "peer", "enableAGC_ZegoPeer", "enable:" + enabled + " global3AEnabled:" + global3AEnabled + " globalAGC:" + globalAGC + " objIsEmpty=" +  (zegoLiveRoom== null));
        if (zegoLiveRoom != null && globalAGC) {
            zegoLiveRoom.enableAGC(enabled);
        }
    }

    @Override
    public void setAudioBitrate(int kbps) {
        AMSLog.tracker(TAG, "peer", "setAudioBitrate_ZegoPeer", "bitrateKbps:" + kbps + " objIsEmpty:" + (zegoLiveRoom == null));
        // -1 means no bitrate was given and leaves the SDK unchanged; other values are converted
        // from kbps, for example 64 becomes 64000.
        if (zegoLiveRoom != null && kbps != -1) {
            zegoLiveRoom.setAudioBitrate(kbps * 1000);
        }
    }

    @Override
    public void config3A(int anchorProfile) {
        AMSLog.i(TAG, "config3A:" + anchorProfile + " role:" + role + " peer:" + AMS.HashCode(zegoLiveRoom));
        if ( zegoLiveRoom != null) {
            // Profiles 0, 4 and 6 use AEC mode 0, the supplied or default noise mode and AGC on.
            // Profile 1 uses AEC mode 2, noise mode 0 and AGC on. Profile 3 uses the same modes
            // with AGC off. Other profiles change nothing.
            switch (anchorProfile) {
                case 0:
                case 4:
                case 6:
                    zegoLiveRoom.setAECMode(0);
                    setAudioNSMode( audioNSMode != -99? audioNSMode : 3);
                    enableAGC(true);
                    break;
                case 1:
                    zegoLiveRoom.setAECMode(2);
                    zegoLiveRoom.setNoiseSuppressMode(0);
                    enableAGC(true);
                    break;
                case 3:
                    zegoLiveRoom.setAECMode(2);
                    zegoLiveRoom.setNoiseSuppressMode(0);
                    enableAGC(false);
                    break;
            }
        }
    }

    @Override
    public LinkedList<String> getMultiPkRemoteUsers() {
        // Returns a new empty list on every call.
        return new LinkedList<>();
    }


    @Override
    public float getAccompanyRenderFps() {
        if (zegoAccMediaPlayer != null) {
            // -1 signals that no accompaniment player exists.
            return (float) zegoAccMediaPlayer.getPlaybackStatistics().audioRenderFps;
        }
        return -1.0F;
    }

    @Override
    public void startAudioDumpWithUpload(){
        AMSLog.tracker(TAG, "peer", "startAudioDumpWithUpload_ZegoPeer", "roomId:" + roomId + " role:" + role + " objIsEmpty:" +  (zegoLiveRoom== null));
        if (zegoLiveRoom!= null) {
            // The dump callback chains the steps: when a dump stops it is uploaded, or deleted if
            // the room was already left. After upload the local dump is removed and the listener
            // told.
            zegoLiveRoom.setDumpDataCallback(new IZegoDumpDataCallback() {
                @Override
                public void onRequestDumpData() {
                    AMSLog.d(TAG, "onRequestDumpData");
                }

                @Override
                public void onRequestUploadDumpData(String dirPath, boolean takePhoto) {
                    AMSLog.d(TAG, "onRequestUploadDumpData dumpDir:" + dirPath + " takePhoto:" + takePhoto);
                }

                /**
                 * 返回开始Dump数据结果
                 *
                 */
                @Override
                public void onStartDumpData(int errorCode) {
                    AMSLog.tracker(TAG, "peer", "onStartDumpData_ZegoPeer", "roomId:" + roomId +" code:" +  errorCode + " objIsEmpty:" +  (zegoLiveRoom== null));
                }

                /**
                 * 返回结束Dump数据结果
                 *
                 */
                @Override
                public void onStopDumpData(int errorCode, String dirPath) {
                    AMSLog.tracker(TAG, "peer", "onStopDumpData_ZegoPeer", "roomId:" + roomId +" exitRoom:" + exitRoom + " code:" +  errorCode + " objIsEmpty:" +  (zegoLiveRoom== null));
                    if (zegoLiveRoom != null) {
                        if (exitRoom) {
                            zegoLiveRoom.removeDumpData();
                        } else {
                            zegoLiveRoom.uploadDumpData();
                        }
                    }
                }


                /**
                 * 返回上传Dump数据结果
                 *
                 */
                @Override
                public void onUploadDumpData(int errorCode) {
                    AMSLog.tracker(TAG, "peer", "onUploadDumpData_ZegoPeer", "roomId:" + roomId +" exitRoom:" + exitRoom + " code:" +  errorCode + " objIsEmpty:" +  (zegoLiveRoom== null));
                    if (zegoLiveRoom != null) {
                        zegoLiveRoom.removeDumpData();
                        if (peerLiveStreamerListener != null) {
                            peerLiveStreamerListener.onAudioDumpUploadComplete();
                        }
                    }
                }
            });
            ZegoDumpDataConfig dumpDataConfig = new ZegoDumpDataConfig();
            // Dump type 0 is requested; stopAudioDumpWithUpload ends it, and the callback above
            // then handles the upload.
            dumpDataConfig.dataType = 0;
            zegoLiveRoom.startDumpData(dumpDataConfig);
        }
    }

    @Override
    public void stopAudioDumpWithUpload(long uploadWaitTime){
        // uploadWaitTime is only logged; the upload itself is started by onStopDumpData.
        AMSLog.tracker(TAG, "peer", "stopAudioDumpWithUpload_ZegoPeer", "duration:" + uploadWaitTime + " roomId:" + roomId + " role:" + role + " objIsEmpty:" +  (zegoLiveRoom== null));
        if (zegoLiveRoom!= null) {
            zegoLiveRoom.stopDumpData();
        }
    }


    @Override
    public void switchRole(int role) {
        AMSLog.tracker(TAG, "peer", "switchRole_ZegoPeer", "roomId: " + roomId + " lastRole:" + this.role  + " role:" + role + " objIsEmpty=" +  (zegoLiveRoom== null));
        // A repeated role is ignored. The new role is stored before the room check, so it still
        // takes effect on the next enterRoom when no room exists yet.
        if (this.role != role) {
            this.role = role;
            if (zegoLiveRoom != null) {
                boolean rst = false;

                switch (role) {
                    // Roles 3 and 4 stop sending audio; in scenario 6 this closes the range-audio
                    // microphone and counts as success.
                    case 3:
                    case 4:
                        // scenario 6 only closes the range-audio microphone instead of stopping the publish
                        if (scenario == 6){
                            enableRangeAudioMicrophone(false);
                            rst = true;
                        } else {
                            rst = zegoLiveRoom.stopPublishing();
                        }
                        break;
                    // Roles 0 and 1 start publishing with the current scenario settings.
                    case 0:
                    case 1:
                        rst = startPublishing();
                        break;
                    default:
                        // Any other role throws after this.role has already been updated.
                        throw new RuntimeException("user role set error!");
                }
                AMSLog.i(TAG, "switchRole publishingRet: " + rst + " role:" + role + " objIsEmpty=" + (peerLiveStreamerListener == null));
                // The listener hears about the change only if the publish call succeeded.
                if (rst && peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onUserRoleChanged(userId, role);
                }
            }
        }
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setStreamerStreamEngineParameter(StreamerStreamEngineParameter streamerStreamEngineParameter) {
        // Copies the parameter into flat fields, converting kbps to bps. It also reads the
        // decrypted "zego" app id and sign; missing info throws NullPointerException and a
        // non-numeric app id throws NumberFormatException. Fields assigned before the throw keep
        // their new values.
        this.streamerStreamEngineParameter = streamerStreamEngineParameter;
        pushURL = streamerStreamEngineParameter.pushUrl;
        streamWidth = streamerStreamEngineParameter.videoParameter.width;
        streamHeight = streamerStreamEngineParameter.videoParameter.height;
        streamVideoBitrateBps = streamerStreamEngineParameter.videoParameter.bitrateKbps * 1000;
        mixWidth =  streamerStreamEngineParameter.mixVideoParameter.width;
        mixHeight = streamerStreamEngineParameter.mixVideoParameter.height;
        mixVideoBitrateBps = streamerStreamEngineParameter.mixVideoParameter.bitrateKbps * 1000;
        audioBitrateBps = streamerStreamEngineParameter.audioParameter.audioBitrateKbps * 1000;
        bitrateMinPercent = streamerStreamEngineParameter.videoParameter.bitrateMinPercent;
        videoFrameRate = streamerStreamEngineParameter.videoParameter.frameRate;
        enableVideo = streamerStreamEngineParameter.enableVideo;
        // Encoder strategy 0 selects the hardware encoder; any other value selects software.
        hwEncoder =   (streamerStreamEngineParameter.videoParameter.encStrategy ==  0);
        videoDec = streamerStreamEngineParameter.videoParameter.dec;
        mixedStreamId = streamerStreamEngineParameter.mixedStreamId;
        scenario = streamerStreamEngineParameter.scenario;
        duckOtherSoundWhenVoip = streamerStreamEngineParameter.duckOtherSoundWhenVoip;
        reconnectTimeoutSec = streamerStreamEngineParameter.reconnectTimeoutSec;
        audioMode = streamerStreamEngineParameter.audioMode;
        audioNSMode = streamerStreamEngineParameter.audioParameter.audioNSMode;
        global3AEnabled = streamerStreamEngineParameter.audioParameter.global3AEnabled;
        // APP_ID and APP_SIGN are only read by enterRoom, so a later parameter change applies on
        // the next room entry.
        StreamAppIdInfo streamAppIdInfo =  Objects.requireNonNull(StreamContext.getInstance().getDecryptedAppIdInfo("zego"));
        APP_ID =  Long.parseLong(streamAppIdInfo.appId);
        APP_SIGN = AppSecretDecryptor.hexStringToBytes(streamAppIdInfo.appSign);
        audioEncodeSamplerate = streamerStreamEngineParameter.audioParameter.audioEncodeSamplerate;
        audioEncodeChannel = streamerStreamEngineParameter.audioParameter.audioEncodeChannel;
        AMSLog.tracker(TAG, "peer", "setStreamerStreamEngineParameter_ZegoPeer", "info:" + streamerStreamEngineParameter.printPushUrl(TAG).printCncPushUrl(TAG).toJsonObject().toString());
    }

    @Override
    public StreamerStreamEngineParameter getStreamerStreamEngineParameter() {
        return streamerStreamEngineParameter;
    }

    @Override
    public String getStreamEngineType() {
        return "zego";
    }

    @Override
    public String getStreamEngineSDKVersion() {
        if (zegoLiveRoom != null) {
            // The version is a static query, but "unknown_ZegoPeer" is returned until a room
            // object exists.
            return ZegoLiveRoom.version();
        } else {
            return "unknown_ZegoPeer";
        }
    }


    @Override
    public void muteLocalAudio(boolean mute) {
        AMSLog.tracker(TAG, "peer", "muteLocalAudio_ZegoPeer", "roomId=" + roomId + ", userId=" + userId + ", mute=" + mute + ", objIsEmpty=" +  (zegoLiveRoom== null));
        // The flag also hides the local speaking indicator in onCaptureSoundLevelUpdate while
        // muted.
        muteLocal = mute;
        if ( zegoLiveRoom != null) {
            // Scenarios 0, 2, 3 and 4 mute only the published audio and keep capture running;
            // other scenarios switch the microphone itself.
            if (scenario == 0 || scenario == 2 || scenario == 4 || scenario == 3){
                zegoLiveRoom.muteAudioPublish(mute);
            } else {
                zegoLiveRoom.enableMic(!mute);
            }
        }
    }

    @Override
    public void muteRemoteAudio(String streamId, boolean mute) {
        AMSLog.tracker(TAG, "peer", "muteRemoteAudio_ZegoPeer", "roomId=" + roomId + ", userId=" + streamId + ", mute=" + mute + ", objIsEmpty=" +  (zegoLiveRoom== null));
        // In scenario 6 remote users are muted through range audio; otherwise the play stream's
        // audio is deactivated.
        if (scenario == 6){
            muteRangeAudioUser(streamId, mute);
            return;
        }
        zegoLiveRoom.activateAudioPlayStream(streamId, !mute);
    }

    @Override
    public boolean setRemoteAudioVolume(int volume) {
        AMSLog.tracker(TAG, "peer", "setRemoteAudioVolume_ZegoPeer", "roomId=" + roomId + ", volume=" + volume + ", objIsEmpty=" +  (zegoLiveRoom== null));
        // Sets the volume of all played streams; the overload below targets one stream id.
        return zegoLiveRoom.setPlayVolume(volume);
    }

    @Override
    public boolean setRemoteAudioVolume(String userId, int volume) {
        AMSLog.tracker(TAG, "peer", "setRemoteAudioVolume_ZegoPeer", "userId:" + userId + " volume:" + volume + " objIsEmpty:" + (zegoLiveRoom== null));
        return zegoLiveRoom.setPlayVolume(volume,userId);
    }


    @Override
    public void playAccompany(String accompanyPath, String leadPath, long startPosition) {
        // Publishes with no aux stream info, so no song channel starts and the KTV mix has no
        // target.
        playAccompany(accompanyPath, leadPath, startPosition, true,null);
    }
    @Override
    public void playAccompany(String accompanyPath, String guidePath, long startPosition,boolean push, AuxStreamInfo auxStreamInfo) {
        // Takes the text after the last dot, for example "song.mp4" gives "mp4". A path with no
        // dot yields the whole path, because lastIndexOf returns -1.
        String suffix = null;
        if (!TextUtils.isEmpty(accompanyPath)) {
            suffix = accompanyPath.substring(accompanyPath.lastIndexOf(".") + 1);
        }

        // a change of file type needs a fresh accompaniment player
        boolean reset = false;
        // A rebuild is needed only when both extensions are known, differ, and a player exists,
        // for example going from "mp3" to "mp4".
        if (TextUtils.isEmpty(lastAccompanySuffix) || TextUtils.isEmpty(suffix) || lastAccompanySuffix.equals(suffix) || zegoAccMediaPlayer== null) {
            reset = false;
        }else {
            reset = true;
        }

        AMSLog.tracker(TAG, "peer", "playAccompany_ZegoPeer", "role:" + role + " push:" + push + " lastPush:" + accompanyPush + " reset:" + reset + " startPosition:" + startPosition + " accompanyPath:" + accompanyPath + " guidePath:" + guidePath + " auxStreamInfo:" + auxStreamInfo + " isPlayGuide=" + isPlayGuide + " lastSuffix:" + lastAccompanySuffix + " suffix:" + suffix + " objIsEmpty:" + (zegoMediaPlayerPreProcess == null));
        this.accompanyPath = accompanyPath;
        this.guidPath = guidePath;

        // The player is also rebuilt when both the old and new calls carry aux stream info, so the
        // new stream's player type is used.
        if ((this.auxStreamInfo != null && auxStreamInfo != null && zegoAccMediaPlayer != null) || reset){
            zegoAccMediaPlayer.stop();
            zegoAccMediaPlayer.setEventWithIndexCallback(null);
            zegoAccMediaPlayer = null;
        }

        this.auxStreamInfo = auxStreamInfo;
        this.lastAccompanySuffix = suffix;
        // The player type is chosen only when a player is created: 0 with a valid aux id, 1 when
        // pushing without one, otherwise 0. An existing player keeps its type.
        int type = 0;
        if (zegoAccMediaPlayer == null) {
            if (auxStreamInfo != null && !TextUtils.isEmpty(auxStreamInfo.id)) {
                type = 0;
            } else {
                if (push) {
                    type = 1;
                }
            }
            zegoAccMediaPlayer = new ZegoMediaPlayer();
            zegoAccMediaPlayer.init(type, ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX);
            zegoAccMediaPlayer.setEventWithIndexCallback(zegoMediaPlayerWithIndexCallback);
        }
        // The accompaniment gets the audio-play hook at index 0, and its file reader hook is
        // installed for every extension except mp4, where it is removed.
        if (zegoMediaPlayerPreProcess != null) {
            zegoMediaPlayerPreProcess.setAudioPlayCallbackIndex(0);
            if (TextUtils.isEmpty(suffix) || !suffix.equals("mp4")) {
                zegoMediaPlayerPreProcess.setMediaPlayerFileReaderIndex(0);
            } else {
                zegoMediaPlayerPreProcess.cleanMediaPlayerFileReaderIndex(0);
            }
        }
        // The guide player is created once at index 1 with publish volume 0, and it reports to the
        // same index-aware callback.
        if (zegoGuidMediaPlayer == null) {
            zegoGuidMediaPlayer = new ZegoMediaPlayer();
            zegoGuidMediaPlayer.init(0,ZEGO_MEDIA_PLAYER_GUIDE_INDEX);
            zegoGuidMediaPlayer.setPublishVolume(0);
            zegoGuidMediaPlayer.setEventWithIndexCallback(zegoMediaPlayerWithIndexCallback);
        }


        // Both players are stopped before starting, so each play begins from startPosition. The
        // guide starts only when a guide path is given, and is muted again if the user turned the
        // guide off.
        zegoAccMediaPlayer.stop();
        zegoGuidMediaPlayer.stop();
        zegoAccMediaPlayer.start(accompanyPath,false, startPosition);
        if (guidePath != null && !guidePath.isEmpty()) {
            zegoGuidMediaPlayer.start(guidePath,false, startPosition);
            if (!isPlayGuide) {
                setGuideVolume(0);
            }
        }
        // When scoring applies, the scorer is moved to a non-zero start position. Both players
        // then report progress every 100 ms, which drives the drift check in onProcessInterval.
        if (shouldHandleAudioScore()) {
            if (zegoAudioPreProcess != null && startPosition > 0) {
                zegoAudioPreProcess.seekAudioScore(startPosition, 0);
            }
            zegoAccMediaPlayer.setProcessInterval(100L);
            zegoGuidMediaPlayer.setProcessInterval(100L);

        }

        //开启推流
        if (push) {
            // Publishing the song (scenario 3 with aux type 1 only) comes before building the KTV
            // mix, which includes the accompaniment stream.
            startSongPublishing(auxStreamInfo);
            updateRTKtvMixStream();
        }
    }

    private boolean isScenarioLive() {
        // Scenario 1 is the one that uses video side info; all others use audio side info.
        return this.scenario == 1;
    }

    @Override
    public void stopAccompany() {
        AMSLog.tracker(TAG,
            "peer",
            "stopAccompany_ZegoPeer",
            "objIsEmpty=" + (zegoAccMediaPlayer == null));
        // Both players are stopped, and the guide path is cleared, so later seeks and guide volume
        // changes skip the guide. The accompaniment path is kept.
        if (zegoAccMediaPlayer != null) {
            zegoAccMediaPlayer.stop();
        }

        if (zegoGuidMediaPlayer != null) {
            zegoGuidMediaPlayer.stop();
            guidPath = null;
        }
    }

    @Override
    public void pauseAccompany() {
        AMSLog.tracker(TAG,
            "peer",
            "pauseAccompany_ZegoPeer",
            "objIsEmpty=" + (zegoAccMediaPlayer == null));
        if (zegoAccMediaPlayer != null) {
            zegoAccMediaPlayer.pause();
        }

        if (zegoGuidMediaPlayer != null) {
            zegoGuidMediaPlayer.pause();
        }
    }

    @Override
    public void resumeAccompany() {
        AMSLog.tracker(TAG,
            "peer",
            "resumeAccompany_ZegoPeer",
            "objIsEmpty=" + (zegoAccMediaPlayer == null));
        if (zegoAccMediaPlayer != null) {
            zegoAccMediaPlayer.resume();
        }

        if (zegoGuidMediaPlayer != null) {
            zegoGuidMediaPlayer.resume();
        }
    }

    @Override
    public long getAccompanyPosition() {
        // A position of 0 is reported as -1, the same as when there is no player.
        if (zegoAccMediaPlayer != null) {
            long duration = zegoAccMediaPlayer.getCurrentDuration();
            if (duration == 0) {
                return -1;
            } else {
                return duration;
            }
        }
        return -1;
    }

    @Override
    public void setAccompanyPosition(long position) {
        AMSLog.tracker(TAG, 2, "peer", "setAccompanyPosition_ZegoPeer", "position=" + position);
        // Each player seeks only if it has a file path, so a stopped guide is not moved.
        if (zegoAccMediaPlayer != null && accompanyPath != null && !accompanyPath.isEmpty()) {
            AMSLog.tracker(TAG, 0, "peer", "setAccompanyPosition_doAcc_ZegoPeer", "");
            zegoAccMediaPlayer.seekTo(position);
        }
        if (zegoGuidMediaPlayer != null && guidPath != null && !guidPath.isEmpty()) {
            AMSLog.tracker(TAG, 0, "peer", "setAccompanyPosition_doGuid_ZegoPeer", "");
            zegoGuidMediaPlayer.seekTo(position);
        }
    }

    @Override
    public void playSound(String soundEffectPath) {
        AMSLog.tracker(TAG,
            "peer",
            "playSound_ZegoPeer",
            "soundEffectPath=" + soundEffectPath + ", objIsEmpty=" + (zegoEffectMediaPlayer == null));
        // The effect player is created once with type 1 at index 2; every call restarts it with
        // the new file.
        if (zegoEffectMediaPlayer == null) {
            zegoEffectMediaPlayer = new ZegoMediaPlayer();
            zegoEffectMediaPlayer.init(1, 2);
            zegoEffectMediaPlayer.setEventWithIndexCallback(zegoMediaPlayerWithIndexCallback);
        }
        zegoEffectMediaPlayer.start(soundEffectPath, false);
    }

    @Override
    public void setVoiceEffect(AudioEffects effect, AEParam param) {
        int fxType = SMAudioEffectUtils.getNativeEffect(effect);
        // Tone shift applies to the media-player chain, which carries the accompaniment; every
        // other effect applies to the microphone chain.
        if (effect == AudioEffects.TONESHIFT) {
            if (zegoMediaPlayerPreProcess != null) {
                zegoMediaPlayerPreProcess.onFxSelect(fxType, param);
            }
        } else {
            if (zegoAudioPreProcess != null) {
                zegoAudioPreProcess.onFxSelect(fxType, param);
            }
        }
    }

    @Override
    public void enableVoicebackToHeadPhone(boolean enable) {
        AMSLog.tracker(TAG,
            "peer",
            "enableVoicebackToHeadPhone_ZegoPeer",
            "enable=" + enable + ", objIsEmpty=" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            // Loopback volume is reset to 100 on every call before enabling or disabling loopback.
            zegoLiveRoom.setLoopbackVolume(100);
            zegoLiveRoom.enableLoopback(enable);
        }
    }

    @Override
    public void setAccompanyVolume(int volume) {
        // Caller volume is doubled for the SDK, for example 50 becomes 100.
        int zegoVolume = getUserVolume(volume);
        if (this.fcAccompanyVolume.shouldLog(volume, 1000)) {
            AMSLog.tracker(TAG,
                2,
                "peer",
                "setAccompanyVolume_ZegoPeer",
                "volume:" + volume + " zegoVolume:" + zegoVolume + " objIsEmpty:" + (zegoAccMediaPlayer == null));
        }
        if (zegoAccMediaPlayer != null) {
            zegoAccMediaPlayer.setVolume(zegoVolume);
        }
    }

    @Override
    public void setVoiceVolume(int volume) {
        int zegoVolume = getUserVolume(volume);
        if (this.fcVoiceVolume.shouldLog(volume, 1000)) {
            AMSLog.tracker(TAG,
                2,
                "peer",
                "setVoiceVolume_ZegoPeer",
                "volume:" + volume + " zegoVolume:" + zegoVolume + " objIsEmpty=" + (zegoLiveRoom == null));
        }
        if (zegoLiveRoom != null) {
            // Voice volume is applied as capture volume, affecting what is published.
            zegoLiveRoom.setCaptureVolume(zegoVolume);
        }
    }

    @Override
    public void setGuideVolume(int volume) {
        int zegoVolume = getUserVolume(volume);
        if (this.fcGuideVolume.shouldLog(volume, 1000)) {
            AMSLog.tracker(TAG,
                2,
                "peer",
                "setGuideVolume_ZegoPeer",
                "volume:"
                    + volume
                    + " zegoVolume:"
                    + zegoVolume
                    + " guidPath:"
                    + guidPath
                    + " objIsEmpty="
                    + (zegoGuidMediaPlayer == null));
        }
        // Any volume above 0 counts as guide on. In scenario 3 this also decides whether the
        // scorer compares against the original singing.
        isPlayGuide = volume > 0;
        if (zegoGuidMediaPlayer != null && !TextUtils.isEmpty(guidPath)) {
            zegoGuidMediaPlayer.setPlayVolume(zegoVolume);
            if (zegoAudioPreProcess != null && scenario == 3) {
                zegoAudioPreProcess.enableScoreOrigSing(isPlayGuide);
            }
        }
    }

    @Override
    public void setStreamResolution(int width, int height, int bitrate) {
        // Takes kbps and applies the new encode settings at once.
        streamWidth = width;
        streamHeight = height;
        streamVideoBitrateBps = bitrate * 1000;
        setVideoEncodeConfig();
    }

    @Override
    public Rect getStreamResolution() {
        if (resolution == null) {
            resolution = new Rect();
        }
        // The cached Rect is overwritten with the current size on every call.
        resolution.set(0, 0, streamWidth, streamHeight);
        return resolution;
    }

    @Override
    public void setMixResolution(int width, int height, int bitrate) {
        // Takes kbps, rebuilds the PK or normal mix layout, and republishes. Clearing
        // hdVideoChangedNotified means that if a publish is already running, its mix callback
        // publishes once more with the new size.
        mixWidth = width;
        mixHeight = height;
        mixVideoBitrateBps = bitrate * 1000;

        if (isPkStart) {
            configPkMixStream();
        } else {
            configMixStream();
        }

        hdVideoChangedNotified = false;
        startPublishToCDN();
    }


    @Override
    public void startPk(String uid, String peerPkID) {
        AMSLog.tracker(TAG, "peer", "startPk_ZegoPeer", "uid=" + uid + " pkId=" + peerPkID);

        // The IM callback watches for the remote PK user leaving, so stopPk runs automatically.
        zegoLoginMultiRoomCallback = new MyZegoLoginMultiRoomCallback();
        zegoIMCallback = new MyZegoIMCallback();
        this.zegoLiveRoom.setZegoIMCallback(zegoIMCallback);

        isPkStart = true;
        isPkStop = false;
        remotePkUid = uid;

        // A zero-sized view is created for the remote stream; the PK listener receives it to place
        // in its own layout.
        remotePkSurfaceview = new SurfaceView(application);
        remotePkSurfaceview.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

        // Joins the remote user's room with role 1. The empty login callback ignores the result;
        // play failures retry in onPlayStateUpdate.
        zegoLiveRoom.loginRoom(remotePkUid, 1, zegoLoginMultiRoomCallback);
        addLoginRoomId(remotePkUid);
        startPlayingStreamWithParams(uid, remotePkUid, remotePkSurfaceview);
        peerLivePkStateListener.onPkStart(this.roomId, uid, remotePkSurfaceview);

    }

    @Override
    public void stopPk(String uid) {
        AMSLog.tracker(TAG,
            "peer",
            "stopPk_ZegoPeer",
            "uid="
                + uid
                + ", remotePkUid="
                + remotePkUid
                + ", objIsEmpty="
                + (peerLivePkStateListener == null));

        // Runs once per PK and only for the current remote user; other ids and repeated calls are
        // ignored.
        if (!isPkStop && uid.equals(remotePkUid)) {
            isPkStart = false;
            isPkStop = true;
            zegoLiveRoom.stopPlayingStream(remotePkUid);

            // Keeps only entries whose userId equals this room id, dropping the PK participants
            // before the CDN layout is rebuilt.
            for (Iterator<StreamerInfo> iterator = streamerInfoList.iterator(); iterator.hasNext(); ) {
                StreamerInfo info = iterator.next();
                if (!info.userId.equals(this.roomId)) {
                    iterator.remove();
                }
            }

            if (peerLivePkStateListener != null) {
                peerLivePkStateListener.onPkStop();
            }
            // Republishes with the reduced list, then leaves the remote room.
            startPublishToCDN();
            zegoLiveRoom.logoutRoom(remotePkUid);
            loginRoomIds.remove(remotePkUid);
        }
    }

    @Override
    public void setPkStreamerInfoList(List<StreamerInfo> streamerInfoList) {
        // The PK layout is rebuilt from the new list before publishing, so the mix request carries
        // it.
        AMSLog.tracker(TAG, "peer", "setPkStreamerInfoList_ZegoPeer", null);
        this.streamerInfoList = streamerInfoList;
        configPkMixStream();
        startPublishToCDN();

    }

    @Override
    public void setPkMuteRemoteAudio(String uid, boolean mute) {
        // Mute flags become volume 0 or 100 in configPkMixStream; the list is then republished.
        if (streamerInfoList != null) {
            for (StreamerInfo info : streamerInfoList) {
                if (info.userId.equals(uid)) {
                    info.mute = mute;
                }
            }
            setPkStreamerInfoList(streamerInfoList);
        }
    }

    @Override
    public void setVoiceStreamerInfoList(List<StreamerInfo> streamerInfoList) {
        // Only the KTV audio mix is rebuilt; no CDN publish step starts.
        this.streamerInfoList = streamerInfoList;
        updateRTKtvMixStream();
    }

    @Override
    public long getNetworkTimeMs() {
        // Uses the SDK's network-synced clock rather than the device clock.
        return ZegoNetworkTime.getNetworkTimeInfo().timestamp;
    }

    @Override
    public void onVideoFrameAvailable(int textureId,
                                      int textureWidth,
                                      int textureHeight,
                                      EGLContext eglContext) {
        AMSLog.vi(TAG, "onVideoFrameAvailable textureId:" + textureId + " textureWidth:" + textureWidth + " textureHeight:" + textureHeight + " eglContext:" + eglContext + " zegoVideoCaptureTextureFactory:" + zegoVideoCaptureTextureFactory);
        // Frames arriving before the AV engine starts are dropped. The first frame forwarded after
        // a login is logged once.
        if (isAvEngineStarted && zegoVideoCaptureTextureFactory != null) {
            zegoVideoCaptureTextureFactory.onFrameAvailable(textureId, textureWidth, textureHeight);
            if (pushFirstVideoFrame) {
                AMSLog.tracker(TAG, "peer", "pushFirstVideoFrame_ZegoPeer", "textureId=" + textureId);
                pushFirstVideoFrame = false;
            }
        }
    }

    @Override
    public void onExternalVideoEGLRelease() {
        AMSLog.tracker(TAG,
            "peer",
            "onExternalVideoEGLRelease_ZegoPeer",
            "ThreadName:" + Thread.currentThread().getName() + ", objIsEmpty:" + (zegoVideoCaptureTextureFactory == null));

        // Forwards the release to the capture factory if one exists.
        if (zegoVideoCaptureTextureFactory != null) {
            zegoVideoCaptureTextureFactory.onExternalVideoEGLRelease();
        }
    }

    @Override
    public void setStreamerInfoList(List<StreamerInfo> streamerInfoList) {
        AMSLog.tracker(TAG, "peer", "setStreamerInfoList_ZegoPeer", null);
        // Rebuilds the normal connect layout, then starts a publish step.
        this.streamerInfoList = streamerInfoList;
        configMixStream();
        startPublishToCDN();
    }

    @Override
    public void startPublishToCDN() {
        // The state machine has two paths: a single stream pushed to pushURL, or a mix of several
        // streams. For example, going from one streamer to two while in state 1 first deletes the
        // target; its callback resets to 0 and calls here again, which then requests the mix.
        AMSLog.tracker(TAG, "peer", "startPublishToCDN_ZegoPeer", "isPublishingToCDN=" + isPublishingToCDN);
        // Only one publish attempt runs at a time; the flag is set below and is cleared by a
        // result callback or when no mix can be requested, so repeated calls return here until
        // it is reset.
        if (isPublishingToCDN) {
            return;
        }
        // Nothing is published after exitRoom.
        if (exitRoom) {
            return;
        }

        // The count is captured, so the result callbacks can detect list changes made while the
        // request was pending.
        int count = streamerInfoList.size();
        isPublishingToCDN = true;
        hdVideoChangedNotified = true;
        lastStreamerCountWhenPublishToCDN = count;

        AMSLog.tracker(TAG, "peer", "startPublishToCDN_ZegoPeer", "count=" + count + ", currentStatus=" + currentStatus);

        // With more than one streamer, an active single-stream target is removed first.
        // isPublishingToCDN stays set until that removal's callback calls here again.
        if (count > 1) {
            if (currentStatus == 1) {
                AMSLog.tracker(TAG, "peer", "startPublishToCDN_case1_ZegoPeer", null);
                stopPushToCDN();
                return;
            }
            // The mixer and its callback are created once, the first time a multi-streamer publish
            // is requested. The callback is attached on every call, as exitRoom detaches it.
            if (zegoStreamMixer == null) {
                zegoStreamMixer = new ZegoStreamMixer();
            }
            if (zegoMixStreamExCallback == null) {
                zegoMixStreamExCallback = new MyZegoMixStreamExCallback();
            }
            zegoStreamMixer.setMixStreamExCallback(zegoMixStreamExCallback);
            JSONArray info = new JSONArray();
            // Mixing needs a prepared input list from configMixStream or configPkMixStream. With
            // none, the flag is cleared here because no callback will come.
            if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
                zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
                for (int i = 0; i < zegoMixStreamConfig.inputStreamList.length; i++) {
                    JSONExtObject object = new JSONExtObject();
                    object.put("uid", zegoMixStreamConfig.inputStreamList[i].streamID);
                    object.put("top", zegoMixStreamConfig.inputStreamList[i].top);
                    object.put("bottom", zegoMixStreamConfig.inputStreamList[i].bottom);
                    object.put("left", zegoMixStreamConfig.inputStreamList[i].left);
                    object.put("right", zegoMixStreamConfig.inputStreamList[i].right);
                    info.put(object);
                }
            } else {
                isPublishingToCDN = false;
            }
            AMSLog.tracker(TAG, "peer", "startPublishToCDN_case2_ZegoPeer", "info=" + info.toString());

        } else {
            // With one or no streamers, an active mix is stopped by sending it no inputs. Its
            // callback resets state 2 to 0 and calls here again, which then adds the single-stream
            // target.
            if (currentStatus == 2) {
                AMSLog.tracker(TAG, "peer", "startPublishToCDN_case3_ZegoPeer", null);
                zegoMixStreamConfig.inputStreamList = null;
                zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
            } else {
                AMSLog.tracker(TAG, "peer", "startPublishToCDN_case4_ZegoPeer", null);
                startSingleAnchorPublish();
            }
        }
    }

    @Override
    public void initSeiFilter() {
        AMSLog.tracker(TAG, "peer", "initSeiFilter_ZegoPeer", null);

        // Scenario 1 gets a video helper tagged with its own UUID and user id; the others get an
        // audio helper. One of them must exist before enterRoom for sending to be switched on.
        if (isScenarioLive()) {
            this.videoSideInfoHelper = new VideoSideInfoHelper(VideoSideInfoHelper.SEI_UUID.SM, this.userId);
        } else {
            this.audioSideInfoHelper = new AudioSideInfoHelper();
        }
    }

    @Override
    public void enterBackground(boolean bg) {
        AMSLog.tracker(TAG, "peer", "enterBackground_ZegoPeer", null);
        // After exit the background state is neither changed nor sent.
        if (exitRoom) {
            return;
        }

        // The background info is created once and attached only to the video helper.
        if (this.sideInfoBackground == null) {
            sideInfoBackground = new MediaSideInfoBackground();
            if (videoSideInfoHelper != null) {
                videoSideInfoHelper.add(sideInfoBackground);
            }
        }
        // A state change is sent at once; the periodic sender then keeps repeating it.
        boolean needSend = sideInfoBackground.enterBackground(bg);
        if (needSend) {
            sendSEIData();
        }
        checkRunSEISender();
    }

    private void startLyricFilter() {
        // The accompaniment info is created once and attached to whichever side-info helper
        // exists.
        if (this.sideInfoAccompany == null) {
            sideInfoAccompany = new MediaSideInfoAccompany();
            if (this.videoSideInfoHelper != null) {
                this.videoSideInfoHelper.add(sideInfoAccompany);
            }
            if (this.audioSideInfoHelper != null) {
                this.audioSideInfoHelper.add(sideInfoAccompany);
            }
        }
        checkRunSEISender();
    }

    @Override
    public void sendAccompanyPlaying(String accompanyInfo, long timestamp, long networkTimestamp) {
        if (!exitRoom) {
            startLyricFilter();
            // A changed playing state is sent at once, and the periodic sender started in
            // startLyricFilter repeats it.
            if (sideInfoAccompany != null && sideInfoAccompany.playing(accompanyInfo, timestamp, networkTimestamp)) {
                sendSEIData();
            }
        }
    }

    @Override
    public void sendAccompanyPause(String accompanyInfo, long timestamp) {
        if (!exitRoom) {
            startLyricFilter();
            AMSLog.tracker(TAG,
                "peer",
                "sendAccompanyPause_ZegoPeer",
                "objIsEmpty=" + (sideInfoAccompany == null));
            if (sideInfoAccompany != null && sideInfoAccompany.pause(accompanyInfo, timestamp)) {
                sendSEIData();
            }
        }
    }

    @Override
    public void sendAccompanyStop(String accompanyInfo, long timestamp) {
        if (!exitRoom) {
            startLyricFilter();
            AMSLog.tracker(TAG,
                "peer",
                "sendAccompanyStop_ZegoPeer",
                "objIsEmpty=" + (sideInfoAccompany == null));
            if (sideInfoAccompany != null && sideInfoAccompany.stop(accompanyInfo, timestamp)) {
                sendSEIData();
            }
        }
    }

    @Override
    public ArrayList<String> getAudioSpeakers() {
        // Returns a new empty list on every call.
        return new ArrayList<>();
    }

    @Override
    public String getRoomId() {
        return this.roomId;
    }

    @Override
    public void enableSoft3A(Boolean enable) {
        // Read by enterRoom, so call it before entering. A null argument throws
        // NullPointerException on unboxing.
        this.isSoft3A = enable;
    }
    @Override
    public void startAudioRecordStorage(String path) {
        AMSLog.tracker(TAG, "peer", "startAudioRecordStorage_ZegoPeer", "isStartAudioRecordStorage:" + isStartAudioRecordStorage + " objIsEmpty:"+(recordFile == null));
        // An empty path is ignored; an existing file is deleted first, so the dump starts empty.
        if (TextUtils.isEmpty(path)) return;
        File file = new File(path);
        if (file.exists()) {
            boolean delete = file.delete();
            AMSLog.i(TAG,"startAudioRecordStorage exists->delete: " + delete);
        }

        // The mix dump starts only if startDumpAudio already created the observer.
        if(zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.setAudioMixWavDumpPath(path).startDumpAudio(-1L, ZegoAudioObserverSource.MIX.value());
        }
    }

    @Override
    public void stopAudioRecordStorage() {
        AMSLog.tracker(TAG, "peer", "stopAudioRecordStorage_ZegoPeer", "objIsEmpty=" + (recordFile == null));
        if(zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.stopDumpAudio(ZegoAudioObserverSource.MIX.value());
        }
    }

    private void writeAudioData(byte[] bytes) {
        // A write failure is printed and dropped; the next buffer is still written.
        try{
            if(recordFile != null) {
                recordFile.write(bytes);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendMediaSideInfo(String text) {
        // Custom side info uses tag 0x42 and is attached only to the audio helper. A ready message
        // is sent once immediately; the periodic sender is not started here.
        if(sideInfoCustom == null) {
            sideInfoCustom = new MediaSideInfoCustom((byte) 0x42);
            if(audioSideInfoHelper != null) {
                audioSideInfoHelper.add(sideInfoCustom);
            }
        }
        boolean ready = sideInfoCustom.sendMediaSideInfo(text);
        if(ready) {
            sendSEIData();
        }
    }

    /**
     * 开始打分
     * @param sentenceList 歌词句子列表
     * @param noteList 音符列表
     * @return 打分结果，失败时为null
     */
    @Override
    public SMNoteInfo startMidiScore(List<SMLyricSentBean> sentenceList, List<SMMidiNote> noteList) {
        SMNoteInfo res = null;
        AMSLog.tracker(TAG, "peer", "startMidiScore_ZegoPeer", "accompanyMidiValid:" + accompanyMidiValid + " sentenceListEmpty" + (sentenceList == null) + " noteListEmpty=" + (noteList == null));
        // A scoring exception is logged and treated like a null result.
        try{
            if(zegoAudioPreProcess != null) {
                res = zegoAudioPreProcess.startMidiScore(sentenceList, noteList);
            }
        }catch (SMAudioException e) {
            AMSLog.e(TAG, "startMidiScore_exception:" + e.getMessage());
        }

        // A non-null result enables score handling for any scenario and wires the score callback.
        accompanyMidiValid = res != null;
        if(accompanyMidiValid) {
            if(zegoAudioPreProcess != null) {
                zegoAudioPreProcess.setAudioScoreCallback(audioScoreCallback);
            }
        }
        AMSLog.i(TAG, "startMidiScore accompanyMidiValid:" + accompanyMidiValid);
        return res;
    }

    private boolean shouldHandleAudioScore() {
        // Scoring is active in scenarios 2 and 3, and in any scenario once MIDI scoring succeeded.
        return scenario == 3 || scenario == 2 || accompanyMidiValid;
    }

    @Override
    public void setPlayStreamsAlignmentProperty(int alignment) {
        AMSLog.tracker(TAG, "peer", "setPlayStreamsAlignmentProperty_ZegoPeer", "alignment=" + alignment + ", objIsEmpty=" + (zegoLiveRoom == null));
        if(zegoLiveRoom != null) {
            zegoLiveRoom.setPlayStreamsAlignmentProperty(alignment);
        }
    }

    @Override
    public void setRecvBufferLevelLimit(int min_limit_time, int max_limit_time, String streamIDPrefix) {
        // Limits apply to streams whose ids start with the given prefix.
        if(zegoLiveRoom != null) zegoLiveRoom.setRecvBufferLevelLimit(min_limit_time, max_limit_time, streamIDPrefix);
    }

    @Override
    public void updateAccompanyPublishing(boolean push, AuxStreamInfo auxInfo) {
        AMSLog.tracker(TAG, "peer", "updateAccompanyPublishing_ZegoPeer", "push:" + push + " lastPush:" + accompanyPush + " scenario:" + scenario + " auxInfo:" + auxInfo + " zegoLiveRoom:" + AMS.HashCode(zegoLiveRoom));
        // The aux info is stored for every scenario, but publishing toggles only in scenario 3.
        // Stopping here keeps scoring and the channel-0 bitrate as they are.
        auxStreamInfo = auxInfo;

        if (scenario != 3) {
            return;
        }
        if (push) {
            startSongPublishing(auxInfo);
        } else {
            stopSongPublishing(false);
        }
    }
    @Override
    public void setAudioDataDumpPath(String path) {
        // Kept for later startDumpAudio calls and applied right away to an existing observer.
        this.audioDataDumpPath = path;
        if(zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.setAudioCaptureDumpPath(path).setAudioPlaybackDumpPath(path);
        }
    }
    @Override
    public void startDumpAudio() {
        if(zegoAudioProcessObserver == null) {
            // The observer is created and initialised on first use with the encode format.
            zegoAudioProcessObserver = new ZegoAudioProcessObserver(audioEncodeSamplerate, audioEncodeChannel);
            zegoAudioProcessObserver.initObserver();
        }
        // The dump timestamp is in whole seconds, for example 12345 ms gives 12.
        long ts = System.currentTimeMillis()/1000;
        if(zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver
                    .setAudioCaptureDumpPath(audioDataDumpPath)
                    .setAudioPlaybackDumpPath(audioDataDumpPath)
                    .startDumpAudio(ts, ZegoAudioObserverSource.CAPTURE.value() | ZegoAudioObserverSource.PLAYBACK.value());
        }
    }

    @Override
    public void stopDumpAudio() {
        if(zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.stopDumpAudio(ZegoAudioObserverSource.CAPTURE.value() | ZegoAudioObserverSource.PLAYBACK.value());
        }
    }
    @Override
    public void setAudioNSMode(int mode) {
        AMSLog.tracker(TAG, "peer", "setAudioNSMode_ZegoPeer", "mode:" + mode + " objIsEmpty:" + (zegoLiveRoom == null));
        if(zegoLiveRoom != null) {
            // Modes 0 to 4 pass straight to the SDK; other values are ignored.
            switch (mode) {
                case 0:
                    zegoLiveRoom.setNoiseSuppressMode(0);
                    break;
                case 1:
                    zegoLiveRoom.setNoiseSuppressMode(1);
                    break;
                case 2:
                    zegoLiveRoom.setNoiseSuppressMode(2);
                    break;
                case 3:
                    zegoLiveRoom.setNoiseSuppressMode(3);
                    break;
                case 4:
                    zegoLiveRoom.setNoiseSuppressMode(4);
                    break;
            }
        }
    }

    @Override
    public void setAudioAECMode(int mode) {
        AMSLog.tracker(TAG, "peer", "setAudioAECMode_ZegoPeer", "mode:" + mode + " objIsEmpty:" + (zegoLiveRoom == null));
        if(zegoLiveRoom != null) {
            // Modes 0 to 2 pass straight to the SDK; other values are ignored.
            switch (mode) {
                case 0:
                    zegoLiveRoom.setAECMode(0);
                    break;
                case 1:
                    zegoLiveRoom.setAECMode(1);
                    break;
                case 2:
                    zegoLiveRoom.setAECMode(2);
                    break;
            }
        }
    }

    @Override
    public void preparePk() {
        // Setting the flag before startPk makes stream notices be ignored and the PK layout be
        // used while the PK is set up.
        this.isPkStart = true;
    }

    @Override
    public void resetMidiConfig() {
        AMSLog.tracker(TAG, "peer", "resetMidiConfig_ZegoPeer", "objIsEmpty=" + (zegoAudioPreProcess == null));
        // Clears MIDI data in the scorer and switches off MIDI-driven score handling.
        if(zegoAudioPreProcess != null) {
            zegoAudioPreProcess.resetMidiConfig();
        }
        this.accompanyMidiValid = false;
    }

    @Override
    public void enableGroupMode(boolean enable) {
        // Group mode selects range-audio mode 3; otherwise mode 1.
        int rangeAudioMode = enable ? 3 : 1;
        AMSLog.tracker(TAG, "peer", "enableGroupMode_ZegoPeer", "rangAudioMode:" + rangeAudioMode);
        ZegoRangeAudio.getInstance().setMode(rangeAudioMode);
    }

    @Override
    public void setGroupID(int groupID) {
        // 0 clears the team by passing null; other ids become decimal text, for example 12 becomes
        // "12".
        String teamId = groupID != 0 ? String.valueOf(groupID) : null;
        AMSLog.tracker(TAG, "peer", "setGroupID_ZegoPeer", "teamID=" + teamId);
        ZegoRangeAudio.getInstance().setTeamID(teamId);
    }

    @Override
    public void startChatRoomPk(String pkRoomId, String zegoToken, int pkType) {
        AMSLog.tracker(TAG, "peer", "startChatRoomPk_ZegoPeer", "pkRoomId:" + pkRoomId);
        // Lowers the audio bitrate to 32000 bps and joins the chat PK room as role 1. The listener
        // is told before the login completes; ChatRoomPkLoginMultiCallback reports the room's
        // streams when it does.
        this.pkChatRoomId = pkRoomId;
        chatRoomPkLoginMultiCallback = new ChatRoomPkLoginMultiCallback();

        //将聊天室码率设置为32kbps
        zegoLiveRoom.setAudioBitrate(32000);
        //登陆另一个用户的房间
        zegoLiveRoom.loginRoom(pkChatRoomId, 1, chatRoomPkLoginMultiCallback);
        addLoginRoomId(pkChatRoomId);

        peerChatPkStateListener.onPkStart(roomId, pkChatRoomId);
    }

    @Override
    public String stopChatRoomPk() {
        // Restores 48000 bps and leaves the chat PK room. The room id stays in pkChatRoomId, so it
        // is returned and exitRoom still logs out of it.
        AMSLog.tracker(TAG, "peer", "stopChatRoomPk_ZegoPeer", "pkRoomId:" + pkChatRoomId);
        //将聊天室码率设置为48kbps
        zegoLiveRoom.setAudioBitrate(48000);
        //登出另一个用户的房间
        zegoLiveRoom.logoutRoom(pkChatRoomId);
        loginRoomIds.remove(pkChatRoomId);

        peerChatPkStateListener.onPkStop();

        return this.pkChatRoomId;
    }

    private void setMediaSideInfo() {
        AMSLog.i(TAG,"setMediaSideInfo scenario:" + scenario + " videoSideEmpty:" + (videoSideInfoHelper == null) + " audioSideEmpty:" + (audioSideInfoHelper == null));
        // The receive delegate is registered for every scenario, so incoming side info is parsed
        // even when this peer sends none.
        setMediaSideCallback(roomId, new MediaSideDelegate());

        // Sending flags are set only when initSeiFilter created a helper.
        if (videoSideInfoHelper == null && audioSideInfoHelper == null) {
            return;
        }

        zegoMediaSideInfo.setMediaSideFlags(
                true,
                false,
                2,
                1,
                0);
    }

    private void setPublishConfig() {
        AMSLog.tracker(TAG, "peer", "setPublishConfig_ZegoPeer", "audioEncodeChannel:" + audioEncodeChannel + " audioEncodeSamplerate" + audioEncodeSamplerate + " zegoAudioPreProcess:" + AMS.HashCode(zegoAudioPreProcess) + " hwEncoder:" + hwEncoder);
        // A zero channel count or sample rate keeps the SDK default. The sample rate goes through
        // a global config string, for example "audio_encoder_samplerate=48000".
        if (audioEncodeChannel != 0) {
            zegoLiveRoom.setAudioChannelCount(audioEncodeChannel);
        }
        if (audioEncodeSamplerate != 0) {
            ZegoLiveRoom.setConfig("audio_encoder_samplerate=" + audioEncodeSamplerate);
        }

        ZegoLiveRoom.requireHardwareEncoder(hwEncoder);

        // The capture factory is installed last, after the encoder choice.
        setVideoCaptureFactory();
    }

    private boolean startPublishing() {
        AMSLog.tracker(TAG, "peer", "startPublishing_ZegoPeer", "role:" + role + " userId:" + userId + " audioBitrateBps:" + audioBitrateBps + " scenario:" + scenario + " audioPreProcess:" + AMS.HashCode(zegoAudioPreProcess));
        // The extra info "Video" or "Audio" is attached to the stream; remote peers read it back
        // with checkIsVideo.
        String extra = this.enableVideo ? "Video" : "Audio";
        // Publish flag 0 for scenarios 0, 2, 3 and 4, and 2 for all others.
        int publishFlag = 2;
        switch (scenario) {
            case 0:
            case 2:
            case 3:
            case 4:
                publishFlag = 0;
                break;
        }

        if (null != zegoLiveRoom) {
            zegoLiveRoom.setZegoLivePublisherCallback(zegoLivePublisherCallback);

            ZegoPublishStreamParams publishStreamParams = new ZegoPublishStreamParams();
            publishStreamParams.channelIndex = 0;
            // Scenario 3 forces network-time sync and 48000 bps on channel 0; scenarios 4 and 6
            // use 16000 bps.
            if (scenario == 3) {
                publishStreamParams.forceSynchronousNetworkTime = 1;
                zegoLiveRoom.setAudioBitrate(48000, publishStreamParams.channelIndex);
            } else if (scenario == 4 || scenario == 6) {
                zegoLiveRoom.setAudioBitrate(16000, publishStreamParams.channelIndex);
            }

            // Scenario 6 opens the range-audio microphone instead of configuring a normal publish,
            // and returns true without publishing a stream.
            if (scenario == 6) {
                enableRangeAudioMicrophone(true);
            } else {
                setPublishConfig();
            }

            if (scenario == 6) {
                return true;
            } else {
                // The stream id and title are the user id, which is how remote peers tell a main
                // stream from an extra stream.
                publishStreamParams.streamID = userId;
                publishStreamParams.streamTitle = userId;
                publishStreamParams.roomID = roomId;
                publishStreamParams.extraInfo = extra;
                publishStreamParams.publishFlag = publishFlag;
                return zegoLiveRoom.startPublishingWithParams(publishStreamParams);
            }
        }
        // Returns true when no room object exists.
        return true;
    }


    private void setVideoEncodeConfig() {
        AMSLog.tracker(TAG, "peer", "setVideoEncodeConfig_ZegoPeer",null);
        // The preset config is built first and then overwritten with the stored bitrate, size and
        // frame rate.
        ZegoAvConfig config = new ZegoAvConfig(2);
        config.setVideoBitrate(streamVideoBitrateBps);
        config.setVideoEncodeResolution(streamWidth, streamHeight);
        config.setVideoFPS(videoFrameRate);

        // The traffic-control floor is bitrate times percent over 100, computed in int, so the
        // product must stay below 2147483647. For example, 1200000 bps at 50 gives 600000.
        zegoLiveRoom.setAVConfig(config);

        //设置弱网流控最低码率
        zegoLiveRoom.setMinVideoBitrateForTrafficControl(streamVideoBitrateBps * bitrateMinPercent / 100, 1);
    }

    private boolean containsStreamer(String uid) {
        // Matches on userId with TextUtils.equals, so null ids compare equal to each other.
        for (StreamerInfo info : streamerInfoList) {
            if (TextUtils.equals(info.userId, uid)) {
                return true;
            }
        }
        return false;
    }

    private void startSingleAnchorPublish() {
        AMSLog.tracker(TAG, "peer", "startSingleAnchorPublish_ZegoPeer", "pushURL=" + pushURL + ", roomId=" + roomId + ", objIsEmpty="+(zegoUpdatePublishTargetCallback == null));
        // Adds pushURL as a CDN target for the stream named by roomId. The result drives the state
        // machine in MyZegoUpdatePublishTargetCallback.
        zegoLiveRoom.addPublishTarget(pushURL, roomId, zegoUpdatePublishTargetCallback);
    }

    private void stopPushToCDN() {
        AMSLog.tracker(TAG, "peer", "stopPushToCDN_ZegoPeer", "pushURL=" + pushURL+", roomId="+roomId+", objIsEmpty="+(zegoUpdatePublishTargetCallback == null));
        // Removes the same target; its callback then completes the switch to mixing.
        zegoLiveRoom.deletePublishTarget(pushURL, roomId, zegoUpdatePublishTargetCallback);
    }

    private String genCustomMsg(){
        String customMsg;
        JSONArray pos = new JSONArray();
        JSONExtObject json = new JSONExtObject();
        try {
            // Builds a JSON object with pos entries of id, slotIndex and isVideo, plus msgType
            // "updateParticipant", a time string and the scene. RecvCustomCommandProcess on remote
            // peers parses this shape. A non-numeric user id aborts the build and the message
            // stays an empty object.
            for (StreamerInfo info : streamerInfoList) {
                JSONExtObject member = new JSONExtObject();
                member.put("id", Long.parseLong(info.userId));
                member.put("slotIndex", info.slotIndex);
                member.put("isVideo", info.isVideo);
                pos.put(member);
            }
            json.put("pos", pos);
            json.put("msgType", "updateParticipant");
            json.put("time", "" + System.currentTimeMillis());
            // The scene is "pk" during a PK; receivers only log PK-scene messages and do not
            // rebuild their lists.
            if(isPkStart) {
                json.put("scene", SCENE_PK);
            }else{
                json.put("scene", SCENE_CONNECT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        customMsg = json.toString();
        AMSLog.tracker(TAG, "peer", "genCustomMsg_ZegoPeer", "info=" + customMsg);

        return customMsg;
    }

    private void configMixStream() {
        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        zegoMixStreamConfig.outputFps = videoFrameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        zegoMixStreamConfig.outputBackgroundImage = "";
        zegoMixStreamConfig.outputHeight = mixHeight;
        zegoMixStreamConfig.outputWidth = mixWidth;
        // Layout rects use a 352x640 reference canvas. For example, a 720x1280 mix gives scales of
        // about 2.045 and 2.0, so a rect at left 176 with width 176 maps to left 360 and right
        // 720.
        float widthScale = mixWidth / 352.0F;
        float heightScale = mixHeight / 640.0F;

        JSONExtObject inputConfig = new JSONExtObject();
        JSONArray items = new JSONArray();
        inputConfig.put("channels", zegoMixStreamConfig.channels);
        inputConfig.put("outputBitrate", zegoMixStreamConfig.outputBitrate);
        inputConfig.put("outputFps", zegoMixStreamConfig.outputFps);
        inputConfig.put("outputAudioBitrate", zegoMixStreamConfig.outputAudioBitrate);
        inputConfig.put("outputBackgroundImage", zegoMixStreamConfig.outputBackgroundImage);
        inputConfig.put("outputHeight", zegoMixStreamConfig.outputHeight);
        inputConfig.put("outputWidth", zegoMixStreamConfig.outputWidth);
        inputConfig.put("pushURL", pushURL);

        ArrayList<ZegoMixStreamInfo> inputList = new ArrayList<>();
        // With SwitchToAnchorOnly no inputs are added, so the input list is empty and
        // startPublishToCDN skips the mix. Otherwise the room's own stream fills the whole canvas
        // first.
        if(this.switchStatus != SwitchStatus.SwitchToAnchorOnly) {
            ZegoMixStreamInfo zegoMixStreamInfo = new ZegoMixStreamInfo();
            zegoMixStreamInfo.streamID = roomId;
            zegoMixStreamInfo.contentControl = 0;
            zegoMixStreamInfo.left = 0;
            zegoMixStreamInfo.right = mixWidth;
            zegoMixStreamInfo.top = 0;
            zegoMixStreamInfo.bottom = mixHeight;
            inputList.add(zegoMixStreamInfo);

            for (StreamerInfo info : streamerInfoList) {
                //如果挂断操作主播插入占位流
                if(info.userId.equals(roomId)) {
                    if(info.slotIndex == -1) continue;
                    if(info.slotIndex == 10) { //配置占位背景图
                        //如果混流列表已经插入了主播流需要先删除
                        for(ZegoMixStreamInfo inputInfo : inputList) {
                            if(inputInfo.streamID.endsWith(roomId)) {
                                // break right after remove stops the for-each loop before it can
                                // advance over the changed list.
                                inputList.remove(inputInfo);
                                break;
                            }
                        }
                        //设置占位提示图片
                        zegoMixStreamConfig.outputBackgroundImage = "preset-id://3947161574_20200814_1.png";
                    }
                }

                ZegoMixStreamInfo zegoMixStreamInfo2 = new ZegoMixStreamInfo();
                zegoMixStreamInfo2.streamID = info.userId;
                zegoMixStreamInfo2.contentControl = 0;

                // Video streamers get their scaled slot rect. Audio-only streamers get a 1x1 rect
                // at the origin, so they add audio while covering almost no area.
                if (info.isVideo) {
                    StreamWindowManager.CRect crect = StreamWindowManager.getStreamRectByIndex(info.slotIndex, false);
                    zegoMixStreamInfo2.left = (int) (crect.left * widthScale);
                    zegoMixStreamInfo2.top = (int) (crect.top * heightScale);
                    zegoMixStreamInfo2.right = (int) ((crect.left + crect.width) * widthScale);
                    zegoMixStreamInfo2.bottom = (int) ((crect.top + crect.height) * heightScale);
                } else {
                    zegoMixStreamInfo2.left = 0;
                    zegoMixStreamInfo2.top = 0;
                    zegoMixStreamInfo2.right = 1;
                    zegoMixStreamInfo2.bottom = 1;
                }

                inputList.add(zegoMixStreamInfo2);

                //配置到回话小尾巴配置中,便于调试
                JSONExtObject zegoInputConfig = new JSONExtObject();
                zegoInputConfig.put("streamID", zegoMixStreamInfo2.streamID);
                zegoInputConfig.put("isVideo", info.isVideo);
                zegoInputConfig.put("left", zegoMixStreamInfo2.left);
                zegoInputConfig.put("top", zegoMixStreamInfo2.top);
                zegoInputConfig.put("right", zegoMixStreamInfo2.right);
                zegoInputConfig.put("bottom", zegoMixStreamInfo2.bottom);
                items.put(zegoInputConfig);
            }
        }

        // PK user data is cleared, because the config object is shared with configPkMixStream.
        zegoMixStreamConfig.userData = null;
        zegoMixStreamConfig.lenOfUserData = 0;
        inputConfig.put("input", items);
        AMSLog.tracker(TAG, "peer", "configMixStream_ZegoPeer", "switchStatus=" + switchStatus + ", info=" + inputConfig.toString());
        zegoMixStreamConfig.inputStreamList = inputList.<ZegoMixStreamInfo>toArray(new ZegoMixStreamInfo[0]);

        // The mix output goes to the same pushURL as the single-stream target.
        ZegoMixStreamOutput zegoMixStreamOutput = new ZegoMixStreamOutput();
        zegoMixStreamOutput.isUrl = true;
        zegoMixStreamOutput.target = pushURL;
        ZegoMixStreamOutput[] zegoMixStreamOutputArr = new ZegoMixStreamOutput[1];
        zegoMixStreamOutputArr[0] = zegoMixStreamOutput;
        zegoMixStreamConfig.outputList = zegoMixStreamOutputArr;
    }

    private void configPkMixStream() {
        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        zegoMixStreamConfig.outputFps = videoFrameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        // PK mixes use a fixed preset background and the same 352x640 reference scaling as
        // configMixStream.
        zegoMixStreamConfig.outputBackgroundImage = "preset-id://3947161574_20200610_1.jpg";
        zegoMixStreamConfig.outputHeight = mixHeight;
        zegoMixStreamConfig.outputWidth = mixWidth;

        JSONExtObject pkInfo = new JSONExtObject();
        JSONArray array = new JSONArray();

        pkInfo.put("channels", zegoMixStreamConfig.channels);
        pkInfo.put("outputBitrate", zegoMixStreamConfig.outputBitrate);
        pkInfo.put("outputFps", zegoMixStreamConfig.outputFps);
        pkInfo.put("outputAudioBitrate", zegoMixStreamConfig.outputAudioBitrate);
        pkInfo.put("outputBackgroundImage", zegoMixStreamConfig.outputBackgroundImage);
        pkInfo.put("outputHeight", zegoMixStreamConfig.outputHeight);
        pkInfo.put("outputWidth", zegoMixStreamConfig.outputWidth);
        pkInfo.put("pushURL", pushURL);
        // Layout rects are given for a 352x640 reference canvas
        float wScale = mixWidth / 352.0F;
        float hScale = mixHeight / 640.0F;

        List<ZegoMixStreamInfo> inputList = new ArrayList<>();
        int _top = 0;
        int _width = 0;
        int _height = 0;
        int left;
        int right;
        int top;
        int bottom;
        JSONExtObject userData = new JSONExtObject();
        JSONArray userDataArray = new JSONArray();

        for (StreamerInfo streamerInfo : streamerInfoList) {
            ZegoMixStreamInfo mixStreamInfo = new ZegoMixStreamInfo();
            mixStreamInfo.streamID = streamerInfo.userId;
            mixStreamInfo.contentControl = 0;
            StreamWindowManager.CRect crect = StreamWindowManager.getPkStreamRectByIndex(streamerInfo.slotIndex, false);
            left = (int) (crect.left * wScale);
            _top = top = (int) (crect.top * hScale);
            right = (int) ((crect.left + crect.width) * wScale);
            bottom = (int) ((crect.top + crect.height) * hScale);
            mixStreamInfo.left = left;
            mixStreamInfo.top = top;
            mixStreamInfo.right = right;
            mixStreamInfo.bottom = bottom;
            // A muted PK streamer keeps its place in the layout but mixes at volume 0.
            mixStreamInfo.volume = streamerInfo.mute ? 0 : 100;// 0-100
            inputList.add(mixStreamInfo);
            JSONExtObject inputInfo = new JSONExtObject();
            inputInfo.put("streamID", mixStreamInfo.streamID);
            inputInfo.put("isVideo", streamerInfo.isVideo);
            inputInfo.put("left", left);
            inputInfo.put("top", top);
            inputInfo.put("right", right);
            inputInfo.put("bottom", bottom);
            array.put(inputInfo);
            JSONExtObject streamData = new JSONExtObject();
            streamData.put("uid", mixStreamInfo.streamID);
            JSONArray workData = new JSONArray();
            workData.put(mixStreamInfo.top);
            workData.put(mixStreamInfo.left);
            _width = mixStreamInfo.right - mixStreamInfo.left;
            _height = mixStreamInfo.bottom - mixStreamInfo.top;
            workData.put(_width);
            workData.put(_height);
            workData.put(streamerInfo.isVideo ? 1 : 0);
            workData.put(streamerInfo.slotIndex);
            streamData.put("slot", workData);
            userDataArray.put(streamData);
        }
        // streamScope takes the last streamer's top, left 0, twice its width, and its height. For
        // example, with a 704x1280 mix and a last rect at top 100, left 176, width 176 and height
        // 200, the scope is top 200, width 704, height 400.
        if (userDataArray.length() > 0) {
            JSONExtObject streamScope = new JSONExtObject();
            streamScope.put("top", _top);
            streamScope.put("left", 0);
            streamScope.put("width", _width * 2);
            streamScope.put("height", _height);
            userData.put("streamScope", streamScope);
            // The user-data JSON is encoded with the default charset into a direct buffer. flip
            // sets the limit to the byte count, which is passed as the length.
            byte[] dataArray = userData.toString().getBytes();
            ByteBuffer userBuffer = ByteBuffer.allocateDirect(dataArray.length);
            userBuffer.put(dataArray);
            ((Buffer) userBuffer).flip();
            zegoMixStreamConfig.userData = userBuffer;
            zegoMixStreamConfig.lenOfUserData = userBuffer.limit();
            AMSLog.tracker(TAG, "peer", "configPkMixStream_userData_ZegoPeer", "data=" + userData + " length:" + dataArray.length);
        }

        pkInfo.put("input", array);
        AMSLog.tracker(TAG, "peer", "configMixStream_ZegoPeer", "info=" + pkInfo.toString());
        zegoMixStreamConfig.inputStreamList = inputList.toArray(new ZegoMixStreamInfo[0]);
        ZegoMixStreamOutput zegoMixStreamOutput = new ZegoMixStreamOutput();
        zegoMixStreamOutput.isUrl = true;
        zegoMixStreamOutput.target = pushURL;
        zegoMixStreamConfig.outputList = new ZegoMixStreamOutput[]{zegoMixStreamOutput};
    }

    private void startPlayingStreamWithParams(String streamer, String roomId, SurfaceView surfaceView) {
        AMSLog.tracker(TAG, "peer", "startPlayingStreamWithParams_surface_ZegoPeer", "uid=" + userId + " surfaceIsEmpty=" + (surfaceView == null) + " role=" + role);
        ZegoPlayStreamParams par = new ZegoPlayStreamParams();
        par.streamID = streamer;
        par.displayView = surfaceView;
        par.roomID = roomId;
        // Role 4 plays with extra play mode 2; other roles use default play parameters.
        if (role == 4) {
            ZegoStreamExtraPlayInfo extraPlayInfo = new ZegoStreamExtraPlayInfo();
            extraPlayInfo.mode = 2;
            par.extraInfo = extraPlayInfo;
        }
        boolean playRet = false;
        if (zegoLiveRoom != null) {
            // View mode 1 is applied to the stream right after starting it.
            playRet = zegoLiveRoom.startPlayingStreamWithParams(par);
            zegoLiveRoom.setViewMode(1, streamer);//将拉流的画面布局设置为渐进裁剪填充fill
        }
        AMSLog.tracker(TAG, "peer", "startPlayingStreamWithParams_ZegoPeer", "playRet=" + playRet);
    }

    private void updateRTKtvMixStream() {
        // The KTV mix is requested only when configRTKtvMixStream accepted the aux info and
        // produced inputs. The alignment and buffer settings set here stay on the shared config
        // for later mixes, since the other config methods do not reset them.
        String mixStreamID = configRTKtvMixStream(auxStreamInfo);
        boolean pass;
        if (!TextUtils.isEmpty(mixStreamID) && zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
            pass = true;
        } else {
            pass = false;
        }
        if (pass) {
            zegoMixStreamConfig.streamAlignmentType = 1;//拉流以推流为基准自动对齐
            zegoMixStreamConfig.minPlayStreamBufferLength = 500;//最小拉流平缓时长500毫秒
            if (zegoStreamMixer == null) {
                zegoStreamMixer = new ZegoStreamMixer();
            }
            // This mix callback is attached only when it is first created, so results of this mix
            // go to whichever callback was attached last.
            if (rtKtvMixStreamExCallback == null) {
                rtKtvMixStreamExCallback = new RTKtvMixStreamExCallback();
                zegoStreamMixer.setMixStreamExCallback(rtKtvMixStreamExCallback);
            }
            zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixStreamID);
        }
    }

    private String configRTKtvMixStream(AuxStreamInfo streamInfo) {
        // Missing aux info, mix push URL, mix stream id or aux id yields null and no mix.
        if (streamInfo == null || TextUtils.isEmpty(streamInfo.mixPushUrl) || TextUtils.isEmpty(streamInfo.mixStreamId) || TextUtils.isEmpty(streamInfo.id)) {
            AMSLog.e(TAG, "configRTKtvMixStream ignore role:" + role + " auxStreamInfo:" + streamInfo);
            return null;
        }
        String pushUrl = streamInfo.mixPushUrl;
        // The mix is audio only: video fields are set to 1 and the audio bitrate to 64000 bps.
        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = 1;
        zegoMixStreamConfig.outputFps = 1;
        zegoMixStreamConfig.outputAudioBitrate = 64000;
        zegoMixStreamConfig.outputBackgroundImage = null;
        zegoMixStreamConfig.outputWidth = 1;
        zegoMixStreamConfig.outputHeight = 1;
        String mixStreamID = streamInfo.mixStreamId;
        // The copy keeps the shared list unchanged while the own stream and the accompaniment
        // stream are appended as inputs.
        List<StreamerInfo> streamerInfoList = new ArrayList<>(this.streamerInfoList);
        StreamerInfo anchor = new StreamerInfo(userId);
        streamerInfoList.add(anchor);
        String accStreamID = AuxStreamInfo.getAccompanyStreamID(userId, streamInfo.id);
        streamerInfoList.add(new StreamerInfo(accStreamID));
        JSONExtObject pkInfo = new JSONExtObject();
        JSONArray array = new JSONArray();

        pkInfo.put("channels", zegoMixStreamConfig.channels);//1：单声道 2：立体声
        pkInfo.put("outputBitrate", zegoMixStreamConfig.outputBitrate);//视频码率
        pkInfo.put("outputFps", zegoMixStreamConfig.outputFps);//视频帧率
        pkInfo.put("outputAudioBitrate", zegoMixStreamConfig.outputAudioBitrate);//音频比特率
        pkInfo.put("outputBackgroundImage", zegoMixStreamConfig.outputBackgroundImage);
        pkInfo.put("pushURL", pushUrl);
        pkInfo.put("mixStreamId", mixStreamID);

        List<ZegoMixStreamInfo> inputList = new ArrayList<>();
        // Every input gets a 1x1 rect, since only audio matters in this mix.
        for (StreamerInfo streamerInfo : streamerInfoList) {
            ZegoMixStreamInfo mixStreamInfo = new ZegoMixStreamInfo();
            mixStreamInfo.streamID = streamerInfo.userId;
            mixStreamInfo.contentControl = 0;
            mixStreamInfo.left = 0;
            mixStreamInfo.top = 0;
            mixStreamInfo.right = 1;
            mixStreamInfo.bottom = 1;
            inputList.add(mixStreamInfo);
            array.put(mixStreamInfo.streamID);
        }
        pkInfo.put("streamIds", array);
        zegoMixStreamConfig.inputStreamList = inputList.toArray(new ZegoMixStreamInfo[0]);
        ZegoMixStreamOutput zegoMixStreamOutput = new ZegoMixStreamOutput();
        zegoMixStreamOutput.isUrl = true;
        zegoMixStreamOutput.target = pushUrl;
        zegoMixStreamConfig.outputList = new ZegoMixStreamOutput[]{zegoMixStreamOutput};
        AMSLog.tracker(TAG, "peer", "configRTKtvMixStream_ZegoPeer", "info:" + pkInfo);
        return mixStreamID;
    }

    @Override
    public List<String> getStreamerAuxId(String streamId) {
        // Returns null for a user with no known extra streams.
        return streamerAuxIdMap.get(streamId);
    }

    private boolean checkIsVideo(String streamType) {
        // Accepts "Video", "Audio" or a JSON object with isVideo. For example, {"isVideo":true}
        // gives true. Empty, unknown or unparsable text gives false.
        if (!TextUtils.isEmpty(streamType)) {
            if (streamType.equals("Video")) {
                return true;
            }
            if (streamType.equals("Audio")) {
                return false;
            }
            try {
                JSONExtObject streamInfo = new JSONExtObject(streamType);
                return streamInfo.getBooleanExt("isVideo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void RecvCustomCommandProcess(String jsonStr) {
        // The raw message is recorded before parsing, so a repeat is dropped even when the parse
        // fails.
        currentReceivedMsg = jsonStr;
        try {
            JSONExtObject jsonObject = new JSONExtObject(jsonStr);
            // PK-scene messages are only logged; only "updateParticipant" in other scenes rebuilds
            // the list.
            if (TextUtils.equals(jsonObject.optString("scene"), SCENE_PK)) {
                AMSLog.tracker(TAG, "peer", "RecvCustomCommandProcess_ZegoPeer_pk", null);
            } else {
                String msgType = jsonObject.optString("msgType");
                switch (msgType) {
                    case "updateParticipant":
                        List<StreamerInfo> streamerInfoList = new ArrayList<>();
                        JSONArray posArray = jsonObject.getJSONArray("pos");
                        for (int i = 0; i < posArray.length(); i++) {
                            JSONObject obj = posArray.getJSONObject(i);
                            JSONExtObject jsonObj = new JSONExtObject(obj.toString());
                            // Numeric ids are turned back into strings, matching genCustomMsg's
                            // Long.parseLong on the sender.
                            long id = jsonObj.getLong("id");
                            int index = jsonObj.getIntegerExt("slotIndex");
                            boolean isVideo = jsonObj.getBoolean("isVideo");
                            StreamerInfo s = new StreamerInfo();
                            s.isVideo = isVideo;
                            s.slotIndex = index;
                            s.userId = id + "";
                            streamerInfoList.add(s);
                        }
                        if (peerLiveStreamerListener != null) {
                            peerLiveStreamerListener.onStreamerInfoReceivedFromMainStreamer(streamerInfoList);
                        }
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    private void stopResourceMediaPlayer() {
        AMSLog.i(TAG, "stopResourceMediaPlayer");
        // Each player is stopped and unhooked before release.
        if (zegoAccMediaPlayer != null) {
            zegoAccMediaPlayer.stop();
            zegoAccMediaPlayer.setEventWithIndexCallback(null);
            zegoAccMediaPlayer = null;
        }
        if (zegoGuidMediaPlayer != null) {
            zegoGuidMediaPlayer.stop();
            zegoGuidMediaPlayer.setEventWithIndexCallback(null);
            zegoGuidMediaPlayer = null;
        }
        if (zegoEffectMediaPlayer != null) {
            zegoEffectMediaPlayer.stop();
            zegoEffectMediaPlayer.setEventWithIndexCallback(null);
            zegoEffectMediaPlayer = null;
        }
        if (zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.stopAudioObserver();
            zegoAudioProcessObserver.deleteObserver();
            zegoAudioProcessObserver = null;
        }
        // The media-player pre-process is deleted and nulled, so playAccompany skips its hooks
        // until the next enterRoom builds a new one.
        if (zegoMediaPlayerPreProcess != null) {
            zegoMediaPlayerPreProcess.cleanAudioPlayCallbackIndex(0);
            zegoMediaPlayerPreProcess.cleanMediaPlayerFileReaderIndex(0);
            zegoMediaPlayerPreProcess.deleteInstanceId();
            zegoMediaPlayerPreProcess = null;
        }
    }

    private void releaseAvResource() {
        AMSLog.tracker(TAG, "peer", "releaseAvResource_ZegoPeer", "objIsEmpty=" + (zegoAudioPreProcess == null));
        // Deleting the microphone pre-process ends scoring and voice effects until the next
        // enterRoom.
        if (zegoAudioPreProcess != null) {
            zegoAudioPreProcess.deleteInstanceId();
            zegoAudioPreProcess = null;
        }
        if (scenario == 6) {
            ZegoRangeAudio.getInstance().unInit();
        }
    }

    private void checkRunSEISender() {
        // At most one sender loop runs at a time.
        if (seiSender == null) {
            seiSender = new SeiSender();
        }
    }

    private boolean sendSEIData() {
        // The boolean tells SeiSender whether to keep running.
        if (isScenarioLive()) {
            return sendVideoSei();
        } else {
            return sendAudioSei();
        }
    }

    private boolean sendAudioSei() {
        // No pending info ends the loop. A stop info is sent one last time and then returns false.
        // Empty data is skipped without ending the loop.
        AudioSideInfoHelper.SideSendInfo sideInfo = audioSideInfoHelper.getSideInfo();
        if (sideInfo == null) {
            return false;
        }
        if (zegoMediaSideInfo != null && !TextUtils.isEmpty(sideInfo.data)) {
            byte[] audioSeiData = sideInfo.data.getBytes();
            ByteBuffer tempBuf = ByteBuffer.allocateDirect(audioSeiData.length);
            tempBuf.put(audioSeiData);
            ((Buffer) tempBuf).flip();
            // The data is copied into a flipped direct buffer, so its limit equals the byte count.
            zegoMediaSideInfo.sendMediaSideInfo(tempBuf, tempBuf.limit(), false, 0);
        }
        return !sideInfo.isStop;
    }

    private boolean sendVideoSei() {
        String videoSideInfoJson = videoSideInfoHelper.getVideoSideInfoJson();
        // Empty JSON ends the loop; otherwise the payload is wrapped with the SM UUID and the loop
        // goes on.
        if (videoSideInfoJson.isEmpty()) {
            return false;
        }
        if (zegoMediaSideInfo != null) {
            byte[] sendbytes = VideoSideInfoHelper.makeSeiPayload(VideoSideInfoHelper.SEI_UUID.SM, videoSideInfoJson.getBytes());
            ByteBuffer tempBuf = ByteBuffer.allocateDirect(sendbytes.length);
            tempBuf.put(sendbytes);
            ((Buffer) tempBuf).flip();
            zegoMediaSideInfo.sendMediaSideInfo(tempBuf, tempBuf.limit(), false, 0);
        }
        return true;
    }

    private void startSongPublishing(AuxStreamInfo auxStreamInfo) {
        // Song publishing applies only to scenario 3, once, with a valid aux id of type 1.
        if (scenario != 3
                || zegoLiveRoom == null) {
            return;
        }
        if (accompanyPush) {
            AMSLog.tracker(TAG, "peer", "startSongPublished_ZegoPeer", "roomId:" + roomId);
            return;
        }
        if (auxStreamInfo == null || TextUtils.isEmpty(auxStreamInfo.id) || auxStreamInfo.type != 1) {
            return;
        }
        accompanyPush = true;
        // Channel 1 carries the accompaniment. Both channels are set to 64000 bps, and the stream
        // is aligned on network time.
        ZegoPublishStreamParams zegoPublishStreamParams = new ZegoPublishStreamParams();
        zegoPublishStreamParams.channelIndex = 1;//伴奏频道
        zegoLiveRoom.setAudioBitrate(64000, zegoPublishStreamParams.channelIndex);
        zegoLiveRoom.setAudioBitrate(64000, 0);
        String publishId = AuxStreamInfo.getAccompanyStreamID(userId, auxStreamInfo.id);
        zegoPublishStreamParams.streamID = publishId;
        zegoPublishStreamParams.streamTitle = auxStreamInfo.id;
        zegoPublishStreamParams.roomID = roomId;
        zegoPublishStreamParams.publishFlag = 0;
        zegoPublishStreamParams.forceSynchronousNetworkTime = 1;//自定义采集推流必须将此值设为1，保证推流的音视频全局同步
        ZegoExternalAudioDevice.setAudioSource(1, 2);//设置SDK外部输入音频
        // Rooms whose id contains "sm_solo_rt_ktv" attach the aux stream's extra info to the song
        // stream.
        if (roomId.contains("sm_solo_rt_ktv")) {
            zegoPublishStreamParams.extraInfo = auxStreamInfo.extraInfo;
        }
        boolean publish = zegoLiveRoom.startPublishingWithParams(zegoPublishStreamParams);
        // Alignment mode 1 on channel 1 is undone by stopSongPublishing, which sets both channels
        // back to 0.
        int setStreamAlignmentProperty = zegoLiveRoom.setStreamAlignmentProperty(1, zegoPublishStreamParams.channelIndex);
        String info = String.format("publish:%s status:%s publishId:%s", publish, setStreamAlignmentProperty, publishId);
        AMSLog.tracker(TAG, "peer", "startSongPublishing_ZegoPeer", info);
    }

    private void stopSongPublishing(boolean stopAudioScore) {
        String info = String.format("auxStreamInfo:%s objIsEmpty:%s objIsEmpty:%s accompanyPush:%s stopAudioScore:%s", auxStreamInfo, zegoAudioPreProcess == null, zegoLiveRoom == null, accompanyPush, stopAudioScore);
        AMSLog.tracker(TAG, "peer", "stopSongPublishing_ZegoPeer", info);
        // The true flag comes from accompaniment stop or end; it turns scoring off and restores
        // channel 0 to 48000 bps. The false flag from updateAccompanyPublishing leaves both as
        // they are.
        if (shouldHandleAudioScore()) {
            if (zegoAudioPreProcess != null) {
                if (stopAudioScore) {
                    zegoAudioPreProcess.enableAudioScore(false);//关闭演唱音准SDK
                }
            }
        }
        if (scenario != 3
                || zegoLiveRoom == null) {
            return;
        }
        if (stopAudioScore) {
            zegoLiveRoom.setAudioBitrate(48000, 0);
        }
        //恢复非对齐推流
        zegoLiveRoom.setStreamAlignmentProperty(0, 0);
        zegoLiveRoom.setStreamAlignmentProperty(0, 1);
        boolean stopPublishing = zegoLiveRoom.stopPublishing(1);
        AMSLog.tracker(TAG, "peer", "stopSongPublishing_ZegoPeer", "status=" + stopPublishing);
        // In solo KTV rooms with aux extra info, the side-info loop is stopped and the main
        // stream's extra info updated.
        if (roomId.contains("sm_solo_rt_ktv")) {
            if (auxStreamInfo != null && !TextUtils.isEmpty(auxStreamInfo.extraInfo)) {
                stopSeiSender();
                zegoLiveRoom.updateStreamExtraInfo(auxStreamInfo.extraInfo);
            }
        }
        // Clearing these lets the next startSongPublishing publish again.
        auxStreamInfo = null;
        accompanyPush = false;
    }// 用于暂时缓存在创建 engine 前收到的 3A 值
    private void initGlobal3AByMSConfig() {
        if (zegoLiveRoom == null) {
            return;
        }
        // Without a mask nothing is forced and each enable call works freely.
        if (global3AEnabled == ConfigManagerQueryEntry.INVALID_VALUE) {
            return;
        }
        // Each bit is applied directly, for example 5 (1 + 4) turns AEC on, AGC off and ANS on.
        boolean globalAEC = false, globalAGC = false, globalANS = false;
        if ((global3AEnabled & 1) == 1) {
            globalAEC = true;
        }
        if ((global3AEnabled & 2) == 2) {
            globalAGC = true;
        }
        if ((global3AEnabled & 4) == 4) {
            globalANS = true;
        }

        AMSLog.tracker(TAG, "peer", "initGlobal3AByMSConfig_ZegoPeer",
                "global3AEnabled:" + global3AEnabled + " globalAEC:" + globalAEC + " globalAGC:" + globalAGC + " globalANS:" + globalANS);
        zegoLiveRoom.enableAEC(globalAEC);
        zegoLiveRoom.enableAGC(globalAGC);
        zegoLiveRoom.enableNoiseSuppress(globalANS);
    }

    private boolean globalAECEnabled() {
        // No mask allows the feature; otherwise bit 1 must be set. The two gates below test bits 2
        // and 4.
        return global3AEnabled == ConfigManagerQueryEntry.INVALID_VALUE || (global3AEnabled & 1) == 1;
    }

    private boolean globalAGCEnabled() {
        return global3AEnabled == ConfigManagerQueryEntry.INVALID_VALUE || (global3AEnabled & 2) == 2;
    }

    private boolean globalANSEnabled() {
        return global3AEnabled == ConfigManagerQueryEntry.INVALID_VALUE || (global3AEnabled & 4) == 4;
    }
    /**
     * Result of adding or deleting the single-stream CDN target. It clears the busy flag and moves
     * the state machine on.
     */
    class MyZegoUpdatePublishTargetCallback implements IZegoUpdatePublishTargetCallback {
        @Override
        public void onUpdatePublishTargetState(int errorCode, String streamID) {
            isPublishingToCDN = false;
            AMSLog.tracker(TAG, "peer", "onUpdatePublishTargetState_ZegoPeer",
                    "error=" + errorCode + ", uid=" + streamID + ", count=" + lastStreamerCountWhenPublishToCDN + ", currentStatus=" + currentStatus + ", retryTargetUpdateCount="+retryTargetUpdateCount);
            if (errorCode == 0) {
                retryTargetUpdateCount = 0;
                // A deleted target while more than one streamer is listed means the switch to
                // mixing can go on: reset to 0 and publish again.
                if (currentStatus == 1
                        && lastStreamerCountWhenPublishToCDN > 1) {
                    currentStatus = 0;
                    AMSLog.tracker(TAG, "peer", "onUpdatePublishTargetState_case1_ZegoPeer", null);
                    startPublishToCDN();
                } else {
                    // If the list changed while the request was pending, state 1 is recorded and
                    // publishing runs again; otherwise the target is live.
                    if (streamerInfoList.size() != lastStreamerCountWhenPublishToCDN) {
                        // 推流人数有变化，重新 target
                        currentStatus = 1;
                        AMSLog.tracker(TAG, "peer", "onUpdatePublishTargetState_case2_ZegoPeer", null);
                        startPublishToCDN();
                    } else {
                        // CDN 推流已经生效
                        AMSLog.tracker(TAG, "peer", "onUpdatePublishTargetState_case3_ZegoPeer", null);
                        currentStatus = 1;
                    }
                }
            } else {
                // Failures retry after 1 to 5 seconds. When the retries are used up, error 2005 is
                // reported, and the counter stays at the cap until a success resets it, so later
                // failures report at once.
                if (retryTargetUpdateCount++ < RETRY_COUNT) {
                    runOnUi(() -> {
                        AMSLog.tracker(TAG, "peer", "onUpdatePublishTargetState_case4_ZegoPeer", null);
                        startPublishToCDN();
                    },1000 * retryTargetUpdateCount);
                } else {
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onError(2005, userId);
                    }
                }
            }
        }
    }

    private void onMediaSideInfoAccompany(String sreamId, MediaSideInfoAccompany.AccompanyInfo accompanyInfo) {
        if (peerLiveStreamerListener == null || accompanyInfo == null) {
            return;
        }
        // The monotonic clock is converted to milliseconds, for example 5000000000 ns gives 5000.
        // Act codes 0, 1 and 2 map to playing, pause and stop; other codes are ignored.
        long curTs = System.nanoTime();
        switch (accompanyInfo.act) {
            case 0:
                peerLiveStreamerListener.onPeerStreamerAccompanyPlaying(sreamId, null, curTs / 1000 / 1000, accompanyInfo.song, accompanyInfo.pos, accompanyInfo.nTime);
                break;
            case 1:
                peerLiveStreamerListener.onPeerStreamerAccompanyPause(sreamId, null, curTs / 1000 / 1000, accompanyInfo.song, accompanyInfo.pos);
                break;
            case 2:
                peerLiveStreamerListener.onPeerStreamerAccompanyStop(sreamId, null, curTs / 1000 / 1000, accompanyInfo.song, accompanyInfo.pos);
                break;
        }
    }

    /*RangeAudio*/
    private void enableRangeAudioSpeaker() {
        // Turns the range-audio speaker on after a scenario-6 login.
        AMSLog.tracker(TAG, "peer", "enableRangeAudioSpeaker_ZegoPeer", "enable=true");
        ZegoRangeAudio.getInstance().enableSpeaker(true);
    }

    private void enableRangeAudioMicrophone(boolean enable) {
        // Scenario 6 uses this in place of starting or stopping a publish.
        AMSLog.tracker(TAG, "peer", "enableRangeAudioMicrophone_ZegoPeer", "enable="+enable);
        ZegoRangeAudio.getInstance().enableMicrophone(enable);
    }

    // 更新不同视角下的位置坐标
    private void updateSelfPosition(float[] position, float[] axisForward, float[] axisRight, float[] axisUp) {
        // Logs the position and three axis vectors, then hands them to range audio.
        AMSLog.tracker(TAG, "peer", "updateSelfPosition_ZegoPeer",
                "position=" + AMSLog.floatArrToString(position)
                    + ",axisForward=" + AMSLog.floatArrToString(axisForward)
                    + ",axisRight=" + AMSLog.floatArrToString(axisRight)
                    + ",axisUp=" + AMSLog.floatArrToString(axisUp));
        ZegoRangeAudio.getInstance().updateSelfPosition(position, axisForward, axisRight, axisUp);
    }

    // 更新对端（远端同麦位）的坐标
    private void updateRangeAudioSource(String userID, float[] position) {
        AMSLog.tracker(TAG, "peer", "updateRangeAudioSource_ZegoPeer", "userID="+userID + " position="+ AMSLog.floatArrToString(position));
        // Scenario 6 sets each remote user's source position when their extra stream appears.
        ZegoRangeAudio.getInstance().updateAudioSource(userID, position);
    }

    private void muteRangeAudioUser(String uid, boolean mute) {
        AMSLog.tracker(TAG, "peer", "muteRangeAudioUser_ZegoPeer", "uid="+uid + " mute="+mute);
        ZegoRangeAudio.getInstance().muteUser(uid, mute);
    }

    private static int getUserVolume(int userIndex) {
        // Doubles the caller's volume, for example 30 becomes 60.
        return userIndex * 2;
    }

    @Override
    public int getStreamEngineState() {
        // Always reports state 0.
        return 0;
    }

    /**
     * Room events for this peer's room, registered per room id. Event codes 104, 105 and 106 and
     * errors 2006 and 2007 go to the listener.
     */
    class MyZegoRoomCallback implements IRoomCallbackDelegate {

        @Override
        public LinkedList<String> getDelegateLoginRoomIds() {
            // Returns the live list rather than a copy, so the reader sees later joins and leaves.
            return loginRoomIds;
        }

        @Override
        public void onDisconnect(int errorCode, String roomID) {
            AMSLog.tracker(TAG, "peer", "onDisconnect_ZegoPeer", "errorCode=" + errorCode + ", roomID=" + roomID);
            // Only the main room's disconnect produces event 106 and error 2006.
            if (peerLiveStreamerListener != null && roomID.equals(roomId)) {
                peerLiveStreamerListener.onRoomSignalEvent(106,null);
                peerLiveStreamerListener.onError(2006,userId);
            }
        }

        @Override
        public void onReconnect(int errorCode, String roomID) {
            AMSLog.tracker(TAG, "peer", "onReconnect_ZegoPeer", "errorCode=" + errorCode + ", roomID=" + roomID);
            if (peerLiveStreamerListener != null && roomID.equals(roomId)) {
                peerLiveStreamerListener.onRoomSignalEvent(105,null);
            }
        }

        @Override
        public void onTempBroken(int errorCode, String roomID) {
            AMSLog.tracker(TAG, "peer", "onTempBroken_ZegoPeer", "errorCode=" + errorCode + ", roomID=" + roomID);
            if (peerLiveStreamerListener != null && roomID.equals(roomId)) {
                peerLiveStreamerListener.onRoomSignalEvent(104,null);
            }
        }

        @Override
        public void onStreamUpdated(int type, ZegoStreamInfo[] zegoStreamInfos, String roomID) {
            AMSLog.tracker(TAG, "peer", "onStreamUpdated_ZegoPeer", "isPkStart=" + isPkStart + ", type=" + type + ", roomID="+roomID+", objIsEmpty=" + (peerLiveStreamerListener == null));
            // Stream notices are ignored during a PK.
            if (isPkStart) {
                /* PK 期间临时不处理平台推拉流的通知 */
                return;
            }

            for (ZegoStreamInfo info : zegoStreamInfos) {
                String streamId = info.streamID;
                String userId = info.userID;
                String streamUrl = info.extraInfo;
                AMSLog.tracker(TAG, "peer", "onStreamUpdated_info_ZegoPeer", "count=" + streamerInfoList.size() + " scenario:" + scenario + ", uid=" + userId
                        + " userName=" + info.userName + " streamID=" + streamId + " extraInfo=" + streamUrl + " streamNID=" + info.streamNID + " streamDeleteReason=" + info.streamDeleteReason);

                if (type == 2001) {
                    // A new stream while exactly one streamer is listed switches the layout to
                    // mixing; a leaving listed streamer while two are listed switches back to
                    // anchor only.
                    if (streamerInfoList.size() == 1) switchStatus = SwitchStatus.SwitchToMixStream;// 有流加入，并且加入的时候，已经有一个人在
                    // A stream whose id differs from its user id is an extra stream and is added
                    // to streamerAuxIdMap.
                    if (!userId.equals(streamId)) {
                        // 副流
                        if (streamerAuxIdMap.get(userId) == null) {
                            List<String> auxIdList = new ArrayList<>();
                            auxIdList.add(streamId);
                            streamerAuxIdMap.put(userId, auxIdList);
                        } else {
                            streamerAuxIdMap.get(userId).add(streamId);
                        }
                        // Scenario 3 plays extra streams as audio; scenario 6 resets the user's
                        // range-audio source to (100, 100, 100) and reports them connected as
                        // audio.
                        if (scenario == 3) {
                            // 副流同时要播放
                            startPlayStream(streamId, false);
                            if (peerLiveStreamerListener != null) {
                                peerLiveStreamerListener.onAuxStreamPlayed(streamId, streamUrl);
                            }
                        } else if (scenario == 6) {
                            // 音源更新
                            updateRangeAudioSource(userId, new float[]{100f, 100f, 100f});// 目前是重置坐标
                            //音源连接成功回调
                            if (peerLiveStreamerListener != null) {
                                peerLiveStreamerListener.onStreamerConnected(userId, false, -2);
                            }
                        }
                    } else {
                        // 主流
                        if (peerLiveStreamerListener != null) {
                            // 区分对手的流是否来自当前的 room
                            if (roomId.equals(roomID)) {
                                boolean isVideo = checkIsVideo(streamUrl);
                                peerLiveStreamerListener.onStreamerConnected(userId, isVideo, -2);
                            } else {
                                peerLiveStreamerListener.onMultiRoomStreamerConnected(roomID, userId, streamUrl);
                            }
                        }
                    }

                } else if (type == 2002) {
                    if (streamerInfoList.size() == 2 && containsStreamer(userId)) {
                        switchStatus = SwitchStatus.SwitchToAnchorOnly;// 有流退出，并且退出时，仍然有一人在
                    }
                    if (!userId.equals(streamId)) {// 副流退出
                        List<String> streamIdList = streamerAuxIdMap.get(userId);
                        if (streamIdList != null) {
                            streamIdList.remove(streamId);
                        }
                        if (scenario == 3) {
                            // 在 UI 线程停止播放副流
                            runOnUi(()->{
                                stopPlayStream(streamId);
                            });
                        } else if (scenario == 6) {
                            if (peerLiveStreamerListener != null) {
                                peerLiveStreamerListener.onStreamerDisconnected(userId);
                            }
                        }
                    } else {// 主流退出
                        // A main stream leaving drops all of that user's extra-stream ids.
                        streamerAuxIdMap.remove(userId);
                        if (peerLiveStreamerListener != null) {
                            if (roomId.equals(roomID)) {
                                peerLiveStreamerListener.onStreamerDisconnected(userId);
                            } else {
                                peerLiveStreamerListener.onMultiRoomStreamerDisconnected(roomID, userId);
                            }
                        }
                    }
                }
                // Logs every known extra-stream id after each notice.
                Iterator<Map.Entry<String, List<String>>> iterator = streamerAuxIdMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<String>> entry = iterator.next();
                    List<String> list = entry.getValue();
                    for (String id : list) {
                        AMSLog.i(TAG, "onStreamUpdated aux id:" + id);
                    }
                }
            }
        }

        @Override
        public void onStreamExtraInfoUpdated(ZegoStreamInfo[] zegoStreamInfos, String roomID) {
            if (peerLiveStreamerListener != null) {
                for (ZegoStreamInfo info : zegoStreamInfos) {
                    // Each stream's extra info is forwarded under its user id.
                    peerLiveStreamerListener.onStreamExtraInfoUpdated(info.userID, info.extraInfo);
                }
            }
        }

        @Override
        public void onRecvCustomCommand(String userID, String userName, String customContent, String roomID) {
            AMSLog.tracker(TAG, "peer", "onRecvCustomCommand_ZegoPeer", "uid=" + userID + ", roomId=" + roomId + ", currentReceivedMsg=" + currentReceivedMsg + ", content=" + customContent);
            // Only commands sent by the user whose id equals this room id count. Empty commands
            // and exact repeats are dropped.
            if (!userID.equals(roomId)) {
                return;
            }

            if (customContent.isEmpty()) {
                return;
            }

            if (currentReceivedMsg.equals(customContent)) {// 去掉重复的消息
                return;
            }

            RecvCustomCommandProcess(customContent);
        }

        @Override
        public void onFatalError(int errorCode) {}

        @Override
        public void onNetworkQuality(String userID, int txQuality, int rxQuality) {

        }

        @Override
        public void onRoomInfoUpdated(ZegoRoomInfo zegoRoomInfo, String roomID) {

        }

        @Override
        public void onTokenWillExpired(String roomID, int remainTimeInSecond) {

        }

        @Override
        public void onKickOut(int reason, final String roomID, String customReason) {
            AMSLog.tracker(TAG, "peer", "onKickOut_ZegoPeer", "reason=" + reason + ", roomID=" + roomID);
            // Any kick-out reports error 2007, whichever room it came from.
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onError(2007, userId);
            }
        }
    }

    class MyZegoSoundLevelCallback implements IZegoSoundLevelCallback {

        @Override
        public void onSoundLevelUpdate(ZegoSoundLevelInfo[] zegoSoundLevels) {
            // Soundlevel 是个取值范围为0~100的实数，例如 0.01, 18.9
            if (zegoSoundLevels == null) {
                return;
            }
            for (ZegoSoundLevelInfo level : zegoSoundLevels) {
                if (TextUtils.isEmpty(level.streamID)) {
                    continue;
                }
                String uid = level.streamID;
                // In scenario 6 an extra-stream level is credited to the user owning that stream
                // id.
                if (scenario == 6) {
                    for (Map.Entry<String, List<String>> entry : streamerAuxIdMap.entrySet()) {
                        List<String> auxIds = entry.getValue();
                        for (String auxId : auxIds) {
                            if (auxId.equals(level.streamID)) {
                                uid = entry.getKey();
                                break;
                            }
                        }
                    }
                }
                // 当声音低于等于 1 的时候将其过滤
                if (level.soundLevel > 1) {
                    // 换算为 int 型音量值
                    int volume = (int)(level.soundLevel * 0x7fff / 100);
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onUserSpeakingIndication(uid, true, volume);
                    }
                }
            }
        }

        @Override
        public void onCaptureSoundLevelUpdate(ZegoSoundLevelInfo level) {
            // The local level is hidden while muted. Scenario 6 reports it under the user id
            // instead of the stream id.
            if (level != null && TextUtils.isEmpty(level.streamID) != true) {
                // 当声音低于等于 1 的时候将其过滤
                if (level.soundLevel > 1 && !muteLocal) {
                    // 换算为 int 型音量值
                    int volume = (int)(level.soundLevel * 0x7fff / 100);
                    if (peerLiveStreamerListener != null) {
                        String uid = level.streamID;
                        if (scenario == 6) {
                            uid = userId;
                        }
                        peerLiveStreamerListener.onUserSpeakingIndication(uid, true, volume);
                    }
                }
            }
        }
    }

    @Override
    public void updatePushUrl(String streamId, String url) {
    }

    @Override
    public StreamerStats getStreamerStats() {
        // Returns null; this engine gives no stats.
        return null;
    }

    @Override
    public void configAudioMode(int mode) {
    }

    @Override
    public void enableCamera(boolean enable) {
    }

    @Override
    public void sendAudio(byte[] data, int offset, long publishOffset, int length) {
    }

    @Override
    public void sendVideoFrame(ByteBuffer buffer, int format, long timestamp, long when, int idx) {
    }

    @Override
    public void setAudioMixCount(int count) {
    }

    @Override
    public void setAudioMixSelect(int count) {
    }

    @Override
    public void setAudioDumpFilenamePrefix(String prefix) {
    }

    @Override
    public void setAudioDumpFlag(int flag) {
    }

    @Override
    public void setH264SpsPps(byte[] data) {

    }

    @Override
    public void setAudioCodecConfig(byte[] data) {
    }

    @Override
    public void onVideoRawDataAvailable(ByteBuffer buffer, int pts, int uid) {
    }

    @Override
    public int getRole() {
        // Always returns 0, whatever role is set.
        return 0;
    }

    @Override
    public void renewToken(String token) {

    }

    @Override
    public void switchSlotIndex(String streamId, int newSlot) {

    }


    @Override
    public void enableTimeSync(MediaSideInfoTimeSync.TimeSyncInfo timeSyncInfo) {

    }

    @Override
    public int setAudioRoute(int channelType) {
        // Returns 0 without changing the route.
        return 0;
    }

    @Override
    public void stopVideoPlayerPublish() {

    }

    @Override
    public void startVideoPlayerPublish(SurfaceView view, String filePath, long position, boolean loopPlay) {

    }

    @Override
    public long getAccompanyDuration() {
        // Returns 0; getAccompanyPosition gives the position instead.
        return 0;
    }

    @Override
    public void enableAudioAudit(boolean enable) {

    }

    @Override
    public void setMultiPkStreamerInfoList(List<StreamerInfo> infos, int width) {

    }

    @Override
    public void prepareMultiPk() {

    }

    @Override
    public void startMultiPk(String myRoomId, String pkRoomId) {

    }

    @Override
    public void stopMultiPk(String myRoomId, String pkRoomId) {

    }

    @Override
    public void prepareChatRoomPk() {

    }

    @Override
    public void setPrivateCallStreamerInfoList(List<StreamerInfo> list) {

    }

    @Override
    public TextureView startPlayStreamTex(String streamId, boolean needIFrame) {
        // Returns null; texture playback is not offered here.
        return null;
    }

    @Override
    public void kick(String userId, String reason, boolean needCheckRole, int expire) {

    }

    @Override
    public void broadcastMessage(String message) {

    }

    @Override
    public String getPushUrl() {
        // Returns null, not the pushURL field.
        return null;
    }

  /**
   * Result of a CDN mix request. It clears the busy flag and either finishes a switch, republishes
   * after a change, or announces the layout to the streamers.
   */
  class MyZegoMixStreamExCallback implements IZegoMixStreamExCallback {

    @Override
    public void onMixStreamExConfigUpdate(int errorCode, String mixedStreamID, ZegoMixStreamResultEx zegoMixStreamResultEx) {
      isPublishingToCDN = false;
      AMSLog.tracker(TAG, "peer", "onMixStreamExConfigUpdate_ZegoPeer", "stateCode=" + errorCode + ", mixStreamID=" + mixedStreamID
          + ", count=" + lastStreamerCountWhenPublishToCDN + ", currentStatus=" + currentStatus + ", retryMixCount=" + retryMixCount
          + ", objIsEmpty=" + (zegoLiveRoom == null));
      if (errorCode == 0) {
        retryMixCount = 0;
        // A stopped mix with one streamer left completes the switch: reset to 0 and publish again
        // to add the single target.
        if (currentStatus == 2 && lastStreamerCountWhenPublishToCDN == 1) {
          AMSLog.tracker(TAG, "peer", "onMixStreamExConfigUpdate_case1_ZegoPeer", null);
          currentStatus = 0;
          startPublishToCDN();
        } else if (streamerInfoList.size() != lastStreamerCountWhenPublishToCDN || !hdVideoChangedNotified) {
          AMSLog.tracker(TAG, "peer", "onMixStreamExConfigUpdate_case2_ZegoPeer", null);
          currentStatus = 2;
          startPublishToCDN();
        } else {
          AMSLog.tracker(TAG, "peer", "onMixStreamExConfigUpdate_case3_ZegoPeer", null);
          currentStatus = 2;
          customMsg = genCustomMsg();
          listMem.clear();
          for (StreamerInfo streamerInfo : streamerInfoList) {
            ZegoUser zegoUser = new ZegoUser();
            zegoUser.userID = streamerInfo.userId;
            zegoUser.userName = streamerInfo.userId;
            listMem.add(zegoUser);
          }

          // Only one command is in flight at a time. The recipients are the current streamers.
          if (!isSendingCustomCommond) {
            isSendingCustomCommond = true;
            preCustomMsg = customMsg;
            if (zegoLiveRoom != null) {
              zegoLiveRoom.sendCustomCommand(listMem.toArray(new ZegoUser[0]), customMsg, roomId, zegoCustomCommandCallback);
            }
          }
        }

      } else {
        // Failures retry after 1 to 5 seconds, then report error 2004.
        if (retryMixCount++ < RETRY_COUNT) {
          runOnUi(() -> {
            AMSLog.tracker(TAG, "peer", "onMixStreamExConfigUpdate_case4_ZegoPeer", null);
            startPublishToCDN();
          }, retryMixCount * 1000);
        } else {
          if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onError(2004, userId);
          }
        }
      }
    }
  }

  /**
   * Main-room login result. Success sets the state and announces existing streams; failure retries
   * with the same role.
   */
  class MyZegoLoginCompletionCallback implements IZegoLoginCompletionCallback {

    @Override
    public void onLoginCompletion(int errorCode, ZegoStreamInfo[] zegoStreamInfos) {
      AMSLog.tracker(TAG, "peer", "onLoginCompletion_ZegoPeer",
          "stateCode=" + errorCode + ", isPkStart=" + isPkStart + ", retryLoginCount=" + retryLoginCount
              + ", objIsEmpty=" + (peerLiveStreamerListener == null) + ", zegoLiveRoom IsEmpty=" + (zegoLiveRoom == null));
      if (zegoLiveRoom == null) {
        return;
      }
      long timeMs;
      if (errorCode == 0) {
        // An empty room reports a first-audio event with a null stream id and the current time.
        if (zegoStreamInfos.length == 0) {
          timeMs = System.currentTimeMillis();
          AMSLog.e(TAG, "onLoginCompletion userEmpty timeMs:" + timeMs);
          if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onFirstRemoteAudioFrameReceived(null, timeMs);
          }
        }
        retryLoginCount = 0;
        enterRoomSuccess = true;
        pushFirstVideoFrame = true;
        // Scenarios 3 and 4 use latency mode 4. Scenario 6 places the user at (100, 100, 100) with
        // forward x, right y and up z, and enables the speaker. AEC with a headset is on only in
        // scenario 4.
        if (scenario == 3 || scenario == 4) {
          zegoLiveRoom.setLatencyMode(4);
        }
        if (scenario == 6) {
          float[] position = new float[]{100, 100, 100};
          float[] front = new float[]{1, 0, 0};
          float[] right = new float[]{0, 1, 0};
          float[] top = new float[]{0, 0, 1};
          updateSelfPosition(position, front, right, top);
          enableRangeAudioSpeaker();
        }
        if (scenario == 4) {
          zegoLiveRoom.enableAECWhenHeadsetDetected(true);
        } else {
          zegoLiveRoom.enableAECWhenHeadsetDetected(false);
        }
        if (peerLiveStreamerListener != null) {
          peerLiveStreamerListener.onLiveStart("zego", "", "");
          peerLiveStreamerListener.onRoomSignalEvent(101, null);
          // Outside a PK the listener's streamer list is cleared, and every stream already in the
          // room is re-announced the same way onStreamUpdated handles new ones.
          if (!isPkStart) {//只有非pk场景再重新stream
            peerLiveStreamerListener.onAllOtherStreamerDisconnected();
            for (ZegoStreamInfo info : zegoStreamInfos) {
              String streamID = info.streamID;
              String uid = info.userID;
              String extraInfo = info.extraInfo;
              AMSLog.i(TAG, "onLoginCompletion item zegoStreamInfos: uid=" + uid + " userName=" + info.userName
                  + " streamID=" + streamID + " extraInfo=" + extraInfo + " streamNID=" + info.streamNID +
                  " streamDeleteReason=" + info.streamDeleteReason);
              //AuxStream
              if (!uid.equals(streamID)) {//这是AuxStream了
                if (streamerAuxIdMap.get(uid) == null) {
                  List<String> strings = new ArrayList<>();
                  strings.add(streamID);
                  streamerAuxIdMap.put(uid, strings);
                } else {
                  streamerAuxIdMap.get(uid).add(streamID);
                }
                if (scenario == 3) {
                  startPlayStream(streamID, false);
                  if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onAuxStreamPlayed(streamID, extraInfo);
                  }
                } else if (scenario == 6) {
                  updateRangeAudioSource(uid, new float[]{100, 100, 100});
                  peerLiveStreamerListener.onStreamerConnected(uid, false, -2);
                }
              }
              else {
                boolean isHdVideo = checkIsVideo(info.extraInfo);
                peerLiveStreamerListener.onStreamerConnected(uid, isHdVideo, -2);
              }
            }
          }
        }
      } else {
        // Failure sends event 102. Each retry sends event 100 and logs in again after 1 to 5
        // seconds; error 2001 is reported after five retries.
        if (peerLiveStreamerListener != null) {
          peerLiveStreamerListener.onRoomSignalEvent(102, null);
        }
        if (retryLoginCount++ < RETRY_COUNT) {
          runOnUi(() -> {
            if (zegoLiveRoom != null) {
              if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onRoomSignalEvent(100, null);
              }
              zegoLiveRoom.loginRoom(roomId, zegoRole, zegoLoginCompletionCallback);
            }
          }, retryLoginCount * 1000);
        } else {
          if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onError(2001, userId);
          }
        }
      }
    }
  }

  class MyZegoLivePublisherCallback implements IZegoLivePublisherCallback {

    @Override
    public void onPublishStateUpdate(int errorCode, String streamID, HashMap<String, Object> hashMap) {
      AMSLog.tracker(TAG, "peer", "onPublishStateUpdate_ZegoPeer", "stateCode=" + errorCode + ", uid="
          + streamID + ", retryCount=" + retryPushCount);
      // Publish failures retry startPublishing after 1 to 5 seconds, then report error 2002.
      if (errorCode == 0) {
        retryPushCount = 0;
      } else {
        if (retryPushCount++ < RETRY_COUNT) {
          runOnUi(() -> {
            startPublishing();
          }, retryPushCount * 1000);
        } else {
          if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onError(2002, userId);
          }
        }
      }
    }

    @Override
    public void onJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID) {

    }

    @Override
    public void onPublishQualityUpdate(String streamID, ZegoPublishStreamQuality zegoPublishStreamQuality) {
      runOnUi(new Runnable() {
        @Override
        public void run() {
          // Only this user's own stream reports quality. Packet loss on a 0-255 scale is turned
          // into percent, for example 51 becomes 20.
          if (peerLiveStreamerListener != null && streamID.equals(userId)) {
            peerLiveStreamerListener.onLocalAudioQuality((int) zegoPublishStreamQuality.akbps, zegoPublishStreamQuality.pktLostRate / 255f * 100f, zegoPublishStreamQuality.rtt);
            peerLiveStreamerListener.onLocalVideoQuality(zegoPublishStreamQuality.width, zegoPublishStreamQuality.height, (int) zegoPublishStreamQuality.vkbps, zegoPublishStreamQuality.pktLostRate / 255f * 100f,
                (int) zegoPublishStreamQuality.vnetFps, 0, -1, 0, zegoPublishStreamQuality.quality);
          }
        }
      });
    }

    @Override
    public void onCaptureVideoSizeChangedTo(int width, int height) {
    }

    @Override
    public void onCaptureVideoFirstFrame() {

    }

    @Override
    public void onCaptureAudioFirstFrame() {
    }
  }

  class MyZegoMediaPlayerWithIndexCallback implements IZegoMediaPlayerWithIndexCallback {
    @Override
    public void onPlayStart(int index) {
      AMSLog.tracker(TAG, "peer", "onPlayStart_ZegoPeer", "index=" + index + " time:" + getNetworkTimeMs());
      // Starting the accompaniment turns scoring on. Any player start resets both position
      // snapshots, so drift checks wait for fresh reports.
      if (index == ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX) {
        if (peerLiveStreamerListener != null) {
          peerLiveStreamerListener.onAccompanyPlayStart();
        }
        if (zegoAudioPreProcess != null) {
          if (shouldHandleAudioScore()) {
            zegoAudioPreProcess.enableAudioScore(true);
          }
        }
      }
      accompanyPosInfo.reset();
      guidePosInfo.reset();
    }

    @Override
    public void onPlayPause(int index) {
      // Pausing or resuming the accompaniment switches scoring off or on when scoring applies.
      if (index == ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX) {
        if (zegoAudioPreProcess != null) {
          if (shouldHandleAudioScore()) {
            zegoAudioPreProcess.enableAudioScore(false);
          }
        }
      }
    }

    @Override
    public void onPlayStop(int index) {
      AMSLog.tracker(TAG, "peer", "onPlayStop_ZegoPeer", "index=" + index + ", objIsEmpty=" + (peerLiveStreamerListener == null));
      // A stop ends song publishing and resets MIDI only when scoring applies. The end-of-file
      // path below does this in every case and also reports stop reason 5.
      if (index == ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX) {
        if (shouldHandleAudioScore()) {
          stopSongPublishing(true);
          resetMidiConfig();
        }
      }
    }

    @Override
    public void onPlayResume(int index) {
      if (index == ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX) {
        if (zegoAudioPreProcess != null) {
          if (shouldHandleAudioScore()) {
            zegoAudioPreProcess.enableAudioScore(true);
          }
        }
      }
    }

    @Override
    public void onPlayError(int errorCode, int index) {
      AMSLog.tracker(TAG, "peer", "onPlayError_ZegoPeer", "code:" + errorCode + " playerIndex:" + index);
    }

    @Override
    public void onPlayEnd(int index) {
      AMSLog.tracker(TAG, "peer", "onPlayEnd_ZegoPeer", "index=" + index + ", objIsEmpty=" + (peerLiveStreamerListener == null));
      if (index == ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX) {

        stopSongPublishing(true);
        resetMidiConfig();

        if (peerLiveStreamerListener != null) {
          peerLiveStreamerListener.onAccompanyStop(5);
        }
      }
    }

    @Override
    public void onBufferBegin(int index) {

    }

    @Override
    public void onBufferEnd(int index) {

    }

    @Override
    public void onSeekComplete(int errorCode, long millisecond, int index) {
      // Seek logs are rate-limited. The scorer follows only accompaniment seeks to a positive
      // position with a non-negative code.
      if (fcSeekComplete.isFast(1000)) {
        AMSLog.i(TAG, "onSeekComplete_ZegoPeer fast"
            + " index=" + index + " code:" + errorCode + " millisecond:" + millisecond
            + " scenario:" + scenario + " accompanyMidiValid:" + accompanyMidiValid);
      } else {
        AMSLog.tracker(TAG, 5, "peer", "onSeekComplete_ZegoPeer", "index=" + index + " code:" + errorCode + " millisecond:" + millisecond + " scenario:" + scenario + " accompanyMidiValid:" + accompanyMidiValid);
      }
      if (accompanyMidiValid && zegoAudioPreProcess != null) {
        if (millisecond > 0 && errorCode >= 0 && index == ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX) {
          zegoAudioPreProcess.seekAudioScore(millisecond, index);
        }
      }
    }

    @Override
    public void onProcessInterval(long pos, int index) {
      // In scenarios 2 and 3 the accompaniment records its position and checks whether it lags the
      // guide. Progress reaches the scorer only with valid MIDI and when
      // fcAudioScorePosUpdate.isFast(5000) returns false.
      if (index == ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX) {
        if (scenario == 3 || scenario == 2) {
          accompanyPosInfo.setInfo(System.currentTimeMillis(), pos);
          syncMediaPlayPos(guidePosInfo, pos, zegoAccMediaPlayer, index, fcAccSyncPos);
        }

        if (!accompanyMidiValid || fcAudioScorePosUpdate.isFast(5000)) {
          return;
        }

        runOnUi(() -> {
          if (zegoAudioPreProcess != null) {
            zegoAudioPreProcess.updateMediaPlayerProgress(pos, index);
          }
        });
      } else if (scenario == 3 || scenario == 2) {
        // The guide records its position and checks itself against the accompaniment.
        if (index == ZEGO_MEDIA_PLAYER_GUIDE_INDEX) {
          guidePosInfo.setInfo(System.currentTimeMillis(), pos);
          syncMediaPlayPos(accompanyPosInfo, pos, zegoGuidMediaPlayer, index, fcGuidSyncPos);
        }
      }
    }

    // Seeks the given player when it keeps drifting more than 100 ms from the other player's position.
    private void syncMediaPlayPos(AccompanyPosInfo movePos, long pos, ZegoMediaPlayer zegoMediaPlayer, int index, FastChecker syncChecker) {
      // The delay is the other player's projected position minus this one's. For example, if the
      // guide reported 10000 at t=0 and the accompaniment reports 10850 at t=1000, the delay is
      // 150. After three such reports in a row the reporting player seeks to 11000; a delay of 100
      // or less resets the count.
      if (movePos.mediaTime > 0 && movePos.pos > 0) {
        long moveDelay = System.currentTimeMillis() - movePos.mediaTime - (pos - movePos.pos);
        if (AMSLog.isDebug() && !syncChecker.isFast(1000)) {
          AMSLog.d(TAG, "ZegoMediaPlayer index:" + index + " msd:" + moveDelay);
        }
        if (moveDelay > 100) {
          movePos.seekCount++;
        } else {
          movePos.seekCount = 0;
        }
        if (movePos.seekCount > 2) {
          runOnUi(() -> {
            long seekPos = pos + moveDelay;
            AMSLog.e(TAG, "ZegoMediaPlayer index:" + index + " msd:" + moveDelay + " seek:" + seekPos);
            if (zegoMediaPlayer != null) {
              zegoMediaPlayer.seekTo(seekPos);
            }
          });
          movePos.seekCount = 0;
        }
      }
    }

    @Override
    public void onRenderingProcessInterval(long timestamp, int index) {

    }

    @Override
    public void onLoadComplete(int index) {

    }

    @Override
    public void onReadEOF(int index) {
    }

    @Override
    public void onMediaPlayerVideoSizeChanged(int width, int height, int index) {

    }

    @Override
    public void onSnapshot(Bitmap bitmap, int index) {

    }

    @Override
    public void onAudioBegin(int index) {

    }

    @Override
    public void onVideoBegin(int index) {

    }
  }

	/**
	 * Play events for streams in this peer's room, registered per room id.
	 */
	class MyZegoLivePlayerCallback implements ILivePlayerCallbackDelegate {
		//拉流质量更新
		@Override
		public void onPlayQualityUpdate(String streamID, ZegoPlayStreamQuality zegoPlayStreamQuality) {
			runOnUi(new Runnable() {
				@Override
				public void run() {
					if (peerLiveStreamerListener == null) return;
					// Packet loss on the 0-255 scale is reported as percent.
					peerLiveStreamerListener.onRemoteAudioQuality(streamID, 2, (int)zegoPlayStreamQuality.akbps, zegoPlayStreamQuality.pktLostRate/255f*100, zegoPlayStreamQuality.rtt, 0, zegoPlayStreamQuality.peerToPeerDelay, zegoPlayStreamQuality.audioCumulativeBreakTime, (int) zegoPlayStreamQuality.audioCumulativeBreakRate, zegoPlayStreamQuality.audioCumulativeBreakCount);
					peerLiveStreamerListener.onRemoteVideoQuality(streamID, (int)zegoPlayStreamQuality.vkbps, zegoPlayStreamQuality.pktLostRate/255f*100, (int)zegoPlayStreamQuality.vnetFps,zegoPlayStreamQuality.videoCumulativeBreakTime, (int)zegoPlayStreamQuality.videoCumulativeBreakRate, zegoPlayStreamQuality.videoCumulativeBreakCount, 0);
				}
			});
		}

		//拉流音频初帧回调
		@Override
		public void onRecvRemoteAudioFirstFrame(String streamID) {
			long timeMs = System.currentTimeMillis();
			AMSLog.tracker(TAG, "peer", "onRecvRemoteAudioFirstFrame_ZegoPeer", "uid=" + streamID + " timeMs:" + timeMs);
			if(peerLiveStreamerListener!=null){
				peerLiveStreamerListener.onFirstRemoteAudioFrameReceived(streamID, timeMs);
			}
		}

		//拉流视频初帧回调
		@Override
		public void onRecvRemoteVideoFirstFrame(String streamID) {
			AMSLog.tracker(TAG, "peer", "onRecvRemoteVideoFirstFrame_ZegoPeer", "uid=" + streamID);
			if(peerLiveStreamerListener!=null){
				peerLiveStreamerListener.onFirstRemoteVideoFrameReceived(streamID);
			}
		}

		//拉流视频首帧渲染回调
		@Override
		public void onRenderRemoteVideoFirstFrame(String streamID) {
			AMSLog.tracker(TAG, "peer", "onRenderRemoteVideoFirstFrame_ZegoPeer", "uid=" + streamID);
			if(peerLiveStreamerListener!=null){
				peerLiveStreamerListener.onFirstRemoteVideoFrameRendered(streamID);
			}
		}

		//拉流状态更新
		@Override
		public void onPlayStateUpdate(int stateCode, String streamID) {
			AMSLog.tracker(TAG, "peer", "onPlayStateUpdate_ZegoPeer",
					"error=" + stateCode + ", uid=" + streamID + ", isPkStart="+isPkStart+", remotePkUid="+remotePkUid+", retryPlayCount="+retryPlayCount);
			// Success resets the shared play retry counter. A failure of the PK stream retries it
			// in the PK room and reports PK error 107 after five retries.
			if (stateCode == 0) {
				retryPlayCount = 0;
				return;
			}
			if(isPkStart  && remotePkUid.equals(streamID)){ //其他人断开了PK 重试拉流
				if(retryPlayCount++ < RETRY_COUNT){
					runOnUi(()->{
						if (zegoLiveRoom == null) return;
						startPlayingStreamWithParams(streamID,remotePkUid,remotePkSurfaceview);
					},retryPlayCount * 1000);
				}else{// 拉流失败 5 次后 上报
					peerLivePkStateListener.onPkError(107, remotePkUid,"zegoPlayStreamFail");
					return;
				}
			}else{ //其他人推流状态有问题 重试拉流
				// Other failures retry only streams present in streamerInfoList, with their own
				// view, then report error 2003.
				if(retryPlayCount++ < RETRY_COUNT){
					runOnUi(()->{
						for (StreamerInfo streamerInfo : streamerInfoList) {
							if(streamerInfo.userId.equals(streamID)){
								if (zegoLiveRoom == null) return;
								startPlayingStreamWithParams(streamID, roomId, streamerInfo.surfaceView);
								break;
							}
						}
					}, retryPlayCount * 1000);
				}else{
					if(peerLiveStreamerListener!=null){
						peerLiveStreamerListener.onError(2003,streamID);
					}
				}
			}
		}

		@Override
		public void onVideoSizeChangedTo(String streamID, int width, int height) {
		}

		@Override
		public void onPlaySwitched(int stateCode, String streamID) {

		}

		@Override
		public void onPlayStatsUpdate(ZegoPlayStats zegoPlayStats) {
		}

		@Override
		public void onRecvEndJoinLiveCommand(String fromUserId, String fromUserName, String roomID) {

		}

		@Override
		public void onPlayVideoSuperResolutionUpdate(String streamID, int state, int errorCode) {

		}

		@Override
		public void onVideoDecoderError(int codecID, int errorCode,String streamID) {

		}

		@Override
		public void onRemoteCameraStatusUpdate(String streamID, int status, int reason) {

		}

		@Override
		public void onRemoteMicStatusUpdate(String streamID, int status, int reason) {

		}

		@Override
		public void onRemoteSpeakerStatusUpdate(String streamID, int status, int reason) {

		}

		@Override
		public void onInviteJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID) {

		}
	}

	class MyZegoIMCallback implements IZegoIMCallback {
		@Override
		public void onUserUpdate(ZegoUserState[] zegoUserState, int updateType, String roomId) {
			AMSLog.tracker(TAG, "peer", "onUserUpdate_ZegoPeer", null);
			for (ZegoUserState userState : zegoUserState) {
				AMSLog.tracker(TAG, "peer", "onUserUpdate_ZegoPeer",
						"uid=" + userState.userID + ", state=" + userState.updateFlag+", remoteUid="+remotePkUid);
				// A user whose id ends with the remote PK id and whose update flag is 2 ends the
				// PK.
				if(userState.userID.endsWith(remotePkUid+"") && userState.updateFlag == 2){
					stopPk(remotePkUid);
				}
			}
		}

		@Override
		public void onRecvRoomMessage(String roomID, ZegoRoomMessage[] zegoRoomMessages) {

		}

		@Override
		public void onRecvBigRoomMessage(String roomID, ZegoBigRoomMessage[] messageList) {

		}

		@Override
		public void onUpdateOnlineCount(String roomID, int onlineCount) {

		}
	}

	class MyZegoAVEngineCallback implements IZegoAVEngineCallback {
		/**
		 * 原始数据回调数据格式设置后 AVEngine在推拉流启动后，会通知应用当前的音视频编码数据回调状态。
		 */
		@Override
		public void onAVEngineStart() {
			AMSLog.tracker(TAG, "peer", "onAVEngineStart_ZegoPeer", "scenario:"+scenario +" audioEncodeChannel="+audioEncodeChannel+" audioEncodeSamplerate="+audioEncodeSamplerate);
			// Marks the engine running, which enables frame delivery and audio-route forwarding.
			isAvEngineStarted = true;
		}

		/**
		 * 原始数据回调数据格式设置后 AVEngine 在推拉流结束后，会通知应用当前的音视频编码数据回调状态。
		 */
		@Override
		public void onAVEngineStop() {
			AMSLog.tracker(TAG, "peer", "onAVEngineStop_ZegoPeer", "scenario:"+scenario +  " objIsEmpty=" +
					(peerLiveStreamerListener==null) + " ThreadName="+Thread.currentThread().getName());
			// If exitRoom already ran, the stop completes the exit: resources are released,
			// onLiveStop is sent, and the listener is dropped.
			isAvEngineStarted = false;
			enterRoomSuccess = false;
			if(peerLiveStreamerListener!=null && exitRoom){
				releaseAvResource();
				peerLiveStreamerListener.onLiveStop();
				peerLiveStreamerListener = null;
			}
		}

		@Override
		public void onVideoBackendTypeChanged(int type) {
		}
	}

	class MediaSideDelegate implements IMediaSideDelegate {
		@Override
		public void onRecvMediaSideInfo(String roomID, String userID, final ByteBuffer data, int dataLen) {
			// 跳过 seq 部分
			if (dataLen <= 5 || !ZegoPeer.this.roomId.equals(roomID)) {
				AMSLog.i(TAG, "onRecvMediaSideInfo error len=" + dataLen + " this.roomId=" + ZegoPeer.this.roomId + " roomId=" + roomID);
				return;
			}
			// Audio side info applies outside scenario 1 unless the role is 4. Command 2 carries
			// accompaniment state and command 3 carries text for the listener.
			final boolean isAudioSideInfo = !isScenarioLive() && role != 4;
			byte[] sideInfo = new byte[dataLen - 4];
			for (int i = 0; i < sideInfo.length; i++) {
				sideInfo[i] = data.get(4 + i);
			}
			if (isAudioSideInfo) {
				AudioSideInfoHelper.SideRecvInfo sideInfoEle = AudioSideInfoHelper.parse(userID, sideInfo);
				if (sideInfoEle != null && sideInfoEle.objects != null) {
					for (Map.Entry<Integer, Object> entry : sideInfoEle.objects) {
						int command = entry.getKey();
						if (command == 2) {
							onMediaSideInfoAccompany(userID, (MediaSideInfoAccompany.AccompanyInfo) entry.getValue());
						} else if (command == 3) {
							String cdnMsg = (String) entry.getValue();
							if (!TextUtils.isEmpty(cdnMsg) && ZegoPeer.this.peerLiveStreamerListener != null) {
								ZegoPeer.this.peerLiveStreamerListener.onRecvMediaSideInfo(userID, cdnMsg);
							}
						}
					}
				}
				return;
			}

			// The video path reports key 1 as streamer status with the message time, and key 2 as
			// accompaniment state.
			VideoSideInfoHelper.SEIObjects eles = VideoSideInfoHelper.parseObject(VideoSideInfoHelper.parse(5, sideInfo));
			if (eles == null) {
				AMSLog.i(TAG, "onRecvMediaSideInfo parse failed=" + new String(sideInfo));
				return;
			}
			for (Map.Entry<Integer, Object> entry : eles.objects) {
				if (entry.getKey() == 1) {
					if (ZegoPeer.this.peerLiveStreamerListener != null)
						ZegoPeer.this.peerLiveStreamerListener.onStreamerStatus((Boolean) entry.getValue(), eles.time);
				} else if (entry.getKey() == 2) {
					MediaSideInfoAccompany.AccompanyInfo accompanyInfo = (MediaSideInfoAccompany.AccompanyInfo) entry.getValue();
					onMediaSideInfoAccompany(userID, accompanyInfo);
				}
			}
		}
	}

	class MYZegoCustomCommandCallback implements IZegoCustomCommandCallback {
		@Override
		public void onSendCustomCommand(int errorcode, String roomID) {
			AMSLog.tracker(TAG, "peer", "onSendCustomCommand_ZegoPeer",
					"stateCode=" + errorcode + ", preCustomMsg=" + preCustomMsg + ", customMsg=" + customMsg + ", objIsEmpty=" + (zegoLiveRoom == null));
			// The loop stops only when a send succeeds and the message sent matches the latest
			// customMsg. If customMsg changes from A to B while A is in flight, A's callback
			// resends B. On failure, the latest message is sent again after a growing delay, up
			// to RETRY_COUNT times.
			if(errorcode == 0 && preCustomMsg.equals(customMsg)){
				retryCustomCommandCount = 0;
				isSendingCustomCommond = false;
			}else{
				if (errorcode != 0) {
					if (retryCustomCommandCount++ < RETRY_COUNT) {
						runOnUi(this::sendLatestCustomMsg, retryCustomCommandCount * 1000);
					} else {
						retryCustomCommandCount = 0;
						isSendingCustomCommond = false;
					}
					return;
				}
				retryCustomCommandCount = 0;
				isSendingCustomCommond = true;
				sendLatestCustomMsg();
			}
		}

		private void sendLatestCustomMsg() {
			// The sent text is recorded before sending, so the callback can compare it. The
			// recipients are the list last built by the mix callback.
			preCustomMsg = customMsg;
			if(zegoLiveRoom == null) return;
			zegoLiveRoom.sendCustomCommand(listMem.toArray(new ZegoUser[0]), customMsg,roomId,zegoCustomCommandCallback);
		}
	}

	class ChatRoomPkLoginMultiCallback implements IZegoLoginCompletionCallback {

		/**
		 * 登录房间的回调，登录房间后才能成功推拉流
		 */
		@Override
		public void onLoginCompletion(int errorCode, ZegoStreamInfo[] streamInfoList) {
			AMSLog.tracker(TAG, "peer", "onLoginCompletion_chatPk_ZegoPeer", "code:"+(errorCode)+" pkChatRoomId:"+pkChatRoomId);

			// Every stream in the chat PK room is reported as a multi-room connection; the error
			// code is only logged.
			for (ZegoStreamInfo info : streamInfoList) {
				String streamID = info.streamID;
				String userId = info.userID;
				String extroInfo = info.extraInfo;
				AMSLog.tracker(TAG, "peer", "onLoginCompletion_chatPk_item_ZegoPeer", " uid=" + userId +  " userName="+info.userName + " streamID=" + streamID +" extraInfo="+extroInfo+ " streamNID="+info.streamNID+" streamDeleteReason="+info.streamDeleteReason);
				if(peerLiveStreamerListener!=null){
					peerLiveStreamerListener.onMultiRoomStreamerConnected(pkChatRoomId,userId,extroInfo);
				}
			}
		}
	}
}
