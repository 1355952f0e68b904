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

public class ZegoPeer extends AbstractZegoPeer implements BasePeerInterface {

    private static final String BASE_TAG = "ZegoPeer";
    private String TAG = BASE_TAG;

    private static final int NONE = 0;
    private static final int ADD = 1;
    private static final int MIX = 2;
    public static final int RETRY_COUNT = 5;
    private static final boolean ENABLE_DEBUG_SEI_LOG = false;
    private static final String SCENE_CONNECT = "connect";
    private static final String SCENE_PK = "pk";
    private static final int ZEGO_MEDIA_PLAYER_ACCOMPANY_INDEX = 0;
    private static final int ZEGO_MEDIA_PLAYER_GUIDE_INDEX = 1;
    private static final String ZEGO_PK_BACKGROUND_IMAGE_URL = "preset-id://3947161574_20200610_1.jpg";
    /**
     * 66 ms allows roughly 15 sends per second (1000 / 66 ≈ 15).
     */
    private static final int ZEGO_SEND_MEDIA_SIDE_INFO_MIN_RATE_MS = 66;
    private static final String ZEGO_SPLIT_BACKGROUND_IMAGE_URL = "preset-id://3947161574_20200814_1.png";

    private enum SwitchStatus {
        DoNothing,
        SwitchToMixStream,
        SwitchToAnchorOnly
    }

    //配置相关
    public long APP_ID = 0L;                                    //注册的应用ID
    public byte[] APP_SIGN;                                     //应用签名

    private String pushURL/*推流URL*/, pkChatRoomId, mixedStreamId, remotePkUid;
    private Rect resolution;/*推流帧尺寸*/
    private boolean hwEncoder /*硬件编码器*/, enableVideo;
    private int streamWidth, streamHeight, mixWidth, mixHeight,
            videoFrameRate, streamVideoBitrateBps, mixVideoBitrateBps,
            audioBitrateBps;
    private int audioEncodeSamplerate, audioEncodeChannel;
    private int reconnectTimeoutSec, bitrateMinPercent; /*码率变化范围:percent*/
    private Application application;
    private AuxStreamInfo auxStreamInfo;
    private AudioSideInfoHelper audioSideInfoHelper;
    //控制信号
    private List<StreamerInfo> streamerInfoList = new ArrayList<>();

    //状态信息
    private boolean exitRoom;
    private boolean enterRoomSuccess;
    private int retryLoginCount = 0, retryPushCount = 0, retryPlayCount = 0, retryMixCount = 0, retryTargetUpdateCount = 0;
    private int zegoRole;

    //自定义推流相关
    private int videoDec = ConfigManagerQueryEntry.INVALID_VALUE;
    private boolean isSendingCustomCommond = false;
    private String customMsg = "", preCustomMsg = "";
    private String currentReceivedMsg = "";
    private boolean pushFirstVideoFrame = false;

    //音视频混流相关
    private ZegoMixStreamConfig zegoMixStreamConfig = new ZegoMixStreamConfig();
    private ZegoStreamMixer zegoStreamMixer;
    private RTKtvMixStreamExCallback rtKtvMixStreamExCallback;

    //PK相关
    private ArrayList<ZegoUser> listMem = new ArrayList<ZegoUser>(); // 房间用户列表
    private boolean isPkStart = false;                              //是否在PK过程中
    private boolean isPkStop = false;                               //是否PK结束
    // 静音本地音频和视频采集
    private boolean muteLocal = false;
    private SurfaceView remotePkSurfaceview = null;

    public int global3AEnabled = ConfigManagerQueryEntry.INVALID_VALUE;

    private int scenario;

    private ChatRoomPkLoginMultiCallback chatRoomPkLoginMultiCallback;

    private RandomAccessFile recordFile;
    private String audioDataDumpPath;

    private boolean hdVideoChangedNotified = false;
    /**
     * Starts as 3, which exitRoom treats as a role that releases av resources.
     */
    private int role = 3;
    private boolean isPublishingToCDN = false;
    private int lastStreamerCountWhenPublishToCDN = -1;
    private int currentStatus = 0;
    private int audioMode = 0;
    private int audioNSMode = -99;
    private boolean isSoft3A = false;
    private boolean isStartAudioRecordStorage = false;
    private boolean isPlayGuide = true;
    private boolean duckOtherSoundWhenVoip = false;

