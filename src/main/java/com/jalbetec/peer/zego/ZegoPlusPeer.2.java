package com.jalbetec.peer.zego;
import android.text.TextUtils;
import android.view.ViewGroup;
import com.jalbetec.listener.AMSGameCommonListener;
import com.jalbetec.listener.AMSGameEngineListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AMSGameInfo;
import com.jalbetec.model.AMSGameUserInfo;
import com.jalbetec.model.AMSMixStreamLayout;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.RtnPublishInfo;
import com.jalbetec.peer.BaseCloudGameInterface;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.utils.AMS;
import com.zego.zegoavkit2.soundlevel.ZegoSoundLevelMonitor;
import com.zego.zegoliveroom.callback.IZegoAudioRecordCallback2;
import com.zego.zegoliveroom.callback.IZegoDeviceEventCallback;
import com.zego.zegoliveroom.callback.IZegoInitSDKCompletionCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Zego peer that logs into a room, applies audio settings by scenario, publishes for host roles,
 * and forwards cloud game calls to cloudGameInterface while keeping the mix state in sync.
 */
public class ZegoPlusPeer extends AbstractZegoPeer implements BasePeerInterface {

    private String TAG = "ZegoPlusPeer";

    private String cloudGameID;
    public long APP_ID = 0;
    public byte[] APP_SIGN;

    private int audioEncodeChannel;
    private int audioEncodeSamplerate;
    private boolean exitRoom;
    private int scenario;

    private ZegoAudioPreProcess zegoAudioPreProcess;

    private MyZegoInitSDKCompletionCallback zegoInitSDKCompletionCallback;

    private MyZegoRoomCallback zegoRoomCallback;

    private MyZegoLoginCompletionCallback zegoLoginCompletionCallback;

    private MyZegoLivePublisherCallback zegoLivePublisherCallback;

    private MyZegoLivePlayerCallback zegoLivePlayerCallback;

    private MyZegoAVEngineCallback zegoAVEngineCallback;

    private MyZegoAudioRecordCallback zegoAudioRecordCallback;

    private ZegoMediaPlayerPreProcess zegoMediaPlayerPreProcess;
    private MyZegoMediaPlayerWithIndexCallback zegoMediaPlayerWithIndexCallback;


    private boolean isSoft3A = false;

    private int role = 3;

    private int audioMode = 0;

    private MyZegoSoundLevelCallback zegoSoundLevelCallback;

    private AMSMixStreamLayout mixGameCreatorVideoLayout = new AMSMixStreamLayout();
    private boolean isStartCloudGame = false;
    private boolean isPublishCloudGame = false;

    private BaseCloudGameInterface cloudGameInterface;

    private ArrayList<RtnPublishInfo> rtnPublishInfoList;

    private boolean forceRtn = false;

    private boolean isPreload = false;

    private MyZegoDeviceEventCallback zegoDeviceEventCallback;

    private int zegoRole;


