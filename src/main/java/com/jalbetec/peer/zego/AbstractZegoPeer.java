/*
 * Bridges one process-wide Zego live-room SDK instance to many peer objects by fanning out SDK
 * callbacks to delegates kept in static maps. The first constructed peer creates the shared
 * ZegoLiveRoom, the ZegoMediaSideInfo and the delegate maps. The static setters then add or remove
 * a delegate by key and install the matching SDK callback object, guarded by a flag so it is
 * installed once; the clean methods detach it, reset the flag and empty the map. ZegoRoomCallback
 * filters room events by each delegate's login room list, while player and media-side events reach
 * every registered delegate. A per-user list also records the rooms each user has joined, and
 * static config methods push fixed SDK settings.
 */
package com.jalbetec.peer.zego;

import com.jalbetec.log.AMSLog;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.peer.BasePeer;
import com.jalbetec.utils.AMS;
import com.zego.zegoavkit2.ZegoExternalVideoCapture;
import com.zego.zegoavkit2.mediaside.IZegoMediaSideCallback;
import com.zego.zegoavkit2.mediaside.ZegoMediaSideInfo;
import com.zego.zegoavkit2.mediaside.ZegoMediaSideInfoParams;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.callback.IZegoLivePlayerCallback2;
import com.zego.zegoliveroom.callback.IZegoRoomCallback;
import com.zego.zegoliveroom.entity.ZegoPlayStats;
import com.zego.zegoliveroom.entity.ZegoPlayStreamQuality;
import com.zego.zegoliveroom.entity.ZegoRoomInfo;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every subclass instance shares the static SDK objects and maps below, so state set up by one
 * peer is visible to and can be cleared by any other peer.
 */
public abstract class AbstractZegoPeer extends BasePeer {

    private final static String TAG = "AbstractZegoPeer";

    /**
     * Shared media-side object on which the media-side SDK callback is installed; it stays null
     * until the first constructor call.
     */
    protected static ZegoMediaSideInfo zegoMediaSideInfo = null;
    /**
     * Shared SDK room object used for the room and player callbacks and for
     * setLiveRoomDefaultConfig; it stays null until the first constructor call, so static methods
     * that call into it need a peer to have been constructed first.
     */
    protected static ZegoLiveRoom zegoLiveRoom = null;
    protected static boolean zegoSDKInited = false;
    /**
     * Created lazily by setVideoCaptureFactory and then reused, so each later call registers the
     * same factory object again.
     */
    protected static ZegoVideoCaptureTextureFactory zegoVideoCaptureTextureFactory = null;

    /**
     * Each flag records whether the matching SDK callback object is currently installed, so a
     * setter installs it at most once until the matching clean method resets the flag to false.
     */
    private static boolean isZegoMediaSideCallbackSet = false;
    private static boolean isZegoRoomCallbackSet = false;
    private static boolean isZegoLivePlayerCallbackSet = false;
    /**
     * Media-side delegates keyed by the userId given to setMediaSideCallback; unlike the other
     * maps it is only touched while holding mediaSideCallbackMapLock.
     */
    protected static LinkedHashMap<String, IMediaSideDelegate> mediaSideCallbackMap;
    /**
     * Guards mediaSideCallbackMap between the setters and the SDK's media-side callback. Being
     * reentrant, a delegate can re-enter it from inside dispatch, but the map must still not gain
     * or lose keys during dispatch because the entry iterator is fail-fast.
     */
    private static ReentrantLock mediaSideCallbackMapLock = new ReentrantLock();
    /**
     * Maps a userId to the room ids that user has logged into, in join order; the list can hold
     * the same room id more than once because putLoginMultiRoomId does not check for it.
     */
    protected static LinkedHashMap<String, LinkedList<String>> loginMultiRoomIdMap;
    /**
     * Player delegates keyed by the streamId given to setLivePlayerCallback; the player callback
     * iterates this map directly, so delegates must not add or remove keys from inside a callback.
     */
    protected static LinkedHashMap<String, ILivePlayerCallbackDelegate> livePlayerCallbackMap;
    /**
     * Room delegates keyed by the roomId given to setRoomCallback, iterated in insertion order;
     * replacing the delegate for an existing key keeps that key's original position.
     */
    protected static LinkedHashMap<String, IRoomCallbackDelegate> roomCallbackMap;

