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

public class ZegoPlusPeer extends AbstractZegoPeer implements BasePeerInterface {
    private String TAG = BASE_TAG;

    private Application application;

    public long APP_ID = 0;
    public byte[] APP_SIGN;

    private int audioEncodeSamplerate;
    private int audioEncodeChannel;
    private int reconnectTimeoutSec;
    private int retryLoginCount = 0;
    private int retryPushCount = 0;
    private int retryPlayCount = 0;
    private int retryMixCount = 0;

    private int streamWidth;
    private int streamHeight;
    private int videoFrameRate;
    private int keyframeInterval;
    private int streamVideoBitrateBps;
    private int audioBitrateBps;
    private int bitrateMinPercent;
    private int mixWidth;
    private int mixHeight;
    private int mixVideoBitrateBps;

    private boolean enterRoomSuccess;
    private List<StreamerInfo> streamerInfoList = new ArrayList<>();

    private boolean hwEncoder;

    private String pushURL;

    /**
     * INVALID_VALUE marks "not configured"; init then leaves the decoder choice to the SDK.
     */
    private int videoDec = ConfigManagerQueryEntry.INVALID_VALUE;
    public int global3AEnabled = ConfigManagerQueryEntry.INVALID_VALUE;
    /**
     * check if push first video frame
     */
    private boolean pushFirstVideoFrame = false;
    private String mixedStreamId;

    private ZegoStreamMixer zegoStreamMixer;
    private ZegoMixStreamConfig zegoMixStreamConfig = new ZegoMixStreamConfig();
    /**
     * 录制文件
     */
    private RandomAccessFile recordFile;
    private boolean isStartAudioRecordStorage = false;
    private RTKtvMixStreamExCallback rtKtvMixStreamExCallback;

    private String remotePkUid;
    private boolean isPkStart = false;
    private boolean isPkStop = false;
    private SurfaceView remotePkSurfaceview = null;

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

    private ZegoMediaPlayer zegoAccMediaPlayer;
    private MyZegoMediaPlayerWithIndexCallback zegoMediaPlayerWithIndexCallback;
    private ZegoMediaPlayerPreProcess zegoMediaPlayerPreProcess;

    private String accompanyPath;

    private ZegoMediaPlayer zegoGuidMediaPlayer;
    private ZegoMediaPlayer zegoEffectMediaPlayer;
    private boolean accompanyMidiValid;
    private String guidPath;

    public static final int RETRY_COUNT = 5;
    private static final String SCENE_CONNECT = "connect";
    private static final String SCENE_PK = "pk";
    private static final String BASE_TAG = "ZegoPlusPeer";

    private static final int ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX = 0;
    private static final int ZEGO_MEDIA_PLAYER_GUIDE_INDEX = 1;
    private static final int ZEGO_MEDIA_PLAYER_SOUND_INDEX = 2;
    private static final int ZEGO_MEDIA_PLAYER_VIDEO_INDEX = 3;

    /**
     * 云游戏
     */
    private BaseCloudGameInterface cloudGameInterface;
    private String cloudGameID;

    private ZegoAudioPreProcess zegoAudioPreProcess;

    private Rect resolution;

    private MyZegoMixStreamExCallback zegoMixStreamExCallback;
    private Rect layoutStreamScope;
    private String cncPushURL;
    private int zegoRole;
    private boolean enableVideo;
    private int scenario;
    private int slotIndex;

    private ZegoMediaPlayer videoFilePlayer;

    private boolean exitRoom;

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
    private boolean forceRtn = false;

    private final FastChecker fcNetworkQuality = new FastChecker();

    private String pkChatRoomId;
    private ChatRoomPkLoginMultiCallback chatRoomPkLoginMultiCallback;

    private boolean isPreload = false;

    private ArrayList<RtnPublishInfo> rtnPublishInfoList;

    private final LinkedList<Map<Integer, ArrayList<Object>>> preloadCallbackCache = new LinkedList<>();
    private boolean isPlayGuide = true;