    @Override
    public void enterRoom(int role, String roomId) {

        // Mask the middle of the app id before logging it
        String print_appid = String.valueOf(APP_ID);
        if (!TextUtils.isEmpty(print_appid) && print_appid.length() > 6) {
            // Three characters from index 2 become "***", so an id of 1234567 is logged as
            // 12***67. An id of six digits or fewer, including the default 0, is logged unmasked.
            print_appid = new StringBuilder(print_appid).replace(2, 5, "***").toString();
        }

        AMSLog.tracker(TAG, "peer", "enterRoom_ZegoPlusPeer"
                , "zegoSDKInited=" + zegoSDKInited + " role=" + role + ", roomId=" + roomId + " isSoft3A:" + isSoft3A + " appID:" + print_appid + " isPreload:" + isPreload);

        this.exitRoom = false;
        this.roomId = roomId;
        this.role = role;

        // Roles 0 maps to 1, and roles 1, 3 and 4 map to 2. Any other role leaves zegoRole at its
        // previous value, which is 0 before the first call, and that value goes to loginRoom.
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

        // Scenario 3 selects latency mode 2 and every other scenario selects mode 0. The call is
        // made before initSDK.
        if (this.scenario == 3) {
            zegoLiveRoom.callExperimentalAPI("{\"method\": \"liveroom.audio.set_device_latency_mode\",\"params\": {\"mode\":2}}");
        } else {
            zegoLiveRoom.callExperimentalAPI("{\"method\": \"liveroom.audio.set_device_latency_mode\",\"params\": {\"mode\":0}}");
        }

        boolean b = zegoLiveRoom.initSDK(APP_ID, APP_SIGN, zegoInitSDKCompletionCallback);

        // This must exist before the scenario checks below, which attach pitch and score handling
        // to it.
        zegoAudioPreProcess = new ZegoAudioPreProcess(audioEncodeSamplerate, audioEncodeChannel);

        AMSLog.i(TAG, "enterRoom_initSDK ret:" + b + " zegoAudioPreProcess:" + AMS.HashCode(zegoAudioPreProcess));

        // When preloading, the default room config is not applied here.
        if (!isPreload) {
            setLiveRoomDefaultConfig();
        }

        // This runs on every enterRoom. onInitSDK runs it again only if the SDK had not yet
        // reported init.
        setMediaSideInfoAndStreamMixer();

        putLoginMultiRoomId(userId, roomId);
        initGlobal3AByMSConfig();
        // Soft 3A turns on AEC and ANS and tunes them by scenario. Otherwise AEC, AGC and ANS are
        // all turned off.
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

        setRoomCallback(roomId, zegoRoomCallback);
        setLivePlayerCallback(roomId, zegoLivePlayerCallback);

        zegoLiveRoom.setZegoAVEngineCallback(zegoAVEngineCallback);

        zegoLiveRoom.setZegoDeviceEventCallback(zegoDeviceEventCallback);
        zegoLiveRoom.setZegoLiveEventCallback(eventCallback);

        // This is posted, so the listener gets event 100 on the handler's thread, possibly after
        // loginRoom below has returned. The listener is read at delivery time.
        handler.post(() -> {
            if (peerLiveStreamerListener != null) {
                peerLiveStreamerListener.onRoomSignalEvent(100, null);
            }
        });

        // The login result is only logged. The real outcome arrives through
        // zegoLoginCompletionCallback.
        b = zegoLiveRoom.loginRoom(roomId, zegoRole, zegoLoginCompletionCallback);
        AMSLog.i(TAG, "enterRoom_loginRoom ret:" + b);

        addLoginRoomId(roomId);


        // Only roles 0 and 1 publish. Roles 3 and 4 log in without publishing.
        if (role == 0 || role == 1) {
            setVideoEncodeConfig(0);
            startPublishing();
        }

        // Pitch updates are enabled for scenario 3 only, while scoring is attached for scenarios 2
        // and 3.
        if (this.scenario == 3) {
            zegoAudioPreProcess.enableAudioPitchUpdate(true);
        }

        if (this.scenario == 3 || this.scenario == 2) {
            zegoAudioPreProcess.setAudioScoreCallback(audioScoreCallback);
        }

        // The monitor is a shared instance, so setting the callback replaces whatever callback any
        // earlier peer had set.
        ZegoSoundLevelMonitor.getInstance().setCycle(300);
        ZegoSoundLevelMonitor.getInstance().setCallback(zegoSoundLevelCallback);
        ZegoSoundLevelMonitor.getInstance().start();

        // liveRoomReConfig repeats these two calls.
        zegoLiveRoom.setRoomConfig(true, true);
        zegoLiveRoom.enableTrafficControl(1, true);
    }