    /**
     * Creates each shared object only when it is still null, so the first instance does the setup
     * and later instances reuse the same SDK objects and maps.
     */
    public AbstractZegoPeer() {
        if (zegoMediaSideInfo == null) {
            zegoMediaSideInfo = new ZegoMediaSideInfo();
        }
        if (zegoLiveRoom == null) {
            zegoLiveRoom = new ZegoLiveRoom();
        }
        if (mediaSideCallbackMap == null) {
            mediaSideCallbackMap = new LinkedHashMap<>();
        }
        if (loginMultiRoomIdMap == null) {
            loginMultiRoomIdMap = new LinkedHashMap<>();
        }
        if (livePlayerCallbackMap == null) {
            livePlayerCallbackMap = new LinkedHashMap<>();
        }
        if (roomCallbackMap == null) {
            roomCallbackMap = new LinkedHashMap<>();
        }
    }

    /**
     * Builds the camera-texture capture factory on first use and registers it with the SDK on
     * every call, including repeat calls.
     */
    protected static void setVideoCaptureFactory() {
        if (zegoVideoCaptureTextureFactory == null) {
            zegoVideoCaptureTextureFactory = new ZegoVideoCaptureTextureFactory(ZegoVideoCaptureTextureFactory.CaptureOrigin.CaptureOrigin_CameraTexture);
        }
        ZegoExternalVideoCapture.setVideoCaptureFactory(zegoVideoCaptureTextureFactory, 0);
    }

    /**
     * Appends roomId to the user's list, creating the list on first use. Example: putting "r1"
     * then "r2" for user "u" gives ["r1","r2"]; putting "r1" again gives ["r1","r2","r1"]. The map
     * is used without a null check, so a peer must have been constructed first.
     */
    protected static void putLoginMultiRoomId(String userId, String roomId) {
        LinkedList<String> loginRoomIds = loginMultiRoomIdMap.get(userId);
        if (loginRoomIds == null) {
            loginRoomIds = new LinkedList<>();
        }

        loginRoomIds.add(roomId);
        // Putting the list back is only needed for a newly created list; for an existing one it is
        // the same object, and re-putting an existing key does not change the map's order.
        loginMultiRoomIdMap.put(userId, loginRoomIds);

        AMSLog.i(TAG, "putLoginMultiRoomId userId=" + userId + " roomId=" + roomId
                + " mapSize=" + loginMultiRoomIdMap.size() + " roomIds=" + AMS.HashCode(loginRoomIds));
    }

    /**
     * Returns how many room ids remain for the user after the removal, and drops the user's entry
     * once that count reaches zero.
     */
    protected static int removeLoginMultiRoomId(String userId, String roomId) {
        int loginRoomCount = 0;
        LinkedList<String> loginRoomIds = loginMultiRoomIdMap.get(userId);

        if (loginRoomIds != null) {
            // LinkedList.remove(Object) drops only the first equal element, so a room id added
            // twice needs two removals. Example: ["r1","r2","r1"] minus "r1" leaves ["r2","r1"]
            // and returns 2.
            loginRoomIds.remove(roomId);
            loginRoomCount = loginRoomIds.size();
        }

        // An unknown user also yields a count of 0 here, and removing the absent key from the map
        // is then a no-op.
        if (loginRoomCount == 0) {
            loginMultiRoomIdMap.remove(userId);
        }

        AMSLog.i(TAG, "removeLoginMultiRoomId userId=" + userId + " roomId=" + roomId
                + " loginRoomCount=" + loginRoomCount + " roomIds=" + AMS.HashCode(loginRoomIds));

        return loginRoomCount;
    }

    /**
     * Returns null when no peer has created the map yet or the user has no entry; otherwise it
     * returns a fresh LinkedList, so callers can change the result without touching the stored
     * list.
     */
    public static LinkedList<String> getLoginMultiRoomIds(String userId) {
        LinkedList<String> ret = null;
        if (loginMultiRoomIdMap != null) {
            LinkedList<String> loginRoomIds = loginMultiRoomIdMap.get(userId);
            if (loginRoomIds != null) {
                ret = new LinkedList<>(loginRoomIds);
            }
        }
        return ret;
    }