    private int role = 3;

    private final AccompanyPosInfo accompanyPosInfo = new AccompanyPosInfo();
    private final AccompanyPosInfo guidePosInfo = new AccompanyPosInfo();

    private final FastChecker fcAudioScorePosUpdate = new FastChecker();
    private final FastChecker fcGuidSyncPos = new FastChecker();
    private final FastChecker fcAccSyncPos = new FastChecker();
    private final FastChecker fcSeekComplete = new FastChecker();

    private int audioMode = 0;
    private int audioNSMode = -99;

    private ConcurrentMap<Integer, String> slotIndexUidMap = new ConcurrentHashMap<>();

    private AMSMixStreamLayout mixGameCreatorVideoLayout = new AMSMixStreamLayout();

    private final VolumeLogLimiter fcAccompanyVolume = new VolumeLogLimiter();
    private final VolumeLogLimiter fcVoiceVolume = new VolumeLogLimiter();
    private final VolumeLogLimiter fcGuideVolume = new VolumeLogLimiter();
    private int connectMode = -1;

    private LinkedList<String> loginRoomIds = new LinkedList<>();

    private boolean isVideoPlayerStreamer = false;

    private String lastAccompanySuffix = null;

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
     * Returned by reference from getRenderingStreamMap, so callers see and change this same
     * HashMap, which is not synchronized.
     */
    private HashMap<String,Integer> renderingStreamMap = new HashMap<>();

    @Override
    public HashMap<String, Integer> getRenderingStreamMap() {
        return renderingStreamMap;
    }

    private int multiPkMixBitrateKbps = 1200;
    private boolean isInitMultiPk = false;

    @Override
    public LinkedList<String> getMultiPkRemoteUsers() {
        // The live list is returned, not a copy, so callers share it with this peer.
        return this.multiPkRemoteUids;
    }

    class MyZegoLoginMultiRoomCallback implements IZegoLoginCompletionCallback {

        @Override
        public void onLoginCompletion(int i, ZegoStreamInfo[] zegoStreamInfos) {

        }
    }

    @Override
    public void init(Application application, String userId) {
        AMSLog.tracker(TAG, "peer", "init_ZegoPlusPeer", "uid=" + userId +" audioMode:"+audioMode);
        // The multi-PK flag is reset on every init, so state from a previous session does not
        // carry over.
        this.isMultiPkStart = false;
        this.cloudGameInterface = createCloudGameEngine();
        this.application = application;
        this.userId = userId;
        // A fresh list replaces any room ids left from an earlier init, so ids from an old session
        // are never reused.
        this.loginRoomIds = new LinkedList<>();

        setConfig(streamerStreamEngineParameter);
        // The user id is given to the SDK as both user id and user name.
        ZegoLiveRoom.setUser(userId, userId);
        // The hardware decoder choice is changed only when videoDec has been set. A value of 0
        // passes true, and any other set value passes false; INVALID_VALUE leaves the SDK default
        // unchanged.
        if (videoDec != ConfigManagerQueryEntry.INVALID_VALUE) {
            ZegoLiveRoom.requireHardwareDecoder((videoDec == 0));
        }
    }