    /**
     * Reapplies the 3A, audio mode and room settings chosen in enterRoom. It does not log in again
     * or recreate callbacks.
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
        }
        configAudioMode(audioMode);

        zegoLiveRoom.setRoomConfig(true, true);
        zegoLiveRoom.enableTrafficControl(1, true);

    }

    @Override
    public void initMiniGameEngine(String gameId, AMSGameUserInfo user, AMSGameCommonListener<String> completionListener) {

        if (checkCloudGameEngineIsException(completionListener)) {
            AMSLog.tracker(TAG, "peer", "initMiniGameEngine_error_ZegoPlusPeer", "create fail");
            return;
        }

        boolean isInit = cloudGameInterface.isInit();

        AMSLog.tracker(TAG, "peer", "initMiniGameEngine_ZegoPlusPeer", "user:" + user + " isInit:" + isInit + " ver:" + cloudGameInterface.getVersion());

        // When the engine is already initialized, forceRtn is set and success is reported only if
        // a listener was given. With a null listener forceRtn is left unchanged.
        if (isInit) {
            if (completionListener != null) {
                forceRtn = true;
                completionListener.onResult(0, null);
            }
            return;
        }

        cloudGameInterface.initMiniGameEngine(APP_ID, userId, gameId, user, (errorCode, msg) -> {
            AMSLog.tracker(TAG, "peer", "initMiniGameEngine_finish_ZegoPlusPeer", "code:" + errorCode);
            // forceRtn is set only on code 0, whether or not a listener is present.
            if (errorCode == 0)
                forceRtn = true;
            if (completionListener != null) {
                completionListener.onResult(errorCode, msg);
            }
        });

    }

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

    @Override
    public void setGameEngineListener(AMSGameEngineListener listener) {

        boolean isException = checkCloudGameEngineIsException(null);
        AMSLog.tracker(TAG, "peer", "setCloudGameEngineListener_ZegoPlusPeer",
                "objIsEmpty:" + (listener == null) + " isException:" + isException);

        if (isException) {
            return;
        }

        // The wrapper is installed even for a null listener, so engine events are still logged but
        // then dropped.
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

    @Override
    public void startCloudGame(String gameID, HashMap<String, Object> gameConfig, AMSGameCommonListener<String> listener) {

        // The config is flattened only for the log line. Each value goes through string
        // conversion, and any failure is logged so it never stops the start.
        StringBuilder build = new StringBuilder();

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

        // Marked as started before the engine answers. If the start fails, isStartCloudGame stays
        // true and only isPublishCloudGame ends up false.
        isStartCloudGame = true;
        cloudGameID = gameID;

        // Start and stop both derive the stream id from roomId, so they address the same stream.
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

    @Override
    public void stopCloudGame(String gameID) {

        boolean isException = checkCloudGameEngineIsException(null);
        AMSLog.tracker(TAG, "peer", "stopCloudGame_ZegoPlusPeer",
                "gameID:" + gameID + " userId:" + userId + " roomId:" + roomId + " isException:" + isException);

        if (isException) {
            return;
        }

        // Both flags are cleared before the stop result arrives, whatever its code. The mix is
        // reset only once the callback fires.
        isStartCloudGame = false;
        isPublishCloudGame = false;

        String streamId = AuxStreamInfo.getCloudGameStreamID(roomId);
        cloudGameInterface.stopCloudGame(roomId, gameID, streamId, (errorCode, msg) -> {
            AMSLog.tracker(TAG, "peer", "stopPublishCloudGameStream_ZegoPlusPeer",
                    "code:" + errorCode + " gameID:" + gameID + " streamId:" + streamId + " userId:" + userId + " roomId:" + roomId);

            resetSingleStreamerMcu(null);
        });

    }


    @Override
    public void uninitMiniGameEngine() {

        AMSLog.tracker(TAG, "peer", "uninitMiniGameEngine_ZegoPlusPeer",
                "roomId:" + roomId + " isStartCloudGame:" + isStartCloudGame + " objIsEmpty:" + (zegoLiveRoom == null));
        // The start and publish flags are not cleared here.
        if (cloudGameInterface != null) {
            cloudGameInterface.unInit();
        }

    }

    @Override
    public void updateGameCreatorMixLayout(AMSMixStreamLayout AMSMixStreamLayout) {
        AMSLog.i(TAG, "updateGameCreatorMixLayout_ZegoPlusPeer" + "layout:" + AMSMixStreamLayout);
        // The layout is stored as given, including null, and then reapplied to the game mix.
        this.mixGameCreatorVideoLayout = AMSMixStreamLayout;
        setSingleStreamerGameMcu();
    }

    @Override
    public void resetGameSingleMixStreamer() {
        AMSLog.tracker(TAG, "peer", "resetGameSingleMixStreamer_ZegoPlusPeer", "isPublishCloudGame:" + isPublishCloudGame);

        // The game mix plays the game at volume 50. Without an engine nothing changes, not even
        // the mix.
        if (cloudGameInterface != null) {
            cloudGameInterface.setPlayVolume(50);
            setSingleStreamerGameMcu();
        }
    }

    @Override
    public void resetSingleMixStreamer() {
        AMSLog.tracker(TAG, "peer", "resetSingleMixStreamer_ZegoPlusPeer", "isPublishCloudGame:" + isPublishCloudGame);
        // The plain mix mutes the game if an engine exists, but always resets the mix.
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

    @Override
    public void addPublishInfo(ArrayList<RtnPublishInfo> rtnList) {
        AMSLog.tracker(TAG, "peer", "addPublishInfo_ZegoPlusPeer", "size:" + rtnList.size());
        // The caller's list is kept by reference, so removePublishInfo later removes entries from
        // that same list object.
        this.rtnPublishInfoList = rtnList;
        if (isStartCloudGame) {
            resetGameSingleMixStreamer();
        } else {
            resetSingleMixStreamer();
        }
    }

    @Override
    public void removePublishInfo(ArrayList<RtnPublishInfo> rtnList) {
        AMSLog.tracker(TAG, "peer", "removePublishInfo_ZegoPlusPeer", "");
        // When there is nothing to match against, only the mix is refreshed.
        if (rtnPublishInfoList == null || rtnList == null) {
            if (isStartCloudGame) {
                resetGameSingleMixStreamer();
            } else {
                resetSingleMixStreamer();
            }
            return;
        }

        Iterator<RtnPublishInfo> it = rtnPublishInfoList.iterator();

        while (it.hasNext()) {

            RtnPublishInfo publishInfo = it.next();
            if (publishInfo == null) {
                continue;
            }

            // Entries match by mixStreamId. Null entries and entries with an empty id are never
            // removed. The break means each stored entry is removed at most once.
            for (int i = 0; i < rtnList.size(); i++) {
                String streamId = publishInfo.mixStreamId;
                if (!TextUtils.isEmpty(streamId) && streamId.equals(rtnList.get(i).mixStreamId)) {
                    it.remove();
                    break;
                }
            }

        }

        // The mix is rebuilt whether or not anything was removed.
        if (isStartCloudGame) {
            resetGameSingleMixStreamer();
        } else {
            resetSingleMixStreamer();
        }

    }

    @Override
    public void forceEnableRtn(boolean isForce) {
        if (forceRtn != isForce)
            forceRtn = isForce;
    }

    class MyZegoInitSDKCompletionCallback implements IZegoInitSDKCompletionCallback {

        @Override
        public void onInitSDK(int state) {

            AMSLog.tracker(TAG, "peer", "onInitSDK_ZegoPlusPeer", "state=" + state + ", videoSideInfoHelper=" + AMS.HashCode(videoSideInfoHelper) + " zegoSDKInited=" + zegoSDKInited);

            // The mixer setup is rerun only on the first completion. The flag is set afterwards
            // whatever state is reported.
            if (!zegoSDKInited) {
                setMediaSideInfoAndStreamMixer();
            }
            zegoSDKInited = true;
        }
    }

    /**
     * As a static class it cannot reach the instance TAG, so the tag is written as a literal.
     */
    static class MyZegoDeviceEventCallback implements IZegoDeviceEventCallback {

        @Override
        public void onDeviceError(String deviceName, int errorCode) {
            AMSLog.tracker("ZegoPlusPeer", 5, "peer", "onDeviceError_ZegoPlusPeer", new HashMap<String, Object>() {{
                put("msg", "deviceName:" + deviceName);
                put("error", errorCode);
            }});
        }

    }

    class MyZegoAudioRecordCallback implements IZegoAudioRecordCallback2 {

        @Override
        public void onAudioRecordCallback(byte[] data, int dataLen, int sampleRate, int channelCount, int bitDepth) {

            // Audio is written only while storage is on. The whole array is passed and dataLen is
            // not used.
            if (isStartAudioRecordStorage) {
                writeAudioData(data);
            }

        }
    }
}
