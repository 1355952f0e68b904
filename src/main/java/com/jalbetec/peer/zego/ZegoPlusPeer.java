/*
 * Connects the peer interface to the ZegoLiveRoom instance held by the parent class. Call
 * setStreamerStreamEngineParameter and init first. enterRoom then initialises the SDK, registers
 * the room, player, publisher, engine and device callbacks, and logs in; roles 0 and 1 also start
 * publishing. Every mix layout (single streamer, cloud game, grid, PK, multi-PK, private call,
 * real-time KTV) is written into the one shared zegoMixStreamConfig and sent through
 * zegoStreamMixer, so whichever builder ran last decides what a mix retry resends. Media players
 * share one index-based callback. Side info goes out through a self-rescheduling SEI sender.
 * exitRoom and onAVEngineStop split the teardown between them.
 */
package com.jalbetec.peer.zego;

import android.app.Application;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceView;
import com.jalbetec.audio.engine.IAudioEngine;
import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.listener.AMSSnapshotCompletionListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AMSMixStreamLayout;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.RtnPublishInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.peer.BaseCloudGameInterface;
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
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.callback.IZegoAudioRecordCallback2;
import com.zego.zegoliveroom.callback.IZegoDeviceEventCallback;
import com.zego.zegoliveroom.callback.IZegoInitSDKCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoLiveEventCallback;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import android.text.TextUtils;
import android.view.ViewGroup;
import com.jalbetec.listener.AMSGameCommonListener;
import com.jalbetec.listener.AMSGameEngineListener;
import com.jalbetec.model.AMSGameInfo;
import com.jalbetec.model.AMSGameUserInfo;
import com.zego.zegoavkit2.soundlevel.ZegoSoundLevelMonitor;
import java.util.Iterator;
import android.view.TextureView;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.utils.JSONExtObject;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamInfo;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamOutput;
import java.nio.ByteBuffer;
import org.json.JSONArray;
import com.jalbetec.model.StreamAppIdInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.sei.MediaSideInfoTimeSync;
import com.jalbetec.utils.AppSecretDecryptor;
import com.jalbetec.utils.StreamContext;
import com.zego.zegoavkit2.entities.ZegoDumpDataConfig;
import com.zego.zegoavkit2.entities.ZegoVideoDenoiseParams;
import com.zego.zegoliveroom.callback.IZegoDumpDataCallback;
import java.util.Objects;
import android.opengl.EGLContext;
import android.widget.FrameLayout;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.parms.SMAudioEffectUtils;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.zego.zegoavkit2.networktime.ZegoNetworkTime;
import android.graphics.Bitmap;
import com.jalbetec.sei.MediaSideInfoAccompany;
import com.jalbetec.sei.MediaSideInfoBackground;
import com.jalbetec.sei.MediaSideInfoCustom;
import com.jalbetec.sei.VideoSideInfoHelper;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.zego.zegoavkit2.audioobserver.ZegoAudioObserverSource;
import com.zego.zegoliveroom.callback.IZegoSnapshotCompletionCallback;
import java.io.File;
import com.jalbetec.StreamWindowManager;
import com.zego.zegoliveroom.constants.ZegoAvConfig;
import com.zego.zegoliveroom.entity.ZegoPublishStreamParams;
import org.json.JSONException;
import android.util.Log;
import java.nio.Buffer;
import com.jalbetec.model.MixStreamVolumeInfo;
import com.jalbetec.sei.MediaSideInfoZorroMixVolume;
import com.zego.zegoavkit2.ZegoStreamExtraPlayInfo;
import com.zego.zegoavkit2.audiodevice.ZegoExternalAudioDevice;
import com.zego.zegoliveroom.entity.ZegoPlayStreamParams;
import com.jalbetec.model.MixStreamSlotInfo;
import com.jalbetec.model.StreamerStats;
import com.zego.zegoavkit2.soundlevel.IZegoSoundLevelCallback;
import com.zego.zegoavkit2.soundlevel.ZegoSoundLevelInfo;
import com.zego.zegoliveroom.entity.ZegoRoomInfo;
import com.zego.zegoavkit2.IZegoMediaPlayerWithIndexCallback;
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback;
import com.zego.zegoliveroom.entity.ZegoPublishStreamQuality;
import com.zego.zegoliveroom.callback.IZegoAVEngineCallback;
import com.zego.zegoliveroom.callback.im.IZegoIMCallback;
import com.zego.zegoliveroom.entity.ZegoBigRoomMessage;
import com.zego.zegoliveroom.entity.ZegoPlayStats;
import com.zego.zegoliveroom.entity.ZegoPlayStreamQuality;
import com.zego.zegoliveroom.entity.ZegoRoomMessage;
import com.zego.zegoliveroom.entity.ZegoUserState;

public class ZegoPlusPeer extends AbstractZegoPeer implements BasePeerInterface {
    /**
     * Instance log tag, which setExtTag replaces with the base name plus a suffix. The static
     * nested callbacks log with BASE_TAG because they cannot reach this instance field. BASE_TAG
     * is a static constant, so it already has its value when this instance field is initialised.
     */
    private String TAG = BASE_TAG;

    private Application application;

    /**
     * setStreamerStreamEngineParameter fills both values from the decrypted app info, and
     * enterRoom passes them to initSDK. That is why the parameters must be set before entering a
     * room: until then APP_ID is 0 and APP_SIGN is null.
     */
    public long APP_ID = 0;
    public byte[] APP_SIGN;

    /**
     * Encoder sample rate and channel count from the audio parameters. setPublishConfig skips
     * either one when it is 0, which leaves the SDK default. Both values are also passed to the
     * audio pre-processor and to the audio observer when those are created, so they must be set
     * before enterRoom or startDumpAudio.
     */
    private int audioEncodeSamplerate;
    private int audioEncodeChannel;
    private int reconnectTimeoutSec;
    /**
     * Each counter tracks consecutive failures of one operation: login, publish, play or mix. A
     * failure retries while the post-incremented count is below RETRY_COUNT, waiting count times
     * 1000 ms, so the waits are 1 s, 2 s, 3 s, 4 s and 5 s. The sixth failure reports an error.
     * Success resets the counter to 0. The play counter is shared by every played stream.
     */
    private int retryLoginCount = 0;
    private int retryPushCount = 0;
    private int retryPlayCount = 0;
    private int retryMixCount = 0;

    /**
     * Encode size for publishing, used by setVideoEncodeConfig for both channels and reported by
     * getStreamResolution. setStreamResolution changes it and reapplies channel 0 at once.
     */
    private int streamWidth;
    private int streamHeight;
    private int videoFrameRate;
    private int keyframeInterval;
    private int streamVideoBitrateBps;
    /**
     * Audio bitrate in bps, used for publishing and as the audio bitrate of the single-streamer,
     * game, grid, PK and private-call mixes. startPublishing applies it only when it is above 0,
     * and scenarios 3 and 4 then override channel 0.
     */
    private int audioBitrateBps;
    /**
     * Percentage of streamVideoBitrateBps used as the traffic-control floor on channel 0. For
     * example, 1,000,000 bps with 30 gives a floor of 300,000 bps.
     */
    private int bitrateMinPercent;
    /**
     * Mix output size and bitrate for the single-streamer, grid, PK and private-call builders.
     * setMixResolution changes them and rebuilds the current layout. The game mix and the multi-PK
     * mix take their size from elsewhere.
     */
    private int mixWidth;
    private int mixHeight;
    private int mixVideoBitrateBps;

    /**
     * Becomes true after a successful login and false again when the engine stops. Publish
     * failures are retried only while it is true, so failures before the login completes are not
     * retried. exitRoom reads it to decide whether to report onLiveStop at once.
     */
    private boolean enterRoomSuccess;
    /**
     * Set and cleared by the engine start and stop callbacks. Camera frames reach the capture
     * factory only while it is true. When it is true for roles other than 3 and 4, exitRoom leaves
     * resource release to onAVEngineStop.
     */
    private boolean isAvEngineStarted;
    /**
     * Streamers in the current layout. The set*StreamerInfoList methods replace the whole list
     * instead of merging into it, and the mix builders iterate it, so it must not be null when a
     * builder runs. stopPk and stopMultiPk remove every entry whose userId differs from roomId.
     */
    private List<StreamerInfo> streamerInfoList = new ArrayList<>();

    private boolean hwEncoder;

    private String pushURL;

    /**
     * Decoder choice from the video parameters. While it is INVALID_VALUE, init leaves the SDK
     * default. Otherwise init requests hardware decoding only when the value is 0.
     */
    private int videoDec = ConfigManagerQueryEntry.INVALID_VALUE;
    /**
     * Bit mask read by initGlobal3AByMSConfig and by the global*Enabled checks: bit 1 allows AEC,
     * bit 2 AGC and bit 4 noise suppression. INVALID_VALUE leaves all three unrestricted and skips
     * the initial global setup.
     */
    public int global3AEnabled = ConfigManagerQueryEntry.INVALID_VALUE;
    /**
     * check if push first video frame
     */
    private boolean pushFirstVideoFrame = false;
    /**
     * Task id for every mixStreamEx call except the real-time KTV one. It is also added as a
     * non-URL output when rtn or forceRtn is set. The mix retry callback resends under this id.
     */
    private String mixedStreamId;

    /**
     * One mixer and one config object serve every layout. Each builder overwrites only the fields
     * it sets. Fields set earlier by another path carry over into later mixes: userData when a
     * slot list is empty, streamAlignmentType, minPlayStreamBufferLength and advancedConfig.
     */
    private ZegoStreamMixer zegoStreamMixer;
    private ZegoMixStreamConfig zegoMixStreamConfig = new ZegoMixStreamConfig();
    /**
     * 录制文件
     */
    private RandomAccessFile recordFile;
    /**
     * Gates the raw record callback: buffers are written only while this is true, and then only
     * when recordFile is open.
     */
    private boolean isStartAudioRecordStorage = false;
    private RTKtvMixStreamExCallback rtKtvMixStreamExCallback;

    private String remotePkUid;
    /**
     * PK state. isPkStart is set by preparePk and startPk, and makes onStreamUpdated ignore stream
     * changes. isPkStop makes stopPk act at most once per PK session. remotePkSurfaceview is
     * reused when a PK play retry replays the remote stream.
     */
    private boolean isPkStart = false;
    private boolean isPkStop = false;
    private SurfaceView remotePkSurfaceview = null;

    /**
     * Decides, in enterRoom and liveRoomReConfig, between two paths: enable AEC and ANS and apply
     * config3A for the scenario, or turn AEC, AGC and ANS off. enableSoft3A sets it.
     */
    private boolean isSoft3A = false;
    /**
     * 是否开启连麦混流
     */
    private boolean enableAudioMixStream;
    /**
     * 是否开启视频串行混流
     */
    private boolean enableVideoPartMixStream;
    /**
     * 是否推伴奏流
     */
    private boolean accompanyPush;

    /**
     * Accompaniment player, index 0. playAccompany creates it lazily and rebuilds it when new aux
     * stream info replaces stored info or when the file extension changes. stopResourceMediaPlayer
     * releases it.
     */
    private ZegoMediaPlayer zegoAccMediaPlayer;
    private MyZegoMediaPlayerWithIndexCallback zegoMediaPlayerWithIndexCallback;
    private ZegoMediaPlayerPreProcess zegoMediaPlayerPreProcess;

    /**
     * Path of the current accompaniment. setAccompanyPosition seeks the accompaniment player only
     * when this path is non-empty.
     */
    private String accompanyPath;

    private ZegoMediaPlayer zegoGuidMediaPlayer;
    private ZegoMediaPlayer zegoEffectMediaPlayer;
    /**
     * Becomes true after startMidiScore returns note data. It makes shouldHandleAudioScore true in
     * any scenario, and enables score seeking and score progress updates. resetMidiConfig clears
     * it.
     */
    private boolean accompanyMidiValid;
    /**
     * Path of the current guide. setAccompanyPosition and setGuideVolume touch the guide player
     * only when it is non-empty, and stopAccompany clears it.
     */
    private String guidPath;

    public static final int RETRY_COUNT = 5;
    private static final String SCENE_CONNECT = "connect";
    private static final String SCENE_PK = "pk";
    private static final String BASE_TAG = "ZegoPlusPeer";

    /**
     * Player indices passed to init. The single MyZegoMediaPlayerWithIndexCallback uses them to
     * tell the players apart, so each player must keep its own index.
     */
    private static final int ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX = 0;
    private static final int ZEGO_MEDIA_PLAYER_GUIDE_INDEX = 1;
    private static final int ZEGO_MEDIA_PLAYER_SOUND_INDEX = 2;
    private static final int ZEGO_MEDIA_PLAYER_VIDEO_INDEX = 3;

    /**
     * 云游戏
     */
    private BaseCloudGameInterface cloudGameInterface;
    private String cloudGameID;

    /**
     * Voice pre-processor. enterRoom creates it and releaseAvResource deletes it. Effects, scoring
     * and pitch updates go through it and are skipped while it is null.
     */
    private ZegoAudioPreProcess zegoAudioPreProcess;

    /**
     * getStreamResolution reuses this Rect, so every caller receives the same instance and sees it
     * change on the next call.
     */
    private Rect resolution;

    private MyZegoMixStreamExCallback zegoMixStreamExCallback;
    /**
     * Last stream scope and origin dimension seen in a layout SEI. onZegoLayout compares new
     * values against them so that only changes are logged.
     */
    private Rect layoutStreamScope;
    private String cncPushURL;
    /**
     * Login role passed to loginRoom. enterRoom maps role 0 to 1, and roles 1, 3 and 4 to 2. Any
     * other role keeps the previous value, and the login retry reuses it.
     */
    private int zegoRole;
    private boolean enableVideo;
    private int scenario;
    private int slotIndex;

    private ZegoMediaPlayer videoFilePlayer;

    /**
     * Set by exitRoom and cleared by enterRoom. It blocks SEI updates after leaving, makes
     * onAVEngineStop release resources and notify the listener, and makes the dump callback delete
     * the dump instead of uploading it.
     */
    private boolean exitRoom;

    /**
     * Non-null while a send loop is scheduled. checkRunSEISender starts a loop only when it is
     * null. The loop clears it when sending stops, and stopSeiSender clears it when cancelling.
     */
    private SeiSender seiSender;

    private static final boolean ENABLE_DEBUG_SEI_LOG = false;

    /**
     * 控制发送媒体信息的最低频率
     */
    private static final int ZEGO_SEND_MEDIA_SIDE_INFO_MIN_RATE_MS = 66;
    private static final String ZEGO_PK_BACKGROUND_IMAGE_URL = "preset-id://YOUR_APP_ID_20200610_1.jpg";
    private static final String ZEGO_SPLIT_BACKGROUND_IMAGE_URL = "preset-id://YOUR_APP_ID_20200814_1.png";
    private static final String ZEGO_SPLIT_PART_MIX_STREAM_IMAGE_URL = "preset-id://YOUR_APP_ID_live_split_screen_connect_bg_v2.png";
    private static final String ZORRO_PRIVATE_CALL_IMAGE_URL = "preset-id://YOUR_APP_ID_live_private_call_bg_v2.jpg";
    private static final String ZEGO_LIVE_GRID_6_IMAGE_URL = "preset-id://YOUR_APP_ID_live_GRID_6_544.png";
    private static final String ZEGO_LIVE_GRID_6_BACKGROUND_IMAGE_URL = "preset-id://YOUR_APP_ID_live_GRID_6_544_BACKGROUND_IMAGE_URL_v2.png";
    private static final String ZEGO_LIVE_GRID_9_IMAGE_URL = "preset-id://YOUR_APP_ID_live_GRID_9_544.png";
    private static final String ZEGO_LIVE_GRID_9_BACKGROUND_IMAGE_URL = "preset-id://YOUR_APP_ID_live_GRID_9_544_BACKGROUND_IMAGE_URL_v2.png";
    private static final String ZEGO_LIVE_GRID_12_IMAGE_URL = "preset-id://YOUR_APP_ID_live_GRID_12_720.png";
    private static final String ZEGO_LIVE_GRID_12_BACKGROUND_IMAGE_URL = "preset-id://YOUR_APP_ID_live_GRID_12_720_BACKGROUND_IMAGE_URL_v2.png";

    private Point layoutOriginDimension;

    private ZegoAudioProcessObserver zegoAudioProcessObserver;
    /**
     * 将接收到的音频数据写入文件的路径
     */
    private String audioDataDumpPath;

    /**
     * 在SDK 推流时通过 SEI 数据下发音频信息的 Helper
     */
    private AudioSideInfoHelper audioSideInfoHelper;

    private AuxStreamInfo auxStreamInfo;

    private boolean isStartCloudGame = false;
    private boolean isPublishCloudGame = false; // 负责推cloudgame流
    private AMSSnapshotCompletionListener snapshotCompletionListener;
    /**
     * Adds the mixedStreamId non-URL output even when the parameters do not request rtn. A
     * successful mini game init sets it, and so does forceEnableRtn. It is read only when a mix
     * config is next built.
     */
    private boolean forceRtn = false;

    /**
     * Throttles room network-quality logging to the window given at the call site.
     */
    private final FastChecker fcNetworkQuality = new FastChecker();

    private String pkChatRoomId;
    private ChatRoomPkLoginMultiCallback chatRoomPkLoginMultiCallback;

    private boolean isPreload = false;

    /**
     * Extra non-URL mix outputs. addPublishInfo replaces the list and removePublishInfo removes
     * matching entries. Each builder except private call and real-time KTV appends one output per
     * non-null entry.
     */
    private ArrayList<RtnPublishInfo> rtnPublishInfoList;

    private final LinkedList<Map<Integer, ArrayList<Object>>> preloadCallbackCache = new LinkedList<>();
    /**
     * Becomes false when the guide volume is set to 0. playAccompany then mutes a newly started
     * guide, so the choice persists across songs.
     */
    private boolean isPlayGuide = true;

    /**
     * Current role, 3 by default; enterRoom and switchRole set it. Roles 0 and 1 publish, and
     * roles 3 and 4 do not. Role 4 also changes the play parameters and the audio device mode.
     */
    private int role = 3;

    /**
     * Last reported position and wall-clock time of the accompaniment and guide players.
     * syncMediaPlayPos uses them to keep the two aligned, and every play start resets both.
     */
    private final AccompanyPosInfo accompanyPosInfo = new AccompanyPosInfo();
    private final AccompanyPosInfo guidePosInfo = new AccompanyPosInfo();

    private final FastChecker fcAudioScorePosUpdate = new FastChecker();
    private final FastChecker fcGuidSyncPos = new FastChecker();
    private final FastChecker fcAccSyncPos = new FastChecker();
    private final FastChecker fcSeekComplete = new FastChecker();

    /**
     * audioMode selects the audio device mode in configAudioMode. An audioNSMode of -99 means no
     * mode was configured, and config3A then falls back to noise suppression mode 3.
     */
    private int audioMode = 0;
    private int audioNSMode = -99;

    /**
     * Slot index to uid. onZegoLayout rebuilds it from scratch for each layout SEI that carries a
     * slot list.
     */
    private ConcurrentMap<Integer, String> slotIndexUidMap = new ConcurrentHashMap<>();

    /**
     * Creator window in the cloud game mix, given as fractions of the mix size, or as a normalized
     * width plus an aspect ratio. setSingleStreamerGameMcu reads it.
     */
    private AMSMixStreamLayout mixGameCreatorVideoLayout = new AMSMixStreamLayout();

    /**
     * Each limiter keeps one volume setter from logging more often than the window given at its
     * call site.
     */
    private final VolumeLogLimiter fcAccompanyVolume = new VolumeLogLimiter();
    private final VolumeLogLimiter fcVoiceVolume = new VolumeLogLimiter();
    private final VolumeLogLimiter fcGuideVolume = new VolumeLogLimiter();
    /**
     * -1 until setConnectMode is called. The value 5 switches publishing to latency mode 4 and
     * sets a minimum traffic-control frame rate of 8 on channel 0.
     */
    private int connectMode = -1;

    /**
     * Rooms this peer is logged into, main room first. addLoginRoomId skips duplicates, each
     * logout path removes its entry, and the room callback delegate exposes this same list.
     */
    private LinkedList<String> loginRoomIds = new LinkedList<>();

    /**
     * Whether the video file is being published on channel 1. enableVideoPlayerStreamer acts only
     * when the requested state differs. Publish-quality reports for the roomId stream are
     * suppressed for role 0 while it is true.
     */
    private boolean isVideoPlayerStreamer = false;

    /**
     * Extension of the previous accompaniment file. A change to a different non-empty extension
     * forces playAccompany to rebuild the accompaniment player.
     */
    private String lastAccompanySuffix = null;

    /**
     * Callback instances. enterRoom creates most of them anew on each call. The PK methods create
     * the IM and side-room login callbacks.
     */
    private MyZegoAVEngineCallback zegoAVEngineCallback;
    private MyZegoAudioRecordCallback zegoAudioRecordCallback;
    private MyZegoDeviceEventCallback zegoDeviceEventCallback;
    private MyZegoIMCallback zegoIMCallback;
    private MyZegoInitSDKCompletionCallback zegoInitSDKCompletionCallback;
    private MyZegoLivePlayerCallback zegoLivePlayerCallback;
    private MyZegoLivePublisherCallback zegoLivePublisherCallback;
    private MyZegoLoginCompletionCallback zegoLoginCompletionCallback;
    private MyZegoLoginMultiRoomCallback zegoLoginMultiRoomCallback;
    private MyZegoRoomCallback zegoRoomCallback;
    private MyZegoSoundLevelCallback zegoSoundLevelCallback;

    /**
     * Maps stream id to the role current when that stream's first video frame rendered.
     * onRenderRemoteVideoFirstFrame fills it. Entries are removed when playback stops and the map
     * is cleared on exitRoom.
     */
    private HashMap<String,Integer> renderingStreamMap = new HashMap<>();

    /**
     * Returns the live map rather than a copy, so the caller sees later changes.
     */
    @Override
    public HashMap<String, Integer> getRenderingStreamMap() {
        return renderingStreamMap;
    }

    /**
     * Multi-PK mix bitrate in kbps, 1200 until setMultiPkStreamerInfoList supplies a value.
     * configMultiPkMixStream multiplies it by 1000.
     */
    private int multiPkMixBitrateKbps = 1200;
    private boolean isInitMultiPk = false;

    @Override
    public LinkedList<String> getMultiPkRemoteUsers() {
        return this.multiPkRemoteUids;
    }

    /**
     * Completion handler for PK and multi-PK side-room logins. Its body is empty, so those login
     * results are not acted on; failures surface only through the play-state retries.
     */
    class MyZegoLoginMultiRoomCallback implements IZegoLoginCompletionCallback {

        @Override
        public void onLoginCompletion(int errorCode, ZegoStreamInfo[] zegoStreamInfos) {

        }
    }

    /**
     * Reads streamerStreamEngineParameter and videoDec, so setStreamerStreamEngineParameter must
     * run first. The user id also serves as the SDK user name. The cloud game engine is created by
     * reflection, and loginRoomIds starts empty for the session.
     */
    @Override
    public void init(Application application, String userId) {
        AMSLog.tracker(TAG, "peer", "init_ZegoPlusPeer", "uid=" + userId +" audioMode:"+audioMode);
        this.isMultiPkStart = false;
        this.cloudGameInterface = createCloudGameEngine();
        this.application = application;
        this.userId = userId;
        this.loginRoomIds = new LinkedList<>();

        setConfig(streamerStreamEngineParameter);
        ZegoLiveRoom.setUser(userId, userId);
        if (videoDec != ConfigManagerQueryEntry.INVALID_VALUE) {
            ZegoLiveRoom.requireHardwareDecoder((videoDec == 0));
        }
    }

    /**
     * Score and pitch results from the audio pre-processor arrive on its own thread and are posted
     * to the UI thread before reaching the listeners. The sentence listener receives -1 as its
     * last argument.
     */
    private final IAudioEngine.AudioScoreCallback audioScoreCallback = new IAudioEngine.AudioScoreCallback() {

        @Override
        public void onAudioScore(int score, int rightPitchCount, int totalPitchCount) {
            runOnUi(() -> {
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onAudioScore(score, rightPitchCount, totalPitchCount);
                }
                if (sentenceVocalRateListener != null) {
                    sentenceVocalRateListener.onSentenceVocalRate(score, rightPitchCount, totalPitchCount, -1);
                }
            });
        }