    /**
     * A non-null delegate adds or replaces the entry for userId, and a null delegate removes it.
     * On the first call after startup or after cleanMediaSideCallback, one ZegoMediaSideCallback
     * is installed on the shared media-side object.
     */
    protected static void setMediaSideCallback(String userId, IMediaSideDelegate delegate) {
        AMSLog.i(TAG, "setMediaSideCallback roomId=" + userId + " IMediaSideDelegate=" + AMS.HashCode(delegate)
                + " isZegoMediaSideCallbackSet=" + isZegoMediaSideCallbackSet
                + " zegoMediaSideInfo=" + AMS.HashCode(zegoMediaSideInfo));

        // The map change is made under the lock so it cannot interleave with onRecvMediaSideInfo
        // iterating the same map.
        mediaSideCallbackMapLock.lock();
        if (delegate != null && mediaSideCallbackMap != null) {
            mediaSideCallbackMap.put(userId, delegate);
        } else if (mediaSideCallbackMap != null){
            mediaSideCallbackMap.remove(userId);
        }
        mediaSideCallbackMapLock.unlock();

        // The install step runs even when the call only removed a delegate, so the SDK callback
        // can be installed with an empty map.
        if (!isZegoMediaSideCallbackSet && zegoMediaSideInfo != null) {
            ZegoMediaSideCallback callback = new ZegoMediaSideCallback();
            zegoMediaSideInfo.setZegoMediaSideCallback(callback);

            isZegoMediaSideCallbackSet = true;
        }
    }

    /**
     * Does nothing, not even clearing the map, unless the SDK callback is currently installed.
     */
    protected static void cleanMediaSideCallback() {
        AMSLog.i(TAG, "cleanMediaSideCallback isZegoMediaSideCallbackSet=" + isZegoMediaSideCallbackSet
                + " zegoMediaSideInfo=" + AMS.HashCode(zegoMediaSideInfo));
        if (isZegoMediaSideCallbackSet && zegoMediaSideInfo != null) {
            zegoMediaSideInfo.setZegoMediaSideCallback(null);
            // Resetting the flag before clearing lets the next setMediaSideCallback install a new
            // callback object on the SDK.
            isZegoMediaSideCallbackSet = false;
            mediaSideCallbackMapLock.lock();
            if (mediaSideCallbackMap != null) {
                mediaSideCallbackMap.clear();
            }
            mediaSideCallbackMapLock.unlock();
        }
    }

    /**
     * Same put-or-remove rule as the media-side setter, keyed by roomId and without a lock. A null
     * delegate removes the key, and the room callback object is installed on the SDK on the first
     * call after startup or after cleanRoomCallback.
     */
    protected static void setRoomCallback(String roomId, IRoomCallbackDelegate delegate) {
        if (delegate != null && roomCallbackMap != null) {
            roomCallbackMap.put(roomId, delegate);
        } else if (roomCallbackMap != null){
            roomCallbackMap.remove(roomId);
        }

        if (!isZegoRoomCallbackSet && zegoLiveRoom != null) {
            ZegoRoomCallback callback = new ZegoRoomCallback();
            zegoLiveRoom.setZegoRoomCallback(callback);

            isZegoRoomCallbackSet = true;
        }
    }

    /**
     * Detaches the SDK room callback and clears every room delegate, but only when the callback is
     * installed; if it is not, the map keeps its entries.
     */
    protected static void cleanRoomCallback() {
        AMSLog.i(TAG, "cleanRoomCallback isZegoRoomCallbackSet=" + isZegoRoomCallbackSet
                + " zegoLiveRoom=" + AMS.HashCode(zegoLiveRoom));
        if (isZegoRoomCallbackSet && zegoLiveRoom != null) {
            zegoLiveRoom.setZegoRoomCallback(null);
            isZegoRoomCallbackSet = false;
            if (roomCallbackMap != null) {
                roomCallbackMap.clear();
            }
        }
    }

    /**
     * Put-or-remove by streamId, then installs one ZegoLivePlayerCallback on the shared SDK object
     * on the first call after startup or after cleanLivePlayerCallback.
     */
    protected static void setLivePlayerCallback(String streamId, ILivePlayerCallbackDelegate delegate) {
        if (delegate != null && livePlayerCallbackMap != null) {
            livePlayerCallbackMap.put(streamId, delegate);
        } else if (livePlayerCallbackMap != null){
            livePlayerCallbackMap.remove(streamId);
        }

        if (!isZegoLivePlayerCallbackSet && zegoLiveRoom != null) {
            ZegoLivePlayerCallback callback = new ZegoLivePlayerCallback();
            zegoLiveRoom.setZegoLivePlayerCallback(callback);

            isZegoLivePlayerCallbackSet = true;
        }
    }