    //伴奏/导唱相关
    private boolean accompanyMidiValid;
    private String accompanyPath;
    private boolean accompanyPush;
    private String guidPath;
    private ZegoMediaPlayer zegoAccMediaPlayer;
    private ZegoMediaPlayer zegoEffectMediaPlayer;
    private ZegoMediaPlayer zegoGuidMediaPlayer;
    private final AccompanyPosInfo accompanyPosInfo = new AccompanyPosInfo();
    private final AccompanyPosInfo guidePosInfo = new AccompanyPosInfo();
    private String lastAccompanySuffix = null;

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

    private Map<String, List<String>> streamerAuxIdMap = new HashMap<>();
    private final FastChecker fcAudioScorePosUpdate = new FastChecker();
    private final FastChecker fcGuidSyncPos = new FastChecker();
    private final FastChecker fcAccSyncPos = new FastChecker();
    private final FastChecker fcSeekComplete = new FastChecker();
    private final VolumeLogLimiter fcAccompanyVolume = new VolumeLogLimiter();
    private final VolumeLogLimiter fcVoiceVolume = new VolumeLogLimiter();
    private final VolumeLogLimiter fcGuideVolume = new VolumeLogLimiter();
    private SwitchStatus switchStatus = SwitchStatus.DoNothing;
    private LinkedList<String> loginRoomIds = new LinkedList<>();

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

    /**
     * Stream events outside 100 to 105 and 200 to 205 are dropped, and live events are ignored
     * entirely.
     */
    private final IZegoLiveEventCallback eventCallback = new IZegoLiveEventCallback() {
        @Override
        public void onStreamEvent(int event, String streamId, HashMap<String, String> info) {
            // 只转发 100~105 和 200~205 的流事件
            switch (event) {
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
            // The info map is not forwarded. The listener always gets null.
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onRoomStreamEvent(event, streamId, null);
            }
        }

        @Override
        public void onLiveEvent(int event, HashMap<String, String> info) {

        }
    };

    /**
     * The first run happens 1 s after construction. After that it repeats every second for as long
     * as sendSEIData returns true.
     */
    private class SeiSender implements Runnable {

        public SeiSender() {
            runOnUi(this, 1000L);
        }

        @Override
        public void run() {
            if (sendSEIData()) {
                runOnUi(this, 1000L);
            } else {
                // Clearing the field here lets a new sender be created. A stopped sender never
                // reschedules itself.
                AMSLog.i(TAG, "stop sending sei");
                seiSender = null;
            }
        }

    }

    private static class RTKtvMixStreamExCallback implements IZegoMixStreamExCallback {
        @Override
        public void onMixStreamExConfigUpdate(int stateCode, String mixStreamID, ZegoMixStreamResultEx result) {
            AMSLog.tracker(BASE_TAG, "peer", "onRTKtvMixStreamExConfigUpdate_ZegoPeer",
                    "stateCode:" + stateCode + " mixStreamID:" + mixStreamID);
        }
    }

    class MyZegoLoginMultiRoomCallback implements IZegoLoginCompletionCallback {
        @Override
        public void onLoginCompletion(int errorCode, ZegoStreamInfo[] zegoStreamInfos) {

        }
    }

    class MyZegoInitSDKCompletionCallback implements IZegoInitSDKCompletionCallback {
        @Override
        public void onInitSDK(int state) {
            AMSLog.tracker(TAG, "peer", "onInitSDK_ZegoPeer",
                    "state=" + state + ", videoSideInfoHelper=" + AMS.HashCode(videoSideInfoHelper)
                            + ", zegoSDKInited=" + zegoSDKInited);
            // The log shows the flag's previous value. The flag is set to true whatever state the
            // SDK reports.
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

    class MyZegoAudioRouteCallback implements IZegoAudioRouteCallback {
        @Override
        public void onAudioRouteChange(int audioRoute) {
            AMSLog.i(TAG, "onAudioRouteChange audioRoute: " + audioRoute + " isAvEngineStarted\uff1a"
                    + isAvEngineStarted + " listener:" + String.valueOf(peerLiveStreamerListener));
            // Route changes that arrive before the engine has started are logged but not
            // forwarded.
            if (peerLiveStreamerListener != null && isAvEngineStarted) {
                peerLiveStreamerListener.onAudioRouteChange(audioRoute);
            }
        }
    }

    class MyZegoAudioRecordCallback implements IZegoAudioRecordCallback2 {
        @Override
        public void onAudioRecordCallback(byte[] data, int sampleRate, int channels, int bitDepth, int type) {
            // Data is written only while storage is switched on. The sample rate, channels and bit
            // depth are not written, so the dump holds raw bytes only.
            if (isStartAudioRecordStorage) {
                writeAudioData(data);
            }
        }
    }

    static class AccompanyPosInfo {
        public long mediaTime;
        public long pos;
        public int seekCount;

        /**
         * Leaves seekCount untouched. Only reset clears it.
         */
        public void setInfo(long mediaTime, long pos) {
            this.mediaTime = mediaTime;
            this.pos = pos;
        }

        public void reset() {
            mediaTime = 0L;
            pos = 0L;
            seekCount = 0;
        }
    }

    /**
     * loginRoomIds is replaced on every init. The uid is used as both the user id and the user
     * name.
     */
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
        AMSLog.tracker(TAG, "peer", "deinit_ZegoPeer", "objIsEmpty=" + (zegoLiveRoom == null) + "");
    }