        @Override
        public void onAudioPitchUpdate(int sentence_index, boolean singing_state, double average_pitch) {
            runOnUi(() -> {
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onAudioPitchUpdate(sentence_index, singing_state, average_pitch);
                }
            });
        }
    };

    /**
     * Only logs. The SDK resources are released by exitRoom and the engine-stop callback.
     */
    @Override
    public void deinit() {
        AMSLog.tracker(TAG, "peer", "deinit_ZegoPlusPeer", "objIsEmpty="+(zegoLiveRoom == null));
    }


    /**
     * Keeps loginRoomIds free of duplicates, so entering the same side room twice needs only one
     * removal.
     */
    private void addLoginRoomId(String roomId) {
        if (loginRoomIds != null && !loginRoomIds.contains(roomId)) {
            loginRoomIds.add(roomId);
        }
    }

    /**
     * Runs setMediaSideInfoAndStreamMixer only the first time the SDK reports init. enterRoom also
     * calls it directly, so the side-info and mixer setup happens on each enterRoom whichever way
     * init completes.
     */
    class MyZegoInitSDKCompletionCallback implements IZegoInitSDKCompletionCallback {

        @Override
        public void onInitSDK(int state) {
            AMSLog.tracker(TAG, "peer", "onInitSDK_ZegoPlusPeer",
                "state=" + state + ", videoSideInfoHelper=" + AMS.HashCode(videoSideInfoHelper) +" zegoSDKInited="+zegoSDKInited);
            if (zegoSDKInited == false) {
                setMediaSideInfoAndStreamMixer();
            }
            zegoSDKInited = true;
        }
    }

    class MyZegoAudioRecordCallback implements IZegoAudioRecordCallback2 {

        @Override
        public void onAudioRecordCallback(byte[] buffer, int sampleRate, int channelCount, int bitDepth, int type) {
            // Audio buffers are written only while recording to storage is on; otherwise they are
            // dropped. Only the raw bytes go to writeAudioData: sample rate, channel count, bit
            // depth and type are not stored with them.
            if (isStartAudioRecordStorage) {
                writeAudioData(buffer);
            }
        }
    }

    /**
     * Position snapshot of one media player. mediaTime is the wall-clock ms of the last report,
     * pos is the player position in ms, and seekCount counts consecutive reports that found the
     * other player more than 100 ms off.
     */
    static class AccompanyPosInfo {
        public long mediaTime;
        public long pos;
        public int seekCount;

        public void setInfo(long mediaTime, long pos) {
            this.mediaTime = mediaTime;
            this.pos = pos;
        }

        public void reset() {
            this.mediaTime = 0;
            this.pos = 0;
            this.seekCount = 0;
        }
    }

    /**
     * 每秒发送一次 SEI 数据，直到发送失败为止
     */
    private class SeiSender implements Runnable {

        /**
         * Constructing the sender schedules its first run one second later. Each run sends the
         * current side info and reschedules itself while sendSEIData returns true.
         */
        public SeiSender() {
            runOnUi(this, 1000L);
        }

        @Override
        public void run() {
            if (sendSEIData()) {
                runOnUi(this, 1000L);
            } else {
                AMSLog.i(TAG, "stop sending sei");
                // Clearing the field lets checkRunSEISender start a fresh loop the next time side
                // info changes.
                seiSender = null;
            }
        }
    }

    /**
     * Live events are only logged, and only when debug logging is on. The info map is concatenated
     * for that log only.
     */
    private final IZegoLiveEventCallback eventCallback = new IZegoLiveEventCallback() {
        @Override
        public void onLiveEvent(int event, HashMap<String, String> info) {
            if (AMSLog.isDebug()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> entry : info.entrySet()) {
                    sb.append("key:").append(entry.getKey()).append(" value:").append(entry.getValue());
                }
                AMSLog.d(TAG, "onLiveEvent event:" + event + " into:" + sb);
            }
        }

        @Override
        public void onStreamEvent(int event, String streamId, HashMap<String, String> stringStringHashMap) {
            // Only stream events 100–105 and 200–205 reach the listener; every other event returns
            // here. The forwarded call carries null in place of the info map.
            switch (event) {
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105: {
                    break;
                }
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

            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onRoomStreamEvent(event, streamId, null);
            }

        }
    };

    /**
     * Mix callback for the real-time KTV mix. It only logs, so failures of that mix are not
     * retried, unlike failures handled by MyZegoMixStreamExCallback.
     */
    private static class RTKtvMixStreamExCallback implements IZegoMixStreamExCallback {

        @Override
        public void onMixStreamExConfigUpdate(int stateCode, String mixStreamID, ZegoMixStreamResultEx result) {
            AMSLog.tracker(BASE_TAG, "peer", "onRTKtvMixStreamExConfigUpdate_ZegoPlusPeer", "stateCode:" + stateCode + " mixStreamID:" + mixStreamID);
        }
    }

    /**
     * Device errors are only logged, as a map that carries the device name and the error code.
     */
    static class MyZegoDeviceEventCallback implements IZegoDeviceEventCallback {

        @Override
        public void onDeviceError(final String deviceName, final int error) {
            AMSLog.tracker(BASE_TAG, 5, "peer", "onDeviceError_ZegoPlusPeer", new HashMap<String, Object>() {
                {
                    put("msg", "deviceName:" + deviceName);
                    put("error", error);
                }
            });
        }
    }


    /**
     * Starts a room session, and the order of steps matters. The latency mode is set before
     * initSDK. The pre-processors and 3A settings are applied before login, and callbacks are
     * registered before loginRoom. Publishing for roles 0 and 1 starts right after loginRoom
     * without waiting for the login result.
     */
    @Override
    public void enterRoom(int role, String roomId) {

        // Mask the middle of the app id before logging it
        String print_appid = String.valueOf(APP_ID);
        // Keeps ids of seven or more digits readable in logs by masking the characters at index 2
        // to 4. For example, 1234567890 is logged as 12***67890.
        if (!TextUtils.isEmpty(print_appid) && print_appid.length() > 6) {
            print_appid = new StringBuilder(print_appid).replace(2, 5, "***").toString();
        }

        AMSLog.tracker(TAG, "peer", "enterRoom_ZegoPlusPeer"
                , "zegoSDKInited=" + zegoSDKInited + " role=" + role + ", roomId=" + roomId + " isSoft3A:" + isSoft3A + " appID:" + print_appid + " isPreload:" + isPreload);

        // A new session clears the exit flag, so the SEI methods and the dump callback behave as
        // in a live room again.
        this.exitRoom = false;
        this.roomId = roomId;
        this.role = role;

        // Maps the peer role to the login role that loginRoom and the login retry use.
        switch (role) {
            case 0:
                zegoRole = 1;
                break;
            case 1:
            case 3:
            case 4:
                zegoRole = 2;
                break;
        }

        // The media-player pre-processor and the callback objects are recreated for each session,
        // replacing any from a previous session.
        zegoMediaPlayerPreProcess = new ZegoMediaPlayerPreProcess();

        zegoInitSDKCompletionCallback = new MyZegoInitSDKCompletionCallback();
        zegoRoomCallback = new MyZegoRoomCallback();
        zegoLoginCompletionCallback = new MyZegoLoginCompletionCallback();
        zegoLivePublisherCallback = new MyZegoLivePublisherCallback();
        zegoLivePlayerCallback = new MyZegoLivePlayerCallback();
        zegoAVEngineCallback = new MyZegoAVEngineCallback();
        zegoMediaPlayerWithIndexCallback = new MyZegoMediaPlayerWithIndexCallback();
        zegoSoundLevelCallback = new MyZegoSoundLevelCallback();
        zegoAudioRecordCallback = new MyZegoAudioRecordCallback();
        zegoDeviceEventCallback = new MyZegoDeviceEventCallback();

        // Scenario 3 requests device latency mode 2 through the experimental API, and every other
        // scenario requests mode 0. This happens before initSDK.
        if (this.scenario == 3) {
            zegoLiveRoom.callExperimentalAPI("{\"method\": \"liveroom.audio.set_device_latency_mode\",\"params\": {\"mode\":2}}");
        } else {
            zegoLiveRoom.callExperimentalAPI("{\"method\": \"liveroom.audio.set_device_latency_mode\",\"params\": {\"mode\":0}}");
        }

        // initSDK completes asynchronously in MyZegoInitSDKCompletionCallback; the return value
        // here is only logged.
        boolean ret = zegoLiveRoom.initSDK(APP_ID, APP_SIGN, zegoInitSDKCompletionCallback);

        // The audio pre-processor takes the encode sample rate and channel count, so
        // setStreamerStreamEngineParameter must have filled them first.
        zegoAudioPreProcess = new ZegoAudioPreProcess(audioEncodeSamplerate, audioEncodeChannel);

        AMSLog.i(TAG, "enterRoom_initSDK ret:" + ret + " zegoAudioPreProcess:" + AMS.HashCode(zegoAudioPreProcess));

        // A preloaded peer skips the default live-room configuration on entry.
        if (!isPreload) {
            setLiveRoomDefaultConfig();
        }

        // Installs the media-side delegate for roomId and, for role 0 in scenario 1 or 5, sends
        // the first single-streamer mix.
        setMediaSideInfoAndStreamMixer();

        // Registers this user in the room. In exitRoom, the matching removal returns how many
        // rooms remain, and global cleanup runs only when that count is 0.
        putLoginMultiRoomId(userId, roomId);
        // Global 3A switches are applied first. The enableAEC, enableAGC and enableANS calls below
        // reach the SDK only for features the global mask allows.
        initGlobal3AByMSConfig();
        if (isSoft3A) {
            enableAEC(true);
            enableANS(true);
            config3A(this.scenario);
        } else {
            enableAEC(false);
            enableAGC(false);
            enableANS(false);
        }
        // configAudioMode reads role, which was set above, so role 4 with mode 0 gets the
        // role-specific device mode.
        configAudioMode(audioMode);

        // Room and player callbacks are registered per room id, so the delegates can tell
        // main-room events from PK-room events.
        setRoomCallback(roomId, zegoRoomCallback);
        setLivePlayerCallback(roomId, zegoLivePlayerCallback);

        zegoLiveRoom.setZegoAVEngineCallback(zegoAVEngineCallback);

        zegoLiveRoom.setZegoDeviceEventCallback(zegoDeviceEventCallback);
        zegoLiveRoom.setZegoLiveEventCallback(eventCallback);

        // Signal 100 is posted through the handler, not called directly, and is queued before the
        // login call.
        handler.post(() -> {
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onRoomSignalEvent(100, null);
            }
        });

        // The login result arrives in MyZegoLoginCompletionCallback, which also retries failed
        // logins with the same room, login role and callback.
        ret = zegoLiveRoom.loginRoom(roomId, zegoRole, zegoLoginCompletionCallback);
        AMSLog.i(TAG, "enterRoom_loginRoom ret:" + ret);

        // Recorded so the room callbacks and later logouts can find this room.
        addLoginRoomId(roomId);


        // Roles 0 and 1 configure channel 0 encoding and start publishing at once. Publish
        // failures reported before login succeeds are not retried, because the publisher callback
        // checks enterRoomSuccess.
        if (role == 0 || role == 1) {
            setVideoEncodeConfig(0);
            startPublishing();
        }

        // Pitch updates are used only in scenario 3. The score callback is attached for scenarios
        // 2 and 3; startMidiScore attaches it in other scenarios once MIDI data is valid.
        if (this.scenario == 3) {
            zegoAudioPreProcess.enableAudioPitchUpdate(true);
        }

        if (this.scenario == 3 || this.scenario == 2) {
            zegoAudioPreProcess.setAudioScoreCallback(audioScoreCallback);
        }

        // The sound-level monitor reports every 300 ms to MyZegoSoundLevelCallback. exitRoom stops
        // it once no room login remains.
        ZegoSoundLevelMonitor.getInstance().setCycle(300);
        ZegoSoundLevelMonitor.getInstance().setCallback(zegoSoundLevelCallback);
        ZegoSoundLevelMonitor.getInstance().start();

        // Room config and traffic control are applied after login starts, and liveRoomReConfig
        // repeats both.
        zegoLiveRoom.setRoomConfig(true, true);
        zegoLiveRoom.enableTrafficControl(1, true);
    }

    /**
     * Reapplies the 3A, audio-mode, room-config and traffic-control settings from enterRoom
     * without re-initialising the SDK or logging in again.
     */
    @Override
    public void liveRoomReConfig() {
        AMSLog.i(TAG, "liveRoomReConfig isSoft3A=" + isSoft3A + " audioMode=" + audioMode);
        if (isSoft3A) {
            enableAEC(true);
            enableANS(true);
            config3A(this.scenario);
        } else {
            enableAEC(false);
            enableAGC(false);
            enableANS(false);
        }
        configAudioMode(audioMode);

        zegoLiveRoom.setRoomConfig(true, true);
        zegoLiveRoom.enableTrafficControl(1, true);

    }

    /**
     * Initialises the cloud game engine once. If it is already initialised, the listener gets code
     * 0 right away; with no listener that case returns without setting forceRtn. Any success sets
     * forceRtn, so later mixes include the mixedStreamId output.
     */
    @Override
    public void initMiniGameEngine(String gameId, AMSGameUserInfo user, AMSGameCommonListener<String> completionListener) {

        // When the engine class could not be loaded, the listener gets -1 and nothing else
        // happens.
        if (checkCloudGameEngineIsException(completionListener)) {
            AMSLog.tracker(TAG, "peer", "initMiniGameEngine_error_ZegoPlusPeer", "create fail");
            return;
        }

        boolean isInit = cloudGameInterface.isInit();

        AMSLog.tracker(TAG, "peer", "initMiniGameEngine_ZegoPlusPeer", "user:" + user + " isInit:" + isInit + " ver:" + cloudGameInterface.getVersion());

        if (isInit) {
            if (completionListener != null) {
                forceRtn = true;
                completionListener.onResult(0, null);
            }
            return;
        }

        // The engine reports asynchronously. forceRtn is set only for error code 0, and the
        // listener receives the code and message unchanged.
        cloudGameInterface.initMiniGameEngine(APP_ID, userId, gameId, user, (errorCode, msg) -> {
            AMSLog.tracker(TAG, "peer", "initMiniGameEngine_finish_ZegoPlusPeer", "code:" + errorCode);
            if (errorCode == 0)
                forceRtn = true;
            if (completionListener != null) {
                completionListener.onResult(errorCode, msg);
            }
        });

    }

    /**
     * Passes the container to the engine. The call is skipped silently when no engine was created,
     * apart from the log line.
     */
    @Override
    public void setCloudGameContainer(ViewGroup view) {

        boolean isException = checkCloudGameEngineIsException(null);
        AMSLog.tracker(TAG, "peer", "setCloudGameContainer_ZegoPlusPeer",
                "objIsEmpty:" + (view == null) + " isException:" + isException);

        if (isException) {
            return;
        }
        cloudGameInterface.setCloudGameContainer(view);
    }

    /**
     * Wraps the caller's listener so each engine event is logged before being forwarded. A null
     * listener is allowed; then only the logging happens.
     */
    @Override
    public void setGameEngineListener(AMSGameEngineListener listener) {

        boolean isException = checkCloudGameEngineIsException(null);
        AMSLog.tracker(TAG, "peer", "setCloudGameEngineListener_ZegoPlusPeer",
                "objIsEmpty:" + (listener == null) + " isException:" + isException);

        if (isException) {
            return;
        }

        cloudGameInterface.setGameEngineListener(new AMSGameEngineListener() {
            @Override
            public void onCloudGameError(int errorCode, String msg) {
                AMSLog.tracker(TAG, "peer", "onCloudGameError_ZegoPlusPeer",
                        "code:" + errorCode + " msg:" + msg);
                if (listener != null) {
                    listener.onCloudGameError(errorCode, msg);
                }
            }

            @Override
            public void onCloudGameFirstFrame() {
                AMSLog.tracker(TAG, "peer", "onCloudGameFirstFrame_ZegoPlusPeer",
                        "objIsEmpty:" + (listener == null));
                if (listener != null) {
                    listener.onCloudGameFirstFrame();
                }
            }

            @Override
            public void onGameEngineTokenWillExpire() {
                AMSLog.tracker(TAG, "peer", "onGameEngineTokenWillExpire_ZegoPlusPeer", " ");
                if (listener != null) {
                    listener.onGameEngineTokenWillExpire();
                }
            }

            @Override
            public void onGameEngineError(int errorCode, String errorMessage) {
                AMSLog.tracker(TAG, "peer", "onGameEngineError_ZegoPlusPeer",
                        "errorCode:" + errorCode + " errorMessage:" + errorMessage);
                if (listener != null) {
                    listener.onGameEngineError(errorCode, errorMessage);
                }
            }

        });

    }

    /**
     * Fetches the game list and logs its size, 0 when the list is null, then passes the result on
     * unchanged.
     */
    @Override
    public void getAllGameList(AMSGameCommonListener<List<AMSGameInfo>> listener) {

        boolean isException = checkCloudGameEngineIsException(listener);
        AMSLog.tracker(TAG, "peer", "getAllGameList_ZegoPlusPeer",
                "objIsEmpty:" + (listener == null) + " isException:" + isException);

        if (isException) {
            return;
        }

        cloudGameInterface.getAllGameList((errorCode, gameInfos) -> {
            int size = 0;
            if (gameInfos != null) {
                size = gameInfos.size();
            }
            AMSLog.tracker(TAG, "peer", "getAllGameList_finish_ZegoPlusPeer",
                    "code:" + errorCode + " size:" + size);
            if (listener != null) {
                listener.onResult(errorCode, gameInfos);
            }
        });
    }

    /**
     * Marks the game as started before the asynchronous start completes. isPublishCloudGame
     * becomes true only when the completion reports 0. The stream id is derived from roomId, and
     * setSingleStreamerGameMcu uses the same id as its full-frame input.
     */
    @Override
    public void startCloudGame(String gameID, HashMap<String, Object> gameConfig, AMSGameCommonListener<String> listener) {

        StringBuilder build = new StringBuilder();

        // Builds a log line from the config map. A failure while iterating is logged and does not
        // stop the start.
        try {
            if (gameConfig != null) {
                for (Map.Entry<String, Object> entry : gameConfig.entrySet()) {
                    build.append("k:");
                    build.append(entry.getKey());
                    build.append(" v:");
                    build.append(entry.getValue());
                    build.append(" ");
                }
            }
        } catch (Exception e) {
            AMSLog.i(TAG, "startCloudGame_gameConfig_exception:" + e.getMessage());
        }

        boolean isException = checkCloudGameEngineIsException(listener);
        AMSLog.tracker(TAG, "peer", "startCloudGame_ZegoPlusPeer",
                "gameID:" + gameID + " userId:" + userId + " roomId:" + roomId + " gameConfig:" + build + " objIsEmpty:" + (listener == null) + " isException:" + isException);

        if (isException) {
            return;
        }

        isStartCloudGame = true;
        cloudGameID = gameID;

        String streamId = AuxStreamInfo.getCloudGameStreamID(roomId);
        cloudGameInterface.startCloudGame(roomId, gameID, streamId, gameConfig, (errorCode, msg) -> {
            AMSLog.tracker(TAG, "peer", "startPublishCloudGameStream_ZegoPlusPeer",
                    "code:" + errorCode + " streamID:" + streamId + " userId:" + userId + " roomId:" + roomId);
            isPublishCloudGame = errorCode == 0;
            if (listener != null) {
                listener.onResult(errorCode, msg);
            }
        });

    }

    /**
     * Both flags are cleared at once. When the engine confirms the stop, the mix falls back to the
     * single-streamer layout without the game stream.
     */
    @Override
    public void stopCloudGame(String gameID) {

        boolean isException = checkCloudGameEngineIsException(null);
        AMSLog.tracker(TAG, "peer", "stopCloudGame_ZegoPlusPeer",
                "gameID:" + gameID + " userId:" + userId + " roomId:" + roomId + " isException:" + isException);

        if (isException) {
            return;
        }

        isStartCloudGame = false;
        isPublishCloudGame = false;

        String streamId = AuxStreamInfo.getCloudGameStreamID(roomId);
        cloudGameInterface.stopCloudGame(roomId, gameID, streamId, (errorCode, msg) -> {
            AMSLog.tracker(TAG, "peer", "stopPublishCloudGameStream_ZegoPlusPeer",
                    "code:" + errorCode + " gameID:" + gameID + " streamId:" + streamId + " userId:" + userId + " roomId:" + roomId);

            resetSingleStreamerMcu(null);
        });

    }


    /**
     * Only uninitialises the engine. The peer's cloud game flags and the current mix are left as
     * they are.
     */
    @Override
    public void uninitMiniGameEngine() {

        AMSLog.tracker(TAG, "peer", "uninitMiniGameEngine_ZegoPlusPeer",
                "roomId:" + roomId + " isStartCloudGame:" + isStartCloudGame + " objIsEmpty:" + (zegoLiveRoom == null));
        if (cloudGameInterface != null) {
            cloudGameInterface.unInit();
        }

    }

    /**
     * Stores the creator window and rebuilds the cloud game mix immediately, even when no game is
     * running.
     */
    @Override
    public void updateGameCreatorMixLayout(AMSMixStreamLayout AMSMixStreamLayout) {
        AMSLog.i(TAG, "updateGameCreatorMixLayout_ZegoPlusPeer" + "layout:" + AMSMixStreamLayout);
        this.mixGameCreatorVideoLayout = AMSMixStreamLayout;
        setSingleStreamerGameMcu();
    }

    /**
     * Game mode: game audio plays locally at volume 50, and the mix takes the game stream full
     * frame with the creator window as its second input. The whole call is skipped when no engine
     * exists.
     */
    @Override
    public void resetGameSingleMixStreamer() {
        AMSLog.tracker(TAG, "peer", "resetGameSingleMixStreamer_ZegoPlusPeer", "isPublishCloudGame:" + isPublishCloudGame);

        if (cloudGameInterface != null) {
            cloudGameInterface.setPlayVolume(50);
            setSingleStreamerGameMcu();
        }
    }

    /**
     * Non-game mode: local game audio goes to 0, and the single-streamer mix is rebuilt without an
     * aux stream. The rebuild runs even without an engine.
     */
    @Override
    public void resetSingleMixStreamer() {
        AMSLog.tracker(TAG, "peer", "resetSingleMixStreamer_ZegoPlusPeer", "isPublishCloudGame:" + isPublishCloudGame);
        if (cloudGameInterface != null) {
            cloudGameInterface.setPlayVolume(0);
        }
        resetSingleStreamerMcu(null);
    }

    @Override
    public void updateGameToken(String token) {
        AMSLog.tracker(TAG, "peer", "updateGameToken_ZegoPlusPeer", "isPublishCloudGame:" + isPublishCloudGame);
        if (cloudGameInterface != null) {
            cloudGameInterface.updateToken(token);
        }
    }

    /**
     * Replaces the RTN output list instead of extending it, then rebuilds whichever single mix is
     * active. rtnList must not be null, because its size is logged first.
     */
    @Override
    public void addPublishInfo(ArrayList<RtnPublishInfo> rtnList) {
        AMSLog.tracker(TAG, "peer", "addPublishInfo_ZegoPlusPeer", "size:" + rtnList.size());
        this.rtnPublishInfoList = rtnList;
        if (isStartCloudGame) {
            resetGameSingleMixStreamer();
        } else {
            resetSingleMixStreamer();
        }
    }

    /**
     * Removes every stored entry whose non-empty mixStreamId equals the mixStreamId of any entry
     * in rtnList, then rebuilds the active mix. When either list is null nothing is removed, but
     * the mix is still rebuilt.
     */
    @Override
    public void removePublishInfo(ArrayList<RtnPublishInfo> rtnList) {
        AMSLog.tracker(TAG, "peer", "removePublishInfo_ZegoPlusPeer", "");
        if (rtnPublishInfoList == null || rtnList == null) {
            if (isStartCloudGame) {
                resetGameSingleMixStreamer();
            } else {
                resetSingleMixStreamer();
            }
            return;
        }

        // An explicit iterator allows entries to be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<RtnPublishInfo> it = rtnPublishInfoList.iterator();

        while (it.hasNext()) {

            RtnPublishInfo publishInfo = it.next();
            if (publishInfo == null) {
                continue;
            }

            for (int i = 0; i < rtnList.size(); i++) {
                String streamId = publishInfo.mixStreamId;
                if (!TextUtils.isEmpty(streamId) && streamId.equals(rtnList.get(i).mixStreamId)) {
                    it.remove();
                    break;
                }
            }

        }

        if (isStartCloudGame) {
            resetGameSingleMixStreamer();
        } else {
            resetSingleMixStreamer();
        }

    }

    /**
     * Only stores the flag; it takes effect the next time a mix config is built.
     */
    @Override
    public void forceEnableRtn(boolean isForce) {
        if (forceRtn != isForce)
            forceRtn = isForce;
    }

    /**
     * Builds and sends the cloud game mix from mixGameParameter rather than from the regular mix
     * fields. The game stream fills the frame as the first input. The creator's stream, whose id
     * equals roomId, is placed from mixGameCreatorVideoLayout as the second input. The call is
     * skipped when no mixer exists.
     */
    private void setSingleStreamerGameMcu() {
        AMSLog.tracker(TAG, "peer", "setSingleStreamerGameMcu_ZegoPlusPeer", "enableVideoPartMixStream:" + enableVideoPartMixStream + " mixerIsEmpty:" + (zegoStreamMixer == null));
        int mixWidth = streamerStreamEngineParameter.mixGameParameter.width;
        int mixHeight = streamerStreamEngineParameter.mixGameParameter.height;
        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = streamerStreamEngineParameter.mixGameParameter.bitrateKbps * 1000;
        zegoMixStreamConfig.outputFps = streamerStreamEngineParameter.mixGameParameter.frameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        zegoMixStreamConfig.outputBackgroundImage = "";
        zegoMixStreamConfig.outputHeight = mixHeight;
        zegoMixStreamConfig.outputWidth = mixWidth;
        zegoMixStreamConfig.singleStreamPassThrough = true;

        ArrayList<ZegoMixStreamInfo> inputStreamList = new ArrayList<>();

        ZegoMixStreamInfo cloudGameInfo = new ZegoMixStreamInfo();
        cloudGameInfo.streamID = AuxStreamInfo.getCloudGameStreamID(roomId);
        cloudGameInfo.contentControl = 0;
        cloudGameInfo.left = 0;
        cloudGameInfo.right = mixWidth;
        cloudGameInfo.top = 0;
        cloudGameInfo.bottom = mixHeight;
        inputStreamList.add(cloudGameInfo);

        ZegoMixStreamInfo gameCreatorInfo = new ZegoMixStreamInfo();
        gameCreatorInfo.streamID = roomId;
        gameCreatorInfo.contentControl = 0;
        // Fractions become pixels. For example, left 0.7 and top 0.1 on a 720x1280 mix give 504
        // and 128. With normalizeWidth 0.3 and aspectRatio 0.75, the window is 216x288 and ends at
        // right 720 and bottom 416.
        gameCreatorInfo.left = (int) (mixGameCreatorVideoLayout.left * mixWidth);
        gameCreatorInfo.top = (int) (mixGameCreatorVideoLayout.top * mixHeight);
        if (mixGameCreatorVideoLayout.normalizeWidth > 0 && mixGameCreatorVideoLayout.aspectRatio > 0) {
            float viewWidth = mixGameCreatorVideoLayout.normalizeWidth * mixWidth;
            float viewHeight = viewWidth / mixGameCreatorVideoLayout.aspectRatio;
            // A window that would overflow is moved back inside rather than shrunk. With left 0.8
            // the right edge would be 792, so it becomes 720 and left becomes 504, keeping the
            // 216-pixel width. Bottom overflow is handled the same way.
            gameCreatorInfo.right = (int) (gameCreatorInfo.left + viewWidth);
            if (gameCreatorInfo.right > mixWidth) {
                gameCreatorInfo.right = mixWidth;
                gameCreatorInfo.left = mixWidth - (int) viewWidth;
            }
            gameCreatorInfo.bottom = (int) (gameCreatorInfo.top + viewHeight);
            if (gameCreatorInfo.bottom > mixHeight) {
                gameCreatorInfo.bottom = mixHeight;
                gameCreatorInfo.top = mixHeight - (int) viewHeight;
            }
        } else {
            // Without a positive normalized width and aspect ratio, the explicit right and bottom
            // fractions are used.
            gameCreatorInfo.right = (int) (mixGameCreatorVideoLayout.right * mixWidth);
            gameCreatorInfo.bottom = (int) (mixGameCreatorVideoLayout.bottom * mixHeight);
        }
        inputStreamList.add(gameCreatorInfo);

        // This JSON only feeds the log line. The SDK receives the config fields and the userData
        // buffer.
        JSONExtObject mcuConfigInfoJson = new JSONExtObject();

        JSONArray inputArray = new JSONArray();

        mcuConfigInfoJson.put("channels", zegoMixStreamConfig.channels);
        mcuConfigInfoJson.put("outputBitrate", zegoMixStreamConfig.outputBitrate);
        mcuConfigInfoJson.put("outputFps", zegoMixStreamConfig.outputFps);
        mcuConfigInfoJson.put("outputAudioBitrate", zegoMixStreamConfig.outputAudioBitrate);
        mcuConfigInfoJson.put("outputBackgroundImage", zegoMixStreamConfig.outputBackgroundImage);
        mcuConfigInfoJson.put("outputHeight", zegoMixStreamConfig.outputHeight);
        mcuConfigInfoJson.put("outputWidth", zegoMixStreamConfig.outputWidth);
        mcuConfigInfoJson.put("pushURL", pushURL);
        mcuConfigInfoJson.put("cncPushURL", cncPushURL);
        mcuConfigInfoJson.put("withSoundLevel", zegoMixStreamConfig.withSoundLevel);
        mcuConfigInfoJson.put("enableVideoPartMixStream", enableVideoPartMixStream);
        mcuConfigInfoJson.put("forceRtn", forceRtn);
        mcuConfigInfoJson.put("keyframeInterval", keyframeInterval);

        JSONExtObject creatorInputJson = new JSONExtObject();
        creatorInputJson.put("userId", gameCreatorInfo.streamID);
        creatorInputJson.put("slotIndex", slotIndex);
        creatorInputJson.put("isVideo", enableVideo);
        creatorInputJson.put("left", gameCreatorInfo.left);
        creatorInputJson.put("top", gameCreatorInfo.top);
        creatorInputJson.put("width", gameCreatorInfo.right - gameCreatorInfo.left);
        creatorInputJson.put("height", gameCreatorInfo.bottom - gameCreatorInfo.top);
        inputArray.put(creatorInputJson);

        JSONExtObject cloudGameInputJson = new JSONExtObject();
        cloudGameInputJson.put("userId", cloudGameInfo.streamID);
        // The game input is logged with slot 2000 and marked as video regardless of enableVideo.
        cloudGameInputJson.put("slotIndex", 2000);
        cloudGameInputJson.put("isVideo", true);
        cloudGameInputJson.put("left", cloudGameInfo.left);
        cloudGameInputJson.put("top", cloudGameInfo.top);
        cloudGameInputJson.put("width", cloudGameInfo.right - cloudGameInfo.left);
        cloudGameInputJson.put("height", cloudGameInfo.bottom - cloudGameInfo.top);
        inputArray.put(cloudGameInputJson);

        // userData for viewers holds the output size, scenario 1, a zero stream scope, and a slot
        // list containing only the creator entry from genSingleStreamerSlotInfo.
        JSONExtObject userData = new JSONExtObject();

        JSONArray dimension = new JSONArray();
        dimension.put(zegoMixStreamConfig.outputWidth);
        dimension.put(zegoMixStreamConfig.outputHeight);
        userData.put("dimension", dimension);
        userData.put("scenario", 1);
        JSONExtObject streamScope = new JSONExtObject();
        streamScope.put("top", 0);
        streamScope.put("left", 0);
        streamScope.put("width", 0);
        streamScope.put("height", 0);
        userData.put("streamScope", streamScope);

        JSONArray slotInfo = new JSONArray();
        slotInfo.put(genSingleStreamerSlotInfo(gameCreatorInfo));
        userData.put("slotList", slotInfo);

        // The JSON is copied into a direct buffer and flipped, so position is 0 and limit is the
        // byte length; that limit is the length given to the SDK.
        byte[] userDataBytes = userData.toString().getBytes();
        ByteBuffer userDataBuffer = ByteBuffer.allocateDirect(userDataBytes.length);
        userDataBuffer.put(userDataBytes).flip();
        zegoMixStreamConfig.userData = userDataBuffer;
        zegoMixStreamConfig.lenOfUserData = userDataBuffer.limit();
        AMSLog.tracker(TAG, "peer", "setSingleStreamerGameMcu_userData_ZegoPlusPeer", "data:" + userData + " length:" + userDataBytes.length);

        mcuConfigInfoJson.put("input", inputArray);
        AMSLog.tracker(TAG, "peer", "configMixStream_setSingleStreamerGameMcu_ZegoPlusPeer", "info:" + mcuConfigInfoJson);

        zegoMixStreamConfig.inputStreamList = inputStreamList.toArray(new ZegoMixStreamInfo[0]);

        ZegoMixStreamOutput mixOutput = new ZegoMixStreamOutput();
        mixOutput.isUrl = false;
        mixOutput.target = mixedStreamId;

        ArrayList<ZegoMixStreamOutput> outList = new ArrayList<>();
        // Output order: the mixedStreamId target when rtn or forceRtn is set, then one target per
        // non-null RTN entry, then pushURL, then cncPushURL when it is non-empty.
        if (streamerStreamEngineParameter.rtn || forceRtn) {
            outList.add(mixOutput);
        }

        if (rtnPublishInfoList != null) {
            for (int i = 0; i < rtnPublishInfoList.size(); i++) {
                if (rtnPublishInfoList.get(i) != null) {
                    RtnPublishInfo rtnPublishInfo = rtnPublishInfoList.get(i);
                    ZegoMixStreamOutput rtnOutput = new ZegoMixStreamOutput();
                    rtnOutput.isUrl = false;
                    String outputL3Target;
                    // A non-empty zgPRI is appended as a query: mixStreamId m1 with zgPRI p gives
                    // m1?zgPRI=p.
                    if (TextUtils.isEmpty(rtnPublishInfo.zgPRI)) {
                        outputL3Target = rtnPublishInfo.mixStreamId;
                    } else {
                        outputL3Target = rtnPublishInfo.mixStreamId + "?zgPRI=" + rtnPublishInfo.zgPRI;
                    }
                    rtnOutput.target = outputL3Target;
                    outList.add(rtnOutput);
                    AMSLog.tracker(TAG, "peer", "setSingleStreamerGameMcu_ZegoPlusPeer", "outputL3Target=" + outputL3Target);
                } else {
                    AMSLog.tracker(TAG, "peer", "setSingleStreamerGameMcu_ZegoPlusPeer", "rtnPublishInfoList.get(" + i + ")=null");
                }
            }
        }

        ZegoMixStreamOutput output = new ZegoMixStreamOutput();
        output.isUrl = true;
        output.target = pushURL;
        outList.add(output);

        if (!TextUtils.isEmpty(cncPushURL)) {
            ZegoMixStreamOutput cncOutput = new ZegoMixStreamOutput();
            cncOutput.isUrl = true;
            cncOutput.target = cncPushURL;
            outList.add(cncOutput);
        }

        // Copied into an array because the config holds outputs as an array.
        ZegoMixStreamOutput[] zegoMixStreamOutputs = new ZegoMixStreamOutput[outList.size()];
        for (int i = 0; i < outList.size(); i++) {
            zegoMixStreamOutputs[i] = outList.get(i);
        }

        zegoMixStreamConfig.outputList = zegoMixStreamOutputs;
        // The input list here always has two entries, so only a missing mixer skips the call.
        // MyZegoMixStreamExCallback retries a failed result.
        if (zegoMixStreamConfig.inputStreamList.length > 0) {
            if (zegoStreamMixer != null) {
                int ret = zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
                AMSLog.tracker(TAG, "peer", "setSingleStreamerGameMcu_ret_ZegoPlusPeer", "mixStreamEx:" + ret);
            }
        }
    }

    /**
     * Leaves the room and tears down in a fixed order: listener notifications, callbacks, the mix,
     * publishing and players, room logouts, the SEI loop, and finally resource release. A second
     * call does not repeat signal 103, because the exit flag is checked before it is set.
     */
    @Override
    public void exitRoom() {
        AMSLog.tracker(TAG, "peer", "exitRoom_ZegoPlusPeer", "objIsEmpty=" + (peerLiveStreamerListener == null) + " roomId=" + roomId + " role:" + role);
        if (!exitRoom && peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onRoomSignalEvent(103, null);
        }
        exitRoom = true;
        renderingStreamMap.clear();
        if (cloudGameInterface != null)
            cloudGameInterface.setPlayVolume(0);
        if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onAllOtherStreamerDisconnected();
        }
        // Callbacks for this room are detached. The shared registries and the sound monitor are
        // cleared only when removeLoginMultiRoomId reports no rooms left for the user.
        setMediaSideCallback(roomId, null);
        setRoomCallback(roomId, null);
        setLivePlayerCallback(roomId, null);
        int count = removeLoginMultiRoomId(userId, roomId);
        AMSLog.i(TAG, "exitRoom userId=" + userId + " roomId=" + roomId + " loginRoomCount=" + count);
        if (count == 0) {
            ZegoSoundLevelMonitor.getInstance().setCallback(null);
            ZegoSoundLevelMonitor.getInstance().stop();
            cleanMediaSideCallback();
            cleanRoomCallback();
            cleanLivePlayerCallback();
        }

        // The mix callback is detached first so that the reply to this call cannot start the retry
        // loop. The call itself resends the shared config with no inputs under mixedStreamId.
        if (zegoStreamMixer != null) {
            zegoStreamMixer.setMixStreamExCallback(null);
            zegoMixStreamConfig.inputStreamList = null;
            zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
        }

        // Stops main publishing and removes the CDN target added by startSinglePublish, releases
        // the audio media players, then logs out of the PK room, the chat PK room and the main
        // room. The logout results are only logged.
        if (zegoLiveRoom != null) {
            zegoLiveRoom.stopPublishing();
            stopSinglePublish();
            stopResourceMediaPlayer();
            boolean ret = zegoLiveRoom.logoutRoom(remotePkUid);
            boolean ret2 = zegoLiveRoom.logoutRoom(pkChatRoomId);
            boolean ret3 = zegoLiveRoom.logoutRoom(roomId);
            loginRoomIds.clear();
            AMSLog.i(TAG, "exitRoom pkRoom:" + ret + " pkChatRoom:" + ret2 + " room:" + ret3);
        }

        // When login never succeeded, onLiveStop is reported now and the listener is dropped, so
        // neither the notification below nor onAVEngineStop reports it a second time.
        if (!enterRoomSuccess && peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onLiveStop();
            peerLiveStreamerListener = null;
        }
        stopSeiSender();
        // A started engine is only released here for roles 4 and 3
        if (isAvEngineStarted && role != 4 && role != 3) {
            // For other roles with a running engine, release and onLiveStop are left to
            // onAVEngineStop, which sees the exit flag set above.
            return;
        }
        // Reached when the engine was not running, or when the role is 3 or 4. The voice
        // pre-processor and the cloud game engine are freed, and a listener that is still held is
        // told the live has stopped.
        releaseAvResource();
        if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onLiveStop();
        }
    }

    /**
     * Removes the pending run from the handler and clears the field, so a later checkRunSEISender
     * can start a new loop.
     */
    private void stopSeiSender() {
        AMSLog.i(TAG, "stopSeiSender " + AMS.HashCode(seiSender));
        if (seiSender != null) {
            handler.removeCallbacks(seiSender);
            seiSender = null;
        }
    }

    @Override
    public TextureView startPlayStreamTex(String streamId, boolean isVideo) {
        AMSLog.tracker(TAG, "peer", "startPlayStreamTex_ZegoPlusPeer", "uid=" + streamId + ", isVideo=" + isVideo + ", role=" + role);
        // A view is created for video streams, and for every stream in scenario 5. Otherwise the
        // stream plays with no view and null is returned; for example, isVideo false in scenario 1
        // returns null.
        boolean needCreate = !isVideo && scenario != 5 ? false : true;
        TextureView view = needCreate ? new TextureView(application) : null;
        startPlayingStreamWithParams(streamId, roomId, view);
        return view;
    }

    /**
     * The log tag becomes the base name plus the given suffix.
     */
    @Override
    public void setExtTag(String tag) {
        TAG = "ZegoPlusPeer" + tag;
    }

    @Override
    public void startPlayStreamTex(String streamId, TextureView view) {
        AMSLog.tracker(TAG, "peer", "startPlayStreamTex_ZegoPlusPeer", "uid=" + streamId + ", role=" + role);
        // Unlike the other play methods, this one does nothing when the view is null.
        if (null == view) {
            return;
        }

        startPlayingStreamWithParams(streamId, roomId, view);
    }

    @Override
    public SurfaceView startPlayStream(String streamId, boolean isVideo) {
        AMSLog.tracker(TAG, "peer", "startPlayStream_ZegoPlusPeer", "uid=" + streamId + ", isVideo=" + isVideo + ", role=" + role);
        // Same rule as the texture variant: scenario 5 always gets a view, and elsewhere only
        // video streams do.
        boolean needCreateView = isVideo || (scenario == 5);
        SurfaceView view = needCreateView ? new SurfaceView(application) : null;
        startPlayingStreamWithParams(streamId, roomId, view);
        return view;
    }

    /**
     * Sets the playback volume of all streams; the overload below targets a single stream.
     */
    @Override
    public void setPlayVolume(int volume) {
        AMSLog.tracker(TAG, "peer", "setPlayVolume_ZegoPlusPeer", "volume=" + volume);
        if (zegoLiveRoom != null) {
            zegoLiveRoom.setPlayVolume(volume);
        }
    }

    @Override
    public void setPlayVolume(int volume, String userId) {
        AMSLog.tracker(TAG, "peer", "setPlayVolume_ZegoPlusPeer", "volume=" + volume + " userId=" + userId);
        if (zegoLiveRoom != null) {
            zegoLiveRoom.setPlayVolume(volume, userId);
        }
    }

    @Override
    public void updatePlayView(String userId, Object view) {
        AMSLog.tracker(TAG, "peer", "updatePlayView_ZegoPlusPeer", "objIsEmpty=" + (view == null) + ", userId=" + userId);
        if (zegoLiveRoom != null) {
            zegoLiveRoom.updatePlayView(userId, view);
        }
    }

    @Override
    public void startPlayStream(String streamId, SurfaceView view) {
        AMSLog.tracker(TAG, "peer", "startPlayStream_ZegoPlusPeer", "uid=" + streamId + ", role=" + role);
        startPlayingStreamWithParams(streamId, roomId, view);
    }

    @Override
    public void stopPlayStream(String streamId) {
        AMSLog.tracker(TAG, "peer", "stopPlayStream_ZegoPlusPeer", "uid=" + streamId);
        if (zegoLiveRoom != null) {
            // The view is detached before stopping, so the SDK no longer renders into it, and the
            // stream leaves the rendering map.
            zegoLiveRoom.updatePlayView(streamId, null);
            renderingStreamMap.remove(streamId);
            zegoLiveRoom.stopPlayingStream(streamId);
        }
    }

    /**
     * The first argument is the room. The stream plays with no view in that room, not necessarily
     * the current one.
     */
    @Override
    public void startPlayStream(String roomId, String streamId) {
        startPlayingStreamWithParams(streamId, roomId, null);
    }

    /**
     * Plays a local video file on player index 3 and publishes it on channel 1. The player is
     * created once and stopped before every restart, so a call during playback switches files.
     */
    @Override
    public void startVideoPlayerPublish(SurfaceView view, String filePath, long position, boolean loopPlay) {
        AMSLog.tracker(TAG, "peer", "startVideoPlayerPublish_ZegoPlusPeer", "path:" + filePath + " loop:" + loopPlay + " pos:" +
                position + " objIsEmpty:" + (view == null));

        if (videoFilePlayer == null) {
            videoFilePlayer = new ZegoMediaPlayer();
            videoFilePlayer.init(1, ZEGO_MEDIA_PLAYER_VIDEO_INDEX);
            videoFilePlayer.setEventWithIndexCallback(zegoMediaPlayerWithIndexCallback);
        }
        videoFilePlayer.stop();
        if (view != null) {
            // Places the preview surface above other surfaces in the same window.
            view.setZOrderMediaOverlay(true);
        }
        videoFilePlayer.setView(view);
        videoFilePlayer.setViewMode(1);
        int loopCount = loopPlay ? -1 : 0;  //是否需要循环播放
        videoFilePlayer.setLoopCount(loopCount);
        videoFilePlayer.start(filePath, position);
        // Starts the channel 1 publish and rebuilds the single mix with the file stream as an
        // extra input. A repeated call leaves the publish alone.
        enableVideoPlayerStreamer(true);
    }

    /**
     * Stops playback and, if it is active, the channel 1 publish; the single mix is rebuilt
     * without the file stream.
     */
    @Override
    public void stopVideoPlayerPublish() {
        AMSLog.tracker(TAG, "peer", "stopVideoPlayerPublish_ZegoPlusPeer", "objIsEmpty:" + (videoFilePlayer == null));
        if (videoFilePlayer != null) {
            videoFilePlayer.stop();
        }
        enableVideoPlayerStreamer(false);
    }

    @Override
    public void enableMicDevice(boolean enabled) {
        if (zegoLiveRoom != null) {
            zegoLiveRoom.enableMicDevice(enabled);
        }
    }

    /**
     * Only stored. startPublishing and setVideoEncodeConfig read it on their next run.
     */
    @Override
    public void setConnectMode(int connectMode) {
        this.connectMode = connectMode;
    }

    /**
     * Queries encoder support for codec ids 0 and 3. The state keeps its defaults when the SDK
     * instance is absent.
     */
    @Override
    public VideoParameter.VideoCodecSupportedState getVideoHwEncSupportedState() {
        VideoParameter.VideoCodecSupportedState state = new VideoParameter.VideoCodecSupportedState();
        if (zegoLiveRoom != null) {
            state.h264State = zegoLiveRoom.isVideoEncoderSupported(0, 2);
            state.h265State = zegoLiveRoom.isVideoEncoderSupported(3, 2);
        }
        AMSLog.tracker(TAG, "peer", "getVideoHwEncSupportedState_ZegoPlusPeer", "h264State:" + state.h264State + " h265State:" + state.h265State);
        return state;
    }

    @Override
    public VideoParameter.VideoCodecSupportedState getVideoHwDecSupportedState() {
        VideoParameter.VideoCodecSupportedState state = new VideoParameter.VideoCodecSupportedState();
        if (zegoLiveRoom != null) {
            state.h264State = zegoLiveRoom.isVideoDecoderSupported(0, 2);
            state.h265State = zegoLiveRoom.isVideoDecoderSupported(3, 2);
        }
        AMSLog.tracker(TAG, "peer", "getVideoHwDecSupportedState_ZegoPlusPeer", "h264State:" + state.h264State + " h265State:" + state.h265State);
        return state;
    }

    @Override
    public void enableANS(boolean enable) {
        boolean globalANS = globalANSEnabled();
        AMSLog.tracker(TAG, "peer", "enableANS_ZegoPlusPeer", "enable:" + enable + " global3AEnabled:" + global3AEnabled +
                " globalANS:" + globalANS + " objIsEmpty=" + (zegoLiveRoom == null));
        // Noise suppression is switched only when the global mask allows it. With the ANS bit off,
        // both enable and disable requests are ignored and the global setting stands. enableAEC
        // and enableAGC follow the same rule.
        if (zegoLiveRoom != null && globalANS) {
            zegoLiveRoom.enableNoiseSuppress(enable);
        }
    }


    @Override
    public void enableAEC(boolean enable) {
        boolean globalAECEnabled = globalAECEnabled();
        AMSLog.tracker(TAG, "peer", "enableAEC_ZegoPlusPeer", "enable:" + enable + " global3AEnabled:" + global3AEnabled + " globalAEC:" + globalAECEnabled + " objIsEmpty=" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null && globalAECEnabled) {
            zegoLiveRoom.enableAEC(enable);
        }
    }

    @Override
    public void enableAGC(boolean enable) {
        boolean globalAGCEnabled = globalAGCEnabled();
        AMSLog.tracker(TAG, "peer", "enableAGC_ZegoPlusPeer", "enable:" + enable + " global3AEnabled:" + global3AEnabled + " globalAGC:" + globalAGCEnabled + " objIsEmpty=" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null && globalAGCEnabled) {
            zegoLiveRoom.enableAGC(enable);
        }
    }

    @Override
    public void setAudioBitrate(int bitrateKbps) {
        AMSLog.tracker(TAG, "peer", "setAudioBitrate_ZegoPlusPeer", "bitrateKbps:" + bitrateKbps + " objIsEmpty:" + (zegoLiveRoom == null));
        // -1 keeps the current bitrate. Other values are in kbps; for example, 64 becomes 64000
        // bps.
        if (zegoLiveRoom != null && bitrateKbps != -1) {
            zegoLiveRoom.setAudioBitrate(bitrateKbps * 1000);
        }
    }

    @Override
    public void enableLowlightEnhancement(boolean enable) {
        AMSLog.i(TAG, "enableLowlightEnhancement enable:" + enable + " sdkEmpty:" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            // Turning enhancement on selects mode 2, and turning it off selects mode 0; both apply
            // to channel 0.
            zegoLiveRoom.setLowlightEnhancement(enable ? 2 : 0, 0);
        }
    }


    @Override
    public void enableVideoDenoise(boolean enable) {
        AMSLog.i(TAG, "enableVideoDenoise enable:" + enable + " sdkEmpty:" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            ZegoVideoDenoiseParams params = new ZegoVideoDenoiseParams();
            // Turning denoise on selects mode 2 at strength 1, and turning it off selects mode 0;
            // both apply to channel 0.
            params.mode = enable ? 2 : 0;
            params.strength = 1;
            zegoLiveRoom.setVideoDenoiseParams(params, 0);
        }
    }

    @Override
    public void enableTimeSync(MediaSideInfoTimeSync.TimeSyncInfo info) {
        AMSLog.tracker(TAG, "peer", "enableTimeSync_ZegoPlusPeer", "info:" + info + " sideInfoTimeSync:" + AMS.HashCode(sideInfoTimeSync) + " videoSeiHelper:" + AMS.HashCode(videoSideInfoHelper));
        if (videoSideInfoHelper != null) {
            // Time sync rides only on video SEI, so nothing happens until initSeiFilter has
            // created the video helper. The filter is created and registered once, the periodic
            // sender is started, and an immediate send follows when enableTimeSync reports a
            // change.
            if (sideInfoTimeSync == null) {
                sideInfoTimeSync = new MediaSideInfoTimeSync();
                videoSideInfoHelper.add(sideInfoTimeSync);
            }
            checkRunSEISender();

            if (sideInfoTimeSync.enableTimeSync(info)) {
                sendSEIData();
            }
        }
    }

    @Override
    public void startAudioDumpWithUpload() {
        AMSLog.tracker(TAG, "peer", "startAudioDumpWithUpload_ZegoPlusPeer", "roomId:" + roomId + " role:" + role + " objIsEmpty:" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            // Starts an SDK dump of data type 0. When the dump stops, it is uploaded while still
            // in the room, or deleted if the room was exited. After any upload the local dump is
            // deleted.
            zegoLiveRoom.setDumpDataCallback(new IZegoDumpDataCallback() {
                @Override
                public void onStartDumpData(int errorCode) {
                    AMSLog.tracker(TAG, "peer", "onStartDumpData_ZegoPlusPeer", "roomId:" + roomId + " code:" + errorCode + " objIsEmpty:" + (zegoLiveRoom == null));
                }

                @Override
                public void onStopDumpData(int errorCode, String saveDirPath) {
                    AMSLog.tracker(TAG, "peer", "onStopDumpData_ZegoPlusPeer", "roomId:" + roomId + " exitRoom:" + exitRoom + " code:" + errorCode + " objIsEmpty:" + (zegoLiveRoom == null));
                    if (zegoLiveRoom != null) {
                        if (exitRoom) {
                            zegoLiveRoom.removeDumpData();
                        } else {
                            zegoLiveRoom.uploadDumpData();
                        }
                    }
                }

                @Override
                public void onUploadDumpData(int errorCode) {
                    AMSLog.tracker(TAG, "peer", "onUploadDumpData_ZegoPlusPeer", "roomId:" + roomId + " exitRoom:" + exitRoom + " code:" + errorCode + " objIsEmpty:" + (zegoLiveRoom == null));
                    if (zegoLiveRoom != null) {
                        zegoLiveRoom.removeDumpData();
                    }
                }

                @Override
                public void onRequestDumpData() {
                    AMSLog.d(TAG, "onRequestDumpData");

                }

                @Override
                public void onRequestUploadDumpData(String saveDirPath, boolean takePhoto) {
                    AMSLog.d(TAG, "onRequestUploadDumpData dumpDir:" + saveDirPath + " takePhoto:" + takePhoto);

                }
            });


            ZegoDumpDataConfig config = new ZegoDumpDataConfig();
            config.dataType = 0;
            zegoLiveRoom.startDumpData(config);
        }
    }

    /**
     * The duration is only logged. Stopping triggers onStopDumpData, which decides between upload
     * and deletion.
     */
    @Override
    public void stopAudioDumpWithUpload(long duration) {
        AMSLog.tracker(TAG, "peer", "stopAudioDumpWithUpload_ZegoPlusPeer", "duration:" + duration + " roomId:" + roomId + " role:" + role + " objIsEmpty:" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            zegoLiveRoom.stopDumpData();
        }
    }

    /**
     * Roles 0 and 1 start publishing on channel 0, roles 3 and 4 stop it, and any other role
     * throws. role is stored before the check, so it keeps the new value even when the call throws
     * or the SDK is absent. The listener is told of the change only when the SDK call returns
     * true.
     */
    @Override
    public void switchRole(int role) {
        AMSLog.tracker(TAG, "peer", "switchRole_ZegoPlusPeer", "roomId: " + roomId + " role:" + role + " objIsEmpty=" + (zegoLiveRoom == null));
        this.role = role;
        if (zegoLiveRoom != null) {
            boolean ret = false;
            if (role == 1 || role == 0) {
                setVideoEncodeConfig(0);
                ret = startPublishing();
            } else if (role == 3 || role == 4) {
                ret = zegoLiveRoom.stopPublishing();
            } else {
                //未知角色
                throw new RuntimeException("user role set error!");
            }
            AMSLog.i(TAG, "switchRole publishingRet: " + ret + " role:" + role + " objIsEmpty=" + (peerLiveStreamerListener == null));
            if (ret && peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onUserRoleChanged(this.userId, role);
            }
        }
    }

    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * Copies the parameters into fields and must run before init and enterRoom. kbps values become
     * bps; for example, 800 becomes 800,000. It throws when no decrypted app info exists for the
     * engine type, or when the app id is not a number.
     */
    @Override
    public void setStreamerStreamEngineParameter(StreamerStreamEngineParameter streamerStreamEngineParameter) {
        this.streamerStreamEngineParameter = streamerStreamEngineParameter;

        pushURL = streamerStreamEngineParameter.pushUrl;
        cncPushURL = streamerStreamEngineParameter.cncPushUrl;

        streamWidth = streamerStreamEngineParameter.videoParameter.width;
        streamHeight = streamerStreamEngineParameter.videoParameter.height;
        streamVideoBitrateBps = streamerStreamEngineParameter.videoParameter.bitrateKbps * 1000;
        mixWidth = streamerStreamEngineParameter.mixVideoParameter.width;
        mixHeight = streamerStreamEngineParameter.mixVideoParameter.height;
        mixVideoBitrateBps = streamerStreamEngineParameter.mixVideoParameter.bitrateKbps * 1000;
        enableAudioMixStream = streamerStreamEngineParameter.mixVideoParameter.enableAudioMixStream;
        enableVideoPartMixStream = streamerStreamEngineParameter.mixVideoParameter.enableVideoPartMixStream;

        audioBitrateBps = streamerStreamEngineParameter.audioParameter.audioBitrateKbps * 1000;

        bitrateMinPercent = streamerStreamEngineParameter.videoParameter.bitrateMinPercent;
        videoFrameRate = streamerStreamEngineParameter.videoParameter.frameRate;

        enableVideo = streamerStreamEngineParameter.enableVideo;

        slotIndex = streamerStreamEngineParameter.slotIndex;
        // Encoder strategy 0 makes setPublishConfig request hardware encoding.
        hwEncoder = streamerStreamEngineParameter.videoParameter.encStrategy == 0;
        videoDec = streamerStreamEngineParameter.videoParameter.dec;

        mixedStreamId = streamerStreamEngineParameter.mixedStreamId;
        scenario = streamerStreamEngineParameter.scenario;
        reconnectTimeoutSec = streamerStreamEngineParameter.reconnectTimeoutSec;

        audioMode = streamerStreamEngineParameter.audioMode;
        audioNSMode = streamerStreamEngineParameter.audioParameter.audioNSMode;
        global3AEnabled = streamerStreamEngineParameter.audioParameter.global3AEnabled;

        // The app id and sign come decrypted from StreamContext. The sign is converted from hex to
        // bytes for initSDK.
        StreamAppIdInfo decryptedAppIdInfo = Objects.requireNonNull(StreamContext.getInstance().getDecryptedAppIdInfo("zegoplus"));
        APP_ID = Long.parseLong(decryptedAppIdInfo.appId);
        APP_SIGN = AppSecretDecryptor.hexStringToBytes(decryptedAppIdInfo.appSign);

        audioEncodeSamplerate = streamerStreamEngineParameter.audioParameter.audioEncodeSamplerate;
        audioEncodeChannel = streamerStreamEngineParameter.audioParameter.audioEncodeChannel;

        keyframeInterval = streamerStreamEngineParameter.videoParameter.keyframeInterval;

        AMSLog.tracker(TAG, "peer", "setStreamerStreamEngineParameter_ZegoPlusPeer", "info=" + streamerStreamEngineParameter.printPushUrl(TAG).printCncPushUrl(TAG).toJsonObject().toString());
    }

    @Override
    public StreamerStreamEngineParameter getStreamerStreamEngineParameter() {
        return streamerStreamEngineParameter;
    }

    @Override
    public String getStreamEngineType() {
        return "zegoplus";
    }

    /**
     * The SDK version is reported only when an instance exists.
     */
    @Override
    public String getStreamEngineSDKVersion() {
        if (zegoLiveRoom != null) {
            return ZegoLiveRoom.version();
        } else {
            return "unknown_ZegoPlusPeer";
        }
    }

    @Override
    public void muteLocalAudio(boolean mute) {
        AMSLog.tracker(TAG, "peer", "muteLocalAudio_ZegoPlusPeer", "roomId=" + roomId + ", userId=" + userId + ", mute=" + mute + ", objIsEmpty=" + (zegoLiveRoom == null));
        if (zegoLiveRoom == null) {
            return;
        }

        // Scenarios 0, 2, 3 and 4 mute the published audio while the mic keeps capturing. Other
        // scenarios switch the mic itself, with the opposite sense of mute.
        if (scenario == 0
                || scenario == 2
                || scenario == 4
                || scenario == 3) {
            zegoLiveRoom.muteAudioPublish(mute);
        } else {
            zegoLiveRoom.enableMic(!mute);
        }
    }

    @Override
    public void muteRemoteAudio(String userId, boolean mute) {
        AMSLog.tracker(TAG, "peer", "muteRemoteAudio_ZegoPlusPeer", "roomId=" + roomId + ", userId=" + userId + ", mute=" + mute + ", objIsEmpty=" + (zegoLiveRoom == null));
        // Mute deactivates playback of the stream's audio, and unmute reactivates it.
        zegoLiveRoom.activateAudioPlayStream(userId, !mute);
    }

    @Override
    public boolean setRemoteAudioVolume(int volume) {
        AMSLog.tracker(TAG, "peer", "setRemoteAudioVolume_ZegoPlusPeer", "roomId=" + roomId + ", volume=" + volume + ", objIsEmpty=" + (zegoLiveRoom == null));
        return zegoLiveRoom.setPlayVolume(volume);
    }


    /**
     * Plays and publishes with no aux stream info.
     */
    @Override
    public void playAccompany(String accompanyPath, String guidePath, long startPosition) {
        this.playAccompany(accompanyPath, guidePath, startPosition, true, null);
    }

    /**
     * Starts the accompaniment and the optional guide at startPosition, rebuilding the
     * accompaniment player when needed. When push is set, it also publishes the song in scenario 3
     * and refreshes the real-time KTV mix.
     */
    @Override
    public void playAccompany(String accompanyPath, String guidePath, long startPosition, boolean push, AuxStreamInfo auxStreamInfo) {
        String accompanySuffix = null;
        if (!TextUtils.isEmpty(accompanyPath)) {
            // Takes the text after the last dot, so song.mp4 gives mp4; a path without a dot
            // yields the whole path.
            accompanySuffix = accompanyPath.substring(accompanyPath.lastIndexOf(".") + 1);
        }
        // A rebuild is needed only when a player exists and both the previous and the new
        // extensions are non-empty and differ, as with mp3 followed by mp4.
        boolean resetMediaPlayerWhenSongChange = !TextUtils.isEmpty(lastAccompanySuffix) &&
                !TextUtils.isEmpty(accompanySuffix) &&
                !lastAccompanySuffix.equals(accompanySuffix) &&
                zegoAccMediaPlayer != null;

        AMSLog.tracker(TAG, "peer", "playAccompany_ZegoPlusPeer", "role:" + role + " push:" + push + " lastPush:" + accompanyPush + " reset:" + resetMediaPlayerWhenSongChange + " startPosition:" + startPosition + " accompanyPath:" + accompanyPath + " guidePath:" + guidePath + " auxStreamInfo:" + auxStreamInfo + " isPlayGuide=" + isPlayGuide + " lastSuffix:" + lastAccompanySuffix + " suffix:" + accompanySuffix + " objIsEmpty:" + (zegoMediaPlayerPreProcess == null));
        this.accompanyPath = accompanyPath;
        this.guidPath = guidePath;

        // && binds tighter than ||, so the player is rebuilt when stored aux info is being
        // replaced by new aux info, or when the extension changes. Either branch guarantees the
        // player is non-null.
        if (this.auxStreamInfo != null && auxStreamInfo != null && zegoAccMediaPlayer != null || resetMediaPlayerWhenSongChange) {
            // 换歌时需要先销毁伴奏播放器再重新建立
            zegoAccMediaPlayer.stop();
            zegoAccMediaPlayer.setEventWithIndexCallback(null);
            zegoAccMediaPlayer = null;
        }
        this.auxStreamInfo = auxStreamInfo;

        lastAccompanySuffix = accompanySuffix;

        // The publish channel is fixed when the player is created: 0 when the aux info has an id,
        // otherwise 1 when pushing and 0 when not. It changes only when the player is rebuilt.
        if (zegoAccMediaPlayer == null) {
            int publishChannelIndex;
            if (auxStreamInfo != null && !TextUtils.isEmpty(auxStreamInfo.id)) {
                publishChannelIndex = 0;
            } else {
                publishChannelIndex = push ? 1 : 0;
            }
            zegoAccMediaPlayer = new ZegoMediaPlayer();
            zegoAccMediaPlayer.init(publishChannelIndex, ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX);
            zegoAccMediaPlayer.setEventWithIndexCallback(zegoMediaPlayerWithIndexCallback);
        }

        // The pre-processor taps player 0's audio. For mp4 files its file reader is detached; for
        // other files it is attached.
        if (zegoMediaPlayerPreProcess != null) {
            zegoMediaPlayerPreProcess.setAudioPlayCallbackIndex(0);
            if (!TextUtils.isEmpty(accompanySuffix) && accompanySuffix.equals("mp4")) {
                zegoMediaPlayerPreProcess.cleanMediaPlayerFileReaderIndex(0);
            } else {
                zegoMediaPlayerPreProcess.setMediaPlayerFileReaderIndex(0);
            }
        }

        // The guide plays on channel 0 with publish volume 0, so its sound stays local.
        if (zegoGuidMediaPlayer == null) {
            zegoGuidMediaPlayer = new ZegoMediaPlayer();
            zegoGuidMediaPlayer.init(0, ZEGO_MEDIA_PLAYER_GUIDE_INDEX);
            zegoGuidMediaPlayer.setPublishVolume(0);
            zegoGuidMediaPlayer.setEventWithIndexCallback(zegoMediaPlayerWithIndexCallback);
        }

        // Both players are stopped first, so the new start position applies to a fresh start.
        zegoAccMediaPlayer.stop();
        zegoGuidMediaPlayer.stop();
        zegoAccMediaPlayer.start(accompanyPath, false, startPosition);

        if (guidePath != null && !guidePath.isEmpty()) {
            // guid只在主播本地自己听到，是不推流到服务端的，所以需要sdk在本地播放这个声音
            zegoGuidMediaPlayer.start(guidePath, false, startPosition);

            // Keeps the guide muted after a song change if the user had set its volume to 0.
            if (!isPlayGuide) {
                setGuideVolume(0);
            }
        }

        // In score-handling modes, a mid-song start seeks the scorer to the same position. A 100
        // ms process interval drives onProcessInterval, which syncs the two players and feeds
        // score progress.
        if (shouldHandleAudioScore()) {
            if (zegoAudioPreProcess != null && startPosition > 0) {
                zegoAudioPreProcess.seekAudioScore(startPosition, 0);
            }
            zegoAccMediaPlayer.setProcessInterval(100L);
            zegoGuidMediaPlayer.setProcessInterval(100L);
        }

        // startSongPublishing acts only in scenario 3 with a type 1 aux stream, and the KTV mix
        // runs only when the aux info carries a push URL, a mix id and an id.
        if (push) {
            startSongPublishing(auxStreamInfo);
            updateRTKtvMixStream();
        }
    }

    @Override
    public void stopAccompany() {
        AMSLog.tracker(TAG, "peer", "stopAccompany_ZegoPlusPeer", "objIsEmpty=" + (zegoAccMediaPlayer == null));
        if (zegoAccMediaPlayer != null) {
            zegoAccMediaPlayer.stop();
        }
        if (zegoGuidMediaPlayer != null) {
            zegoGuidMediaPlayer.stop();
            // Clearing guidPath keeps later seeks and guide volume changes away from the stopped
            // guide.
            guidPath = null;
        }
    }


    /**
     * Pauses both players together; the accompaniment's onPlayPause turns scoring off in scoring
     * modes.
     */
    @Override
    public void pauseAccompany() {
        AMSLog.tracker(TAG, "peer", "pauseAccompany_ZegoPlusPeer", "objIsEmpty=" + (zegoAccMediaPlayer == null));
        if (zegoAccMediaPlayer != null) {
            zegoAccMediaPlayer.pause();
        }
        if (zegoGuidMediaPlayer != null) {
            zegoGuidMediaPlayer.pause();
        }
    }

    @Override
    public void resumeAccompany() {
        AMSLog.tracker(TAG, "peer", "resumeAccompany_ZegoPlusPeer", "objIsEmpty=" + (zegoAccMediaPlayer == null));
        if (zegoAccMediaPlayer != null) {
            zegoAccMediaPlayer.resume();
        }
        if (zegoGuidMediaPlayer != null) {
            zegoGuidMediaPlayer.resume();
        }
    }

    @Override
    public long getAccompanyPosition() {
        if (zegoAccMediaPlayer != null) {
            long currentDuration = zegoAccMediaPlayer.getCurrentDuration();
            // A position of 0 is reported as -1, the same value returned when there is no player.
            return currentDuration == 0 ? -1 : currentDuration;
        }

        return -1L;
    }

    @Override
    public void setAccompanyPosition(long position) {
        AMSLog.tracker(TAG, "peer", "setAccompanyPosition_ZegoPlusPeer", "position=" + position);
        if (zegoAccMediaPlayer != null) {
            // Each player seeks only when its file path is set, and the two seeks are independent.
            if (accompanyPath != null && !accompanyPath.isEmpty()) {
                AMSLog.tracker(TAG, "peer", "setAccompanyPosition_doAcc_ZegoPlusPeer", null);
                zegoAccMediaPlayer.seekTo(position);
            }
        }
        if (zegoGuidMediaPlayer != null) {
            if (guidPath != null && !guidPath.isEmpty()) {
                AMSLog.tracker(TAG, "peer", "setAccompanyPosition_doGuid_ZegoPlusPeer", null);
                zegoGuidMediaPlayer.seekTo(position);
            }
        }
    }


    @Override
    public void playSound(String soundEffectPath) {
        AMSLog.tracker(TAG, "peer", "playSound_ZegoPlusPeer", "soundEffectPath=" + soundEffectPath + ", objIsEmpty=" + (zegoEffectMediaPlayer == null));
        // The effect player is created once with index 2 and reused; no stop is issued before a
        // new start.
        if (zegoEffectMediaPlayer == null) {
            zegoEffectMediaPlayer = new ZegoMediaPlayer();
            zegoEffectMediaPlayer.init(1, ZEGO_MEDIA_PLAYER_SOUND_INDEX);
            zegoEffectMediaPlayer.setEventWithIndexCallback(zegoMediaPlayerWithIndexCallback);
        }
        zegoEffectMediaPlayer.start(soundEffectPath, false);
    }

    @Override
    public void setVoiceEffect(AudioEffects effect, AEParam params) {
        int voiceEffect = SMAudioEffectUtils.getNativeEffect(effect);
        // 当效果为Tone Shift时使用zegoMediaPlayerPreProcess，其他情况使用原zegoAudioPreProcess
        if (effect == AudioEffects.TONESHIFT) {
            // Tone shift goes to the media-player pre-processor, which processes the accompaniment
            // player's audio; every other effect goes to the voice pre-processor. When the chosen
            // processor is missing, the effect is dropped silently.
            if (zegoMediaPlayerPreProcess != null) {
                zegoMediaPlayerPreProcess.onFxSelect(voiceEffect, params);
            }
        } else if (zegoAudioPreProcess != null) {
            zegoAudioPreProcess.onFxSelect(voiceEffect, params);
        }
    }

    @Override
    public void enableVoicebackToHeadPhone(boolean enable) {
        AMSLog.tracker(TAG, "peer", "enableVoicebackToHeadPhone_ZegoPlusPeer", "enable=" + enable + ", objIsEmpty=" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            // The loopback volume is forced to 100 before loopback is toggled.
            zegoLiveRoom.setLoopbackVolume(100);
            zegoLiveRoom.enableLoopback(enable);
        }
    }

    @Override
    public void setAccompanyVolume(int volume) {
        // The caller's value is doubled for the SDK, so 50 becomes 100. Logging is rate-limited
        // with a 1000 ms window.
        int zegoVolume = getUserVolume(volume);
        if (fcAccompanyVolume.shouldLog(volume, 1000L)) {
            AMSLog.tracker(TAG, 2, "peer", "setAccompanyVolume_ZegoPlusPeer", "volume:" + volume + " zegoVolume:" + zegoVolume + " objIsEmpty=" + (zegoAccMediaPlayer == null));
        }
        if (zegoAccMediaPlayer != null) {
            zegoAccMediaPlayer.setVolume(zegoVolume);
        }
    }

    @Override
    public void setVoiceVolume(int volume) {
        int zegoVolume = getUserVolume(volume);
        if (fcVoiceVolume.shouldLog(volume, 1000L)) {
            AMSLog.tracker(TAG, 2, "peer", "setVoiceVolume_ZegoPlusPeer", "volume:" + volume + " zegoVolume:" + zegoVolume + " objIsEmpty=" + (zegoLiveRoom == null));
        }
        if (zegoLiveRoom != null) {
            // The capture volume uses the same doubling, so 30 becomes 60.
            zegoLiveRoom.setCaptureVolume(zegoVolume);
        }
    }

    @Override
    public void setGuideVolume(int volume) {
        int zegoVolume = getUserVolume(volume);
        if (fcGuideVolume.shouldLog(volume, 1000L)) {
            AMSLog.tracker(TAG, 2, "peer", "setGuideVolume_ZegoPlusPeer", "volume:" + volume + " zegoVolume:" + zegoVolume
                    + " guidPath:" + guidPath + " objIsEmpty=" + (zegoGuidMediaPlayer == null));
        }

        // isPlayGuide is updated even when no guide is loaded, so a later playAccompany starts its
        // guide muted. In scenario 3 the scorer's original-singing reference follows the same
        // switch.
        isPlayGuide = volume > 0;
        if (zegoGuidMediaPlayer != null && !TextUtils.isEmpty(guidPath)) {
            zegoGuidMediaPlayer.setPlayVolume(zegoVolume);
            // 配置原唱标准音开关
            if (zegoAudioPreProcess != null && scenario == 3) {
                zegoAudioPreProcess.enableScoreOrigSing(isPlayGuide);
            }
        }
    }

    /**
     * Maps a 0–100 linear level to an SDK volume along a piecewise curve over dB clamped to [-40,
     * 0]. Examples: 50 gives -6.02 dB, then 1 - 6.02/30 ≈ 0.799, so 79. 10 gives -20 dB, then
     * 15/40, so 37. 1 gives -40 dB, so 0. 200 clamps to 0 dB, so 100. 0 gives negative infinity,
     * clamped to 0.
     */
    private static int getZegoVolumeByLinearValue(int audioLevel) {
        float dBValue = 20.0f * (float) Math.log10(audioLevel / 100.0f);

        if (dBValue > 0.0f) {
            dBValue = 0.0f;
        } else if (dBValue < -40.0f) {
            dBValue = -40.0f;
        }

        float zegoVolume = 0.0f;
        if (dBValue > -15.0f) {
            zegoVolume = 1.0f + dBValue / 30.0f;
        } else if (dBValue > -27.0f) {
            zegoVolume = (dBValue + 35.0f) / 40.0f;
        } else {
            zegoVolume = (dBValue + 40.0f) / 65.0f;
        }

        return ((int) (zegoVolume * 100.0f));
    }

    /**
     * Changes channel 0's encode size and bitrate immediately, converting kbps to bps as
     * elsewhere.
     */
    @Override
    public void setStreamResolution(int width, int height, int bitRateKbps) {
        AMSLog.i(TAG, "setStreamResolution" + " width:" + width + " height:" + height + " bitrateKbps:" + bitRateKbps);

        streamWidth = width;
        streamHeight = height;
        streamVideoBitrateBps = bitRateKbps * 1000;
        setVideoEncodeConfig(0);
    }

    @Override
    public Rect getStreamResolution() {
        if (resolution == null) {
            resolution = new Rect();
        }
        resolution.set(0, 0, streamWidth, streamHeight);
        return resolution;
    }

    /**
     * Stores the new mix size, rebuilds the layout and resends it. Each builder overwrites the
     * shared config, so the config sent comes from configMultiPkMixStream when multi-PK is on, and
     * from configMixStream otherwise.
     */
    @Override
    public void setMixResolution(int width, int height, int bitRateKbps) {
        mixWidth = width;
        mixHeight = height;
        mixVideoBitrateBps = bitRateKbps * 1000;

        if (isPkStart) {
            configPkMixStream();
        }
        if (isMultiPkStart) {
            configMultiPkMixStream();
        } else {
            configMixStream();
        }
        if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
            int ret = zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
            AMSLog.tracker(TAG, "peer", "setMixResolution_ZegoPlusPeer", "mixStreamEx=" + ret + " mixedStreamId=" + mixedStreamId);
        }
    }

    /**
     * Only creates the side-room login callback. startMultiPk calls it once per multi-PK session.
     */
    private void initMultiPk() {
        zegoLoginMultiRoomCallback = new MyZegoLoginMultiRoomCallback();
    }

    /**
     * Adds a remote host once. It logs into the room named by the remote uid with login role 1,
     * and plays that uid's stream into a zero-size surface, which the listener receives to
     * position. Duplicate uids are ignored.
     */
    @Override
    public void startMultiPk(String remoteUid, String pkId) {
        AMSLog.tracker(TAG, "peer", "startMultiPk_ZegoPlusPeer", "remoteUid=" + remoteUid + " pkId=" + pkId);
        if (!multiPkRemoteUids.contains(remoteUid)) {
            multiPkRemoteUids.add(remoteUid);
            if (!isInitMultiPk) {
                isInitMultiPk = true;
                initMultiPk();
            }
            isMultiPkStart = true;
            SurfaceView multiPkSurfaceView = new SurfaceView(application);
            multiPkSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
            remoteUserSurfaceMap.put(remoteUid, multiPkSurfaceView);

            zegoLiveRoom.loginRoom(remoteUid, 1, zegoLoginMultiRoomCallback);
            addLoginRoomId(remoteUid);

            startPlayingStreamWithParams(remoteUid, remoteUid, multiPkSurfaceView);
            if (null != peerLiveMultiPkStateListener) {
                peerLiveMultiPkStateListener.onPeerMultiPkStart(userId, remoteUid, multiPkSurfaceView);
            }
        }
    }

    /**
     * Removes one remote. Playback stops, and every streamer info except the entry whose userId
     * equals roomId is dropped. When no remote remains, multi-PK ends and the single mix is
     * restored. Then the remote's room is left.
     */
    @Override
    public void stopMultiPk(String kickOutUid, String pkId) {
        AMSLog.tracker(TAG, "peer", "stopMultiPk_ZegoPlusPeer", "uid=" + userId + ", remotePkUid=" + kickOutUid + ", pkId=" + pkId + ", peerLiveMultiPkStateListener=" + AMS.HashCode(peerLiveMultiPkStateListener));
        if (isMultiPkStart && multiPkRemoteUids.contains(kickOutUid)) {

            multiPkRemoteUids.remove(kickOutUid);
            // 停止拉流
            renderingStreamMap.remove(kickOutUid);
            zegoLiveRoom.stopPlayingStream(kickOutUid);
            Iterator<StreamerInfo> iterator = streamerInfoList.iterator();
            while (iterator.hasNext()) {
                StreamerInfo next = iterator.next();
                if (!next.userId.equals(roomId)) {
                    iterator.remove();
                }
            }
            if (multiPkRemoteUids.isEmpty()) {
                isMultiPkStart = false;
                isInitMultiPk = false;
                resetSingleStreamerMcu(null);
            }
            zegoLiveRoom.logoutRoom(kickOutUid);
            loginRoomIds.remove(kickOutUid);
            remoteUserSurfaceMap.remove(kickOutUid);
            if (null != peerLiveMultiPkStateListener) {
                peerLiveMultiPkStateListener.onPeerMultiPkStop(kickOutUid);
            }
        }
    }

    /**
     * Starts a one-to-one PK. IM callbacks are installed so that the remote leaving ends the PK.
     * The remote's room is joined with login role 1, and its stream plays into a zero-size surface
     * that is handed to the PK listener.
     */
    @Override
    public void startPk(String remotePkUid, String pkId) {
        AMSLog.tracker(TAG, "peer", "startPk_ZegoPlusPeer", "uid=" + remotePkUid + " pkId=" + pkId);
        zegoLoginMultiRoomCallback = new MyZegoLoginMultiRoomCallback();
        zegoIMCallback = new MyZegoIMCallback();
        zegoLiveRoom.setZegoIMCallback(zegoIMCallback);

        isPkStart = true;
        isPkStop = false;
        this.remotePkUid = remotePkUid;

        remotePkSurfaceview = new SurfaceView(application);
        remotePkSurfaceview.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

        zegoLiveRoom.loginRoom(this.remotePkUid, 1, zegoLoginMultiRoomCallback);
        addLoginRoomId(this.remotePkUid);

        startPlayingStreamWithParams(remotePkUid, this.remotePkUid, remotePkSurfaceview);

        peerLivePkStateListener.onPkStart(roomId, remotePkUid, remotePkSurfaceview);
    }

    @Override
    public void stopPk(String kickOutPkUid) {

        AMSLog.tracker(TAG, "peer", "stopPk_ZegoPlusPeer", "uid=" + kickOutPkUid + ", remotePkUid=" + remotePkUid + ", objIsEmpty=" + (peerLivePkStateListener == null));
        // Acts only for the current remote and at most once per PK. Afterwards the mix returns to
        // the single-streamer layout and the remote room is left.
        if (!isPkStop && kickOutPkUid.equals(remotePkUid)) {

            isPkStart = false;
            isPkStop = true;

            // 停止拉流
            renderingStreamMap.remove(kickOutPkUid);
            zegoLiveRoom.stopPlayingStream(remotePkUid);
            Iterator<StreamerInfo> iterator = streamerInfoList.iterator();
            while (iterator.hasNext()) {
                StreamerInfo next = iterator.next();
                if (!next.userId.equals(roomId)) {
                    iterator.remove();
                }
            }

            if (peerLivePkStateListener != null) {
                peerLivePkStateListener.onPkStop();
            }

            // 重设合流列表
            resetSingleStreamerMcu(null);

            zegoLiveRoom.logoutRoom(remotePkUid);
            loginRoomIds.remove(remotePkUid);
        }
    }

    /**
     * Replaces the streamer list, rebuilds the PK layout, and sends it when it has inputs.
     */
    @Override
    public void setPkStreamerInfoList(List<StreamerInfo> streamerList) {
        AMSLog.tracker(TAG, "peer", "setPkStreamerInfoList_ZegoPlusPeer", null);
        streamerInfoList = streamerList;

        configPkMixStream();

        if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
            int ret = zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
            AMSLog.tracker(TAG, "peer", "setPkStreamerInfoList_ZegoPlusPeer", "mixStreamEx=" + ret + " mixedStreamId=" + mixedStreamId);
        }
    }

    /**
     * Like setPkStreamerInfoList, but with the multi-PK layout; the bitrate cap in kbps is kept
     * for later rebuilds.
     */
    @Override
    public void setMultiPkStreamerInfoList(List<StreamerInfo> streamerList, int maxMultiPkBitrateKbps) {
        AMSLog.tracker(TAG, "peer", "setMultiPkStreamerInfoList_ZegoPlusPeer", null);
        streamerInfoList = streamerList;
        multiPkMixBitrateKbps = maxMultiPkBitrateKbps;

        configMultiPkMixStream();

        if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
            int ret = zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
            AMSLog.tracker(TAG, "peer", "setMultiPkStreamerInfoList_ZegoPlusPeer", "mixStreamEx=" + ret + " mixedStreamId=" + mixedStreamId);
        }
    }

    /**
     * Builds and sends the private-call layout; unlike the other setters, the mixer result is not
     * logged.
     */
    @Override
    public void setPrivateCallStreamerInfoList(List<StreamerInfo> streamerList) {
        AMSLog.tracker(TAG, "peer", "setPrivateCallStreamerInfoList_ZegoPlusPeer", "objIsEmpty:" + (streamerList == null));
        streamerInfoList = streamerList;
        configPrivateCallMixStream();
        if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
            zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
        }
    }

    /**
     * Network-synchronised time from the SDK, in ms.
     */
    @Override
    public long getNetworkTimeMs() {
        return ZegoNetworkTime.getNetworkTimeInfo().timestamp;
    }

    /**
     * Replaces the list and refreshes the KTV audio mix, which also adds this user and the
     * accompaniment stream.
     */
    @Override
    public void setVoiceStreamerInfoList(List<StreamerInfo> streamerList) {
        streamerInfoList = streamerList;
        updateRTKtvMixStream();
    }

    @Override
    public void setPkMuteRemoteAudio(String remoteUid, boolean mute) {
        if (streamerInfoList != null) {
            for (StreamerInfo info : streamerInfoList) {
                // Updates the mute flag in place on every matching entry, then rebuilds the active
                // PK layout. A muted entry is mixed at volume 0 and an unmuted one at 100.
                if (info.userId.equals(remoteUid)) {
                    info.mute = mute;
                }
            }
            if (isMultiPkStart) {
                setMultiPkStreamerInfoList(streamerInfoList, multiPkMixBitrateKbps);
            } else {
                setPkStreamerInfoList(streamerInfoList);
            }
        }
    }

    @Override
    public void onVideoFrameAvailable(int textureId, int width, int height, EGLContext sharedEglContext) {
        // Frames reach the capture factory only while the engine runs. The first frame after a
        // successful login is logged once.
        if (isAvEngineStarted && zegoVideoCaptureTextureFactory != null) {
            zegoVideoCaptureTextureFactory.onFrameAvailable(textureId, width, height);
            if (pushFirstVideoFrame) {
                AMSLog.tracker(TAG, "peer", "pushFirstVideoFrame_ZegoPlusPeer", "textureId=" + textureId);
                pushFirstVideoFrame = false;
            }
        }
    }

    @Override
    public void onExternalVideoEGLRelease() {
        AMSLog.tracker(TAG, "peer", "onExternalVideoEGLRelease_ZegoPlusPeer", "ThreadName:" + Thread.currentThread().getName() + ", objIsEmpty:" + (zegoVideoCaptureTextureFactory == null));
        if (zegoVideoCaptureTextureFactory != null) {
            zegoVideoCaptureTextureFactory.onExternalVideoEGLRelease();
        }
    }

    /**
     * Returns false in every case. The bitmap arrives later through the listener, with the elapsed
     * time logged. Nothing is requested when the SDK is absent, so the listener is never called in
     * that case.
     */
    @Override
    public boolean takeSnapshotOfStream(final String userId, final AMSSnapshotCompletionListener listener) {
        if (zegoLiveRoom != null) {
            final long startTime = System.currentTimeMillis();
            zegoLiveRoom.takeSnapshotOfStream(userId, new IZegoSnapshotCompletionCallback() {
                @Override
                public void onZegoSnapshotCompletion(Bitmap bitmap) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    AMSLog.tracker(TAG, "peer", "takeSnapshotOfStream_ZegoPlusPeer", String.format("userId:%s elapsedTime:%d", userId, elapsedTime));
                    if (listener != null) {
                        listener.onSnapshotCompletion(bitmap);
                    }
                }
            });
        }
        return false;
    }

    /**
     * Builds the regular layout and sends it when a mixer exists and the layout has inputs.
     */
    @Override
    public void setStreamerInfoList(List<StreamerInfo> streamerInfoList) {
        AMSLog.tracker(TAG, "peer", "setStreamerInfoList_ZegoPlusPeer", null);
        this.streamerInfoList = streamerInfoList;
        configMixStream();
        if (zegoStreamMixer != null) {
            if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
                int mixStreamEx = zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
                AMSLog.tracker(TAG, "peer", "setStreamerInfoList_ZegoPlusPeer", String.format("mixStreamEx=%d mixedStreamId=%s", mixStreamEx, mixedStreamId));
            }
        }
    }

    @Override
    public void startPublishToCDN() {
        // Applies only to role 0 in transcode mode 1. In that mode resetSingleStreamerMcu returns
        // early, so the published stream goes to pushURL directly as a publish target.
        if (role == 0) {
            if (streamerStreamEngineParameter.transcodeMode == 1) {
                startSinglePublish();
            }
        }
    }

    /**
     * Scenarios 1 and 5 carry side info as video SEI; every other scenario uses audio side info.
     */
    private boolean isScenarioLive() {
        return scenario == 1 || scenario == 5;
    }

    @Override
    public void initSeiFilter() {
        AMSLog.tracker(TAG, "peer", "initSeiFilter_ZegoPlusPeer", "scenario:" + scenario);
        // Creates the helper that matches the scenario. The other helper stays as it was, which is
        // why the SEI methods check for null.
        if (isScenarioLive()) {
            videoSideInfoHelper = new VideoSideInfoHelper(VideoSideInfoHelper.SEI_UUID.SM, userId);
        } else {
            audioSideInfoHelper = new AudioSideInfoHelper();
        }
    }

    @Override
    public void enterBackground(boolean start) {
        AMSLog.tracker(TAG, "peer", "enterBackground_ZegoPlusPeer", "start=" + start);
        // Ignored after exit. The background filter is created once and registered only with the
        // video helper. A state change is sent at once, and the periodic sender is started.
        if (exitRoom) {
            return;
        }
        if (sideInfoBackground == null) {
            sideInfoBackground = new MediaSideInfoBackground();
            if (videoSideInfoHelper != null) {
                videoSideInfoHelper.add(sideInfoBackground);
            }
        }
        boolean needSendSei = sideInfoBackground.enterBackground(start);
        if (needSendSei) {
            sendSEIData();
        }
        checkRunSEISender();
    }

    /**
     * Creates the accompaniment filter once and registers it with whichever helpers exist at that
     * moment; a helper created later does not receive it.
     */
    private void startLyricFilter() {
        if (sideInfoAccompany == null) {
            sideInfoAccompany = new MediaSideInfoAccompany();
            if (videoSideInfoHelper != null) {
                videoSideInfoHelper.add(sideInfoAccompany);
            }
            if (audioSideInfoHelper != null) {
                audioSideInfoHelper.add(sideInfoAccompany);
            }
        }
        checkRunSEISender();
    }

    /**
     * Starts the periodic loop only when none is scheduled, so repeated calls never stack loops.
     */
    private void checkRunSEISender() {
        if (seiSender == null) {
            seiSender = new SeiSender();
        }
    }

    @Override
    public void sendAccompanyPlaying(String songName, long startTime, long playPts) {
        if (exitRoom) {
            return;
        }
        startLyricFilter();
        // Ignored after exit. A change reported by the filter is sent at once, and the periodic
        // sender keeps running afterwards.
        boolean sendSei = sideInfoAccompany != null && sideInfoAccompany.playing(songName, startTime, playPts);
        if (sendSei) {
            sendSEIData();
        }
    }

    @Override
    public void sendAccompanyPause(String songName, long pausePts) {
        if (exitRoom) {
            return;
        }
        startLyricFilter();
        AMSLog.tracker(TAG, "peer", "sendAccompanyPause_ZegoPlusPeer", "objIsEmpty=" + (sideInfoAccompany == null));
        boolean sendSei = sideInfoAccompany != null && sideInfoAccompany.pause(songName, pausePts);
        if (sendSei) {
            sendSEIData();
        }
    }

    @Override
    public void sendAccompanyStop(String songName, long stopPts) {
        if (exitRoom) {
            return;
        }
        startLyricFilter();
        AMSLog.tracker(TAG, "peer", "sendAccompanyStop_ZegoPlusPeer", "objIsEmpty=" + (sideInfoAccompany == null));
        boolean sendSei = sideInfoAccompany != null && sideInfoAccompany.stop(songName, stopPts);
        if (sendSei) {
            sendSEIData();
        }
    }

    /**
     * Returns a new empty list on each call.
     */
    @Override
    public ArrayList<String> getAudioSpeakers() {
        return new ArrayList<>();
    }

    @Override
    public String getRoomId() {
        return roomId;
    }

    /**
     * Only stored; read at the next enterRoom or liveRoomReConfig.
     */
    @Override
    public void enableSoft3A(Boolean isSoft3A) {
        this.isSoft3A = isSoft3A;
    }

    @Override
    public void startAudioRecordStorage(String dataPath) {
        AMSLog.tracker(TAG, "peer", "startAudioRecordStorage_ZegoPlusPeer", "isStartAudioRecordStorage:" + isStartAudioRecordStorage + " objIsEmpty:" + (recordFile == null));
        // Deletes any existing file at the path, then starts a mixed-audio dump into it. Nothing
        // is dumped unless startDumpAudio created the observer earlier.
        if (!TextUtils.isEmpty(dataPath)) {
            File dataFile = new File(dataPath);
            if (dataFile.exists()) {
                boolean delete = dataFile.delete();
                AMSLog.i(TAG, "startAudioRecordStorage exists->delete: " + delete);
            }

            if (zegoAudioProcessObserver != null) {
                zegoAudioProcessObserver.setAudioMixWavDumpPath(dataPath).startDumpAudio(-1, ZegoAudioObserverSource.MIX.value());
            }
        }
    }

    /**
     * Stored for the next startDumpAudio, and applied at once to an existing observer's capture
     * and playback paths.
     */
    @Override
    public void setAudioDataDumpPath(String audioDataDumpPath) {
        this.audioDataDumpPath = audioDataDumpPath;
        if (zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.setAudioCaptureDumpPath(audioDataDumpPath)
                    .setAudioPlaybackDumpPath(audioDataDumpPath);
        }
    }

    @Override
    public void stopAudioRecordStorage() {
        AMSLog.tracker(TAG, "peer", "stopAudioRecordStorage_ZegoPlusPeer", "objIsEmpty=" + (recordFile == null));
        if (zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.stopDumpAudio(ZegoAudioObserverSource.MIX.value());
        }
    }

    @Override
    public void startDumpAudio() {
        // Creates the observer on first use from the encode sample rate and channel count. It then
        // dumps capture and playback together, with their flags OR-ed, passing the current time in
        // seconds.
        if (zegoAudioProcessObserver == null) {
            zegoAudioProcessObserver = new ZegoAudioProcessObserver(audioEncodeSamplerate, audioEncodeChannel);
            zegoAudioProcessObserver.initObserver();
        }
        long curSecond = System.currentTimeMillis() / 1000;
        if (zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.setAudioCaptureDumpPath(audioDataDumpPath)
                    .setAudioPlaybackDumpPath(audioDataDumpPath)
                    .startDumpAudio(curSecond, ZegoAudioObserverSource.CAPTURE.value() | ZegoAudioObserverSource.PLAYBACK.value());
        }
    }

    @Override
    public void stopDumpAudio() {
        if (zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.stopDumpAudio(ZegoAudioObserverSource.CAPTURE.value() | ZegoAudioObserverSource.PLAYBACK.value());
        }
    }

    @Override
    public void sendMediaSideInfo(String info) {
        // The custom filter is created once with 66 and registered only with the audio helper. It
        // reports whether to send now, and sending goes through sendSEIData.
        if (sideInfoCustom == null) {
            sideInfoCustom = new MediaSideInfoCustom(66);
            if (audioSideInfoHelper != null) {
                audioSideInfoHelper.add(sideInfoCustom);
            }
        }
        boolean playing = sideInfoCustom.sendMediaSideInfo(info);
        if (playing) {
            sendSEIData();
        }
    }

    /**
     * Write failures are printed and swallowed, so the audio callback keeps running.
     */
    private void writeAudioData(byte[] data) {
        try {
            if (recordFile != null) {
                recordFile.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public SMNoteInfo startMidiScore(List<SMLyricSentBean> sentenceList, List<SMMidiNote> noteList) {
        AMSLog.tracker(TAG, "peer", "startMidiScore_ZegoPlusPeer", "accompanyMidiValid:" + accompanyMidiValid + " sentenceListEmpty" + (sentenceList == null) + " noteListEmpty=" + (noteList == null));
        SMNoteInfo scoreData = null;
        if (zegoAudioPreProcess != null) {
            try {
                scoreData = zegoAudioPreProcess.startMidiScore(sentenceList, noteList);
            } catch (SMAudioException e) {
                AMSLog.e(TAG, "startMidiScore_exception:" + e.getMessage());
            }
        }
        accompanyMidiValid = scoreData != null;
        if (accompanyMidiValid) {
            if (zegoAudioPreProcess != null) {
                zegoAudioPreProcess.setAudioScoreCallback(audioScoreCallback);
            }
        }
        AMSLog.i(TAG, "startMidiScore accompanyMidiValid:" + accompanyMidiValid);
        return scoreData;
    }

    /**
     * Scenarios 2 and 3 always score; other scenarios score only with valid MIDI data.
     */
    private boolean shouldHandleAudioScore() {
        return scenario == 3
                || scenario == 2
                || accompanyMidiValid;
    }

    @Override
    public void setPlayStreamsAlignmentProperty(int alignment) {
        AMSLog.tracker(TAG, "peer", "setPlayStreamsAlignmentProperty_ZegoPlusPeer",
                "alignment=" + alignment + ", objIsEmpty=" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            zegoLiveRoom.setPlayStreamsAlignmentProperty(alignment);
        }
    }

    @Override
    public void setRecvBufferLevelLimit(int minLimit, int maxLimit, String idName) {
        if (zegoLiveRoom != null) {
            zegoLiveRoom.setRecvBufferLevelLimit(minLimit, maxLimit, idName);
        }
    }

    @Override
    public void updateAccompanyPublishing(boolean push, AuxStreamInfo info) {
        AMSLog.tracker(TAG, "peer", "updateAccompanyPublishing_ZegoPlusPeer", "push:" + push + " lastPush:" + accompanyPush + " scenario:" + scenario + " auxInfo:" + info + " zegoLiveRoom:" + AMS.HashCode(zegoLiveRoom));
        auxStreamInfo = info;
        // The aux info is stored in every scenario, but publishing changes only in scenario 3.
        // Stopping here passes false, so scoring and the channel 0 bitrate stay as they are.
        if (scenario == 3) {
            if (push) {
                startSongPublishing(info);
            } else {
                stopSongPublishing(false);
            }
        }
    }

    @Override
    public void enableCamera(boolean enable) {
        AMSLog.tracker(TAG, "peer", "enableCamera_ZegoPlusPeer", "enable=" + enable);
        enableVideo = enable;
        if (zegoLiveRoom != null) {
            zegoLiveRoom.enableCamera(enable);
            // Besides toggling the camera, the stream's extra info is republished with the new
            // video flag; peers read it in onStreamExtraInfoUpdated.
            zegoLiveRoom.updateStreamExtraInfo(genExtraInfo(userId, slotIndex, enable));
        }
    }

    @Override
    public void switchSlotIndex(String userId, int slot) {
        AMSLog.tracker(TAG, "peer", "switchSlotIndex_ZegoPlusPeer", "userID:" + userId + " slotIndex:" + slot);
        // Stores the slot, then republishes extra info built from the given userId, the new slot
        // and the current video flag.
        slotIndex = slot;
        if (zegoLiveRoom != null) {
            zegoLiveRoom.updateStreamExtraInfo(genExtraInfo(userId, slotIndex, enableVideo));
        }
    }

    @Override
    public void setAudioNSMode(int mode) {
        AMSLog.tracker(TAG, "peer", "setAudioNSMode_ZegoPlusPeer", "mode:" + mode + " objIsEmpty:" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            // Modes 0 to 4 pass through unchanged; any other mode is ignored.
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
        AMSLog.tracker(TAG, "peer", "setAudioAECMode_ZegoPlusPeer", "mode:" + mode + " objIsEmpty:" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            // Modes 0 to 2 pass through; other modes are ignored.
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
        // Marks PK as started ahead of startPk, which already makes onStreamUpdated ignore stream
        // changes.
        isPkStart = true;
    }

    /**
     * Also drops the sentence listener, so it must be set again for the next song.
     */
    @Override
    public void resetMidiConfig() {
        AMSLog.tracker(TAG, "peer", "resetMidiConfig_ZegoPlusPeer", "objIsEmpty=" + (zegoAudioPreProcess == null));
        if (zegoAudioPreProcess != null) {
            zegoAudioPreProcess.resetMidiConfig();
        }
        accompanyMidiValid = false;
        sentenceVocalRateListener = null;
    }

    @Override
    public void configAudioMode(int mode) {
        AMSLog.tracker(TAG, "peer", "configAudioMode_ZegoPlusPeer", "audioMode:" + mode);
        audioMode = mode;
        // Mode 0 maps to device mode 4, mode 3 to 5, and modes 1 and 4 to 2; other modes change
        // nothing. Role 4 with mode 0 is then overridden to 5, so role must be set before this
        // runs.
        switch (mode) {
            case 0:
                ZegoLiveRoom.setAudioDeviceMode(4);
                break;
            case 3:
                ZegoLiveRoom.setAudioDeviceMode(5);
                break;
            case 4:
            case 1:
                ZegoLiveRoom.setAudioDeviceMode(2);
                break;
        }

        if (mode == 0 && role == 4) {
            ZegoLiveRoom.setAudioDeviceMode(5);
        }
    }

    @Override
    public void startChatRoomPk(String roomId, String token, int type) {
        AMSLog.tracker(TAG, "peer", "startChatRoomPk_ZegoPlusPeer", "pkRoomId:" + roomId);

        // Joins a second room for a chat PK with login role 1, and lowers publishing audio to 32
        // kbps until stopChatRoomPk restores 48 kbps.
        pkChatRoomId = roomId;
        chatRoomPkLoginMultiCallback = new ChatRoomPkLoginMultiCallback();
        zegoLiveRoom.setAudioBitrate(32 * 1000);
        zegoLiveRoom.loginRoom(pkChatRoomId, 1, chatRoomPkLoginMultiCallback);
        addLoginRoomId(pkChatRoomId);

        peerChatPkStateListener.onPkStart(this.roomId, pkChatRoomId);
    }

    @Override
    public String stopChatRoomPk() {
        // Returns the id of the room just left; the field still holds it.
        AMSLog.tracker(TAG, "peer", "stopChatRoomPk_ZegoPlusPeer", "pkRoomId:" + pkChatRoomId);
        zegoLiveRoom.setAudioBitrate(48 * 1000);
        zegoLiveRoom.logoutRoom(pkChatRoomId);
        loginRoomIds.remove(pkChatRoomId);

        peerChatPkStateListener.onPkStop();
        return pkChatRoomId;
    }

    /**
     * Read in enterRoom: a preloaded peer skips the default room configuration.
     */
    @Override
    public void setPreload(boolean preload) {
        this.isPreload = preload;
    }

    @Override
    public boolean isPreload() {
        return this.isPreload;
    }
    @Override
    public LinkedList<Map<Integer, ArrayList<Object>>> getPreloadCallbackCache() {
        return preloadCallbackCache;
    }


    /**
     * 连麦3A模式
     */
    @Override
    public void config3A(int mode) {
        // mode is a scenario value. Modes 1 and 3 both set AEC mode 2 and noise mode 0, and differ
        // only in AGC: on for 1, off for 3. Modes 0, 4 and 6 use AEC mode 0, the configured noise
        // mode or 3, and AGC on. Other modes change nothing. AGC changes still pass the global
        // mask check.
        AMSLog.i(TAG, "config3A:" + mode + " role:" + role + " peer:" + AMS.HashCode(zegoLiveRoom));
        if (zegoLiveRoom != null) {
            int ns_mode = 3;
            switch (mode) {
                case 1: {
                    zegoLiveRoom.setAECMode(2);
                    zegoLiveRoom.setNoiseSuppressMode(0);
                    enableAGC(true);
                }
                break;
                case 3: {
                    zegoLiveRoom.setAECMode(2);
                    zegoLiveRoom.setNoiseSuppressMode(0);
                    enableAGC(false);
                }
                break;
                case 0:
                case 4:
                case 6: {
                    zegoLiveRoom.setAECMode(0);
                    setAudioNSMode(audioNSMode != -99 ? audioNSMode : ns_mode);
                    enableAGC(true);
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * 设置mediaside回调；在对应scenario且为推流角色时创建混流器并重置单流混流配置
     */
    private void setMediaSideInfoAndStreamMixer() {
        AMSLog.i(TAG, "setMediaSideInfoAndStreamMixer scenario:" + scenario + " videoSideEmpty:" + (videoSideInfoHelper == null) + " audioSideEmpty:" + (audioSideInfoHelper == null));
        if (zegoLiveRoom != null) {
            // A new delegate for the current room is installed on every call, replacing any
            // earlier one.
            setMediaSideCallback(roomId,new MediaSideDelegate());
            zegoMediaSideInfo.setMediaSideFlags(true, false, 2, 1, 0);
            int sc = scenario;
            // The mixer exists only for role 0 in scenario 1 or 5. It is created once and then
            // reused, and its callback is attached on every call.
            if ((sc == 1 || sc == 5) && role == 0) {
                if (zegoStreamMixer == null) {
                    zegoStreamMixer = new ZegoStreamMixer();
                }
                if (zegoMixStreamExCallback == null) {
                    zegoMixStreamExCallback = new MyZegoMixStreamExCallback();
                }
                zegoStreamMixer.setMixStreamExCallback(zegoMixStreamExCallback);
                // The keyframe interval goes into the shared config before the first
                // single-streamer mix is sent; resetSingleStreamerMcu then sends that mix.
                setMixStreamKeyframeInterval();
                resetSingleStreamerMcu(null);
            }
        }
    }

    /**
     * 设置推流的音频编码参数及硬编开关
     */
    private void setPublishConfig() {
        // Both the main publish path and the file-video publish path call this. A zero channel
        // count or sample rate keeps the SDK default. Hardware encoding and the capture factory
        // are applied every time.
        AMSLog.tracker(TAG, "peer", "setPublishConfig_ZegoPlusPeer", "audioEncodeChannel:" + audioEncodeChannel + " audioEncodeSamplerate" + audioEncodeSamplerate + " zegoAudioPreProcess:" + AMS.HashCode(zegoAudioPreProcess) + " hwEncoder:" + hwEncoder);
        if (audioEncodeChannel != 0) {
            zegoLiveRoom.setAudioChannelCount(audioEncodeChannel);
        }
        if (audioEncodeSamplerate != 0) {
            ZegoLiveRoom.setConfig("audio_encoder_samplerate=" + audioEncodeSamplerate);
        }
        ZegoLiveRoom.requireHardwareEncoder(hwEncoder);
        setVideoCaptureFactory();
    }


    /**
     * 开启推流
     */
    private boolean startPublishing() {
        // Publishes the local stream on channel 0, using the user id as stream id and title, and
        // carries extra info with id, slot and video flag. Returns true without doing anything
        // when the SDK is absent, so callers treat that as success.
        AMSLog.tracker(TAG, "peer", "startPublishing_ZegoPlusPeer", "audioBitrateBps:" + audioBitrateBps + " enableVideo" + enableVideo + " scenario:" + scenario + " audioPreProcess:" + AMS.HashCode(zegoAudioPreProcess));
        ZegoPublishStreamParams params;
        String extraInfo = genExtraInfo();
        if (zegoLiveRoom != null) {
            if (enableVideo) {
                zegoLiveRoom.enableCamera(true);
            }
            zegoLiveRoom.setZegoLivePublisherCallback(zegoLivePublisherCallback);
            // The general audio bitrate is applied first. Scenarios 3 and 4 then override channel
            // 0 with 48 kbps and 16 kbps.
            if (audioBitrateBps > 0) {
                zegoLiveRoom.setAudioBitrate(audioBitrateBps);
            }
            // Scenarios 3 and 4, and connect mode 5, all publish with latency mode 4.
            if (scenario == 3 || scenario == 4 || connectMode == 5) {
                zegoLiveRoom.setLatencyMode(4);
            }
            params = new ZegoPublishStreamParams();
            params.channelIndex = 0;
            //设置推流的音频码率
            if (scenario == 3) {
                // Scenario 3 also requests network-time synchronisation on this stream;
                // startSongPublishing requests the same for the accompaniment stream.
                params.forceSynchronousNetworkTime = 1;
                zegoLiveRoom.setAudioBitrate(48000, params.channelIndex);
            }
            else if (scenario == 4) {
                zegoLiveRoom.setAudioBitrate(16000, params.channelIndex);
            }
            setPublishConfig();
            params.streamID = userId;
            params.streamTitle = userId;
            params.roomID = roomId;
            params.extraInfo = extraInfo;
            params.publishFlag = 0;
            return zegoLiveRoom.startPublishingWithParams(params);
        } else {
            return true;
        }
    }


    /**
     * 获取推流时附加的extrainfo，包含自己的id、slotIndex、isVideo信息
     */
    private String genExtraInfo() {
        // Extra info for this peer's own stream, from the current slot and video flag.
        return genExtraInfo(userId, slotIndex, enableVideo);
    }

    /**
     * Serialises id, slot and video flag; for example, u1, 3 and true give a JSON object with
     * those three fields. Any exception is printed and an empty string returned.
     */
    private String genExtraInfo(String id, int slotIndex, boolean enableVideo) {
        String extraInfo = "";
        try {
            JSONExtObject jsonObj = new JSONExtObject();
            jsonObj.put("id", id);
            jsonObj.put("slotIndex", slotIndex);
            jsonObj.put("isVideo", enableVideo);
            extraInfo = jsonObj.toString();
            AMSLog.tracker(TAG, "peer", "genExtraInfo_ZegoPlusPeer", "extraInfo=" + extraInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extraInfo;
    }


    /**
     * Applies the encode size, bitrate and fps to the given channel; both channels use the same
     * stream fields. Channel 0 alone also gets the traffic-control floor, for example 800,000 bps
     * at 40 percent gives 320,000, and in connect mode 5 a minimum of 8 fps.
     */
    private void setVideoEncodeConfig(int index) {
        AMSLog.tracker(TAG, "peer", "setVideoEncodeConfig_ZegoPlusPeer", "channelIndex:" + index + " vkbps:" + streamVideoBitrateBps / 1000 + " width:" + streamWidth + " height:" + streamHeight + " fps:" + videoFrameRate);
        ZegoAvConfig videoConfig = new ZegoAvConfig(2);
        videoConfig.setVideoBitrate(streamVideoBitrateBps);
        videoConfig.setVideoEncodeResolution(streamWidth, streamHeight);
        videoConfig.setVideoFPS(videoFrameRate);
        zegoLiveRoom.setAVConfig(videoConfig, index);
        if (index == 0) {
            zegoLiveRoom.setMinVideoBitrateForTrafficControl(streamVideoBitrateBps * bitrateMinPercent / 100, 1);
            //设置主播降帧的最低fps为8
            if (connectMode == 5) {
                zegoLiveRoom.setMinVideoFpsForTrafficControl(8, 0);
            }
        }
    }


    /**
     * 重置单流主播的混流配置
     */
    private void resetSingleStreamerMcu(String auxStreamerId) {
        // Builds and sends the mix for the streamer whose stream id equals roomId, optionally with
        // one extra full-frame stream. Transcode mode 1 skips mixing entirely.
        if (streamerStreamEngineParameter.transcodeMode == 1) {
            return;
        }
        AMSLog.tracker(TAG, "peer", "resetSingleStreamerMcu_ZegoPlusPeer", "auxStreamerId:" + auxStreamerId + " enableVideoPartMixStream:" + enableVideoPartMixStream + " mixerIsEmpty:" + (zegoStreamMixer == null));
        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        zegoMixStreamConfig.outputFps = videoFrameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        zegoMixStreamConfig.outputBackgroundImage = "";
        zegoMixStreamConfig.outputHeight = mixHeight;
        zegoMixStreamConfig.outputWidth = mixWidth;
        zegoMixStreamConfig.singleStreamPassThrough = true;
        zegoMixStreamConfig.withSoundLevel = (scenario == 5);
        // Window rects are laid out on a 352x640 grid, or on grids 544 or 720 wide for scenario 5
        // slots 600–605, 900–908 and 1200–1211, and scaled to the mix size. A 720-wide mix on the
        // 352 grid scales by about 2.045.
        float gridHorizontalRatio = mixWidth / 352.0f;
        float gridVerticalRatio = mixHeight / 640.0f;
        if (scenario == 5 && (slotIndex >= 900 && slotIndex <= 908
                || (slotIndex >= 600 && slotIndex <= 605))) {
            gridHorizontalRatio = mixWidth / 544.0f;
            gridVerticalRatio = mixHeight / StreamWindowManager.getMcuGridHeight(enableVideoPartMixStream);
        } else if (scenario == 5 && slotIndex >= 1200 && slotIndex <= 1211) {
            gridHorizontalRatio = mixWidth / 720.0f;
            gridVerticalRatio = mixHeight / StreamWindowManager.getMcuGrid12Height(enableVideoPartMixStream);
        }
        JSONExtObject jsonObject = new JSONExtObject();
        JSONArray inputArray = new JSONArray();
        ArrayList<ZegoMixStreamInfo> inputStreamList = new ArrayList<ZegoMixStreamInfo>();
        jsonObject.put("channels", zegoMixStreamConfig.channels);
        jsonObject.put("outputBitrate", zegoMixStreamConfig.outputBitrate);
        jsonObject.put("outputFps", zegoMixStreamConfig.outputFps);
        jsonObject.put("outputAudioBitrate", zegoMixStreamConfig.outputAudioBitrate);
        jsonObject.put("outputBackgroundImage", zegoMixStreamConfig.outputBackgroundImage);
        jsonObject.put("outputHeight", zegoMixStreamConfig.outputHeight);
        jsonObject.put("outputWidth", zegoMixStreamConfig.outputWidth);
        jsonObject.put("pushURL", pushURL);
        jsonObject.put("cncPushURL", cncPushURL);
        jsonObject.put("withSoundLevel", zegoMixStreamConfig.withSoundLevel);
        jsonObject.put("enableVideoPartMixStream", enableVideoPartMixStream);
        jsonObject.put("forceRtn", forceRtn);
        jsonObject.put("keyframeInterval", keyframeInterval);
        //setInputList
        ZegoMixStreamInfo info = new ZegoMixStreamInfo();
        info.streamID = roomId;
        info.contentControl = 0;
        // In scenario 5 the streamer occupies its grid cell; otherwise it fills the whole output.
        if (scenario == 5) {
            StreamWindowManager.CRect windowRect = StreamWindowManager.getStreamRectByIndex(slotIndex, enableVideoPartMixStream);
            info.left = (int) (windowRect.left * gridHorizontalRatio);
            info.top = (int) (windowRect.top * gridVerticalRatio);
            info.right = (int) ((windowRect.left + windowRect.width) * gridHorizontalRatio);
            info.bottom = (int) ((windowRect.top + windowRect.height) * gridVerticalRatio);
        } else {
            info.left = 0;
            info.right = mixWidth;
            info.top = 0;
            info.bottom = mixHeight;
        }
        // Sound levels from the mix carry the slot index, so they can be matched to windows.
        info.soundLevelID = slotIndex;
        inputStreamList.add(info);

        // An aux stream, such as the published video file, is added full frame after the streamer.
        if (!TextUtils.isEmpty(auxStreamerId)) {
            ZegoMixStreamInfo assistInfo = new ZegoMixStreamInfo();
            assistInfo.streamID = auxStreamerId;
            assistInfo.contentControl = 0;
            assistInfo.left = 0;
            assistInfo.right = mixWidth;
            assistInfo.top = 0;
            assistInfo.bottom = mixHeight;
            inputStreamList.add(assistInfo);
        }
        // The logged input list describes only the streamer, not an aux stream.
        JSONExtObject jsonInfo = new JSONExtObject();
        jsonInfo.put("userId", info.streamID);
        jsonInfo.put("slotIndex", slotIndex);
        jsonInfo.put("isVideo", enableVideo);
        jsonInfo.put("left", info.left);
        jsonInfo.put("top", info.top);
        jsonInfo.put("width", info.right - info.left);
        jsonInfo.put("height", info.bottom - info.top);
        inputArray.put(jsonInfo);
        //创建混流userData
        JSONExtObject seiJson = new JSONExtObject();
        JSONArray dimensionArray = new JSONArray();
        dimensionArray.put(mixWidth);
        dimensionArray.put(mixHeight);
        seiJson.put("dimension", dimensionArray);
        // scenario is 1 unless the scenario 5 branch below replaces it with 5.
        seiJson.put("scenario", 1);
        if (scenario == 5) {
            seiJson.put("scenario", 5);
            JSONArray marginArray = new JSONArray();
            try {
                if (slotIndex >= 900 && slotIndex <= 908
                        || (slotIndex >= 600 && slotIndex <= 605)) {
                    // The margin is the grid top ratio rounded to three decimals; for example,
                    // 0.12345 becomes 0.123.
                    marginArray.put(Math.round(StreamWindowManager.MCU_GRID_TOP_RATIO * 1000.0f) / 1000.0);
                } else if (slotIndex >= 1200 && slotIndex <= 1211) {
                    marginArray.put(Math.round(StreamWindowManager.MCU_GRID_12_TOP_RATIO * 1000.0f) / 1000.0);
                }
                seiJson.put("margin", marginArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONExtObject scopeJson = new JSONExtObject();
            scopeJson.put("left", 0);
            // The 6- and 9-cell grids use a square scope as wide as the mix. The 12-cell grid uses
            // three quarters of the width with integer division, so 720 gives 540. The scope
            // starts at 0 in part-mix mode, and at the scaled grid top otherwise.
            if (slotIndex >= 900 && slotIndex <= 908
                    || (slotIndex >= 600 && slotIndex <= 605)) {
                scopeJson.put("width", mixWidth);
                scopeJson.put("height", mixWidth);
                scopeJson.put("top", enableVideoPartMixStream ? 0 : (int) (StreamWindowManager.MCU_GRID_TOP * gridVerticalRatio));
            } else if (slotIndex >= 1200 && slotIndex <= 1211) {
                scopeJson.put("width", mixWidth);
                scopeJson.put("height", (mixWidth / 4 * 3));
                scopeJson.put("top", enableVideoPartMixStream ? 0 : (int) (StreamWindowManager.MCU_GRID_12_TOP * gridVerticalRatio));
            }
            seiJson.put("streamScope", scopeJson);
            // Only the first slot of each grid (900, 600 or 1200) sets a preset background,
            // choosing the part-mix image when enableVideoPartMixStream is on. Other slots keep
            // the empty background set above.
            if (slotIndex == 900) {
                zegoMixStreamConfig.outputBackgroundImage = enableVideoPartMixStream ? "preset-id://YOUR_APP_ID_live_GRID_9_544.png" : "preset-id://YOUR_APP_ID_live_GRID_9_544_BACKGROUND_IMAGE_URL_v2.png";
            } else if (slotIndex == 600) {
                zegoMixStreamConfig.outputBackgroundImage = enableVideoPartMixStream ? "preset-id://YOUR_APP_ID_live_GRID_6_544.png" : "preset-id://YOUR_APP_ID_live_GRID_6_544_BACKGROUND_IMAGE_URL_v2.png";
            } else if (slotIndex == 1200) {
                zegoMixStreamConfig.outputBackgroundImage = enableVideoPartMixStream ? "preset-id://YOUR_APP_ID_live_GRID_12_720.png" : "preset-id://YOUR_APP_ID_live_GRID_12_720_BACKGROUND_IMAGE_URL_v2.png";
            }
        } else {
            JSONExtObject scopeJson = new JSONExtObject();
            scopeJson.put("top", 0);
            scopeJson.put("left", 0);
            scopeJson.put("width", 0);
            scopeJson.put("height", 0);
            seiJson.put("streamScope", scopeJson);
        }
        // Viewers receive one slot entry for the streamer, from genSingleStreamerSlotInfo.
        JSONArray slotJsonList = new JSONArray();
        slotJsonList.put(genSingleStreamerSlotInfo(info));
        seiJson.put("slotList", slotJsonList);
        byte[] bysListUserData = seiJson.toString().getBytes();
        ByteBuffer bb1 = ByteBuffer.allocateDirect(bysListUserData.length);
        bb1.put(bysListUserData).flip();
        zegoMixStreamConfig.userData = bb1;
        zegoMixStreamConfig.lenOfUserData = bb1.limit();
        AMSLog.tracker(TAG, "peer", "resetSingleStreamerMcu_userData_ZegoPlusPeer", "data:" + seiJson + " length:" + bysListUserData.length);
        jsonObject.put("input", inputArray);
        AMSLog.tracker(TAG, "peer", "resetSingleStreamerMcu_ZegoPlusPeer", "info=" + jsonObject.toString());
        ZegoMixStreamInfo[] inputList = new ZegoMixStreamInfo[inputStreamList.size()];
        zegoMixStreamConfig.inputStreamList = inputStreamList.toArray(inputList);
        //setOutputList
        ArrayList<ZegoMixStreamOutput> outputList = new ArrayList<ZegoMixStreamOutput>();
        // Outputs follow the same order as the game mix: mixedStreamId when rtn or forceRtn is
        // set, each RTN entry with an optional zgPRI query, pushURL, then cncPushURL if it is set.
        if (streamerStreamEngineParameter.rtn || forceRtn) {
            ZegoMixStreamOutput output = new ZegoMixStreamOutput();
            output.isUrl = false;
            output.target = mixedStreamId;
            outputList.add(output);
        }
        String mixStreamId;
        if (rtnPublishInfoList != null) {
            for (int i = 0; i < rtnPublishInfoList.size(); i++) {
                if (rtnPublishInfoList.get(i) != null) {
                    RtnPublishInfo rtnPublish = rtnPublishInfoList.get(i);
                    ZegoMixStreamOutput outputL3 = new ZegoMixStreamOutput();
                    outputL3.isUrl = false;
                    mixStreamId = TextUtils.isEmpty(rtnPublish.zgPRI) ? rtnPublish.mixStreamId : (rtnPublish.mixStreamId + "?zgPRI=" + rtnPublish.zgPRI);
                    outputL3.target = mixStreamId;
                    outputList.add(outputL3);
                    AMSLog.tracker(TAG, "peer", "resetSingleStreamerMcu_ZegoPlusPeer", "outputL3Target=" + mixStreamId);
                } else {
                    AMSLog.tracker(TAG, "peer", "resetSingleStreamerMcu_ZegoPlusPeer", "rtnPublishInfoList.get(" + i + ")=null");
                }
            }
        }
        ZegoMixStreamOutput outputPush = new ZegoMixStreamOutput();
        outputPush.isUrl = true;
        outputPush.target = pushURL;
        outputList.add(outputPush);
        if (!TextUtils.isEmpty(cncPushURL)) {
            outputPush = new ZegoMixStreamOutput();
            outputPush.isUrl = true;
            outputPush.target = cncPushURL;
            outputList.add(outputPush);
        }

        ZegoMixStreamOutput[] outputLst = new ZegoMixStreamOutput[outputList.size()];
        for (int k = 0; k < outputList.size(); k++) {
            outputLst[k] = outputList.get(k);
        }
        zegoMixStreamConfig.outputList = outputLst;
        // A streamer input is always added, so only a missing mixer skips the call here.
        if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0 && zegoStreamMixer != null) {
            int ret = zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
            AMSLog.tracker(TAG, "peer", "resetSingleStreamerMcu_ZegoPlusPeer", "mixStreamEx=" + ret + " mixedStreamId=" + mixedStreamId);
        }
    }

    /**
     * Slot entry for viewers: uid plus [top, left, width, height, video flag, slot]. The flag and
     * slot come from this peer's fields, not from the input. A full 720x1280 input gives [0, 0,
     * 720, 1280, 1, slot] when video is on.
     */
    private JSONExtObject genSingleStreamerSlotInfo(ZegoMixStreamInfo zegoMixStreamInfo) {
        JSONExtObject seiObject = new JSONExtObject();
        seiObject.put("uid", zegoMixStreamInfo.streamID);
        JSONArray slotArray = new JSONArray();
        slotArray.put(zegoMixStreamInfo.top);
        slotArray.put(zegoMixStreamInfo.left);
        slotArray.put(zegoMixStreamInfo.right - zegoMixStreamInfo.left);
        slotArray.put(zegoMixStreamInfo.bottom - zegoMixStreamInfo.top);
        slotArray.put(enableVideo ? 1 : 0);
        slotArray.put(slotIndex);
        seiObject.put("slot", slotArray);
        return seiObject;
    }

    /**
     * Same shape for a game input, with the video flag fixed at 1 and slot 2000, the slot the game
     * mix logs for its game input.
     */
    private JSONExtObject genGameStreamerSlotInfo(ZegoMixStreamInfo zegoMixStreamInfo) {
        JSONExtObject seiObject = new JSONExtObject();
        seiObject.put("uid", zegoMixStreamInfo.streamID);
        JSONArray slotArray = new JSONArray();
        slotArray.put(zegoMixStreamInfo.top);
        slotArray.put(zegoMixStreamInfo.left);
        slotArray.put(zegoMixStreamInfo.right - zegoMixStreamInfo.left);
        slotArray.put(zegoMixStreamInfo.bottom - zegoMixStreamInfo.top);
        slotArray.put(1);
        slotArray.put(2000);
        seiObject.put("slot", slotArray);
        return seiObject;
    }

    /**
     * Builds the mix-stream configuration: the layout of each input stream,
     * the background and output settings, the user data payload, and the list
     * of output targets.
     */
    private void configMixStream() {
        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        zegoMixStreamConfig.outputFps = videoFrameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        zegoMixStreamConfig.outputBackgroundImage = "";
        // Sound levels are requested when the layout holds more than one streamer, or in scenario
        // 5.
        zegoMixStreamConfig.withSoundLevel = streamerInfoList.size() > 1 || scenario == 5;
        int dividerW = 352;
        int dividerH = 640;
        int mixWidth = this.mixWidth;
        int mixHeight = this.mixHeight;
        int mixVideoBitrate = mixVideoBitrateBps;
        float ratioW = mixWidth / (float) dividerW;
        float ratioH = mixHeight / (float) dividerH;
        // scenario 5: MCU grid layouts
        if (scenario == 5) {
            // Grid slots switch the base width to 544 or 720 and scale height against the grid
            // height from StreamWindowManager, which depends on part-mix mode.
            if (slotIndex >= 900 && slotIndex <= 908 || (slotIndex >= 600 && slotIndex <= 605)) {
                dividerW = 544;
                ratioW = mixWidth / (float) dividerW;
                float mcuGridHeight = StreamWindowManager.getMcuGridHeight(enableVideoPartMixStream);
                ratioH = this.mixHeight / mcuGridHeight;
            } else if (slotIndex >= 1200 && slotIndex <= 1211) {
                dividerW = 720;
                ratioW = mixWidth / (float) dividerW;
                float mcuGridHeight = StreamWindowManager.getMcuGrid12Height(enableVideoPartMixStream);
                ratioH = this.mixHeight / mcuGridHeight;
            }
        }
        JSONExtObject configObj = new JSONExtObject();
        JSONArray inputs = new JSONArray();
        ArrayList<ZegoMixStreamInfo> mixStreamInfoList = new ArrayList<>();
        JSONExtObject UD_JSONObj = new JSONExtObject();
        JSONArray slot = new JSONArray();
        ZegoMixStreamInfo audiencePusherInfo = new ZegoMixStreamInfo();
        // Scenario 1 starts with a full-frame input for the stream whose id equals roomId; an
        // owner entry in slot 10 later removes it again.
        if (scenario == 1) {
            audiencePusherInfo.streamID = roomId;
            audiencePusherInfo.contentControl = 0;
            audiencePusherInfo.left = 0;
            audiencePusherInfo.right = mixWidth;
            audiencePusherInfo.top = 0;
            audiencePusherInfo.bottom = mixHeight;
            audiencePusherInfo.soundLevelID = slotIndex;
            mixStreamInfoList.add(audiencePusherInfo);
        }
        boolean isSplitConnect = false;
        int splitHeight = 0;
        boolean isSoleLayoutSlot = false;
        // The owner entry, whose userId equals roomId, in slot -1 contributes only a slot entry
        // for the full-frame input and is not added again. Other owner slots set backgrounds and
        // then fall through to be added like any other streamer.
        for (StreamerInfo streamerInfo : streamerInfoList) {
            String streamId = streamerInfo.userId;
            if (streamId.equals(roomId)) {
                if (streamerInfo.slotIndex == -1) {
                    slot.put(genSingleStreamerSlotInfo(audiencePusherInfo));
                    continue;
                } else if (streamerInfo.slotIndex == 10) {
                    // Removes the first input whose id ends with roomId, here the full-frame owner
                    // input. The loop breaks right after the removal, so the for-each loop never
                    // resumes on the modified list.
                    for (ZegoMixStreamInfo zegoMixStreamInfo : mixStreamInfoList) {
                        if (zegoMixStreamInfo.streamID.endsWith(roomId)) {
                            mixStreamInfoList.remove(zegoMixStreamInfo);
                            break;
                        }
                    }
                    zegoMixStreamConfig.outputBackgroundImage = enableVideoPartMixStream ? "preset-id://APP_ID_live_split_screen_connect_bg_v2.png" : "preset-id://APP_ID_20200814_1.png";
                } else if (streamerInfo.slotIndex == 900) {
                    final String URL_GRID_9_GENERAL = enableVideoPartMixStream ? "preset-id://APP_ID_live_GRID_9_544.png" : "preset-id://APP_ID_live_GRID_9_544_BACKGROUND_IMAGE_URL_v2.png";
                    zegoMixStreamConfig.outputBackgroundImage = URL_GRID_9_GENERAL;
                } else if (streamerInfo.slotIndex == 600) {
                    final String URL_GRID_6_GENERAL = enableVideoPartMixStream ? "preset-id://APP_ID_live_GRID_6_544.png" : "preset-id://APP_ID_live_GRID_6_544_BACKGROUND_IMAGE_URL_v2.png";
                    zegoMixStreamConfig.outputBackgroundImage = URL_GRID_6_GENERAL;
                } else if (streamerInfo.slotIndex == 1200) {
                    final String URL_GRID_12_GENERAL = enableVideoPartMixStream ? "preset-id://APP_ID_live_GRID_12_720.png" : "preset-id://APP_ID_live_GRID_12_720_BACKGROUND_IMAGE_URL_v2.png";
                    zegoMixStreamConfig.outputBackgroundImage = URL_GRID_12_GENERAL;
                }
            }
            ZegoMixStreamInfo tempMixStreamInfo = new ZegoMixStreamInfo();
            tempMixStreamInfo.streamID = streamerInfo.userId;
            tempMixStreamInfo.contentControl = 0;
            // These flags are reassigned for each streamer, so after the loop they describe the
            // last streamer processed.
            isSplitConnect = streamerInfo.slotIndex == 11 || streamerInfo.slotIndex == 10;
            isSoleLayoutSlot = streamerInfo.slotIndex == 0 || streamerInfo.slotIndex == 1;
            // Split connect in part-mix mode switches to a 720x1280 canvas: ratioW is 720/352 ≈
            // 2.045, ratioH is 2, and the base bitrate is 1,700,000 bps.
            if (enableVideoPartMixStream && isSplitConnect) {
                mixWidth = dividerW = 720;
                ratioW = dividerW / (float) 352;
                mixHeight = 1280;
                ratioH = mixHeight / (float) 640;
                mixVideoBitrate = 1700000;
            }
            // Video streamers get their scaled window. Audio-only streamers get a 1x1 input at the
            // origin, so their audio is still mixed.
            if (streamerInfo.isVideo) {
                StreamWindowManager.CRect crect = StreamWindowManager.getStreamRectByIndex(streamerInfo.slotIndex, enableVideoPartMixStream);
                tempMixStreamInfo.left = (int) (ratioW * crect.left);
                tempMixStreamInfo.top = (int) (ratioH * crect.top);
                tempMixStreamInfo.right = (int) (ratioW * (crect.left + crect.width));
                // In part-mix split mode the bottom is the width divided by about 1.391; a width
                // of 720 gives 517.
                tempMixStreamInfo.bottom = (int) ((enableVideoPartMixStream && isSplitConnect) ? (mixWidth / 1.3913043478260869f):(ratioH * (crect.top + crect.height)));
                if (isSplitConnect) {
                    splitHeight = tempMixStreamInfo.bottom - tempMixStreamInfo.top;
                }
            } else {
                tempMixStreamInfo.left = 0;
                tempMixStreamInfo.top = 0;
                tempMixStreamInfo.right = 1;
                tempMixStreamInfo.bottom = 1;
            }
            // The streamer's slot doubles as its sound level id, so levels reported by the mix map
            // to slots.
            tempMixStreamInfo.soundLevelID = streamerInfo.slotIndex;
            mixStreamInfoList.add(tempMixStreamInfo);
            JSONExtObject input = new JSONExtObject();
            input.put("userId", tempMixStreamInfo.streamID);
            input.put("left", tempMixStreamInfo.left);
            input.put("top", tempMixStreamInfo.top);
            input.put("width", tempMixStreamInfo.right - tempMixStreamInfo.left);
            input.put("height", tempMixStreamInfo.bottom - tempMixStreamInfo.top);
            input.put("isVideo", streamerInfo.isVideo);
            input.put("slotIndex", streamerInfo.slotIndex);
            inputs.put(input);
            JSONExtObject linkData = new JSONExtObject();
            linkData.put("uid", tempMixStreamInfo.streamID);
            JSONArray slotScope = new JSONArray();
            slotScope.put(tempMixStreamInfo.top);
            slotScope.put(tempMixStreamInfo.left);
            slotScope.put(tempMixStreamInfo.right - tempMixStreamInfo.left);
            slotScope.put(tempMixStreamInfo.bottom - tempMixStreamInfo.top);
            slotScope.put(streamerInfo.isVideo ? 1 : 0);
            slotScope.put(streamerInfo.slotIndex);
            linkData.put("slot", slotScope);
            slot.put(linkData);
        }
        // Part-mix split output is 720 wide and splitHeight tall, at 60 percent of the base
        // bitrate, which gives 1,020,000 bps. Otherwise the mix size and bitrate, possibly
        // grid-adjusted, apply.
        int zegoMixStreamConfigOutputHeight = (enableVideoPartMixStream && isSplitConnect) ? splitHeight : mixHeight;
        int zegoMixStreamConfigOutputWidth = mixWidth;
        int mixVideoBitrateBps = (enableVideoPartMixStream && isSplitConnect) ? ((int) (mixVideoBitrate * 0.6f)) : mixVideoBitrate;
        zegoMixStreamConfig.outputHeight = zegoMixStreamConfigOutputHeight;
        zegoMixStreamConfig.outputWidth = zegoMixStreamConfigOutputWidth;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        configObj.put("channels", zegoMixStreamConfig.channels);
        configObj.put("outputBitrate", zegoMixStreamConfig.outputBitrate);
        configObj.put("outputFps", zegoMixStreamConfig.outputFps);
        configObj.put("outputAudioBitrate", zegoMixStreamConfig.outputAudioBitrate);
        configObj.put("outputBackgroundImage", zegoMixStreamConfig.outputBackgroundImage);
        configObj.put("outputHeight", zegoMixStreamConfig.outputHeight);
        configObj.put("outputWidth", zegoMixStreamConfig.outputWidth);
        configObj.put("pushURL", pushURL);
        configObj.put("cncPushURL", cncPushURL);
        configObj.put("withSoundLevel", zegoMixStreamConfig.withSoundLevel);
        configObj.put("enableVideoPartMixStream", enableVideoPartMixStream);
        configObj.put("isSplitConnect", isSplitConnect);
        configObj.put("forceRtn", forceRtn);
        configObj.put("keyframeInterval", keyframeInterval);
        JSONArray dimensions = new JSONArray();
        dimensions.put(zegoMixStreamConfig.outputWidth);
        dimensions.put(zegoMixStreamConfig.outputHeight);
        UD_JSONObj.put("dimension", dimensions);
        // In scenario 1 the userData scenario is 4 for split connect, 3 when the last streamer was
        // in slot 0 or 1, and 1 otherwise. Scenario 5 writes 5, and other scenarios write no
        // scenario key.
        if (scenario == 1) {
            if (isSplitConnect) {
                UD_JSONObj.put("scenario", 4);
            } else if (isSoleLayoutSlot) {
                UD_JSONObj.put("scenario", 3);
            } else {
                UD_JSONObj.put("scenario", 1);
            }
        } else if (scenario == 5) {
            UD_JSONObj.put("scenario", 5);
        }
        // slotList is added only when it has at least one entry.
        if (slot.length() > 0) {
            UD_JSONObj.put("slotList", slot);
        }
        JSONExtObject streamScope = new JSONExtObject();
        // Scenario 5 follows the same scope and margin rules as resetSingleStreamerMcu, with
        // ratioH in place of the grid vertical ratio. Split part-mix uses the whole output as
        // scope with margin 0.148, from Math.round(148.4375) / 1000. Every other case sends a zero
        // scope.
        if (scenario == 5) {
            JSONArray margin = new JSONArray();
            try {
                if (slotIndex >= 900 && slotIndex <= 908 || (slotIndex >= 600 && slotIndex <= 605)) {
                    margin.put(Math.round(StreamWindowManager.MCU_GRID_TOP_RATIO * 1000) / 1000.0);
                } else if (slotIndex >= 1200 && slotIndex <= 1211) {
                    margin.put(Math.round(StreamWindowManager.MCU_GRID_12_TOP_RATIO * 1000) / 1000.0);
                }
                UD_JSONObj.put("margin", margin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            streamScope.put("left", 0);
            if (slotIndex >= 900 && slotIndex <= 908 || (slotIndex >= 600 && slotIndex <= 605)) {
                streamScope.put("width", mixWidth);
                streamScope.put("height", mixWidth);
                streamScope.put("top", enableVideoPartMixStream ? 0 : (int) (StreamWindowManager.MCU_GRID_TOP * ratioH));
            } else if (slotIndex >= 1200 && slotIndex <= 1211) {
                streamScope.put("width", mixWidth);
                streamScope.put("height", mixWidth / 4 * 3);
                streamScope.put("top", enableVideoPartMixStream ? 0 : (int) (StreamWindowManager.MCU_GRID_12_TOP * ratioH));
            }
        } else if (scenario == 1 && enableVideoPartMixStream && isSplitConnect) {
            streamScope.put("top", 0);
            streamScope.put("left", 0);
            streamScope.put("width", zegoMixStreamConfig.outputWidth);
            streamScope.put("height", zegoMixStreamConfig.outputHeight);


            JSONArray margin = new JSONArray();
            double transparentHeight = Math.round(148.4375F) / 1000.0;
            try {
                margin.put(transparentHeight);
                UD_JSONObj.put("margin", margin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            streamScope.put("top", 0);
            streamScope.put("left", 0);
            streamScope.put("width", 0);
            streamScope.put("height", 0);
        }
        UD_JSONObj.put("streamScope", streamScope);
        byte[] userData = UD_JSONObj.toString().getBytes();
        ByteBuffer byteBufferUserData = ByteBuffer.allocateDirect(userData.length);
        byteBufferUserData.put(userData).flip();
        zegoMixStreamConfig.userData = byteBufferUserData;
        zegoMixStreamConfig.lenOfUserData = byteBufferUserData.limit();
        AMSLog.tracker(TAG, "peer", "configMixStream_userData_ZegoPlusPeer", "data=" + UD_JSONObj + " length:" + userData.length);
        configObj.put("input", inputs);
        AMSLog.tracker(TAG, "peer", "configMixStream_ZegoPlusPeer", "info=" + configObj.toString());
        zegoMixStreamConfig.inputStreamList = mixStreamInfoList.toArray(new ZegoMixStreamInfo[0]);
        ZegoMixStreamOutput zegoMixStreamOutput = new ZegoMixStreamOutput();
        zegoMixStreamOutput.isUrl = false;
        zegoMixStreamOutput.target = mixedStreamId;
        ArrayList<ZegoMixStreamOutput> zegoMixStreamOutputList = new ArrayList<>();
        if (streamerStreamEngineParameter.rtn || forceRtn) {
            zegoMixStreamOutputList.add(zegoMixStreamOutput);
        }
        // RTN outputs here use each non-null entry's mixStreamId as it is.
        if (rtnPublishInfoList != null) {
            for (int i = 0; i < rtnPublishInfoList.size(); i++) {
                if (rtnPublishInfoList.get(i) != null) {
                    ZegoMixStreamOutput zegoMixStreamOutput1 = new ZegoMixStreamOutput();
                    zegoMixStreamOutput1.isUrl = false;
                    zegoMixStreamOutput1.target = rtnPublishInfoList.get(i).mixStreamId;
                    zegoMixStreamOutputList.add(zegoMixStreamOutput1);
                } else {
                    AMSLog.tracker(TAG, "peer", "configMixStream_ZegoPlusPeer", "rtnPublishInfoList.get(" + i + ")=null");
                }
            }
        }
        ZegoMixStreamOutput zegoMixStreamOutputPushURL = new ZegoMixStreamOutput();
        zegoMixStreamOutputPushURL.isUrl = true;
        zegoMixStreamOutputPushURL.target = pushURL;
        zegoMixStreamOutputList.add(zegoMixStreamOutputPushURL);

        if (!TextUtils.isEmpty(cncPushURL)) {
            ZegoMixStreamOutput zegoMixStreamOutputCNCPushURL = new ZegoMixStreamOutput();
            zegoMixStreamOutputCNCPushURL.isUrl = true;
            zegoMixStreamOutputCNCPushURL.target = cncPushURL;
            zegoMixStreamOutputList.add(zegoMixStreamOutputCNCPushURL);
        }
        ZegoMixStreamOutput[] finalZegoMixStreamOutputList = new ZegoMixStreamOutput[zegoMixStreamOutputList.size()];
        for (int i = 0; i < zegoMixStreamOutputList.size(); i++) {
            finalZegoMixStreamOutputList[i] = zegoMixStreamOutputList.get(i);
        }
        // Only builds the config; the callers decide whether to send it.
        zegoMixStreamConfig.outputList = finalZegoMixStreamOutputList;
    }



    /**
     * Builds, without sending, the PK layout on a 352x640 grid with the PK background. In part-mix
     * mode the canvas is 720x1280, every input's bottom and the output height are 517 (720 /
     * 1.3913044), and the bitrate is 60 percent of 1,700,000. Each streamer's mute flag sets
     * volume 0 or 100.
     */
    private void configPkMixStream() {

        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        zegoMixStreamConfig.outputFps = videoFrameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        zegoMixStreamConfig.outputBackgroundImage = "preset-id://YOUR_APP_ID_20200610_1.jpg";


        JSONExtObject jsonExtObject = new JSONExtObject();
        JSONArray inputArray = new JSONArray();


        int tempWidth = mixWidth;
        int tempHeight = mixHeight;
        int tempVideoBitrateBps = mixVideoBitrateBps;
        if(enableVideoPartMixStream){
            // The chained assignment leaves width 720 and height 1280.
            tempWidth = tempHeight = 720;
            tempHeight = 1280;
            tempVideoBitrateBps = 1700000;
        }

        float widthFactor = tempWidth / 352f;
        float heightFactor = tempHeight / 640f;


        ArrayList<ZegoMixStreamInfo> inputLists = new ArrayList<>();


        JSONExtObject finalparam = new JSONExtObject();
        JSONArray slotList = new JSONArray();

        int endHeight = tempHeight;

        if(enableVideoPartMixStream){
            //余数丢弃
            endHeight = (int) (tempWidth / 1.3913044f);
        }

        for (StreamerInfo streamerInfo:streamerInfoList){

            ZegoMixStreamInfo zegoMixStreamInfo = new ZegoMixStreamInfo();

            zegoMixStreamInfo.streamID = streamerInfo.userId;
            zegoMixStreamInfo.contentControl = 0;

            // PK rects come from a table separate from the regular layout, selected by slot and
            // part-mix mode.
            StreamWindowManager.CRect rect = StreamWindowManager.getPkStreamRectByIndex(streamerInfo.slotIndex,enableVideoPartMixStream);

            zegoMixStreamInfo.left = (int) (rect.left * widthFactor);
            zegoMixStreamInfo.top = (int) (rect.top * heightFactor);
            zegoMixStreamInfo.right = (int) ((rect.left + rect.width) * widthFactor);
            zegoMixStreamInfo.bottom =  enableVideoPartMixStream?endHeight:(int) ((rect.top + rect.height) * heightFactor);
            zegoMixStreamInfo.volume = streamerInfo.mute ? 0 : 100;

            inputLists.add(zegoMixStreamInfo);


            JSONExtObject jsonExtObject2 = new JSONExtObject();
            jsonExtObject2.put("streamID", zegoMixStreamInfo.streamID);
            jsonExtObject2.put("isVideo", streamerInfo.isVideo);
            jsonExtObject2.put("left", zegoMixStreamInfo.left);
            jsonExtObject2.put("top", zegoMixStreamInfo.top);
            jsonExtObject2.put("right", zegoMixStreamInfo.right);
            jsonExtObject2.put("bottom", zegoMixStreamInfo.bottom);
            jsonExtObject2.put("volume", zegoMixStreamInfo.volume);

            inputArray.put(jsonExtObject2);




            JSONExtObject slotItem = new JSONExtObject();
            slotItem.put("uid",zegoMixStreamInfo.streamID);


            JSONArray slotArray = new JSONArray();
            slotArray.put(zegoMixStreamInfo.top);
            slotArray.put(zegoMixStreamInfo.left);
            slotArray.put( (zegoMixStreamInfo.right - zegoMixStreamInfo.left));
            slotArray.put( (zegoMixStreamInfo.bottom - zegoMixStreamInfo.top));
            slotArray.put(streamerInfo.isVideo?1:0);
            slotArray.put(streamerInfo.slotIndex);

            slotItem.put("slot",slotArray);

            slotList.put(slotItem);
        }

        zegoMixStreamConfig.outputHeight = enableVideoPartMixStream?endHeight:tempHeight;
        zegoMixStreamConfig.outputWidth = tempWidth;

        zegoMixStreamConfig.outputBitrate = enableVideoPartMixStream?(int)(tempVideoBitrateBps*0.6f):tempVideoBitrateBps;

        jsonExtObject.put("channels",zegoMixStreamConfig.channels);
        jsonExtObject.put("outputBitrate",zegoMixStreamConfig.outputBitrate);
        jsonExtObject.put("outputFps",zegoMixStreamConfig.outputFps);
        jsonExtObject.put("outputAudioBitrate",zegoMixStreamConfig.outputAudioBitrate);
        jsonExtObject.put("outputBackgroundImage",zegoMixStreamConfig.outputBackgroundImage);
        jsonExtObject.put("outputHeight",zegoMixStreamConfig.outputHeight);
        jsonExtObject.put("outputWidth",zegoMixStreamConfig.outputWidth);

        jsonExtObject.put("pushURL",pushURL);
        jsonExtObject.put("cncPushURL",cncPushURL);
        jsonExtObject.put("enableVideoPartMixStream",enableVideoPartMixStream);
        jsonExtObject.put("forceRtn",forceRtn);
        jsonExtObject.put("keyframeInterval",keyframeInterval);


        JSONArray dimensonArray = new JSONArray();
        dimensonArray.put(zegoMixStreamConfig.outputWidth);
        dimensonArray.put(zegoMixStreamConfig.outputHeight);
        finalparam.put("dimension",dimensonArray);
        // userData marks scenario 2. With an empty streamer list, userData is left as the previous
        // builder set it.
        finalparam.put("scenario",2);

        if(slotList.length()>0){
            finalparam.put("slotList",slotList);

            if(enableVideoPartMixStream){

                JSONExtObject streamScope = new JSONExtObject();
                streamScope.put("top",0);
                streamScope.put("left",0);
                streamScope.put("width",  zegoMixStreamConfig.outputWidth);
                streamScope.put("height",  zegoMixStreamConfig.outputHeight);

                finalparam.put("streamScope",streamScope);

                JSONArray margin = new JSONArray();
                //四舍五入取值
                double marginValue = (double) (Math.round(148.4375f))/1000;

                try {
                    margin.put(marginValue);
                    finalparam.put("margin",margin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }



            byte[] data = finalparam.toString().getBytes();

            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length);
            ((Buffer) byteBuffer.put(data)).flip();

            zegoMixStreamConfig.userData = byteBuffer;
            zegoMixStreamConfig.lenOfUserData = byteBuffer.limit();

            AMSLog.tracker(TAG, "peer", "configPkMixStream_userData_ZegoPlusPeer", "data=" + finalparam + " length:" + data.length);
        }

        jsonExtObject.put("input",inputArray);
        AMSLog.tracker(TAG, "peer", "configPkMixStream_ZegoPlusPeer", "info=" +jsonExtObject.toString());


        zegoMixStreamConfig.inputStreamList = inputLists.toArray(new ZegoMixStreamInfo[0]);

        ZegoMixStreamOutput output = new ZegoMixStreamOutput();
        output.isUrl = false;
        output.target = mixedStreamId;

        // Outputs follow the usual order: mixedStreamId if rtn or forceRtn, the RTN entries,
        // pushURL, then cncPushURL.
        ArrayList<ZegoMixStreamOutput> outputs = new ArrayList<>();
        if(streamerStreamEngineParameter.rtn || forceRtn){
            outputs.add(output);
        }


        if(rtnPublishInfoList!=null){
            for (int i = 0; i < rtnPublishInfoList.size();i++) {
                if(rtnPublishInfoList.get(i)!=null){
                    ZegoMixStreamOutput rtnOutput = new ZegoMixStreamOutput();
                    rtnOutput.isUrl = false;
                    rtnOutput.target = rtnPublishInfoList.get(i).mixStreamId;
                    outputs.add(rtnOutput);
                }else{
                    AMSLog.tracker(TAG, "peer", "configPkMixStream_ZegoPlusPeer", "rtnPublishInfoList.get(" + i+")=null");
                }
            }
        }

        ZegoMixStreamOutput cdnOutput = new ZegoMixStreamOutput();
        cdnOutput.isUrl = true;
        cdnOutput.target = pushURL;
        outputs.add(cdnOutput);

        if(!TextUtils.isEmpty(cncPushURL)){
            ZegoMixStreamOutput cdnOutput2 = new ZegoMixStreamOutput();
            cdnOutput2.isUrl = true;
            cdnOutput2.target = cncPushURL;
            outputs.add(cdnOutput2);

        }

        ZegoMixStreamOutput[] outputArgs = new ZegoMixStreamOutput[outputs.size()];
        for (int i = 0; i < outputs.size(); i++) {
            outputArgs[i] = outputs.get(i);
        }

        zegoMixStreamConfig.outputList = outputArgs;

    }

    /**
     * Builds the multi-PK layout on a fixed 720x640 output. Rects from getMultiPkMcuRectByIndex,
     * which also takes the streamer count, are already in output pixels and are only truncated to
     * int. The bitrate is multiPkMixBitrateKbps times 1000, for example 1200 gives 1,200,000, and
     * userData marks scenario 6.
     */
    private void configMultiPkMixStream() {


        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        zegoMixStreamConfig.outputFps = videoFrameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        zegoMixStreamConfig.outputBackgroundImage = "preset-id://YOUR_APP_ID_20200610_1.jpg";



        JSONExtObject jsonExtObject = new JSONExtObject();
        JSONArray inputArray = new JSONArray();


        ArrayList<ZegoMixStreamInfo> inputLists = new ArrayList<>();


        JSONExtObject finalparam = new JSONExtObject();
        JSONArray slotList = new JSONArray();

        int totalSize = streamerInfoList.size();


        for (StreamerInfo streamerInfo:streamerInfoList){

            ZegoMixStreamInfo zegoMixStreamInfo = new ZegoMixStreamInfo();

            zegoMixStreamInfo.streamID = streamerInfo.userId;
            zegoMixStreamInfo.contentControl = 0;

            StreamWindowManager.CRectFloat rect = StreamWindowManager.getMultiPkMcuRectByIndex(streamerInfo.slotIndex,totalSize);

            zegoMixStreamInfo.left = (int) rect.left;
            zegoMixStreamInfo.top = (int) rect.top;
            zegoMixStreamInfo.right = (int) (rect.left + rect.width);
            zegoMixStreamInfo.bottom = (int) (rect.top + rect.height);

            Log.d(TAG, "bottom=" + (rect.top + rect.height)+" rect.height:"+rect.height+" rect.top:"+rect.top);

            // A muted streamer is mixed at volume 0 and stays in the layout.
            zegoMixStreamInfo.volume = streamerInfo.mute ? 0 : 100;


            inputLists.add(zegoMixStreamInfo);


            JSONExtObject jsonExtObject2 = new JSONExtObject();
            jsonExtObject2.put("streamID", zegoMixStreamInfo.streamID);
            jsonExtObject2.put("isVideo", streamerInfo.isVideo);
            jsonExtObject2.put("left", zegoMixStreamInfo.left);
            jsonExtObject2.put("top", zegoMixStreamInfo.top);
            jsonExtObject2.put("right", zegoMixStreamInfo.right);
            jsonExtObject2.put("bottom", zegoMixStreamInfo.bottom);
            jsonExtObject2.put("volume", zegoMixStreamInfo.volume);

            inputArray.put(jsonExtObject2);




            JSONExtObject slotItem = new JSONExtObject();
            slotItem.put("uid",zegoMixStreamInfo.streamID);


            JSONArray slotArray = new JSONArray();
            slotArray.put(zegoMixStreamInfo.top);
            slotArray.put(zegoMixStreamInfo.left);
            slotArray.put( (zegoMixStreamInfo.right - zegoMixStreamInfo.left));
            slotArray.put( (zegoMixStreamInfo.bottom - zegoMixStreamInfo.top));
            slotArray.put(streamerInfo.isVideo?1:0);
            slotArray.put(streamerInfo.slotIndex);

            slotItem.put("slot",slotArray);

            slotList.put(slotItem);
        }

        zegoMixStreamConfig.outputHeight = 640;
        zegoMixStreamConfig.outputWidth = 720;

        zegoMixStreamConfig.outputBitrate = multiPkMixBitrateKbps*1000;


        jsonExtObject.put("channels",zegoMixStreamConfig.channels);
        jsonExtObject.put("outputBitrate",zegoMixStreamConfig.outputBitrate);
        jsonExtObject.put("outputFps",zegoMixStreamConfig.outputFps);
        jsonExtObject.put("outputAudioBitrate",zegoMixStreamConfig.outputAudioBitrate);
        jsonExtObject.put("outputBackgroundImage",zegoMixStreamConfig.outputBackgroundImage);
        jsonExtObject.put("outputHeight",zegoMixStreamConfig.outputHeight);
        jsonExtObject.put("outputWidth",zegoMixStreamConfig.outputWidth);

        jsonExtObject.put("pushURL",pushURL);
        jsonExtObject.put("cncPushURL",cncPushURL);
        jsonExtObject.put("enableVideoPartMixStream",enableVideoPartMixStream);
        jsonExtObject.put("forceRtn",forceRtn);
        jsonExtObject.put("keyframeInterval",keyframeInterval);


        JSONArray dimensonArray = new JSONArray();
        dimensonArray.put(zegoMixStreamConfig.outputWidth);
        dimensonArray.put(zegoMixStreamConfig.outputHeight);
        finalparam.put("dimension",dimensonArray);
        finalparam.put("scenario",6);

        if(slotList.length()>0){
            finalparam.put("slotList",slotList);

            if(enableVideoPartMixStream){

                JSONExtObject streamScope = new JSONExtObject();
                streamScope.put("top",0);
                streamScope.put("left",0);
                streamScope.put("width",  zegoMixStreamConfig.outputWidth);
                streamScope.put("height",  zegoMixStreamConfig.outputHeight);

                finalparam.put("streamScope",streamScope);

                JSONArray margin = new JSONArray();
                //四舍五入取值
                double marginValue = (double) (Math.round(148.4375f))/1000;

                try {
                    margin.put(marginValue);
                    finalparam.put("margin",margin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }



            byte[] data = finalparam.toString().getBytes();

            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length);
            ((Buffer) byteBuffer.put(data)).flip();

            zegoMixStreamConfig.userData = byteBuffer;
            zegoMixStreamConfig.lenOfUserData = byteBuffer.limit();

            AMSLog.tracker(TAG, "peer", "configMultiPkMixStream_userData_ZegoPlusPeer", "data=" + finalparam + " length:" + data.length);
        }

        jsonExtObject.put("input",inputArray);
        AMSLog.tracker(TAG, "peer", "configPkMixStream_ZegoPlusPeer", "info=" +jsonExtObject.toString());


        zegoMixStreamConfig.inputStreamList = inputLists.toArray(new ZegoMixStreamInfo[0]);

        ZegoMixStreamOutput output = new ZegoMixStreamOutput();
        output.isUrl = false;
        output.target = mixedStreamId;

        ArrayList<ZegoMixStreamOutput> outputs = new ArrayList<>();
        if(streamerStreamEngineParameter.rtn || forceRtn){
            outputs.add(output);
        }


        if(rtnPublishInfoList!=null){
            for (int i = 0; i < rtnPublishInfoList.size();i++) {
                if(rtnPublishInfoList.get(i)!=null){
                    ZegoMixStreamOutput rtnOutput = new ZegoMixStreamOutput();
                    rtnOutput.isUrl = false;
                    rtnOutput.target = rtnPublishInfoList.get(i).mixStreamId;
                    outputs.add(rtnOutput);
                }else{
                    AMSLog.tracker(TAG, "peer", "configPkMixStream_ZegoPlusPeer", "rtnPublishInfoList.get(" + i+")=null");
                }
            }
        }

        ZegoMixStreamOutput cdnOutput = new ZegoMixStreamOutput();
        cdnOutput.isUrl = true;
        cdnOutput.target = pushURL;
        outputs.add(cdnOutput);

        if(!TextUtils.isEmpty(cncPushURL)){
            ZegoMixStreamOutput cdnOutput2 = new ZegoMixStreamOutput();
            cdnOutput2.isUrl = true;
            cdnOutput2.target = cncPushURL;
            outputs.add(cdnOutput2);

        }

        ZegoMixStreamOutput[] outputArgs = new ZegoMixStreamOutput[outputs.size()];
        for (int i = 0; i < outputs.size(); i++) {
            outputArgs[i] = outputs.get(i);
        }

        zegoMixStreamConfig.outputList = outputArgs;
    }

    /**
     * Stores the keyframe interval as the advanced config string, so 2 gives key_frame_interval=2.
     * A value of 0 or below leaves any previous value in the shared config.
     */
    private void setMixStreamKeyframeInterval() {

        if(keyframeInterval > 0 ) {
            AMSLog.tracker(TAG, "peer", "setMixStreamKeyframeInterval_ZegoPlusPeer", "keyframeInterval:" + keyframeInterval);
            zegoMixStreamConfig.advancedConfig = "key_frame_interval=" + keyframeInterval;
        }
    }

    /**
     * Private-call layout. With audio mixing on, there is no background and every input is 1x1;
     * otherwise video streamers use unscaled private-call rects. The scope covers the whole
     * output, and only the CDN URLs are outputs, without RTN targets.
     */
    private void configPrivateCallMixStream() {

        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        zegoMixStreamConfig.outputFps = videoFrameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        zegoMixStreamConfig.outputBackgroundImage = !enableAudioMixStream? "preset-id://YOUR_APP_ID_live_private_call_bg_v2.jpg" :null;
        zegoMixStreamConfig.outputWidth = mixWidth;
        zegoMixStreamConfig.outputHeight = mixHeight;

        JSONExtObject jsonExtObject = new JSONExtObject();
        jsonExtObject.put("channels",zegoMixStreamConfig.channels);
        jsonExtObject.put("outputBitrate",zegoMixStreamConfig.outputBitrate);
        jsonExtObject.put("outputFps",zegoMixStreamConfig.outputFps);
        jsonExtObject.put("outputAudioBitrate",zegoMixStreamConfig.outputAudioBitrate);
        jsonExtObject.put("outputBackgroundImage",zegoMixStreamConfig.outputBackgroundImage);

        jsonExtObject.put("pushURL",pushURL);
        jsonExtObject.put("cncPushURL",cncPushURL);
        jsonExtObject.put("keyframeInterval",keyframeInterval);

        JSONExtObject finalparam = new JSONExtObject();
        JSONArray agoraSlotList = new JSONArray();

        ArrayList<ZegoMixStreamInfo> inputLists = new ArrayList<>();
        for (StreamerInfo streamerInfo:streamerInfoList){

            ZegoMixStreamInfo zegoMixStreamInfo = new ZegoMixStreamInfo();

            zegoMixStreamInfo.streamID = streamerInfo.userId;
            zegoMixStreamInfo.contentControl = 0;
            if(streamerInfo.isVideo && !enableAudioMixStream){
                //视频
                StreamWindowManager.CRect rect = StreamWindowManager.getPrivateCallStreamRectByIndex(streamerInfo.slotIndex);
                zegoMixStreamInfo.left = rect.left;
                zegoMixStreamInfo.top = rect.top;
                zegoMixStreamInfo.right = rect.left + (rect.width);
                zegoMixStreamInfo.bottom = rect.top + (rect.height);
            }else{
                zegoMixStreamInfo.left = 0;
                zegoMixStreamInfo.top = 0;
                zegoMixStreamInfo.right = 1;
                zegoMixStreamInfo.bottom = 1;
            }
            inputLists.add(zegoMixStreamInfo);

            JSONExtObject slotItem = new JSONExtObject();
            slotItem.put("uid",zegoMixStreamInfo.streamID);

            JSONArray slotArray = new JSONArray();
            slotArray.put(zegoMixStreamInfo.top);
            slotArray.put(zegoMixStreamInfo.left);
            int multiWidth = (zegoMixStreamInfo.right - zegoMixStreamInfo.left);
            int multiHeight = (zegoMixStreamInfo.bottom - zegoMixStreamInfo.top);

            slotArray.put(multiWidth);
            slotArray.put(multiHeight);
            slotArray.put(streamerInfo.isVideo?1:0);
            slotArray.put(streamerInfo.slotIndex);

            slotItem.put("slot",slotArray);

            agoraSlotList.put(slotItem);
        }

        JSONArray dimensonArray = new JSONArray();
        dimensonArray.put(zegoMixStreamConfig.outputWidth);
        dimensonArray.put(zegoMixStreamConfig.outputHeight);
        finalparam.put("dimension",dimensonArray);

        JSONExtObject streamScope = new JSONExtObject();
        streamScope.put("top",0);
        streamScope.put("left",0);
        streamScope.put("width",  zegoMixStreamConfig.outputWidth);
        streamScope.put("height",  zegoMixStreamConfig.outputHeight);

        finalparam.put("streamScope",streamScope);

        if(agoraSlotList.length()>0){
            finalparam.put("slotList",agoraSlotList);

            byte[] data = finalparam.toString().getBytes();

            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length);
            ((Buffer) byteBuffer.put(data)).flip();

            zegoMixStreamConfig.userData = byteBuffer;
            zegoMixStreamConfig.lenOfUserData = byteBuffer.limit();
        }

        // In the log JSON, the input key holds the userData object.
        jsonExtObject.put("input",finalparam);
        zegoMixStreamConfig.inputStreamList = inputLists.toArray(new ZegoMixStreamInfo[0]);

        ZegoMixStreamOutput output = new ZegoMixStreamOutput();
        output.isUrl = true;
        output.target = pushURL;
        zegoMixStreamConfig.outputList = new ZegoMixStreamOutput[]{output};

        // The output array is replaced here with one or two outputs, depending on whether
        // cncPushURL is set.
        if(!TextUtils.isEmpty(cncPushURL)){
            ZegoMixStreamOutput output2 = new ZegoMixStreamOutput();
            output2.isUrl = true;
            output2.target = cncPushURL;

            zegoMixStreamConfig.outputList = new ZegoMixStreamOutput[]{output,output2};

        }else{
            zegoMixStreamConfig.outputList = new ZegoMixStreamOutput[]{output};

        }
        AMSLog.tracker(TAG, "peer", "configPrivateCallMixStream_ZegoPlusPeer", "info:" + jsonExtObject);

    }        // 是不是视频播放器流


    /**
     * Role 4 plays with extra play mode 2. Each stream gets view mode 1 once started, and the
     * result of starting is only logged.
     */
    private void startPlayingStreamWithParams(String streamId, String roomId, Object displayView) {
        boolean            status      = false;
        AMSLog.tracker(TAG, "peer", "startPlayingStreamWithParams_displayView_ZegoPlusPeer", "uid=" + userId + " displayViewIsEmpty=" + (displayView == null) + " role=" + role + " streamId=" + streamId + " zegoLiveRoom=" + AMS.HashCode(zegoLiveRoom));
        ZegoPlayStreamParams zegoPlayStreamParams = new ZegoPlayStreamParams();
        zegoPlayStreamParams.streamID = streamId;
        zegoPlayStreamParams.displayView = displayView;
        zegoPlayStreamParams.roomID = roomId;
        if (role == 4) {
            ZegoStreamExtraPlayInfo extraPlayInfo = new ZegoStreamExtraPlayInfo();
            extraPlayInfo.mode = 2;
            zegoPlayStreamParams.extraInfo = extraPlayInfo;
        }
        if (zegoLiveRoom != null) {
            status  = zegoLiveRoom.startPlayingStreamWithParams(zegoPlayStreamParams);
            zegoLiveRoom.setViewMode(1, streamId);
        }
        AMSLog.tracker(TAG, "peer", "startPlayingStreamWithParams_ZegoPlusPeer", "playRet=" + status);
    }

    /**
     * Sends the KTV audio mix under the aux mix id, not mixedStreamId. The alignment type and the
     * 500 ms minimum buffer remain in the shared config for later mixes. The mixer is created here
     * if the live path did not create one, and this callback is attached only on first use.
     */
    private void updateRTKtvMixStream() {
        String mixStreamId = configRTKtvMixStream(auxStreamInfo);
        if (!TextUtils.isEmpty(mixStreamId) && zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
            zegoMixStreamConfig.streamAlignmentType = 1;
            zegoMixStreamConfig.minPlayStreamBufferLength = 500;
            if (zegoStreamMixer == null) {
                zegoStreamMixer = new ZegoStreamMixer();
            }
            if (rtKtvMixStreamExCallback == null) {
                rtKtvMixStreamExCallback = new RTKtvMixStreamExCallback();
                zegoStreamMixer.setMixStreamExCallback(rtKtvMixStreamExCallback);
            }
            zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixStreamId);
        }
    }

    private String configRTKtvMixStream(AuxStreamInfo audioStreamInfo) {
        // Returns null and leaves the config untouched unless the aux info has a mix push URL, a
        // mix id and an id. Otherwise it fills an audio-only config: 1x1 output, 1 bps video, 1
        // fps, 64 kbps audio.
        if ((audioStreamInfo == null || TextUtils.isEmpty(audioStreamInfo.mixPushUrl) || TextUtils.isEmpty(audioStreamInfo.mixStreamId) || TextUtils.isEmpty(audioStreamInfo.id))) {
            AMSLog.e(TAG, "configRTKtvMixStream ignore role:" + role + " auxStreamInfo:" + audioStreamInfo);
            return null;
        }

        String pushUrl = audioStreamInfo.mixPushUrl;
        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = 1;
        zegoMixStreamConfig.outputFps = 1;
        zegoMixStreamConfig.outputAudioBitrate = 64 * 1000;
        zegoMixStreamConfig.outputBackgroundImage = null;
        zegoMixStreamConfig.outputWidth = 1;
        zegoMixStreamConfig.outputHeight = 1;
        String mixStreamId = audioStreamInfo.mixStreamId;  // 混流ID

        // Copies the list so the entries added for this user and the accompaniment stay out of
        // streamerInfoList.
        ArrayList<StreamerInfo> streamerList = new ArrayList<>(streamerInfoList);

        streamerList.add(new StreamerInfo(userId));
        streamerList.add(new StreamerInfo(AuxStreamInfo.getAccompanyStreamID(userId, audioStreamInfo.id)));

        JSONExtObject object = new JSONExtObject();
        object.put("channels", zegoMixStreamConfig.channels);
        object.put("outputBitrate", zegoMixStreamConfig.outputBitrate);
        object.put("outputFps", zegoMixStreamConfig.outputFps);
        object.put("outputAudioBitrate", zegoMixStreamConfig.outputAudioBitrate);
        object.put("outputBackgroundImage", zegoMixStreamConfig.outputBackgroundImage);
        object.put("pushURL", pushUrl);
        object.put("mixStreamId", mixStreamId);
        JSONArray streamIds = new JSONArray();
        ArrayList<ZegoMixStreamInfo> inputStreamInfoList = new ArrayList<>();
        // One 1x1 input per streamer makes every stream contribute audio only.
        for (StreamerInfo streamerInfo : streamerList) {
            ZegoMixStreamInfo streamInfo = new ZegoMixStreamInfo();
            streamInfo.streamID = streamerInfo.userId;
            streamInfo.contentControl = 0;
            streamInfo.left = 0;
            streamInfo.top = 0;
            streamInfo.right = 1;
            streamInfo.bottom = 1;
            inputStreamInfoList.add(streamInfo);
            streamIds.put(streamInfo.streamID);
        }
        object.put("streamIds", streamIds);
        zegoMixStreamConfig.inputStreamList = inputStreamInfoList.toArray(new ZegoMixStreamInfo[0]);
        ZegoMixStreamOutput output = new ZegoMixStreamOutput();
        output.isUrl = true;
        output.target = pushUrl;
        // The aux push URL is the only output.
        zegoMixStreamConfig.outputList = new ZegoMixStreamOutput[]{output};
        AMSLog.tracker(TAG, "peer", "configRTKtvMixStream_ZegoPlusPeer", "info:" + object);
        return mixStreamId;
    }

    /**
     * Toggles the file-video publish on channel 1 and rebuilds the single mix with or without that
     * stream; a request for the current state does nothing. The channel 1 stream id comes from
     * getVideoFileStreamID with the user id and 3.
     */
    private void enableVideoPlayerStreamer(boolean enable) {
        if (zegoLiveRoom == null) return;

        boolean configSource = false, publishRet = false;

        if (isVideoPlayerStreamer != enable) {

            isVideoPlayerStreamer = enable;

            ZegoPublishStreamParams zegoPlayStreamParams = new ZegoPublishStreamParams();
            if (enable) {
                setPublishConfig();
                configSource    = zegoLiveRoom.setVideoSource(5, 3, 1);

                // Channel 1 uses the same encode size, bitrate and fps as channel 0, without the
                // traffic-control settings.
                setVideoEncodeConfig(1);

                zegoPlayStreamParams.channelIndex   = 1;
                zegoPlayStreamParams.streamID       = AuxStreamInfo.getVideoFileStreamID(userId, String.valueOf(3));
                zegoPlayStreamParams.streamTitle    = AuxStreamInfo.getVideoFileStreamID(userId, String.valueOf(3));
                zegoPlayStreamParams.roomID         = roomId;
                zegoPlayStreamParams.publishFlag    = 0;

                publishRet  = zegoLiveRoom.startPublishingWithParams(zegoPlayStreamParams);
            }
            else {
                zegoLiveRoom.stopPublishing(1);
            }

            resetSingleStreamerMcu(enable ? zegoPlayStreamParams.streamID : null);

            AMSLog.tracker(TAG, "peer", "enableVideoPlayerStreamer_ZegoPlusPeer", "enable:" + enable + " configSource:" + configSource + " auxPublish:" + publishRet + " streamId:" + zegoPlayStreamParams.streamID + " objIsEmpty:" + (videoFilePlayer == null));
        }
    }

    /**
     * Publishes the accompaniment on channel 1, in scenario 3 only, once per song until
     * stopSongPublishing clears accompanyPush. It requires an aux id and type 1. Both channels go
     * to 64 kbps, and network-time sync is requested as on the main stream.
     */
    private void startSongPublishing(AuxStreamInfo auxStreamInfo) { // 这里是伴唱推流
        if (scenario != 3 || zegoLiveRoom == null) {
            return;
        }
        if (accompanyPush) {
            AMSLog.tracker(TAG, "peer", "startSongPublished_ZegoPlusPeer", "roomId:" + roomId);
            return;
        }
        if (null != auxStreamInfo && !TextUtils.isEmpty(auxStreamInfo.id) && auxStreamInfo.type == 1) {
            accompanyPush = true;
            ZegoPublishStreamParams zegoPlayStreamParams = new ZegoPublishStreamParams();
            zegoPlayStreamParams.channelIndex = 1;
            zegoLiveRoom.setAudioBitrate(64000, zegoPlayStreamParams.channelIndex);
            zegoLiveRoom.setAudioBitrate(64000, 0);
            zegoPlayStreamParams.streamID        = AuxStreamInfo.getAccompanyStreamID(userId, auxStreamInfo.id);
            zegoPlayStreamParams.streamTitle     = auxStreamInfo.id;
            zegoPlayStreamParams.roomID          = roomId;
            zegoPlayStreamParams.publishFlag     = 0;
            zegoPlayStreamParams.forceSynchronousNetworkTime = 1;
            ZegoExternalAudioDevice.setAudioSource(1, 2);
            // Rooms whose id contains the literal marker carry the aux extra info on this stream.
            if (roomId.contains("sm_solo_rt_ktv")) {
                zegoPlayStreamParams.extraInfo = auxStreamInfo.extraInfo;
            }
            boolean publishRet = zegoLiveRoom.startPublishingWithParams(zegoPlayStreamParams);
            // The alignment result is only logged; stopSongPublishing resets alignment on both
            // channels.
            int     status     = zegoLiveRoom.setStreamAlignmentProperty(1, zegoPlayStreamParams.channelIndex);
            AMSLog.tracker(TAG, "peer", "startSongPublishing_ZegoPlusPeer", "publish:" + publishRet + " status:" + status + " publishId:" + zegoPlayStreamParams.streamID);
        }
    }

    /**
     * In scenario 3, always stops channel 1 and clears the aux info and accompanyPush, whether or
     * not a push was active. When stopAudioScore is true, as it is from the player stop and end
     * callbacks, scoring is also disabled and channel 0 returns to 48 kbps.
     */
    private void stopSongPublishing(boolean stopAudioScore) {
        AMSLog.tracker(TAG, "peer", "stopSongPublishing_ZegoPlusPeer", "auxStreamInfo:" + auxStreamInfo + " objIsEmpty:" + (zegoAudioPreProcess == null) + " objIsEmpty:" + (zegoLiveRoom == null) + " accompanyPush:" + accompanyPush + " stopAudioScore:" + stopAudioScore);
        if (shouldHandleAudioScore() && zegoAudioPreProcess != null && stopAudioScore) {
            zegoAudioPreProcess.enableAudioScore(false);
        }
        if (scenario == 3 && zegoLiveRoom != null) {
            if (stopAudioScore) {
                zegoLiveRoom.setAudioBitrate(48000, 0);
            }

            zegoLiveRoom.setStreamAlignmentProperty(0, 0);
            zegoLiveRoom.setStreamAlignmentProperty(0, 1);
            boolean status = zegoLiveRoom.stopPublishing(1);
            AMSLog.tracker(TAG, "peer", "stopSongPublishing_ZegoPlusPeer", "status=" + status);
            // For rooms with the marker, the SEI loop stops and the main stream takes over the aux
            // extra info.
            if (roomId.contains("sm_solo_rt_ktv") && auxStreamInfo != null && !TextUtils.isEmpty(auxStreamInfo.extraInfo)) {
                stopSeiSender();
                zegoLiveRoom.updateStreamExtraInfo(auxStreamInfo.extraInfo);
            }
            auxStreamInfo = null;
            accompanyPush = false;
        }
    }



    /**
     * Applies the mask once per enterRoom; for example, 6 enables AGC and noise suppression and
     * disables AEC. Skipped while the mask is unset.
     */
    private void initGlobal3AByMSConfig() {
        if (zegoLiveRoom != null && global3AEnabled != ConfigManagerQueryEntry.INVALID_VALUE) {
            boolean globalAEC = (global3AEnabled & 1) == 1;
            boolean globalAGC = (global3AEnabled & 2) == 2;
            boolean globalANS = (global3AEnabled & 4) == 4;
            AMSLog.tracker(TAG, "peer", "initGlobal3AByMSConfig_ZegoPlusPeer", "global3AEnabled:" + global3AEnabled + " globalAEC:" + globalAEC + " globalAGC:" + globalAGC + " globalANS:" + globalANS);
            zegoLiveRoom.enableAEC((global3AEnabled & 1) == 1);
            zegoLiveRoom.enableAGC((global3AEnabled & 2) == 2);
            zegoLiveRoom.enableNoiseSuppress((global3AEnabled & 4) == 4);
        }
    }

    /**
     * An unset mask allows every feature; otherwise only the features whose bits are set.
     */
    private boolean globalAECEnabled() {
        return global3AEnabled == ConfigManagerQueryEntry.INVALID_VALUE || (global3AEnabled & 1) == 1;
    }

    private boolean globalAGCEnabled() {
        return global3AEnabled == ConfigManagerQueryEntry.INVALID_VALUE || (global3AEnabled & 2) == 2;
    }

    private boolean globalANSEnabled() {
        return global3AEnabled == ConfigManagerQueryEntry.INVALID_VALUE || (global3AEnabled & 4) == 4;
    }

    /**
     * Extra info may be the plain word Video or Audio, or a JSON object with isVideo. Empty or
     * unparsable input counts as not video.
     */
    private boolean checkIsVideo(String extraInfo) {
        boolean isVideo = false;
        if (!TextUtils.isEmpty(extraInfo)) {
            if (extraInfo.equals("Video")) {
                isVideo = true;
            } else if (extraInfo.equals("Audio")) {
                isVideo = false;
            } else {
                try {
                    JSONExtObject info = new JSONExtObject(extraInfo);
                    isVideo = info.getBooleanExt("isVideo");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return isVideo;
    }

    /**
     * Releases the three audio players, the audio observer and the media-player pre-processor; the
     * video file player is left alone. The next enterRoom creates a new pre-processor.
     */
    private void stopResourceMediaPlayer() {
        AMSLog.i(TAG, "stopResourceMediaPlayer");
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
        if (zegoMediaPlayerPreProcess != null) {
            zegoMediaPlayerPreProcess.cleanAudioPlayCallbackIndex(0);
            zegoMediaPlayerPreProcess.cleanMediaPlayerFileReaderIndex(0);
            zegoMediaPlayerPreProcess.deleteInstanceId();
            zegoMediaPlayerPreProcess = null;
        }
    }

    /**
     * Frees the voice pre-processor and destroys the cloud game engine. It runs from exitRoom
     * directly, or from onAVEngineStop after an exit.
     */
    private void releaseAvResource() {
        AMSLog.tracker(TAG, "peer", "releaseAvResource_ZegoPlusPeer", "objIsEmpty=" + (zegoAudioPreProcess == null));
        if (zegoAudioPreProcess != null) {
            zegoAudioPreProcess.deleteInstanceId();
            zegoAudioPreProcess = null;
        }
        if (cloudGameInterface != null) {
            cloudGameInterface.destroyInstance();
            cloudGameInterface.unInit();
        }
    }

    // Returns false when there is no video side info to send yet
    private boolean sendVideoSei() {
        // Returns true even when no side-info channel exists, so the loop keeps running until the
        // helper has nothing to send.
        String seiInfoJson = videoSideInfoHelper.getVideoSideInfoJson();
        if (seiInfoJson.isEmpty()) {
            return false;
        }
        if (null != zegoMediaSideInfo) {
            // The JSON is wrapped in an SEI payload tagged with the SM uuid before sending.
            byte[] payload = VideoSideInfoHelper.makeSeiPayload(VideoSideInfoHelper.SEI_UUID.SM, seiInfoJson.getBytes());
            ByteBuffer buffer = ByteBuffer.allocateDirect(payload.length);
            ((Buffer) buffer.put(payload)).flip();
            zegoMediaSideInfo.sendMediaSideInfo(buffer, buffer.limit(), false, 0);
        }
        return true;
    }

    // Returns false when there is no audio side info or sending should stop
    private boolean sendAudioSei() {
        // Audio side info goes out as raw bytes without a wrapper. The loop continues until the
        // helper marks a stop.
        AudioSideInfoHelper.SideSendInfo sideInfo = audioSideInfoHelper.getSideInfo();
        if (null == sideInfo) {
            return false;
        }
        if ((null != zegoMediaSideInfo) && !TextUtils.isEmpty(sideInfo.data)) {
            byte[] payload = sideInfo.data.getBytes();
            ByteBuffer buffer = ByteBuffer.allocateDirect(payload.length);
            ((Buffer) buffer.put(payload)).flip();
            zegoMediaSideInfo.sendMediaSideInfo(buffer, buffer.limit(), false, 0);
        }
        return !sideInfo.isStop;
    }

    /**
     * Chooses by scenario. The matching helper must exist, which means initSeiFilter must have
     * run.
     */
    private boolean sendSEIData() {
        if (isScenarioLive()) {
            return sendVideoSei();
        }
        return sendAudioSei();
    }

    /**
     * Levels above 1000 count as speaking, so 1500 is speaking and 800 is not.
     */
    private void notifyMixedVolume(ArrayList<MediaSideInfoZorroMixVolume.VolumeInfo> streamVolumeInfoList) {
        List<MixStreamVolumeInfo> list = new ArrayList<>();
        for (int i = 0; i < streamVolumeInfoList.size(); i++) {
            int volume = streamVolumeInfoList.get(i).level;
            boolean isSpeaking = volume > 1000;
            list.add(new MixStreamVolumeInfo(streamVolumeInfoList.get(i).uid, volume, isSpeaking));
        }
        if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onPeerMixedAudioVolume(list);
        }
    }

    /**
     * Logs layout changes, rebuilds the slot-to-uid map, and forwards the slot list and layout on
     * the UI thread. A layout without a slot list leaves the map untouched.
     */
    private void onZegoLayout(final String streamerUID, MixStreamSlotInfo.MixStreamSlotLayout mixStreamSlotLayout) {
        if (mixStreamSlotLayout != null) {
            final MixStreamSlotInfo.Layout layout = mixStreamSlotLayout.layout;
            if (layout != null) {
                boolean layoutDirty = false;
                if (layout.streamScope == null && layoutStreamScope != null) {
                    layoutDirty = true;
                }
                if (layout.originDimension == null && layoutOriginDimension != null) {
                    layoutDirty |= true;
                }
                if (layout.streamScope != null && !layout.streamScope.equals(layoutStreamScope)) {
                    layoutDirty |= true;
                }
                if (layout.originDimension != null && !layout.originDimension.equals(layoutOriginDimension)) {
                    layoutDirty |= true;
                }
                if (layoutDirty) {
                    layoutStreamScope = layout.streamScope;
                    layoutOriginDimension = layout.originDimension;
                    AMSLog.i(TAG, "onZegoLayout_scope:" + layoutStreamScope + " dimension:" + layoutOriginDimension + " streamTopRatio:" + layout.streamTopRatio + " scenario:" + layout.scenario);
                }
            }

            final List<MixStreamSlotInfo> mixStreamSlotInfoList = mixStreamSlotLayout.mixStreamSlotInfoList;
            if (mixStreamSlotInfoList != null) {
                slotIndexUidMap.clear();
                for (MixStreamSlotInfo slotInfo : mixStreamSlotInfoList) {
                    slotIndexUidMap.put(slotInfo.slotIndex, slotInfo.uid);
                }
                runOnUi(() -> {
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onPeerMixedSlotInfo(streamerUID, mixStreamSlotInfoList, layout);
                    }
                });
            }
        }
    }

    /**
     * Actions 0, 1 and 2 map to playing, pause and stop; others are ignored. current is a
     * monotonic millisecond clock from System.nanoTime, not wall time.
     */
    private void onMediaSideInfoAccompany(final String streamId, final Long timeStamp, MediaSideInfoAccompany.AccompanyInfo accompanyInfo) {
        if (peerLiveStreamerListener != null) {
            if (accompanyInfo != null) {
                final long current = System.nanoTime() / 1000000;
                switch (accompanyInfo.act) {
                    case 0:
                        peerLiveStreamerListener.onPeerStreamerAccompanyPlaying(streamId, timeStamp, current, accompanyInfo.song, accompanyInfo.pos, accompanyInfo.nTime);
                        break;
                    case 1:
                        peerLiveStreamerListener.onPeerStreamerAccompanyPause(streamId, timeStamp, current, accompanyInfo.song, accompanyInfo.pos);
                        break;
                    case 2:
                        peerLiveStreamerListener.onPeerStreamerAccompanyStop(streamId, timeStamp, current, accompanyInfo.song, accompanyInfo.pos);
                        break;
                }
            }
        }
    }
    /**************************************** SEI ********************************************************/

    private BaseCloudGameInterface createCloudGameEngine() {
        // The engine is loaded by name. Any failure leaves null, and every cloud game method
        // checks for that.
        BaseCloudGameInterface baseCloudGameInterface = null;
        try {
            baseCloudGameInterface = (BaseCloudGameInterface) Class.forName("com.jalbetec.peer.zego.ZegoCloudGame").newInstance();
        } catch (Exception e) {
            AMSLog.e(TAG, "createCloudGameEngine_exception:" + e.getMessage());
        }
        return baseCloudGameInterface;
    }


    /**
     * Returns true, and reports -1 to the listener, when no engine exists.
     */
    private boolean checkCloudGameEngineIsException(AMSGameCommonListener listener) {
        boolean isException = false;
        if (cloudGameInterface == null) {
            if (listener != null) {
                listener.onResult(-1, null);
            }
            isException = true;
        }
        return isException;
    }

    /**
     * Adds pushURL as a direct publish target for the user's stream; the result is only logged.
     */
    private void startSinglePublish() {
        if (!TextUtils.isEmpty(pushURL)) {
            AMSLog.tracker(TAG, "peer", "startSinglePublish_ZegoPlusPeer", "pushURL:" + pushURL + " streamID:" + userId);
            zegoLiveRoom.addPublishTarget(pushURL, userId,
                    (errorCode, streamId) ->
                            AMSLog.tracker(TAG, "peer", "startSinglePublish_ret_ZegoPlusPeer", "errorCode:" + errorCode + " streamID:" + streamId));
        }
    }

    /**
     * Mirrors startSinglePublish; exitRoom calls it whether or not a target was added.
     */
    private void stopSinglePublish() {
        if (!TextUtils.isEmpty(pushURL)) {
            AMSLog.tracker(TAG, "peer", "stopSinglePublish_ZegoPlusPeer", "pushURL:" + pushURL + " streamID:" + userId);
            zegoLiveRoom.deletePublishTarget(pushURL, userId, (errorCode, streamId) ->
                    AMSLog.tracker(TAG, "peer", "stopSinglePublish_ret_ZegoPlusPeer", "errorCode:" + errorCode + " streamID:" + streamId));
        }
    }

    /**
     * Room events for the main room and the side rooms. Connection events act only on the main
     * room id.
     */
    class MyZegoRoomCallback implements IRoomCallbackDelegate {

        @Override
        public LinkedList<String> getDelegateLoginRoomIds() {
            return loginRoomIds;
        }

        /**
         * A kick-out from any room is reported as error 2007.
         */
        @Override
        public void onKickOut(int reason, String roomID, String customReason) {
            AMSLog.tracker(TAG, "peer", "onKickOut_ZegoPlusPeer", "reason=" + reason + ", roomID=" + roomID);
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onError(2007, userId);
            }
        }

        /**
         * Only the main room's disconnect is reported: signal 106 followed by error 2006.
         */
        @Override
        public void onDisconnect(int errorCode, String roomID) {
            AMSLog.tracker(TAG, "peer", "onDisconnect_ZegoPlusPeer", "errorCode=" + errorCode + ", roomID=" + roomID);
            if (peerLiveStreamerListener != null && roomID.equals(roomId)) {
                peerLiveStreamerListener.onRoomSignalEvent(106, null);
                peerLiveStreamerListener.onError(2006, userId);
            }
        }

        @Override
        public void onReconnect(int errorCode, String roomID) {
            AMSLog.tracker(TAG, "peer", "onReconnect_ZegoPlusPeer", "errorCode=" + errorCode + ", roomID=" + roomID);
            if (peerLiveStreamerListener != null && roomID.equals(roomId)) {
                peerLiveStreamerListener.onRoomSignalEvent(105, null);
            }
        }

        @Override
        public void onTempBroken(int errorCode, String roomID) {
            AMSLog.tracker(TAG, "peer", "onTempBroken_ZegoPlusPeer", "errorCode=" + errorCode + ", roomID=" + roomID);
            if (peerLiveStreamerListener != null && roomID.equals(roomId)) {
                peerLiveStreamerListener.onRoomSignalEvent(104, null);
            }
        }

        /**
         * Stream changes are ignored during PK and multi-PK. A stream whose id differs from its
         * user id is an aux stream: in scenario 3 it plays with no view and is reported, and
         * otherwise it is skipped.
         */
        @Override
        public void onStreamUpdated(int type, ZegoStreamInfo[] zegoStreamInfos, String roomID) {
            AMSLog.tracker(TAG, "peer", "onStreamUpdated_ZegoPlusPeer",
                    "isPkStart=" + isPkStart + " isMultiPkStart=" + isMultiPkStart
                            + ", type=" + type + ", roomID=" + roomID + ", objIsEmpty=" + (peerLiveStreamerListener == null));
            if (isPkStart || isMultiPkStart) {
                return;
            }

            for (ZegoStreamInfo item : zegoStreamInfos) {
                boolean isVideo = false;
                int slotIndex = 0;
                String streamID = item.streamID;
                String userID = item.userID;
                String extraInfo = item.extraInfo;
                AMSLog.tracker(TAG, "peer", "onStreamUpdated_info_ZegoPlusPeer", "localSize:" + streamerInfoList.size()
                        + " infoSize:" + zegoStreamInfos.length + " uid:" + userID + " name:" + item.userName + " streamID:" + streamID + " extraInfo:" + extraInfo
                        + " streamNID:" + item.streamNID + " streamDeleteReason:" + item.streamDeleteReason);

                // 2001: stream added
                if (type == 2001) {
                    if (!userID.equals(streamID)) {
                        if (scenario == 3) {
                            startPlayStream(streamID, false);
                            if (peerLiveStreamerListener != null) {
                                peerLiveStreamerListener.onAuxStreamPlayed(streamID, extraInfo);
                            }
                        }
                        continue;
                    }

                    // Streams from side rooms are reported as multi-room connections rather than
                    // streamers.
                    if (!roomId.equals(roomID)) {
                        if (peerLiveStreamerListener != null) {
                            peerLiveStreamerListener.onMultiRoomStreamerConnected(roomID, userID, extraInfo);
                        }
                        continue;
                    }

                    // Only scenarios 1 and 5 read the video flag and slot from extra info;
                    // otherwise false and 0 are reported.
                    if (scenario == 1 || scenario == 5) {
                        if (!TextUtils.isEmpty(item.extraInfo)) {
                            try {
                                AMSLog.i(TAG, "onStreamUpdated item zegoStreamInfos:" + item.extraInfo);
                                JSONExtObject liveExtra = new JSONExtObject(item.extraInfo);
                                isVideo = liveExtra.getBooleanExt("isVideo");
                                slotIndex = liveExtra.getIntegerExt("slotIndex");
                            } catch (JSONException e) {
                                AMSLog.e(TAG, "onStreamUpdated_liveExtraInfoError_ZegoPlusPeer msg:" + e.getMessage());
                            }
                        }
                    }

                    // The cloud game stream ends processing with return, so later entries in the
                    // same batch are not reported.
                    if (item.streamID.contains(AuxStreamInfo.getCloudGameStreamID(roomId))) {
                        return;
                    }
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onStreamerConnected(item.userID, isVideo, slotIndex);
                    }
                // 2002: stream deleted
                } else if (type == 2002) {
                    if (!userID.equals(streamID)) {
                        if (scenario == 3) {
                            stopPlayStream(streamID);
                        }
                        continue;
                    }

                    if (peerLiveStreamerListener != null) {
                        if (!roomId.equals(roomID)) {
                            peerLiveStreamerListener.onMultiRoomStreamerDisconnected(roomID, userID);
                            continue;
                        }

                        if (item.streamID.contains(AuxStreamInfo.getCloudGameStreamID(roomId))) {
                            return;
                        }

                        // Deletions with reason 2 are not reported as disconnects.
                        if (item.streamDeleteReason != 2) {
                            peerLiveStreamerListener.onStreamerDisconnected(item.userID);
                        }
                    }
                }
            }
        }

        /**
         * Extra info updates are parsed for the video flag and slot and forwarded on the UI
         * thread. Empty entries are skipped, and parse errors are logged.
         */
        @Override
        public void onStreamExtraInfoUpdated(ZegoStreamInfo[] zegoStreamInfos, String roomID) {
            for (ZegoStreamInfo info : zegoStreamInfos) {
                AMSLog.i(TAG, "onStreamExtraInfoUpdated id:" + info.userID + " extraInfo:" + info.extraInfo);
                if (!TextUtils.isEmpty(info.extraInfo)) {
                    try {
                        JSONExtObject liveExtra = new JSONExtObject(info.extraInfo);
                        final boolean isVideo = liveExtra.getBooleanExt("isVideo");
                        final int slotIndex = liveExtra.getIntegerExt("slotIndex");

                        runOnUi(() -> {
                            if (peerLiveStreamerListener != null) {
                                peerLiveStreamerListener.onSlotInfoUpdated(info.userID, slotIndex, isVideo);
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                        AMSLog.tracker(TAG, "peer", "onStreamExtraInfoUpdated_error_ZegoPlusPeer", "error=" + e.getMessage());
                    }
                }
            }
        }

        @Override
        public void onNetworkQuality(String streamID, int txQuality, int rxQuality) {
            // Only the entry with an empty stream id is logged, rate-limited to a 10 s window.
            if (!TextUtils.isEmpty(streamID) || fcNetworkQuality.isFast(10000)) {
                return;
            }

            AMSLog.tracker(TAG, "peer", "onNetworkQuality_ZegoPlusPeer", "txQuality:" + txQuality + " rxQuality:" + rxQuality + " ts:" + System.currentTimeMillis());
        }

        @Override
        public void onRecvCustomCommand(String userID, String userName, String content, String roomID) {

        }

        @Override
        public void onRoomInfoUpdated(ZegoRoomInfo roomInfo, String roomID) {

        }

        @Override
        public void onTokenWillExpired(String roomID, int remainTimeInSecond) {

        }

        @Override
        public void onFatalError(int errorCode) {

        }
    }

    /**
     * Retries a failed mix by resending the shared config under mixedStreamId after retryMixCount
     * seconds, so the layout built last is the one retried. After five retries it reports error
     * 2004, unless a cloud game was started. Only success resets the count.
     */
    class MyZegoMixStreamExCallback implements IZegoMixStreamExCallback {

        @Override
        public void onMixStreamExConfigUpdate(int result, String mixStreamId, ZegoMixStreamResultEx streamResultEx) {
            AMSLog.tracker(TAG, "peer", "onMixStreamExConfigUpdate_ZegoPlusPeer",
                    "stateCode=" + result + ", mixStreamID=" + mixStreamId + ", retryMixCount=" + retryMixCount);
            if (result == 0) {
                retryMixCount = 0;
                return;
            }

            if (retryMixCount++ < RETRY_COUNT) {
                runOnUi(() -> {
                    int mixResult = 0;
                    if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
                        mixResult = zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
                    }
                    AMSLog.tracker(TAG, "peer", "onMixStreamExConfigUpdate_case4_ZegoPlusPeer",
                            "mixStreamEx=" + mixResult + " mixedStreamId=" + mixedStreamId);
                }, retryMixCount * 1000);

                return;
            }

            if (peerLiveStreamerListener != null && !isStartCloudGame) {
                peerLiveStreamerListener.onError(2004, userId);
            }
        }
    }

    class MyZegoSoundLevelCallback implements IZegoSoundLevelCallback {

        @Override
        public void onSoundLevelUpdate(final ZegoSoundLevelInfo[] infos) {
            if (infos != null) {
                for (ZegoSoundLevelInfo item : infos) {
                    // Entries without a stream id, or with a level of 1 or less, are skipped.
                    // Level 50 is reported as 16383.
                    if (TextUtils.isEmpty(item.streamID) || item.soundLevel <= 1) {
                        continue;
                    }
                    // scale the 0..100 sound level to the 16-bit sample range
                    int volume = (int) (item.soundLevel * 32767.0F / 100.0F);
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onUserSpeakingIndication(item.streamID, true, volume);
                    }
                }
            }
        }

        @Override
        public void onCaptureSoundLevelUpdate(ZegoSoundLevelInfo info) {
            if (info != null && !TextUtils.isEmpty(info.streamID) && info.soundLevel > 1) {
                int volume = (int) (info.soundLevel * 32767.0F / 100.0F);
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onUserSpeakingIndication(info.streamID, true, volume);
                }
            }
        }
    }

    /**
     * Doubles the caller's value, so 50 becomes 100.
     */
    private static int getUserVolume(int average) {
        return average * 2;
    }

    /**
     * This method and those after it, up to the callback classes, have empty bodies or return
     * fixed values (0, null or false) whatever the state.
     */
    @Override
    public void broadcastMessage(String message) {

    }

    @Override
    public long getAccompanyDuration() {
        return 0;
    }

    @Override
    public String getPushUrl() {
        return null;
    }

    /**
     * Returns 0 whatever the role field holds.
     */
    @Override
    public int getRole() {
        return 0;
    }

    @Override
    public void onVideoRawDataAvailable(ByteBuffer yuvData, int dataFormat, int pixelFormat) {

    }

    @Override
    public void prepareMultiPk() {

    }

    @Override
    public void setAudioMixCount(int count) {

    }

    @Override
    public void updatePushUrl(String url, String streamId) {

    }

    @Override
    public void setGroupID(int groupId) {

    }

    @Override
    public void renewToken(String token) {

    }

    @Override
    public void prepareChatRoomPk() {

    }

    @Override
    public void enableAudioAudit(boolean enable) {

    }

    @Override
    public void enableGroupMode(boolean enable) {

    }

    @Override
    public void setAudioMixSelect(int pos) {

    }

    @Override
    public void setAudioCodecConfig(byte[] codecConfig) {

    }

    @Override
    public void setAudioDumpFlag(int audioDumpFlag) {

    }

    @Override
    public void setAudioDumpFilenamePrefix(String audioDumpFileNamePrefix) {

    }

    @Override
    public void sendAudio(byte[] data, int len, long ts, int csid) {

    }

    @Override
    public void sendVideoFrame(ByteBuffer data, int len, long ts, long abs, int seq) {

    }

    @Override
    public void setH264SpsPps(byte[] bytes) {

    }


    @Override
    public boolean setRemoteAudioVolume(String uid, int volume) {
        return false;
    }

    @Override
    public void kick(String uid, String roomId, boolean all, int schedHour) {

    }

    @Override
    public StreamerStats getStreamerStats() {
        return null;
    }

    @Override
    public int getStreamEngineState() {
        return 0;
    }

    @Override
    public int setAudioRoute(int route) {
        return 0;
    }


    /**
     * On failure, signal 102 fires and the login retries after retryLoginCount seconds, re-sending
     * signal 100 and republishing for roles 0 and 1; the sixth failure reports error 2001. On
     * success the flags are set, headset AEC is turned off only in scenario 4, and the listener
     * receives the live start, signal 101 and the room's existing streams.
     */
    class MyZegoLoginCompletionCallback implements IZegoLoginCompletionCallback {

        @Override
        public void onLoginCompletion(int errorCode, ZegoStreamInfo[] zegoStreamInfos) {
            AMSLog.tracker(TAG, "peer", "onLoginCompletion_ZegoPlusPeer", "stateCode=" + errorCode + ", isPkStart=" + isPkStart +
                    " isMultiPkStart=" + isMultiPkStart + ", retryLoginCount=" + retryLoginCount + ", objIsEmpty=" + (peerLiveStreamerListener == null) + ", zegoLiveRoom IsEmpty=" + (zegoLiveRoom == null));
            if (zegoLiveRoom == null) {
                return;
            }
            if (errorCode != 0) {
                // 发送房间连接异常
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onRoomSignalEvent(102, null);
                }

                if (retryLoginCount++ < RETRY_COUNT) {
                    runOnUi(() -> {
                        if (zegoLiveRoom == null) {
                            return;
                        }
                        if (peerLiveStreamerListener != null) {
                            peerLiveStreamerListener.onRoomSignalEvent(100, null);
                        }
                        zegoLiveRoom.loginRoom(roomId, zegoRole, zegoLoginCompletionCallback);
                        if (role == 0 || role == 1) {
                            startPublishing();
                        }
                    }, 1000 * retryLoginCount);
                } else {
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onError(2001, userId);
                    }
                }
                return;
            }
            retryLoginCount = 0;
            enterRoomSuccess = true;
            pushFirstVideoFrame = true;
            if (scenario == 4) {
                zegoLiveRoom.enableAECWhenHeadsetDetected(false);
            } else {
                zegoLiveRoom.enableAECWhenHeadsetDetected(true);
            }
            if (peerLiveStreamerListener == null) {
                return;
            }
            peerLiveStreamerListener.onLiveStart("zegoplus", "", "");
            peerLiveStreamerListener.onRoomSignalEvent(101, null);
            // Outside PK the streamer list is rebuilt from scratch: every streamer is disconnected
            // first, then each stream in the login snapshot is connected.
            if (!isPkStart && !isMultiPkStart) {
                peerLiveStreamerListener.onAllOtherStreamerDisconnected();
                for (ZegoStreamInfo info : zegoStreamInfos) {
                    String streamID = info.streamID;
                    String userID = info.userID;
                    String extraInfo = info.extraInfo;
                    AMSLog.tracker(TAG, "peer", "onLoginCompletion_streamInfo_ZegoPlusPeer", "localSize:" + streamerInfoList.size() + " infoSize:" + zegoStreamInfos.length + " uid:" + info.userID + " name:" + info.userName + " streamID:" + streamID + " extraInfo:" + extraInfo + " streamNID:" + info.streamNID + " streamDeleteReason:" + info.streamDeleteReason);
                    if (!userID.equals(streamID)) {
                        if (scenario == 3) {
                            startPlayStream(streamID, false);
                            if (peerLiveStreamerListener != null) {
                                peerLiveStreamerListener.onAuxStreamPlayed(streamID, extraInfo);
                            }
                        }
                        continue;
                    }
                    boolean isVideo = false;
                    // Here the slot defaults to -2 when extra info does not supply one, unlike 0
                    // in onStreamUpdated.
                    int slotIndex = -2;
                    if (scenario == 1 || scenario == 5) {
                        if (!TextUtils.isEmpty(info.extraInfo)) {
                            try {
                                JSONExtObject jsonObject;
                                AMSLog.i(TAG, "onLoginCompletion item zegoStreamInfos:" + info.extraInfo);
                                jsonObject = new JSONExtObject(info.extraInfo);
                                isVideo = jsonObject.getBooleanExt("isVideo");
                                slotIndex = jsonObject.getIntegerExt("slotIndex");
                            } catch (JSONException e) {
                                AMSLog.tracker(TAG, "peer", "onLoginCompletion_liveExtraInfoError_ZegoPlusPeer", "msg:" + e.getMessage());
                            }
                        } else {
                            AMSLog.tracker(TAG, "peer", "onLoginCompletion_streamlist_ZegoPlusPeer", "state:zegoStreamInfo.extraInfo=null");
                        }
                    }
                    // The cloud game stream is skipped here without ending the loop.
                    if (!info.streamID.contains(AuxStreamInfo.getCloudGameStreamID(roomId))) {
                        peerLiveStreamerListener.onStreamerConnected(info.userID, isVideo, slotIndex);
                    }
                }
            }
        }


    }


    /**
     * One callback serves every player, and the index decides which branch runs.
     */
    class MyZegoMediaPlayerWithIndexCallback implements IZegoMediaPlayerWithIndexCallback {

        @Override
        public void onPlayStart(int index) {
            AMSLog.tracker(TAG, "peer", "onPlayStart_ZegoPlusPeer", "index=" + index + " time:" + getNetworkTimeMs());
            if (index  == ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX) {
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onAccompanyPlayStart();
                }
                if (zegoAudioPreProcess != null) {
                    if (shouldHandleAudioScore()) {
                        zegoAudioPreProcess.enableAudioScore(true);
                    }
                }
            }
            // Position snapshots reset on any player start, so drift correction begins again from
            // fresh reports.
            accompanyPosInfo.reset();
            guidePosInfo.reset();
        }

        @Override
        public void onPlayPause(int index) {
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
            AMSLog.tracker(TAG, "peer", "onPlayStop_ZegoPlusPeer", "index=" + index + ", objIsEmpty=" + (peerLiveStreamerListener == null));
            // Stopping the accompaniment in a scoring mode ends the song publish and clears the
            // MIDI state.
            if (index == ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX && shouldHandleAudioScore()) {
                /**停止推流*/
                stopSongPublishing(true);
                resetMidiConfig();
            }
        }

        @Override
        public void onPlayError(int errorCode, int index) {
            AMSLog.i(TAG, "onPlayError code:" + errorCode + " playerIndex:" + index + " listener:" + AMS.HashCode(peerLivePkStateListener));
            // Errors are dropped when no listener is held.
            if (peerLiveStreamerListener == null) {
                return;
            }
            // Index 3 is the video player and index 0 the accompaniment; other indices are
            // ignored.
            if (index == ZEGO_MEDIA_PLAYER_VIDEO_INDEX) {
                peerLiveStreamerListener.onVideoPlayError(errorCode);
            } else if (index == ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX) {
                peerLiveStreamerListener.onPeerAccompanyError(errorCode);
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
        public void onVideoBegin(int index) {

        }

        @Override
        public void onAudioBegin(int index) {

        }

        @Override
        public void onBufferBegin(int index) {

        }

        @Override
        public void onBufferEnd(int index) {

        }

        @Override
        public void onSnapshot(Bitmap bitmap, int index) {

        }

        @Override
        public void onLoadComplete(int index) {

        }

        @Override
        public void onMediaPlayerVideoSizeChanged(int width, int height, int index) {

        }

        @Override
        public void onReadEOF(int index) {

        }

        @Override
        public void onRenderingProcessInterval(long timestamp, int index) {

        }

        @Override
        public void onPlayEnd(int index) {
            AMSLog.tracker(TAG, "peer", "onPlayEnd_ZegoPlusPeer", "index=" + index + ", objIsEmpty=" + (peerLiveStreamerListener == null));
            // The accompaniment's end stops the song publish and resets MIDI in any scenario, then
            // reports stop reason 5. The video file's end is reported separately.
            if(index == ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX) {
                stopSongPublishing(true);
                resetMidiConfig();
            }
            if (peerLiveStreamerListener != null) {
                if (index == ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX) {
                    peerLiveStreamerListener.onAccompanyStop(5);
                } else if (index == ZEGO_MEDIA_PLAYER_VIDEO_INDEX) {
                    peerLiveStreamerListener.onVideoPlayEnd();
                }
            }
        }

        @Override
        public void onSeekComplete(int errorCode, long millisecond, int index) {
            // Logging is throttled with a 1 s window. Score seeking follows only accompaniment
            // seeks, with valid MIDI, a position above 0 and a non-negative code.
            if (fcSeekComplete.isFast(1000)) {
                AMSLog.i(TAG, "onSeekComplete_ZegoPlusPeer fast index=" + index + " code:" + errorCode + " millisecond:" + millisecond + " scenario:" + scenario + " accompanyMidiValid:" + accompanyMidiValid);
            } else {
                AMSLog.tracker(TAG, 5, "peer", "onSeekComplete_ZegoPlusPeer", "index=" + index + " code:" + errorCode + " millisecond:" + millisecond + " scenario:" + scenario + " accompanyMidiValid:" + accompanyMidiValid);
            }
            if (accompanyMidiValid && zegoAudioPreProcess != null && millisecond > 0 && errorCode >= 0) {
                if (index == ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX) {
                    zegoAudioPreProcess.seekAudioScore(millisecond, index);
                }
            }

        }

        @Override
        public void onProcessInterval(long millisecond, int index) {
            // In scenarios 2 and 3, each player records its position and checks itself against the
            // other player's last report. Score progress is posted to the UI thread, throttled
            // with a 5 s window.
            if (index == ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX) {
                if (scenario == 3 || scenario == 2) {
                    accompanyPosInfo.setInfo(System.currentTimeMillis(), millisecond);
                    syncMediaPlayPos(guidePosInfo, millisecond, zegoAccMediaPlayer, index, fcAccSyncPos);
                }
                if (accompanyMidiValid && !fcAudioScorePosUpdate.isFast(5000)) {
                    runOnUi(() -> {
                        if (zegoAudioPreProcess != null) {
                            zegoAudioPreProcess.updateMediaPlayerProgress(millisecond, index);
                        }
                    });
                }
            } else {
                if (scenario == 3 || scenario == 2) {
                    if (index == ZEGO_MEDIA_PLAYER_GUIDE_INDEX) {
                        guidePosInfo.setInfo(System.currentTimeMillis(), millisecond);
                        syncMediaPlayPos(accompanyPosInfo, millisecond, zegoGuidMediaPlayer, index, fcGuidSyncPos);
                    }
                }
            }

        }

        /**
         * The info argument holds the other player's last report; guidePos and guidePlayer belong
         * to the reporting player. msd is how far the reporting player lags. Example: the other
         * reported 10000 ms 500 ms ago and this player is at 10300 ms, so msd = 500 - 300 = 200.
         * Three consecutive lags above 100 ms seek it forward to 10500.
         */
        private void syncMediaPlayPos(AccompanyPosInfo guidePosInfo, long guidePos, ZegoMediaPlayer guidePlayer, int index, FastChecker fc) {
            if (guidePosInfo.mediaTime > 0 && guidePosInfo.pos > 0) {
                long diffTime = System.currentTimeMillis();
                diffTime -= guidePosInfo.mediaTime;
                long msd = diffTime - (guidePos - guidePosInfo.pos);
                if (AMSLog.isDebug() && !fc.isFast(1000)) {
                    AMSLog.d(TAG, "ZegoMediaPlayer index:" + index + " msd:" + msd);
                }
                // 同步时，大于100毫秒延迟认为存在同步问题
                if (msd > 100) {
                    guidePosInfo.seekCount++;
                } else {
                    guidePosInfo.seekCount = 0;
                }
                if (guidePosInfo.seekCount > 2) {
                    runOnUi(() -> {
                        long seekPos = guidePos + msd;
                        AMSLog.e(TAG, "ZegoMediaPlayer index:" + index + " msd:" + msd + " seek:" + seekPos);
                        if (guidePlayer != null) {
                            guidePlayer.seekTo(seekPos);
                        }
                    });
                    guidePosInfo.seekCount = 0;
                }
            }
        }
    }

    class MyZegoLivePublisherCallback implements IZegoLivePublisherCallback {

        @Override
        public void onPublishStateUpdate(int stateCode, String streamID, HashMap<String, Object> hashMap) {
            AMSLog.tracker(TAG, "peer", "onPublishStateUpdate_ZegoPlusPeer", "stateCode=" + stateCode + ", uid=" + streamID + ", retryCount=" + retryPushCount);
            // Publish failures after a successful login are retried by calling startPublishing
            // again after retryPushCount seconds; the sixth failure reports error 2002.
            if (stateCode == 0) {
                retryPushCount = 0;
                return;
            }

            if (enterRoomSuccess) {
                if (retryPushCount++ < RETRY_COUNT) {
                    runOnUi(() -> {
                        startPublishing();
                    }, 1000 * retryPushCount);
                } else {
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onError(2002, userId);
                    }
                }
            }

        }

        @Override
        public void onPublishQualityUpdate(String streamID, ZegoPublishStreamQuality zegoPublishStreamQuality) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // Packet loss arrives on a 0–255 scale and is reported as a percentage, so 51
                    // becomes 20. Quality for the stream whose id equals roomId is suppressed
                    // while role 0 publishes the video file.
                    if (peerLiveStreamerListener == null || (isVideoPlayerStreamer && role == 0 && streamID.equals(roomId))) {
                        return;
                    }
                    peerLiveStreamerListener.onLocalAudioQuality((int) zegoPublishStreamQuality.akbps,
                            zegoPublishStreamQuality.pktLostRate / 255f * 100,
                            zegoPublishStreamQuality.rtt);
                    peerLiveStreamerListener.onLocalVideoQuality(zegoPublishStreamQuality.width,
                            zegoPublishStreamQuality.height, (int) zegoPublishStreamQuality.vkbps,
                            zegoPublishStreamQuality.pktLostRate / 255f * 100,
                            (int) zegoPublishStreamQuality.vnetFps,
                            0, -1, 0, zegoPublishStreamQuality.quality);
                }
            });
        }

        @Override
        public void onCaptureVideoSizeChangedTo(int width, int height) {

        }

        @Override
        public void onCaptureAudioFirstFrame() {
        }

        @Override
        public void onCaptureVideoFirstFrame() {

        }

        @Override
        public void onJoinLiveRequest(int requestId, String fromUserId, String fromUserName, String roomId) {

        }

    }

    /**
     * Every stream in the chat PK room is reported as a multi-room connection; the error code is
     * only logged.
     */
    class ChatRoomPkLoginMultiCallback implements IZegoLoginCompletionCallback {
        @Override
        public void onLoginCompletion(int errorCode, ZegoStreamInfo[] zegoStreamInfos) {
            AMSLog.tracker(TAG,"peer","onLoginCompletion_chatPk_ZegoPlusPeer","code:"+errorCode+" pkChatRoomId:"
                    +pkChatRoomId);
            for (int i = 0;i<zegoStreamInfos.length;i++) {
                ZegoStreamInfo streamInfo = zegoStreamInfos[i];
                String streamID = streamInfo.streamID;
                String streamUid = streamInfo.userID;
                String extraInfo = streamInfo.extraInfo;
                AMSLog.tracker(TAG,"peer","onLoginCompletion_chatPk_item_ZegoPlusPeer",
                        " uid="+streamUid+ " userName="+streamInfo.userName+" streamID="+streamID+
                        " extraInfo="+extraInfo+" streamNID="+streamInfo.streamNID+
                        " streamDeleteReason="+streamInfo.streamDeleteReason);
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onMultiRoomStreamerConnected(pkChatRoomId,streamUid,extraInfo);
                }
            }
        }
    }

    /**
     * Player events for every room. First-frame events go to the listener, and rendering starts
     * are recorded in renderingStreamMap.
     */
    class MyZegoLivePlayerCallback implements AbstractZegoPeer.ILivePlayerCallbackDelegate {

        @Override
        public void onRecvRemoteAudioFirstFrame(String streamID) {
            long timeMs = System.currentTimeMillis();
            AMSLog.tracker(TAG,"peer","onRecvRemoteAudioFirstFrame_ZegoPlusPeer","uid="+streamID+" timeMs:"+timeMs);
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onFirstRemoteAudioFrameReceived(streamID,timeMs);
            }
        }

        @Override
        public void onRecvRemoteVideoFirstFrame(String streamID) {
            AMSLog.tracker(TAG,"peer","onRecvRemoteVideoFirstFrame_ZegoPlusPeer","uid="+streamID);
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onFirstRemoteVideoFrameReceived(streamID);
            }
        }

        @Override
        public void onRenderRemoteVideoFirstFrame(String streamID) {
            AMSLog.tracker(TAG,"peer","onRenderRemoteVideoFirstFrame_ZegoPlusPeer","uid="+streamID);
            // The stream is counted as rendering under the role current at this moment.
            renderingStreamMap.put(streamID,role);
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onFirstRemoteVideoFrameRendered(streamID);
            }

        }

        @Override
        public void onPlayStateUpdate(int code, String streamID) {
            AMSLog.tracker(TAG,"peer","onPlayStateUpdate_ZegoPlusPeer","error="+code+", uid="+streamID+", isPkStart="+isPkStart
                    +", isMultiPkStart="+isMultiPkStart+", remotePkUid="+remotePkUid+", retryPlayCount="+retryPlayCount);

            // The listener can claim the update by returning true, which skips retry handling.
            if (peerLiveStreamerListener!=null &&
                    peerLiveStreamerListener.onPlayStateUpdate(code,streamID)) {
                return;
            }
            if (code == 0) {
                retryPlayCount = 0;
            } else {
                // retry while in pk state
                if ((isPkStart && !TextUtils.isEmpty(remotePkUid) && remotePkUid.equals(streamID)) ||
                        (isMultiPkStart && multiPkRemoteUids.contains(streamID))) {
                    if (retryPlayCount++ < RETRY_COUNT) {
                        runOnUi(()-> {
                            if(zegoLiveRoom!=null) {
                                // For a PK stream the stream ID is also passed as the room
                                // argument, and that remote's own surface view is reused.
                                Object retryView = (isPkStart && streamID.equals(remotePkUid))
                                        ? remotePkSurfaceview : remoteUserSurfaceMap.get(streamID);
                                // A failed PK or multi-PK remote stream is retried in the remote's
                                // own room, reusing that remote's surface.
                                startPlayingStreamWithParams(streamID,streamID,retryView);
                            }
                        },retryPlayCount*1000);
                    } else {
                        if (peerLivePkStateListener != null) {
                            peerLivePkStateListener.onPkError(code,streamID,"onAnchorEnter");
                        }
                        if (peerLiveMultiPkStateListener != null) {
                            peerLiveMultiPkStateListener.onPeerMultiPkError(code,streamID,"onAnchorEnter");
                        }
                    }
                } else if(retryPlayCount++ < RETRY_COUNT) {
                    // Other failed streams replay in the main room with the view stored in
                    // streamerInfoList. A stream not in the list is not replayed.
                    runOnUi(()->{
                        for (StreamerInfo info: streamerInfoList) {
                            if (info.userId.equals(streamID)) {
                                if(zegoLiveRoom!=null) {
                                    startPlayingStreamWithParams(streamID,roomId,info.surfaceView);
                                }
                                break;
                            }
                        }
                    },retryPlayCount*1000);
                } else {
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onError(2003,streamID);
                    }
                }
            }
        }

        @Override
        public void onPlayQualityUpdate(String streamID, ZegoPlayStreamQuality zegoPlayStreamQuality) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onRemoteAudioQuality(streamID,2,(int)zegoPlayStreamQuality.akbps,
                                zegoPlayStreamQuality.pktLostRate/255f*100.0f,
                                zegoPlayStreamQuality.rtt,0, zegoPlayStreamQuality.peerToPeerDelay,
                                zegoPlayStreamQuality.audioCumulativeBreakTime,
                                (int)zegoPlayStreamQuality.audioCumulativeBreakRate,
                                zegoPlayStreamQuality.audioCumulativeBreakCount);
                        peerLiveStreamerListener.onRemoteVideoQuality(streamID,(int)zegoPlayStreamQuality.vkbps,
                                zegoPlayStreamQuality.pktLostRate/255f*100.0f,
                                (int)zegoPlayStreamQuality.vnetFps,
                                zegoPlayStreamQuality.videoCumulativeBreakTime,
                                (int)zegoPlayStreamQuality.videoCumulativeBreakRate,
                                zegoPlayStreamQuality.videoCumulativeBreakCount,0);
                    }
                }
            });
        }

        @Override
        public void onVideoSizeChangedTo(String streamID, int width, int height) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (peerLiveStreamerListener != null) {
                        peerLiveStreamerListener.onVideoSizeChangedTo(streamID, width, height);
                    }
                }
            });
        }

        @Override
        public void onPlaySwitched(int stateCode, String streamID) {

        }

        @Override
        public void onPlayStatsUpdate(ZegoPlayStats zegoPlayStats) {

        }

        @Override
        public void onRemoteCameraStatusUpdate(String streamID, int status, int reason) {
            AMSLog.i(TAG,"onRemoteCameraStatusUpdate uid:"+streamID+" status:"+status+" reason:"+reason);
        }

        @Override
        public void onRemoteMicStatusUpdate(String streamID, int status, int reason) {

        }

        @Override
        public void onRemoteSpeakerStatusUpdate(String streamID, int status, int reason) {

        }

        @Override
        public void onVideoDecoderError(int codecID, int errorCode, String streamID) {

        }

        @Override
        public void onPlayVideoSuperResolutionUpdate(String streamID, int state, int errorCode) {

        }

        @Override
        public void onInviteJoinLiveRequest(int requestId, String fromUserId, String fromUserName, String roomId) {

        }

        @Override
        public void onRecvEndJoinLiveCommand(String fromUserId, String fromUserName, String roomId) {

        }


    }

    /**
     * Tracks the engine state. When the engine stops after exitRoom, resources are released and
     * the listener is told and then dropped.
     */
    class MyZegoAVEngineCallback implements IZegoAVEngineCallback {
        @Override
        public void onAVEngineStart() {
            AMSLog.tracker(TAG,"peer","onAVEngineStart_ZegoPlusPeer",null);
            isAvEngineStarted = true;
        }

        @Override
        public void onAVEngineStop() {
            AMSLog.tracker(TAG,"peer","onAVEngineStop_ZegoPlusPeer","objIsEmpty="+
                    (peerLiveStreamerListener == null)+" exitRoom="+exitRoom+" Thread="+Thread.currentThread());
            isAvEngineStarted = false;
            enterRoomSuccess = false;
            if (exitRoom) {
                releaseAvResource();
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onLiveStop();
                    peerLiveStreamerListener = null;
                }
            }
        }

        @Override
        public void onVideoBackendTypeChanged(int type) {

        }
    }

    class MediaSideDelegate implements AbstractZegoPeer.IMediaSideDelegate {
        @Override
        public void onRecvMediaSideInfo(String roomID, String streamID, ByteBuffer data, int dataLen) {
            // Side info is accepted only for the current main room, and only when it is longer
            // than 5 bytes.
            if (dataLen > 5 && ZegoPlusPeer.this.roomId.equals(roomID)) {
                // skip the 4-byte header
                byte[] bytes = new byte[dataLen-4];
                for (int i=0;i<bytes.length;i++) {
                    bytes[i] = data.get(i+4);
                }
                if (isScenarioLive()) {
                    // Type 1004 carries keyed objects: 1 is streamer status, 2 is accompaniment
                    // info and 4 is mixed volumes. Type 1003 carries the slot layout JSON. Other
                    // types are ignored.
                    int seiType = VideoSideInfoHelper.getSeiType(data, dataLen);
                    if (seiType == 1004) {
                        VideoSideInfoHelper.SEIObjects seiObjects = VideoSideInfoHelper.parseObject(VideoSideInfoHelper.parse(5, bytes));

                        if (seiObjects == null) {
                            AMSLog.i(TAG, "onRecvMediaSideInfo parse failed=" + new String(bytes));
                            return;
                        }

                        for (Map.Entry<Integer, Object> e : seiObjects.objects) {
                            if (e.getKey() == 1) {
                                if (peerLiveStreamerListener != null)
                                    peerLiveStreamerListener.onStreamerStatus((Boolean) e.getValue(), seiObjects.time);
                            } else if (e.getKey() == 2) {
                                MediaSideInfoAccompany.AccompanyInfo info = (MediaSideInfoAccompany.AccompanyInfo) e.getValue();
                                onMediaSideInfoAccompany(seiObjects.uid, seiObjects.time, info);
                            } else if (e.getKey() == 4) {
                                ArrayList list = (ArrayList) e.getValue();
                                notifyMixedVolume(list);
                            }
                        }
                    } else if (seiType == 1003) {
                        JSONExtObject jsonExtObject = VideoSideInfoHelper.parse(100,bytes);
                        onZegoLayout(streamID,MixStreamSlotInfo.getZegoMixStreamSlotInfoList(jsonExtObject));
                    }
                } else {
                    // Audio side info keys: 2 is accompaniment info, reported with timestamp 0,
                    // and 3 is custom text, forwarded when it is non-empty.
                    AudioSideInfoHelper.SideRecvInfo recvInfo = AudioSideInfoHelper.parse(streamID,bytes);
                    if (null != recvInfo && null != recvInfo.objects) {
                        for (Map.Entry<Integer, Object> e : recvInfo.objects) {
                            Integer key = e.getKey();
                            if (2 == key) {
                                onMediaSideInfoAccompany(streamID,0l,(MediaSideInfoAccompany.AccompanyInfo)e.getValue());
                            } else if (3 == key) {
                                String content = (String)e.getValue();
                                if (!TextUtils.isEmpty(content)) {
                                    if (peerLiveStreamerListener != null) {
                                        peerLiveStreamerListener.onRecvMediaSideInfo(streamID,content);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                AMSLog.i(TAG,"onRecvMediaSideInfo error len="+dataLen+" this.roomId="+ZegoPlusPeer.this.roomId+" roomId="+roomID);
            }
        }
    }

    class MyZegoIMCallback implements IZegoIMCallback {
        @Override
        public void onUserUpdate(ZegoUserState[] zegoUserStates, int updateType, String roomId) {
            AMSLog.tracker(TAG,"peer","onUserUpdate_ZegoPlusPeer",null);

            for (ZegoUserState userState : zegoUserStates) {
                AMSLog.tracker(TAG,"peer","onUserUpdate_ZegoPlusPeer","uid="+userState.userID+", state="
                        +userState.updateFlag+", remoteUid="+remotePkUid);
                // update flag 2: the user left
                if (userState.userID.endsWith(remotePkUid+"") && userState.updateFlag == 2) {
                    // Only a user whose id ends with the remote PK uid triggers stopPk, which
                    // itself ignores repeated calls.
                    stopPk(remotePkUid);
                }
            }
        }

        @Override
        public void onUpdateOnlineCount(String roomID, int onlineCount) {

        }

        @Override
        public void onRecvRoomMessage(String roomID, ZegoRoomMessage[] zegoRoomMessages) {

        }

        @Override
        public void onRecvBigRoomMessage(String roomID, ZegoBigRoomMessage[] zegoBigRoomMessages) {

        }
    }
}
