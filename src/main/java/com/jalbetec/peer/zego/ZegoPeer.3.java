package com.jalbetec.peer.zego;

import android.app.Application;
import android.graphics.Rect;
import android.opengl.EGLContext;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.sei.AudioSideInfoHelper;
import com.jalbetec.sei.MediaSideInfoAccompany;
import com.jalbetec.sei.MediaSideInfoBackground;
import com.jalbetec.sei.VideoSideInfoHelper;
import com.jalbetec.utils.JSONExtObject;
import com.jalbetec.utils.VolumeLogLimiter;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.parms.SMAudioEffectUtils;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.zego.zegoavkit2.ZegoMediaPlayer;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamConfig;
import com.zego.zegoavkit2.mixstream.ZegoStreamMixer;
import com.zego.zegoavkit2.networktime.ZegoNetworkTime;
import com.zego.zegoliveroom.callback.IZegoLoginCompletionCallback;
import com.zego.zegoliveroom.entity.ZegoStreamInfo;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class ZegoPeer extends AbstractZegoPeer implements BasePeerInterface {

    private String TAG = "ZegoPeer";

    private Application application;
    private boolean exitRoom;

    private ZegoStreamMixer zegoStreamMixer;
    private ZegoMediaPlayer zegoAccMediaPlayer;

    private ZegoMediaPlayer zegoEffectMediaPlayer;

    private ZegoMediaPlayer zegoGuidMediaPlayer;

    private Rect resolution;

    private AudioSideInfoHelper audioSideInfoHelper;

    private List<StreamerInfo> streamerInfoList = new ArrayList<>();

    private boolean pushFirstVideoFrame = false;

    private ZegoMixStreamConfig zegoMixStreamConfig = new ZegoMixStreamConfig();

    private MyZegoMixStreamExCallback zegoMixStreamExCallback;
    private MyZegoMediaPlayerWithIndexCallback zegoMediaPlayerWithIndexCallback;

    private String remotePkUid;

    private boolean isPkStart = false;
    private boolean isPkStop = false;

    private SurfaceView remotePkSurfaceview = null;


    private boolean hdVideoChangedNotified = false;
    private boolean isPublishingToCDN = false;
    private int lastStreamerCountWhenPublishToCDN = -1;
    private String mixedStreamId;

    private int currentStatus = 0;

    private int streamVideoBitrateBps;
    private int streamWidth;
    private int streamHeight;
    private int mixVideoBitrateBps;
    private int mixWidth;
    private int mixHeight;

    private ZegoMediaPlayerPreProcess zegoMediaPlayerPreProcess;
    private ZegoAudioPreProcess zegoAudioPreProcess;

    private boolean isSoft3A = false;
    private int scenario;
    private boolean isPlayGuide = true;
    private String accompanyPath;
    private String guidPath;

    private final VolumeLogLimiter fcAccompanyVolume = new VolumeLogLimiter();
    private final VolumeLogLimiter fcVoiceVolume = new VolumeLogLimiter();
    private final VolumeLogLimiter fcGuideVolume = new VolumeLogLimiter();

    private MyZegoIMCallback zegoIMCallback;

    private MyZegoLoginMultiRoomCallback zegoLoginMultiRoomCallback;
    private LinkedList<String> loginRoomIds = new LinkedList<>();

    private boolean isScenarioLive() {
        return this.scenario == 1;
    }

    @Override
    public void stopAccompany() {
        AMSLog.tracker(TAG,
            "peer",
            "stopAccompany_ZegoPeer",
            "objIsEmpty=" + (zegoAccMediaPlayer == null));
        if (zegoAccMediaPlayer != null) {
            zegoAccMediaPlayer.stop();
        }

        if (zegoGuidMediaPlayer != null) {
            zegoGuidMediaPlayer.stop();
            // Clearing guidPath makes later guide volume and seek calls skip the guide player
            // until a new path is set.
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
        // A reported position of 0 is treated as unknown, so callers get -1 both before playback
        // starts and when no player exists.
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
        // Only players that have a non-empty source path are seeked, so a missing guide track does
        // not block the accompaniment seek.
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
        // The effect player is created lazily and shared, so each call restarts playback on that
        // one player.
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
        // Tone shift is applied to the media player's preprocessing; every other effect goes to
        // capture preprocessing. A missing processor silently ignores the effect.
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
        // Loopback volume is forced to 100 each time before loopback is switched.
        if (zegoLiveRoom != null) {
            zegoLiveRoom.setLoopbackVolume(100);
            zegoLiveRoom.enableLoopback(enable);
        }
    }

    @Override
    public void setAccompanyVolume(int volume) {
        // Logging passes through the limiter, but the converted volume is applied on every call.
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
        // isPlayGuide follows the requested volume even when no guide player or path exists yet.
        isPlayGuide = volume > 0;
        if (zegoGuidMediaPlayer != null && !TextUtils.isEmpty(guidPath)) {
            zegoGuidMediaPlayer.setPlayVolume(zegoVolume);
            // Original-vocal scoring is switched only in scenario 3, and only when a guide track
            // is loaded.
            if (zegoAudioPreProcess != null && scenario == 3) {
                zegoAudioPreProcess.enableScoreOrigSing(isPlayGuide);
            }
        }
    }

    @Override
    public void setStreamResolution(int width, int height, int bitrate) {
        streamWidth = width;
        streamHeight = height;
        // The bitrate arrives in kbps and is stored in bps, e.g. 800 gives 800000; values above
        // 2147483 overflow int.
        streamVideoBitrateBps = bitrate * 1000;
        setVideoEncodeConfig();
    }

    @Override
    public Rect getStreamResolution() {
        if (resolution == null) {
            resolution = new Rect();
        }
        resolution.set(0, 0, streamWidth, streamHeight);
        return resolution;
    }

    @Override
    public void setMixResolution(int width, int height, int bitrate) {
        mixWidth = width;
        mixHeight = height;
        // Same kbps-to-bps conversion as the stream bitrate.
        mixVideoBitrateBps = bitrate * 1000;

        // A PK in progress needs the PK layout; otherwise the normal mix layout is rebuilt.
        if (isPkStart) {
            configPkMixStream();
        } else {
            configMixStream();
        }

        // Reset so the publish below can set it again.
        hdVideoChangedNotified = false;
        startPublishToCDN();
    }


    @Override
    public void startPk(String uid, String peerPkID) {
        AMSLog.tracker(TAG, "peer", "startPk_ZegoPeer", "uid=" + uid + " pkId=" + peerPkID);

        // Callbacks are created and attached before loginRoom so that IM events from the remote
        // room are delivered.
        zegoLoginMultiRoomCallback = new MyZegoLoginMultiRoomCallback();
        zegoIMCallback = new MyZegoIMCallback();
        this.zegoLiveRoom.setZegoIMCallback(zegoIMCallback);

        // isPkStop is reset here so that a later stopPk for this uid is not skipped.
        isPkStart = true;
        isPkStop = false;
        remotePkUid = uid;

        // The remote view starts at 0x0; the listener receives it and decides where to show it.
        remotePkSurfaceview = new SurfaceView(application);
        remotePkSurfaceview.setLayoutParams(new FrameLayout.LayoutParams(0, 0));

        // The remote uid serves as the room id for the extra login and for the played stream.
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

        // uid must be non-null. The isPkStop flag and the uid match make repeated or foreign stop
        // calls no-ops, so the teardown runs once per PK.
        if (!isPkStop && uid.equals(remotePkUid)) {
            isPkStart = false;
            isPkStop = true;
            zegoLiveRoom.stopPlayingStream(remotePkUid);

            // Keeps only entries whose userId equals roomId; every other streamer is dropped
            // before republishing.
            for (Iterator<StreamerInfo> iterator = streamerInfoList.iterator(); iterator.hasNext(); ) {
                StreamerInfo info = iterator.next();
                if (!info.userId.equals(this.roomId)) {
                    iterator.remove();
                }
            }

            // The listener is told before the republish and before leaving the remote room.
            if (peerLivePkStateListener != null) {
                peerLivePkStateListener.onPkStop();
            }
            startPublishToCDN();
            // Leaving the remote room and removing it from loginRoomIds mirrors the login done in
            // startPk.
            zegoLiveRoom.logoutRoom(remotePkUid);
            loginRoomIds.remove(remotePkUid);
        }
    }

    @Override
    public void setPkStreamerInfoList(List<StreamerInfo> streamerInfoList) {
        AMSLog.tracker(TAG, "peer", "setPkStreamerInfoList_ZegoPeer", null);
        // Stores the caller's list itself, so later changes to that list by either side are
        // shared.
        this.streamerInfoList = streamerInfoList;
        configPkMixStream();
        startPublishToCDN();

    }

    @Override
    public void setPkMuteRemoteAudio(String uid, boolean mute) {
        // Mutes matching entries in place, then reuses the same list to rebuild the PK mix and
        // republish.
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
        // Voice rooms rebuild the KTV mix instead of the PK or normal mix.
        this.streamerInfoList = streamerInfoList;
        updateRTKtvMixStream();
    }

    @Override
    public long getNetworkTimeMs() {
        return ZegoNetworkTime.getNetworkTimeInfo().timestamp;
    }

    @Override
    public void onVideoFrameAvailable(int textureId,
                                      int textureWidth,
                                      int textureHeight,
                                      EGLContext eglContext) {
        AMSLog.vi(TAG, "onVideoFrameAvailable textureId:" + textureId + " textureWidth:" + textureWidth + " textureHeight:" + textureHeight + " eglContext:" + eglContext + " zegoVideoCaptureTextureFactory:" + zegoVideoCaptureTextureFactory);
        // Frames are dropped until the engine is started and a capture factory exists.
        if (isAvEngineStarted && zegoVideoCaptureTextureFactory != null) {
            zegoVideoCaptureTextureFactory.onFrameAvailable(textureId, textureWidth, textureHeight);
            // The first-frame trace fires once, then the flag is cleared.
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

        if (zegoVideoCaptureTextureFactory != null) {
            zegoVideoCaptureTextureFactory.onExternalVideoEGLRelease();
        }
    }

    @Override
    public void setStreamerInfoList(List<StreamerInfo> streamerInfoList) {
        AMSLog.tracker(TAG, "peer", "setStreamerInfoList_ZegoPeer", null);
        this.streamerInfoList = streamerInfoList;
        configMixStream();
        startPublishToCDN();
    }

    class MyZegoLoginMultiRoomCallback implements IZegoLoginCompletionCallback {

        @Override
        public void onLoginCompletion(int i, ZegoStreamInfo[] zegoStreamInfos) {

        }
    }

    @Override
    public void startPublishToCDN() {
        AMSLog.tracker(TAG, "peer", "startPublishToCDN_ZegoPeer", "isPublishingToCDN=" + isPublishingToCDN);
        // Only one publish attempt runs at a time; the flag is set below and nothing shown here
        // clears it, so repeated calls return here until it is reset.
        if (isPublishingToCDN) {
            return;
        }
        if (exitRoom) {
            return;
        }

        // Streamer count picks the path: more than one streamer means a mixed stream, otherwise a
        // single-anchor publish or an emptied mix.
        int count = streamerInfoList.size();
        // The flag is set before any branch, so even the early return after stopPushToCDN leaves
        // publishing marked as in progress.
        isPublishingToCDN = true;
        hdVideoChangedNotified = true;
        // Records how many streamers the publish was started for.
        lastStreamerCountWhenPublishToCDN = count;

        AMSLog.tracker(TAG, "peer", "startPublishToCDN_ZegoPeer", "count=" + count + ", currentStatus=" + currentStatus);

        // With status 1 and several streamers, the push is stopped and no mix is requested on this
        // call.
        if (count > 1) {
            if (currentStatus == 1) {
                AMSLog.tracker(TAG, "peer", "startPublishToCDN_case1_ZegoPeer", null);
                stopPushToCDN();
                return;
            }
            // The mixer and its callback are created once, the first time a multi-streamer publish
            // is requested.
            if (zegoStreamMixer == null) {
                zegoStreamMixer = new ZegoStreamMixer();
                zegoMixStreamExCallback = new MyZegoMixStreamExCallback();
                zegoStreamMixer.setMixStreamExCallback(zegoMixStreamExCallback);
            }
            // This array is built only for the log line below; when the config has no input
            // streams, no mix is requested and the log shows an empty list.
            JSONArray info = new JSONArray();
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
            }
            AMSLog.tracker(TAG, "peer", "startPublishToCDN_case2_ZegoPeer", "info=" + info.toString());

        } else {
            if (currentStatus == 2) {
                AMSLog.tracker(TAG, "peer", "startPublishToCDN_case3_ZegoPeer", null);
                // Clearing the input list and mixing again sends an empty mix for mixedStreamId
                // when only one streamer remains.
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

        // Live scenario (1) carries side info in video SEI; every other scenario uses the audio
        // helper.
        if (isScenarioLive()) {
            this.videoSideInfoHelper = new VideoSideInfoHelper(VideoSideInfoHelper.SEI_UUID.SM, this.userId);
        } else {
            this.audioSideInfoHelper = new AudioSideInfoHelper();
        }
    }

    @Override
    public void enterBackground(boolean bg) {
        AMSLog.tracker(TAG, "peer", "enterBackground_ZegoPeer", null);
        // After exitRoom, background changes send nothing.
        if (exitRoom) {
            return;
        }

        // The background marker is created once and attached only to the video helper.
        if (this.sideInfoBackground == null) {
            sideInfoBackground = new MediaSideInfoBackground();
            if (videoSideInfoHelper != null) {
                videoSideInfoHelper.add(sideInfoBackground);
            }
        }
        // SEI is sent only when the marker reports a state change; the sender check runs on every
        // call.
        boolean needSend = sideInfoBackground.enterBackground(bg);
        if (needSend) {
            sendSEIData();
        }
        checkRunSEISender();
    }

    private void startLyricFilter() {
        // The accompany info is created once and registered with whichever helpers exist at that
        // moment.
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
        // Accompany events after exitRoom are dropped.
        if (!exitRoom) {
            startLyricFilter();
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
        // A new empty list is returned on every call.
        return new ArrayList<>();
    }

    @Override
    public String getRoomId() {
        return this.roomId;
    }

    @Override
    public void enableSoft3A(Boolean enable) {
        this.isSoft3A = enable;
    }


}