    /**
     * Detaches the SDK player callback and clears all player delegates, but only while the
     * callback is installed.
     */
    protected static void cleanLivePlayerCallback() {
        AMSLog.i(TAG, "cleanLivePlayerCallback isZegoLivePlayerCallbackSet=" + isZegoLivePlayerCallbackSet
                + " zegoLiveRoom=" + AMS.HashCode(zegoLiveRoom));
        if (isZegoLivePlayerCallbackSet && zegoLiveRoom != null) {
            zegoLiveRoom.setZegoLivePlayerCallback(null);
            isZegoLivePlayerCallbackSet = false;
            if (livePlayerCallbackMap != null) {
                livePlayerCallbackMap.clear();
            }
        }
    }

    /**
     * Pushes process-wide SDK settings through static ZegoLiveRoom calls; parameter and its
     * audioParameter must be non-null, since both fields are read without a check.
     */
    protected static void setConfig(StreamerStreamEngineParameter parameter) {

        ZegoLiveRoom.setTestEnv(false); //正式环境
        ZegoLiveRoom.setConfig("prefer_play_ultra_source=1"); //拉取原画
        ZegoLiveRoom.setConfig("audio_loopback_after_prep=true");
        ZegoLiveRoom.setConfig("audio_jitter_break_threshold_ms=80");

        // The same reconnectTimeoutSec value feeds both the room retry time and the audio/video
        // retry time, so the two always match.
        ZegoLiveRoom.setConfig("room_retry_time="+parameter.reconnectTimeoutSec);
        ZegoLiveRoom.setConfig("av_retry_time="+parameter.reconnectTimeoutSec);
        ZegoLiveRoom.setConfig("enable_earphone_aec_adaptive=true");
        ZegoLiveRoom.setConfig("volume_linear_gain=true");
        ZegoLiveRoom.setConfig("volume_linear_gain_max=6400");
        ZegoLiveRoom.setConfig("duck_others_when_voip=true");

        // Each config is passed to the SDK as a single "key=value" string built by concatenation,
        // so a numeric field becomes its decimal text.
        ZegoLiveRoom.setConfig("max_channels="+20);

        // The key is passed exactly as spelled here; the SDK matches config keys as text.
        ZegoLiveRoom.setConfig("audio_loopback_enalbe_aec="+parameter.audioParameter.enableAudioLoopbackAEC);

        ZegoLiveRoom.setRoomMode(1);
    }

    /**
     * Applies the default capture and publish settings to the shared room object; it calls
     * zegoLiveRoom without a null check, so a peer must have been constructed first.
     */
    public static void setLiveRoomDefaultConfig() {
        AMSLog.i(TAG, "setLiveRoomDefaultConfig");
        //0.开mic推流
        zegoLiveRoom.enableMic(true);

        //1.开摄像头推流
        zegoLiveRoom.enableCamera(true);

        //2. 设置音频配置
        zegoLiveRoom.setAudioChannelCount(1);
        // This call and setAudioDeviceMode are static SDK calls, unlike the instance calls around
        // them that act on the shared zegoLiveRoom.
        ZegoLiveRoom.requireHardwareEncoder(false);
        ZegoLiveRoom.setAudioDeviceMode(3);
        zegoLiveRoom.setRoomConfig(true, false);

        //3. 设置音频码率
        zegoLiveRoom.setAudioBitrate(48000);

        //使能推流
        zegoLiveRoom.muteAudioPublish(false);
        //增大采集音量
        zegoLiveRoom.setCaptureVolume(100);
    }