    /**
     * Keeps the list free of duplicates, so a room is recorded once however often it is entered.
     */
    private void addLoginRoomId(String roomId) {
        if (loginRoomIds != null && !loginRoomIds.contains(roomId)) {
            loginRoomIds.add(roomId);
        }
    }

    /**
     * Order matters. The latency mode is set before initSDK. Callbacks and 3A are configured
     * before loginRoom. Publishing is started only after login has been requested. All callback
     * objects are recreated on every call.
     */
    @Override
    public void enterRoom(int roleType, String streamId) {

        // 日志中隐藏部分AppID
        String appID = String.valueOf(APP_ID);
        // Only ids longer than 6 digits are masked. Characters 2 to 4 are replaced, so
        // "1234567890" is logged as "12***67890".
        if (!TextUtils.isEmpty(appID) && appID.length() > 6) {
            StringBuilder stringBuilder = new StringBuilder(appID);
            appID = String.valueOf(stringBuilder.replace(2, 5, "***"));
        }
        AMSLog.tracker(TAG, "peer", "enterRoom_ZegoPeer", "zegoSDKInited="  + zegoSDKInited + " role=" + roleType + ", roomId=" + streamId
                + " isSoft3A:" + isSoft3A
                + " appID:" + appID);
        // SDK config
        this.exitRoom = false;
        this.roomId = streamId;
        this.role = roleType;

        // roleType 0 logs in as zego role 1, and 1, 3 and 4 as zego role 2. Any other value keeps
        // the zegoRole from the previous call, or 0 before the first one.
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
        // Scenario 3 asks for device latency mode 2 and every other scenario for mode 0.
        if (scenario == 3) {
            zegoLiveRoom.callExperimentalAPI("{\"method\": \"liveroom.audio.set_device_latency_mode\",\"params\": {\"mode\":2}}");
        } else {
            zegoLiveRoom.callExperimentalAPI("{\"method\": \"liveroom.audio.set_device_latency_mode\",\"params\": {\"mode\":0}}");
        }
        boolean ret = zegoLiveRoom.initSDK(APP_ID, APP_SIGN, zegoInitSDKCompletionCallback);

        // The preprocessor is sized from the encode sample rate and channel count, so those must
        // be set before entering the room.
        zegoAudioPreProcess = new ZegoAudioPreProcess(audioEncodeSamplerate, audioEncodeChannel);
        AMSLog.i(TAG, "enterRoom_initSDK ret:" + ret + " zegoAudioPreProcess:" + AMS.HashCode(zegoAudioPreProcess));
        setLiveRoomDefaultConfig();
        setMediaSideInfo();

        putLoginMultiRoomId(userId, streamId);
        initGlobal3AByMSConfig();
        // Soft 3A turns AEC and ANS on and leaves AGC to config3A. The other branch turns all
        // three off.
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
        // audioMode 0 maps to device mode 4, 3 to 5, and 1 or 4 to 2. Any other audioMode leaves
        // the device mode unchanged.
        if (audioMode == 0) {
            ZegoLiveRoom.setAudioDeviceMode(4);
        } else if (audioMode == 3) {
            ZegoLiveRoom.setAudioDeviceMode(5);
        } else if (audioMode == 4 || audioMode == 1) {
            ZegoLiveRoom.setAudioDeviceMode(2);
        }

        setRoomCallback(streamId, zegoRoomCallback);
        setLivePlayerCallback(streamId, zegoLivePlayerCallback);

        zegoLiveRoom.setZegoAVEngineCallback(zegoAVEngineCallback);
        zegoLiveRoom.setZegoDeviceEventCallback(zegoDeviceEventCallback);
        zegoLiveRoom.setZegoAudioRouteCallback(zegoAudioRouteCallback);
        zegoLiveRoom.setZegoLiveEventCallback(eventCallback);
        // Room signal 100 is posted here and again at the end of this method, so the listener sees
        // it twice per enterRoom.
        handler.post(() -> {
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onRoomSignalEvent(100, null);
            }
        });

        ret = zegoLiveRoom.loginRoom(streamId, zegoRole, zegoLoginCompletionCallback);

