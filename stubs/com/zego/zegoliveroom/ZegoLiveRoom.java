// Stand-in for the Zego LiveRoom SDK: no media, no network.
// Calls succeed; an asynchronous call (init, login, publish, play, publish targets, custom
// commands, dumps, snapshots) answers with the callback the caller waits for, built from the
// call's own inputs and posted on the main looper. The AV engine counts as started while a stream
// is published or played, and stops when the last room is left.
package com.zego.zegoliveroom;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import com.zego.zegoavkit2.entities.ZegoDumpDataConfig;
import com.zego.zegoavkit2.entities.ZegoVideoDenoiseParams;
import com.zego.zegoliveroom.callback.IZegoAVEngineCallback;
import com.zego.zegoliveroom.callback.IZegoAudioRouteCallback;
import com.zego.zegoliveroom.callback.IZegoCustomCommandCallback;
import com.zego.zegoliveroom.callback.IZegoDeviceEventCallback;
import com.zego.zegoliveroom.callback.IZegoDumpDataCallback;
import com.zego.zegoliveroom.callback.IZegoInitSDKCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoLiveEventCallback;
import com.zego.zegoliveroom.callback.IZegoLivePlayerCallback2;
import com.zego.zegoliveroom.callback.IZegoLivePublisherCallback;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoRoomCallback;
import com.zego.zegoliveroom.callback.IZegoSnapshotCompletionCallback;
import com.zego.zegoliveroom.callback.IZegoUpdatePublishTargetCallback;
import com.zego.zegoliveroom.callback.im.IZegoIMCallback;
import com.zego.zegoliveroom.constants.ZegoAvConfig;
import com.zego.zegoliveroom.entity.ZegoPlayStreamParams;
import com.zego.zegoliveroom.entity.ZegoPublishStreamParams;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;
import com.zego.zegoliveroom.entity.ZegoUser;
import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class ZegoLiveRoom {
    public interface SDKContext {
        String getSoFullPath();

        String getLogPath();

        Application getAppContext();
    }

    private static volatile SDKContext sdkContext;
    private static volatile String userId;
    private static volatile String userName;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> rooms = new LinkedHashSet<>();
    private final Set<String> publishing = new LinkedHashSet<>();
    private final Set<String> playing = new LinkedHashSet<>();
    private boolean avEngineStarted;
    private IZegoAVEngineCallback avEngineCallback;
    private IZegoLivePublisherCallback publisherCallback;
    private IZegoLivePlayerCallback2 playerCallback;
    private IZegoDumpDataCallback dumpDataCallback;

    public static void setSDKContext(SDKContext context) { sdkContext = context; }

    public static void setConfig(String config) {}

    public static void setTestEnv(boolean testEnv) {}

    public static void setRoomMode(int mode) {}

    public static void setUser(String id, String name) {
        userId = id;
        userName = name;
    }

    public static void setAudioDeviceMode(int mode) {}

    public static void requireHardwareEncoder(boolean required) {}

    public static void requireHardwareDecoder(boolean required) {}

    public static String version() { return "zego-stand-in"; }

    private void post(Runnable callback) { main.post(callback); }

    public boolean initSDK(long appId, byte[] appSign, IZegoInitSDKCompletionCallback callback) {
        post(() -> callback.onInitSDK(0));
        return true;
    }

    /**
     * The appId and token are never checked, and the completion always lists no streams, whereas
     * the SDK reports the streams already in the room.
     */
    public synchronized boolean loginRoom(String roomId, int role, IZegoLoginCompletionCallback callback) {
        rooms.add(roomId);
        post(() -> callback.onLoginCompletion(0, new ZegoStreamInfo[0]));
        return true;
    }

    public synchronized boolean logoutRoom(String roomId) {
        rooms.remove(roomId);
        if (rooms.isEmpty()) {
            publishing.clear();
            playing.clear();
            updateAvEngine();
        }
        return true;
    }

    private synchronized void updateAvEngine() {
        boolean running = !publishing.isEmpty() || !playing.isEmpty();
        if (running != avEngineStarted) {
            avEngineStarted = running;
            IZegoAVEngineCallback callback = avEngineCallback;
            if (callback != null) {
                post(running ? callback::onAVEngineStart : callback::onAVEngineStop);
            }
        }
    }

    /**
     * Neither publishing nor playing checks for a logged-in room here, whereas the SDK needs
     * loginRoom to have succeeded first.
     */
    public synchronized boolean startPublishingWithParams(ZegoPublishStreamParams params) {
        publishing.add(params.streamID);
        updateAvEngine();
        IZegoLivePublisherCallback callback = publisherCallback;
        if (callback != null) {
            post(() -> callback.onPublishStateUpdate(0, params.streamID, new HashMap<String, Object>()));
        }
        return true;
    }

    public boolean stopPublishing() {
        synchronized (this) {
            publishing.clear();
        }
        updateAvEngine();
        return true;
    }

    /**
     * The channelIndex is ignored, so every channel's stream is dropped, whereas the SDK stops
     * only the given channel.
     */
    public boolean stopPublishing(int channelIndex) { return stopPublishing(); }

    public synchronized boolean startPlayingStreamWithParams(ZegoPlayStreamParams params) {
        playing.add(params.streamID);
        updateAvEngine();
        IZegoLivePlayerCallback2 callback = playerCallback;
        if (callback != null) {
            post(() -> callback.onPlayStateUpdate(0, params.streamID));
        }
        return true;
    }

    public boolean stopPlayingStream(String streamId) {
        synchronized (this) {
            playing.remove(streamId);
        }
        updateAvEngine();
        return true;
    }

    public boolean updatePlayView(String streamId, Object view) { return true; }

    public boolean addPublishTarget(String url, String streamId, IZegoUpdatePublishTargetCallback callback) {
        post(() -> callback.onUpdatePublishTargetState(0, streamId));
        return true;
    }

    public boolean deletePublishTarget(String url, String streamId, IZegoUpdatePublishTargetCallback callback) {
        post(() -> callback.onUpdatePublishTargetState(0, streamId));
        return true;
    }

    public boolean sendCustomCommand(ZegoUser[] users, String content, String roomId, IZegoCustomCommandCallback callback) {
        post(() -> callback.onSendCustomCommand(0, roomId));
        return true;
    }

    /**
     * The snapshot is always a blank 1x1 bitmap, not a frame of the stream.
     */
    public boolean takeSnapshotOfStream(String streamId, IZegoSnapshotCompletionCallback callback) {
        post(() -> callback.onZegoSnapshotCompletion(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        return true;
    }

    /**
     * With no context or log path, this falls back to the JVM temp directory, and nothing is ever
     * written there.
     */
    private String dumpDir() {
        SDKContext context = sdkContext;
        String log = context != null ? context.getLogPath() : null;
        return new File(log != null ? log : System.getProperty("java.io.tmpdir"), "dump").getPath();
    }

    public void startDumpData(ZegoDumpDataConfig config) {
        IZegoDumpDataCallback callback = dumpDataCallback;
        if (callback != null) {
            post(() -> callback.onStartDumpData(0));
        }
    }

    public void stopDumpData() {
        IZegoDumpDataCallback callback = dumpDataCallback;
        String dir = dumpDir();
        if (callback != null) {
            post(() -> callback.onStopDumpData(0, dir));
        }
    }

    public void uploadDumpData() {
        IZegoDumpDataCallback callback = dumpDataCallback;
        if (callback != null) {
            post(() -> callback.onUploadDumpData(0));
        }
    }

    public void removeDumpData() {}

    public void setZegoAVEngineCallback(IZegoAVEngineCallback callback) { avEngineCallback = callback; }

    public void setZegoLivePublisherCallback(IZegoLivePublisherCallback callback) { publisherCallback = callback; }

    public void setZegoLivePlayerCallback(IZegoLivePlayerCallback2 callback) { playerCallback = callback; }

    public void setDumpDataCallback(IZegoDumpDataCallback callback) { dumpDataCallback = callback; }

    /**
     * This setter and the four below discard their callback, so room, IM, device, audio route and
     * live events never arrive.
     */
    public void setZegoRoomCallback(IZegoRoomCallback callback) {}

    public void setZegoIMCallback(IZegoIMCallback callback) {}

    public void setZegoDeviceEventCallback(IZegoDeviceEventCallback callback) {}

    public void setZegoAudioRouteCallback(IZegoAudioRouteCallback callback) {}

    public void setZegoLiveEventCallback(IZegoLiveEventCallback callback) {}

    public boolean callExperimentalAPI(String params) { return true; }

    public boolean activateAudioPlayStream(String streamId, boolean active) { return true; }

    public boolean muteAudioPublish(boolean mute) { return true; }

    public boolean enableMic(boolean enable) { return true; }

    public boolean enableMicDevice(boolean enable) { return true; }

    public boolean enableCamera(boolean enable) { return true; }

    public boolean enableAEC(boolean enable) { return true; }

    public boolean enableAECWhenHeadsetDetected(boolean enable) { return true; }

    public boolean enableAGC(boolean enable) { return true; }

    public boolean enableNoiseSuppress(boolean enable) { return true; }

    public boolean enableLoopback(boolean enable) { return true; }

    public boolean enableTrafficControl(int properties, boolean enable) { return true; }

    public boolean setAECMode(int mode) { return true; }

    public boolean setNoiseSuppressMode(int mode) { return true; }

    public boolean setAudioBitrate(int bitrate) { return true; }

    public boolean setAudioBitrate(int bitrate, int channelIndex) { return true; }

    public boolean setAudioChannelCount(int count) { return true; }

    public boolean setAVConfig(ZegoAvConfig config) { return true; }

    public boolean setAVConfig(ZegoAvConfig config, int channelIndex) { return true; }

    public boolean setCaptureVolume(int volume) { return true; }

    public boolean setLatencyMode(int mode) { return true; }

    public boolean setLoopbackVolume(int volume) { return true; }

    public boolean setLowlightEnhancement(int mode, int channelIndex) { return true; }

    public boolean setMinVideoBitrateForTrafficControl(int bitrate, int mode) { return true; }

    public boolean setMinVideoFpsForTrafficControl(int fps, int channelIndex) { return true; }

    public boolean setPlayStreamsAlignmentProperty(int mode) { return true; }

    public boolean setPlayVolume(int volume) { return true; }

    public boolean setPlayVolume(int volume, String streamId) { return true; }

    public boolean setRecvBufferLevelLimit(int minLevel, int maxLevel, String streamId) { return true; }

    public boolean setRoomConfig(boolean audienceCreateRoom, boolean userStateUpdate) { return true; }

    public int setStreamAlignmentProperty(int alignment, int channelIndex) { return 0; }

    public boolean setVideoDenoiseParams(ZegoVideoDenoiseParams params, int channelIndex) { return true; }

    public boolean setVideoSource(int type, int width, int height) { return true; }

    public boolean setViewMode(int mode, String streamId) { return true; }

    public boolean updateStreamExtraInfo(String extraInfo) { return true; }

    public int isVideoEncoderSupported(int codec, int channelIndex) { return 0; }

    public int isVideoDecoderSupported(int codec, int channelIndex) { return 0; }
}