    /**
     * Receives room events from the SDK and forwards each one to the delegates in roomCallbackMap,
     * in the map's insertion order.
     */
    static class ZegoRoomCallback implements IZegoRoomCallback {
        @Override
        public void onKickOut(int reason, String roomID, String customReason) {
            AMSLog.i(TAG, "onKickOut Thread:"+Thread.currentThread());
            // The map is iterated directly, so a delegate that adds or removes a room delegate
            // from inside this callback would make the fail-fast iterator throw.
            for (Map.Entry<String, IRoomCallbackDelegate> entry : roomCallbackMap.entrySet()) {
                final String key = entry.getKey();
                final IRoomCallbackDelegate value = entry.getValue();
                if (value != null) {
                    LinkedList<String> roomIds = value.getDelegateLoginRoomIds();
                    // A delegate with no login room list, or an event with no room id, gets the
                    // event unconditionally. Otherwise it gets the event only if the room id is in
                    // its list. Example: with ["r1","r2"], an event for "r2" is delivered and an
                    // event for "r3" is not.
                    if (roomIds == null || roomIds.isEmpty() || roomID == null) {
                        value.onKickOut(reason, roomID, customReason);
                    } else {
                        // The loop does not stop at the first match, so a room id listed twice in
                        // a delegate's list delivers the same event to that delegate twice.
                        for (int j = 0; j < roomIds.size(); j++) {
                            if (roomID.equals(roomIds.get(j))) {
                                value.onKickOut(reason, roomID, customReason);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onDisconnect(int errorCode, String roomID) {
            AMSLog.i(TAG, "onDisconnect Thread:"+Thread.currentThread());
            for (Map.Entry<String, IRoomCallbackDelegate> entry : roomCallbackMap.entrySet()) {
                final String key = entry.getKey();
                final IRoomCallbackDelegate value = entry.getValue();
                if (value != null) {
                    LinkedList<String> roomIds = value.getDelegateLoginRoomIds();
                    if (roomIds == null || roomIds.isEmpty() || roomID == null) {
                        value.onDisconnect(errorCode, roomID);
                    } else {
                        for (int j = 0; j < roomIds.size(); j++) {
                            if (roomID.equals(roomIds.get(j))) {
                                value.onDisconnect(errorCode, roomID);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onReconnect(int errorCode, String roomID) {
            AMSLog.i(TAG, "onReconnect Thread:"+Thread.currentThread());
            for (Map.Entry<String, IRoomCallbackDelegate> entry : roomCallbackMap.entrySet()) {
                final String key = entry.getKey();
                final IRoomCallbackDelegate value = entry.getValue();
                if (value != null) {
                    LinkedList<String> roomIds = value.getDelegateLoginRoomIds();
                    if (roomIds == null || roomIds.isEmpty() || roomID == null) {
                        value.onReconnect(errorCode, roomID);
                    } else {
                        for (int j = 0; j < roomIds.size(); j++) {
                            if (roomID.equals(roomIds.get(j))) {
                                value.onReconnect(errorCode, roomID);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onTempBroken(int errorCode, String roomID) {
            AMSLog.i(TAG, "onTempBroken Thread:"+Thread.currentThread());
            for (Map.Entry<String, IRoomCallbackDelegate> entry : roomCallbackMap.entrySet()) {
                final String key = entry.getKey();
                final IRoomCallbackDelegate value = entry.getValue();
                if (value != null) {
                    LinkedList<String> roomIds = value.getDelegateLoginRoomIds();
                    if (roomIds == null || roomIds.isEmpty() || roomID == null) {
                        value.onTempBroken(errorCode, roomID);
                    } else {
                        for (int j = 0; j < roomIds.size(); j++) {
                            if (roomID.equals(roomIds.get(j))) {
                                value.onTempBroken(errorCode, roomID);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onRoomInfoUpdated(ZegoRoomInfo zegoRoomInfo, String roomID) {
            AMSLog.i(TAG, "onRoomInfoUpdated Thread:"+Thread.currentThread());
            for (Map.Entry<String, IRoomCallbackDelegate> entry : roomCallbackMap.entrySet()) {
                final String key = entry.getKey();
                final IRoomCallbackDelegate value = entry.getValue();
                if (value != null) {
                    LinkedList<String> roomIds = value.getDelegateLoginRoomIds();
                    if (roomIds == null || roomIds.isEmpty() || roomID == null) {
                        value.onRoomInfoUpdated(zegoRoomInfo, roomID);
                    } else {
                        for (int j = 0; j < roomIds.size(); j++) {
                            if (roomID.equals(roomIds.get(j))) {
                                value.onRoomInfoUpdated(zegoRoomInfo, roomID);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onStreamUpdated(int type, ZegoStreamInfo[] zegoStreamInfos, String roomID) {
            AMSLog.i(TAG, "onStreamUpdated Thread:"+Thread.currentThread());
            for (Map.Entry<String, IRoomCallbackDelegate> entry : roomCallbackMap.entrySet()) {
                final String key = entry.getKey();
                final IRoomCallbackDelegate value = entry.getValue();
                if (value != null) {
                    LinkedList<String> roomIds = value.getDelegateLoginRoomIds();
                    if (roomIds == null || roomIds.isEmpty() || roomID == null) {
                        value.onStreamUpdated(type, zegoStreamInfos, roomID);
                    } else {
                        for (int j = 0; j < roomIds.size(); j++) {
                            if (roomID.equals(roomIds.get(j))) {
                                value.onStreamUpdated(type, zegoStreamInfos, roomID);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onStreamExtraInfoUpdated(ZegoStreamInfo[] zegoStreamInfos, String roomID) {
            AMSLog.i(TAG, "onStreamExtraInfoUpdated Thread:"+Thread.currentThread());
            for (Map.Entry<String, IRoomCallbackDelegate> entry : roomCallbackMap.entrySet()) {
                final String key = entry.getKey();
                final IRoomCallbackDelegate value = entry.getValue();
                if (value != null) {
                    LinkedList<String> roomIds = value.getDelegateLoginRoomIds();
                    if (roomIds == null || roomIds.isEmpty() || roomID == null) {
                        value.onStreamExtraInfoUpdated(zegoStreamInfos, roomID);
                    } else {
                        for (int j = 0; j < roomIds.size(); j++) {
                            if (roomID.equals(roomIds.get(j))) {
                                value.onStreamExtraInfoUpdated(zegoStreamInfos, roomID);
                            }
                        }
                    }
                }
            }
        }

        /**
         * For this event the room id is the fourth argument, roomID, so the filter checks roomID
         * instead of the first argument.
         */
        @Override
        public void onRecvCustomCommand(String userID, String userName, String content, String roomID) {
            AMSLog.i(TAG, "onRecvCustomCommand Thread:"+Thread.currentThread());
            for (Map.Entry<String, IRoomCallbackDelegate> entry : roomCallbackMap.entrySet()) {
                final String key = entry.getKey();
                final IRoomCallbackDelegate value = entry.getValue();
                if (value != null) {
                    LinkedList<String> roomIds = value.getDelegateLoginRoomIds();
                    if (roomIds == null || roomIds.isEmpty() || roomID == null) {
                        value.onRecvCustomCommand(userID, userName, content, roomID);
                    } else {
                        for (int j = 0; j < roomIds.size(); j++) {
                            if (roomID.equals(roomIds.get(j))) {
                                value.onRecvCustomCommand(userID, userName, content, roomID);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onNetworkQuality(String userID, int txQuality, int rxQuality) {
            // Network quality carries no room id, so it goes to every room delegate without the
            // login-room filter.
            for (Map.Entry<String, IRoomCallbackDelegate> entry : roomCallbackMap.entrySet()) {
                final String key = entry.getKey();
                final IRoomCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onNetworkQuality(userID, txQuality, rxQuality);
                }
            }
        }

        @Override
        public void onTokenWillExpired(String roomID, int remainTimeInSecond) {
            AMSLog.i(TAG, "onTokenWillExpired Thread:"+Thread.currentThread());
            for (Map.Entry<String, IRoomCallbackDelegate> entry : roomCallbackMap.entrySet()) {
                final String key = entry.getKey();
                final IRoomCallbackDelegate value = entry.getValue();
                if (value != null) {
                    LinkedList<String> roomIds = value.getDelegateLoginRoomIds();
                    if (roomIds == null || roomIds.isEmpty() || roomID == null) {
                        value.onTokenWillExpired(roomID, remainTimeInSecond);
                    } else {
                        for (int j = 0; j < roomIds.size(); j++) {
                            if (roomID.equals(roomIds.get(j))) {
                                value.onTokenWillExpired(roomID, remainTimeInSecond);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Fatal errors also skip the room filter and reach every registered room delegate.
         */
        @Override
        public void onFatalError(int errorCode) {
            AMSLog.i(TAG, "onFatalError Thread:"+Thread.currentThread());
            for (Map.Entry<String, IRoomCallbackDelegate> entry : roomCallbackMap.entrySet()) {
                final IRoomCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onFatalError(errorCode);
                }
            }
        }
    }

    /**
     * Receives media-side data from the SDK and hands the same buffer to each media-side delegate.
     */
    static class ZegoMediaSideCallback implements IZegoMediaSideCallback {

        @Override
        public void onRecvMediaSideInfo(final String streamID, ByteBuffer byteBuffer, int dataLen) {
            // The lock is held for the whole dispatch and released in finally, so a delegate that
            // throws cannot leave the lock held.
            mediaSideCallbackMapLock.lock();
            try {
                for (Map.Entry<String, IMediaSideDelegate> entry : mediaSideCallbackMap.entrySet()) {
                    final String key = entry.getKey();
                    final IMediaSideDelegate value = entry.getValue();
                    if (value != null) {
                        // Each delegate receives its own map key (the userId it was registered
                        // under) as the first argument and the SDK's streamID as the second. All
                        // delegates share one ByteBuffer, so a delegate that moves its position
                        // changes what later delegates see.
                        value.onRecvMediaSideInfo(key, streamID, byteBuffer, dataLen);
                    }
                }
            } finally {
                mediaSideCallbackMapLock.unlock();
            }
        }

        @Override
        public void onRecvMediaSideInfo(ZegoMediaSideInfoParams zegoMediaSideInfoParams) {
            //待实现
        }
    }

    /**
     * Forwards player events from the SDK to every delegate in livePlayerCallbackMap with no
     * stream filtering, so each delegate must check the streamID itself.
     */
    static class ZegoLivePlayerCallback implements IZegoLivePlayerCallback2 {
        @Override
        public void onRemoteCameraStatusUpdate(String streamID, int status, int reason) {
            AMSLog.i(TAG, "onRemoteCameraStatusUpdate Thread:"+Thread.currentThread());
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onRemoteCameraStatusUpdate(streamID, status, reason);
                }
            }
        }

        @Override
        public void onRemoteMicStatusUpdate(String streamID, int status, int reason) {
            AMSLog.i(TAG, "onRemoteMicStatusUpdate Thread:"+Thread.currentThread());
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onRemoteMicStatusUpdate(streamID, status, reason);
                }
            }
        }

        @Override
        public void onRemoteSpeakerStatusUpdate(String streamID, int status, int reason) {
            AMSLog.i(TAG, "onRemoteSpeakerStatusUpdate Thread:"+Thread.currentThread());
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onRemoteSpeakerStatusUpdate(streamID, status, reason);
                }
            }
        }

        @Override
        public void onRecvRemoteAudioFirstFrame(String streamID) {
            AMSLog.i(TAG, "onRecvRemoteAudioFirstFrame Thread:"+Thread.currentThread());
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onRecvRemoteAudioFirstFrame(streamID);
                }
            }
        }

        @Override
        public void onRecvRemoteVideoFirstFrame(String streamID) {
            AMSLog.i(TAG, "onRecvRemoteVideoFirstFrame Thread:"+Thread.currentThread());
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onRecvRemoteVideoFirstFrame(streamID);
                }
            }
        }

        @Override
        public void onRenderRemoteVideoFirstFrame(String streamID) {
            AMSLog.i(TAG, "onRenderRemoteVideoFirstFrame Thread:"+Thread.currentThread());
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onRenderRemoteVideoFirstFrame(streamID);
                }
            }
        }

        @Override
        public void onVideoDecoderError(int codecID, int errorCode, String streamID) {
            AMSLog.i(TAG, "onVideoDecoderError Thread:"+Thread.currentThread());
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onVideoDecoderError(codecID, errorCode, streamID);
                }
            }
        }

        @Override
        public void onPlayVideoSuperResolutionUpdate(String streamID, int state, int errorCode) {
            AMSLog.i(TAG, "onPlayVideoSuperResolutionUpdate Thread:"+Thread.currentThread());
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onPlayVideoSuperResolutionUpdate(streamID, state, errorCode);
                }
            }
        }

        @Override
        public void onPlaySwitched(int stateCode, String streamID) {
            AMSLog.i(TAG, "onPlaySwitched Thread:"+Thread.currentThread());
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onPlaySwitched(stateCode, streamID);
                }
            }
        }

        @Override
        public void onPlayStateUpdate(int stateCode, String streamID) {
            AMSLog.i(TAG, "onPlayStateUpdate Thread:"+Thread.currentThread());
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onPlayStateUpdate(stateCode, streamID);
                }
            }
        }

        @Override
        public void onInviteJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID) {
            AMSLog.i(TAG, "onInviteJoinLiveRequest Thread:"+Thread.currentThread());
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onInviteJoinLiveRequest(seq, fromUserID, fromUserName, roomID);
                }
            }
        }

        /**
         * Stats and quality updates are forwarded without the thread log that the other events
         * write.
         */
        @Override
        public void onPlayStatsUpdate(ZegoPlayStats zegoPlayStats) {
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onPlayStatsUpdate(zegoPlayStats);
                }
            }
        }

        @Override
        public void onPlayQualityUpdate(String streamID, ZegoPlayStreamQuality zegoPlayStreamQuality) {
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onPlayQualityUpdate(streamID, zegoPlayStreamQuality);
                }
            }
        }

        @Override
        public void onRecvEndJoinLiveCommand(String fromUserId, String fromUserName, String roomID) {
            AMSLog.i(TAG, "onRecvEndJoinLiveCommand Thread:"+Thread.currentThread());
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onRecvEndJoinLiveCommand(fromUserId, fromUserName, roomID);
                }
            }
        }

        @Override
        public void onVideoSizeChangedTo(String streamID, int width, int height) {
            AMSLog.i(TAG, "onVideoSizeChangedTo Thread:"+Thread.currentThread());
            for (Map.Entry<String, ILivePlayerCallbackDelegate> entry : livePlayerCallbackMap.entrySet()) {
                final ILivePlayerCallbackDelegate value = entry.getValue();
                if (value != null) {
                    value.onVideoSizeChangedTo(streamID, width, height);
                }
            }
        }

        /**
         * This SDK event has no matching delegate method, so it is not forwarded to anyone.
         */
        @Override
        public void onRenderRemoteMultiViewFirstFrame(String streamID, String viewKey) {
        }
    }

    /**
     * Implemented by peers that want media-side data; the roomId parameter carries the key passed
     * to setMediaSideCallback, and the userId parameter carries the SDK's stream id.
     */
    public interface IMediaSideDelegate {
        void onRecvMediaSideInfo(String roomId, String userId, java.nio.ByteBuffer data, int dataLen);
    }

    /**
     * Each parameter named userId receives the SDK's stream id unchanged. onPlaySwitched and
     * onPlayStateUpdate receive the SDK state code in the parameter named errorCode.
     */
    public interface ILivePlayerCallbackDelegate {
        void onRemoteCameraStatusUpdate(String userId, int status, int reason);
        void onRemoteMicStatusUpdate(String userId, int status, int reason);
        void onRemoteSpeakerStatusUpdate(String userId, int status, int reason);
        void onRecvRemoteAudioFirstFrame(String userId);
        void onRecvRemoteVideoFirstFrame(String userId);
        void onRenderRemoteVideoFirstFrame(String userId);
        void onVideoDecoderError(int codecID, int errorCode, String userId);
        void onPlayVideoSuperResolutionUpdate(String userId, int state, int errorCode);
        void onPlaySwitched(int errorCode, String userId);
        void onPlayStateUpdate(int errorCode, String userId);
        void onInviteJoinLiveRequest(int requestIndex, String uid, String uname, String loginRoomId);
        void onPlayStatsUpdate(ZegoPlayStats playStats);
        void onPlayQualityUpdate(String userId, ZegoPlayStreamQuality playStreamQuality);
        void onRecvEndJoinLiveCommand(String uid, String uname, String loginRoomId);
        void onVideoSizeChangedTo(String userId, int videoWidth, int videoHeight);
    }

    /**
     * Implemented by peers that want room events; the callback consults getDelegateLoginRoomIds on
     * every event to decide which room events this delegate receives.
     */
    public interface IRoomCallbackDelegate {
        void onKickOut(int reason, String roomId, String customReason);
        void onDisconnect(int errorCode, String roomId);
        void onReconnect(int errorCode, String roomId);
        void onTempBroken(int errorCode, String roomId);
        void onRoomInfoUpdated(ZegoRoomInfo roomInfo, String roomId);
        void onStreamUpdated(int type, ZegoStreamInfo[] streamList, String roomId);
        void onStreamExtraInfoUpdated(ZegoStreamInfo[] streamList, String roomId);
        void onRecvCustomCommand(String userId, String userName, String content, String roomId);
        void onNetworkQuality(String userId, int upstreamQuality, int downstreamQuality);
        void onTokenWillExpired(String roomId, int remainTimeInSecond);
        void onFatalError(int errorCode);
        /**
         * Returning null or an empty list makes this delegate receive every room's events; a
         * non-empty list limits delivery to the room ids it contains.
         */
        LinkedList<String> getDelegateLoginRoomIds();
    }
}