        AMSLog.i(TAG, "enterRoom_loginRoom ret:" + ret);

        // Recorded whether or not loginRoom returned true.
        addLoginRoomId(streamId);

        // Only roles 0 and 1 publish. Other roles join without a local stream.
        if (role == 0 || role == 1) {
            setVideoEncodeConfig();
            startPublishing();
        }

        // Scenario 3 adds pitch updates. Scenarios 2 and 3 both receive score callbacks.
        if (scenario == 3) {
            zegoAudioPreProcess.enableAudioPitchUpdate(true);
        }
        if (scenario == 3 || scenario == 2) {
            zegoAudioPreProcess.setAudioScoreCallback(audioScoreCallback);
        }
        // Sound levels are reported every 300 ms.
        ZegoSoundLevelMonitor.getInstance().setCycle(300);
        ZegoSoundLevelMonitor.getInstance().setCallback(zegoSoundLevelCallback);
        ZegoSoundLevelMonitor.getInstance().start();
        zegoLiveRoom.setRoomConfig(true, true);
        zegoLiveRoom.enableTrafficControl(1, true);
        // Range audio is initialised only for scenario 6.
        if (scenario == 6) {
            ZegoRangeAudio.getInstance().init();
        }
        handler.post(() -> {
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onRoomSignalEvent(100, null);
            }
        });
    }

    /**
     * Idempotent in part only: the 103 room signal goes out once per enterRoom because the
     * exitRoom flag is set right after, but every step below still runs on each repeated call.
     */
    @Override
    public void exitRoom() {
        AMSLog.tracker(TAG, "peer", "exitRoom_ZegoPeer", "roomId:" + roomId + " isAvEngineStarted:" + isAvEngineStarted
                + " scenario:" + scenario + " role:" + role + " mixedStreamId:" + mixedStreamId
                + " objIsEmpty:" + (peerLiveStreamerListener == null));

        if (!exitRoom) {
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onRoomSignalEvent(103, null);
            }
        }
        exitRoom = true;
        if (peerLiveStreamerListener != null) {
            peerLiveStreamerListener.onAllOtherStreamerDisconnected();
        }
        setMediaSideCallback(roomId, null);
        setRoomCallback(roomId, null);
        setLivePlayerCallback(roomId, null);
        // The count is what stays logged in for this user after roomId is removed. Sound-level and
        // shared callbacks are torn down only at 0, so a room still logged in keeps receiving
        // them.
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

        // Without a live room object the logouts are skipped and loginRoomIds is not cleared.
        if (zegoLiveRoom != null) {
            zegoLiveRoom.stopPublishing();
            zegoLiveRoom.deletePublishTarget(pushURL, userId, new IZegoUpdatePublishTargetCallback() {
                @Override
                public void onUpdatePublishTargetState(int errorCode, String target) {

                }
            });

            stopResourceMediaPlayer();

            // Logout runs for the remote PK room, then the PK chat room, then the main room. Each
            // result is logged separately, so a null or never-joined id shows up as its own false.
            boolean ret1 = zegoLiveRoom.logoutRoom(remotePkUid);
            boolean ret2 = zegoLiveRoom.logoutRoom(pkChatRoomId);
            boolean ret = zegoLiveRoom.logoutRoom(roomId);
            loginRoomIds.clear();
            AMSLog.i(TAG, "exitRoom pkLiveRoom:" + ret1 + " pkChatRoom:" + ret2 + " room:" + ret);
        }
        // The callback is detached first so the result of this last mix request is not reported.
        // The request carries no input streams for mixedStreamId.
        if (zegoStreamMixer != null) {
            zegoStreamMixer.setMixStreamExCallback(null);
            zegoMixStreamConfig.inputStreamList = null;
            zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
        }
        // If the room never entered successfully, onLiveStop fires here and the listener is
        // dropped. The null listener then keeps the later block from sending onLiveStop a second
        // time.
        if (!enterRoomSuccess) {
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onLiveStop();
                peerLiveStreamerListener = null;
            }
        }
        stopSeiSender();
        // Av resources are released when the engine never started or when the role is 3. Any other
        // role keeps them past exit.
        if (!isAvEngineStarted || role == 3) {
            releaseAvResource();
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onLiveStop();
            }
        }
    }

    /**
     * Removes any pending run so no SEI is sent after exit.
     */
    private void stopSeiSender() {
        AMSLog.i(TAG, "stopSeiSender " + AMS.HashCode(seiSender));
        if (this.seiSender != null) {
            handler.removeCallbacks(seiSender);
            seiSender = null;
        }
    }
}