    private final IAudioEngine.AudioScoreCallback audioScoreCallback = new IAudioEngine.AudioScoreCallback() {

        @Override
        public void onAudioScore(int score, int rightPitchCount, int totalPitchCount) {
            // Audio engine results are posted to the UI thread, and the listeners are read inside
            // the runnable. A listener that is cleared before the runnable runs is then skipped
            // instead of being called.
            runOnUi(() -> {
                if (peerLiveStreamerListener != null) {
                    peerLiveStreamerListener.onAudioScore(score, rightPitchCount, totalPitchCount);
                }
                if (sentenceVocalRateListener != null) {
                    // The sentence vocal rate listener gets the same three counts as onAudioScore,
                    // with -1 always passed as the last argument.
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

    @Override
    public void deinit() {
        // deinit only logs whether the room object is null; it releases nothing itself.
        AMSLog.tracker(TAG, "peer", "deinit_ZegoPlusPeer", "objIsEmpty="+(zegoLiveRoom == null));
    }


    /**
     * Room ids are kept unique and in first-login order. A null list is skipped quietly. The
     * contains check is linear, which is fine for the few rooms held here.
     */
    private void addLoginRoomId(String roomId) {
        if (loginRoomIds != null && !loginRoomIds.contains(roomId)) {
            loginRoomIds.add(roomId);
        }
    }

    class MyZegoInitSDKCompletionCallback implements IZegoInitSDKCompletionCallback {

        @Override
        public void onInitSDK(int state) {
            AMSLog.tracker(TAG, "peer", "onInitSDK_ZegoPlusPeer",
                "state=" + state + ", videoSideInfoHelper=" + AMS.HashCode(videoSideInfoHelper) +" zegoSDKInited="+zegoSDKInited);
            // onInitSDK can arrive more than once, so the media side info and stream mixer are set
            // up only on the first call. The flag is set after that call and whatever the state
            // code is, so every later callback skips the setup.
            if (zegoSDKInited == false) {
                setMediaSideInfoAndStreamMixer();
            }
            zegoSDKInited = true;
        }
    }

    class MyZegoAudioRecordCallback implements IZegoAudioRecordCallback2 {

        @Override
        public void onAudioRecordCallback(byte[] buffer, int sampleRate, int channelCount, int bitDeph, int timestamp) {
            // Audio buffers are written only while recording to storage is on; otherwise they are
            // dropped. Only the raw bytes go to writeAudioData: sample rate, channel count, bit
            // depth and timestamp are not stored with them.
            if (isStartAudioRecordStorage) {
                writeAudioData(buffer);
            }
        }
    }

    /**
     * Pairs a media timestamp with a playback position, plus a seek counter, for the accompaniment
     * and guide players.
     */
    static class AccompanyPosInfo {
        public long mediaTime;
        public long pos;
        public int seekCount;

        /**
         * setInfo updates time and position but leaves seekCount as it is. Only reset clears all
         * three fields.
         */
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
         * The first SEI send happens 1000 ms after construction, not at once.
         */
        public SeiSender() {
            runOnUi(this, 1000L);
        }

        @Override
        public void run() {
            // Each run reschedules itself 1000 ms later only while sendSEIData reports success, so
            // one failed send ends the loop for good.
            if (sendSEIData()) {
                runOnUi(this, 1000L);
            } else {
                AMSLog.i(TAG, "stop sending sei");
                // Clearing the field after a failed send lets a new SeiSender be created later.
                // Without this, the stale reference would still point to a sender that no longer
                // runs.
                seiSender = null;
            }
        }
    }

    private final IZegoLiveEventCallback eventCallback = new IZegoLiveEventCallback() {
        @Override
        public void onLiveEvent(int event, HashMap<String, String> info) {
            // The event text is built only in debug builds, so normal runs do not pay for the
            // string work.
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
            // Only stream events 100 to 105 and 200 to 205 reach the listener; any other code
            // returns here without a callback. The SDK's info map is not forwarded: the listener
            // always receives null in its place.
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
     * This class is static and cannot reach the instance TAG, so it logs under BASE_TAG. The mix
     * result is only logged and not acted on.
     */
    private static class RTKtvMixStreamExCallback implements IZegoMixStreamExCallback {

        @Override
        public void onMixStreamExConfigUpdate(int stateCode, String mixStreamID, ZegoMixStreamResultEx result) {
            AMSLog.tracker(BASE_TAG, "peer", "onRTKtvMixStreamExConfigUpdate_ZegoPlusPeer", "stateCode:" + stateCode + " mixStreamID:" + mixStreamID);
        }
    }

    /**
     * This class is static and logs under BASE_TAG. Device errors are only reported through the
     * tracker, with no state change.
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
}
