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
import com.jalbetec.utils.AMS;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ZegoPlusPeer extends AbstractZegoPeer implements BasePeerInterface {
    private String TAG = "ZegoPlusPeer";
    private Application application;
    private int scenario;

    private MyZegoLoginMultiRoomCallback zegoLoginMultiRoomCallback;
    private MyZegoIMCallback zegoIMCallback;
    private MyZegoMediaPlayerWithIndexCallback zegoMediaPlayerWithIndexCallback;

    private String accompanyPath;
    private String guidPath;
    private ZegoMediaPlayer zegoAccMediaPlayer;
    private ZegoMediaPlayer zegoGuidMediaPlayer;
    private ZegoMediaPlayer zegoEffectMediaPlayer;
    private ZegoAudioPreProcess zegoAudioPreProcess;
    private ZegoMediaPlayerPreProcess zegoMediaPlayerPreProcess;
    private boolean isPlayGuide = true;

    private Rect resolution;
    private int streamWidth;
    private int streamHeight;
    private int streamVideoBitrateBps;
    private int mixWidth;
    private int mixHeight;
    private int mixVideoBitrateBps;
    private String mixedStreamId;
    private boolean pushFirstVideoFrame = false;

    private ZegoStreamMixer zegoStreamMixer;
    private ZegoMixStreamConfig zegoMixStreamConfig = new ZegoMixStreamConfig();
    private List<StreamerInfo> streamerInfoList = new ArrayList<>();

    private boolean isPkStart = false;
    private boolean isPkStop = false;
    private String remotePkUid;
    private SurfaceView remotePkSurfaceview = null;

    private final VolumeLogLimiter fcAccompanyVolume = new VolumeLogLimiter();
    private final VolumeLogLimiter fcVoiceVolume = new VolumeLogLimiter();
    private final VolumeLogLimiter fcGuideVolume = new VolumeLogLimiter();

    private LinkedList<String> loginRoomIds = new LinkedList<>(); //所有登录的id
    private HashMap<String, Integer> renderingStreamMap = new HashMap<>();


    // 多人PK
    private int multiPkMixBitrateKbps = 1200;
    private boolean isInitMultiPk = false;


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
            // A position of 0 is reported as -1, the same value as "no player", so callers cannot
            // tell the very start from not playing.
            return currentDuration == 0 ? -1 : currentDuration;
        }

        return -1L;
    }

    @Override
    public void setAccompanyPosition(long position) {
        AMSLog.tracker(TAG, "peer", "setAccompanyPosition_ZegoPlusPeer", "position=" + position);
        if (zegoAccMediaPlayer != null) {
            // Each player is only seeked when its own path is non-empty, so a guide player without
            // a guide file is left where it is.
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
        // The effect player is created once on first use and then reused. It keeps whichever index
        // callback was set when it was created.
        if (zegoEffectMediaPlayer == null) {
            zegoEffectMediaPlayer = new ZegoMediaPlayer();
            zegoEffectMediaPlayer.init(1, 2);
            zegoEffectMediaPlayer.setEventWithIndexCallback(zegoMediaPlayerWithIndexCallback);
        }
        zegoEffectMediaPlayer.start(soundEffectPath, false);
    }

    @Override
    public void setVoiceEffect(AudioEffects effect, AEParam params) {
        int voiceEffect = SMAudioEffectUtils.getNativeEffect(effect);
        // 当效果为Tone Shift时使用zegoMediaPlayerPreProcess，其他情况使用原zegoAudioPreProcess
        if (effect == AudioEffects.TONESHIFT) {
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
            // The loopback volume is reset to 100 on every call, including when loopback is being
            // disabled.
            zegoLiveRoom.setLoopbackVolume(100);
            zegoLiveRoom.enableLoopback(enable);
        }
    }

    @Override
    public void setAccompanyVolume(int volume) {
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

        // Updated before the player check, so the guide flag follows the requested volume even
        // when no guide player or path exists yet.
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
     * Maps a linear level to a gain on a dB curve clamped to [-40, 0] dB, e.g. 100 -> 0 dB -> 100,
     * 50 -> -6.02 dB -> 79, 10 -> -20 dB -> 37, 0 -> -40 dB -> 0. Levels above 100 clamp to 100,
     * and negative levels give NaN, which casts to 0.
     */
    private static int getZegoVolumeByLinearValue(int audioLevel) {
        float dBValue = 20.0f * (float) Math.log10(audioLevel / 100.0f);

        if (dBValue > 0.0f) {
            dBValue = 0.0f;
        } else if (dBValue < -40.0f) {
            dBValue = -40.0f;
        }

        float zegoVolume = 0.0f;
        // The three segments meet without a jump: -15 dB gives 0.5 on both sides and -27 dB gives
        // 0.2 on both sides.
        if (dBValue > -15.0f) {
            zegoVolume = 1.0f + dBValue / 30.0f;
        } else if (dBValue > -27.0f) {
            zegoVolume = (dBValue + 35.0f) / 40.0f;
        } else {
            zegoVolume = (dBValue + 40.0f) / 65.0f;
        }

        return ((int) (zegoVolume * 100.0f));
    }

    @Override
    public void setStreamResolution(int width, int height, int bitRateKbps) {
        AMSLog.i(TAG, "setStreamResolution" + " width:" + width + " height:" + height + " bitrateKbps:" + bitRateKbps);

        streamWidth = width;
        streamHeight = height;
        // Stored in bps, e.g. 800 kbps -> 800000.
        streamVideoBitrateBps = bitRateKbps * 1000;
        setVideoEncodeConfig(0);
    }

    @Override
    public Rect getStreamResolution() {
        // The same Rect instance is returned on every call and overwritten each time, so callers
        // should copy it before keeping it.
        if (resolution == null) {
            resolution = new Rect();
        }
        resolution.set(0, 0, streamWidth, streamHeight);
        return resolution;
    }

    @Override
    public void setMixResolution(int width, int height, int bitRateKbps) {
        mixWidth = width;
        mixHeight = height;
        mixVideoBitrateBps = bitRateKbps * 1000;

        // In a single PK, the PK config is built first and then configMixStream runs as well,
        // because isMultiPkStart is false.
        if (isPkStart) {
            configPkMixStream();
        }
        if (isMultiPkStart) {
            configMultiPkMixStream();
        } else {
            configMixStream();
        }
        // A mix request is only sent when the built config has at least one input stream.
        if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
            int ret = zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
            AMSLog.tracker(TAG, "peer", "setMixResolution_ZegoPlusPeer", "mixStreamEx=" + ret + " mixedStreamId=" + mixedStreamId);
        }
    }

    private void initMultiPk() {
        zegoLoginMultiRoomCallback = new MyZegoLoginMultiRoomCallback();
    }

    @Override
    public void startMultiPk(String remoteUid, String pkId) {
        AMSLog.tracker(TAG, "peer", "startMultiPk_ZegoPlusPeer", "remoteUid=" + remoteUid + " pkId=" + pkId);
        // A remote uid that is already in the multi-PK set is ignored, so repeated starts for the
        // same uid have no effect.
        if (!multiPkRemoteUids.contains(remoteUid)) {
            multiPkRemoteUids.add(remoteUid);
            // The login callback is created once per multi-PK session. The flag is cleared when
            // the last remote leaves.
            if (!isInitMultiPk) {
                isInitMultiPk = true;
                initMultiPk();
            }
            isMultiPkStart = true;
            SurfaceView multiPkSurfaceView = new SurfaceView(application);
            // Zero-size layout params. The listener receives the view and decides where and how
            // large it is placed.
            multiPkSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
            remoteUserSurfaceMap.put(remoteUid, multiPkSurfaceView);

            // The remote uid is used both as the room id to log into and as the stream id to play.
            zegoLiveRoom.loginRoom(remoteUid, 1, zegoLoginMultiRoomCallback);
            addLoginRoomId(remoteUid);

            startPlayingStreamWithParams(remoteUid, remoteUid, multiPkSurfaceView);
            if (null != peerLiveMultiPkStateListener) {
                peerLiveMultiPkStateListener.onPeerMultiPkStart(userId, remoteUid, multiPkSurfaceView);
            }
        }
    }

    @Override
    public void stopMultiPk(String kickOutUid, String pkId) {
        AMSLog.tracker(TAG, "peer", "stopMultiPk_ZegoPlusPeer", "uid=" + userId + ", remotePkUid=" + kickOutUid + ", pkId=" + pkId + ", peerLiveMultiPkStateListener=" + AMS.HashCode(peerLiveMultiPkStateListener));
        if (isMultiPkStart && multiPkRemoteUids.contains(kickOutUid)) {

            multiPkRemoteUids.remove(kickOutUid);
            // 停止拉流
            renderingStreamMap.remove(kickOutUid);
            zegoLiveRoom.stopPlayingStream(kickOutUid);
            // Keeps only the entry whose userId equals roomId, so every remote entry is dropped,
            // not just the kicked one.
            Iterator<StreamerInfo> iterator = streamerInfoList.iterator();
            while (iterator.hasNext()) {
                StreamerInfo next = iterator.next();
                if (!next.userId.equals(roomId)) {
                    iterator.remove();
                }
            }
            // When the last remote leaves, the mix falls back to the single-streamer layout and
            // the multi-PK state is cleared.
            if (multiPkRemoteUids.isEmpty()) {
                isMultiPkStart = false;
                isInitMultiPk = false;
                resetSingleStreamerMcu(null);
            }
            // The stream is stopped before logging out of that remote's room.
            zegoLiveRoom.logoutRoom(kickOutUid);
            loginRoomIds.remove(kickOutUid);
            remoteUserSurfaceMap.remove(kickOutUid);
            if (null != peerLiveMultiPkStateListener) {
                peerLiveMultiPkStateListener.onPeerMultiPkStop(kickOutUid);
            }
        }
    }

    @Override
    public void startPk(String remotePkUid, String pkId) {
        AMSLog.tracker(TAG, "peer", "startPk_ZegoPlusPeer", "uid=" + remotePkUid + " pkId=" + pkId);
        // Every start creates fresh login and IM callbacks and replaces the IM callback on the
        // room.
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
        // isPkStop turns repeated stops into no-ops. Only the current remote uid can end the PK,
        // and a null kickOutPkUid throws.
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

    @Override
    public void setPkStreamerInfoList(List<StreamerInfo> streamerList) {
        AMSLog.tracker(TAG, "peer", "setPkStreamerInfoList_ZegoPlusPeer", null);
        // The caller's list is kept by reference, and later mute changes write into its entries.
        streamerInfoList = streamerList;

        configPkMixStream();

        if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
            int r = zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
            AMSLog.tracker(TAG, "peer", "setPkStreamerInfoList_ZegoPlusPeer", "mixStreamEx=" + r + " mixedStreamId=" + mixedStreamId);
        }
    }

    @Override
    public void setMultiPkStreamerInfoList(List<StreamerInfo> streamerList, int maxMultiPkBitrateKbps) {
        AMSLog.tracker(TAG, "peer", "setMultiPkStreamerInfoList_ZegoPlusPeer", null);
        streamerInfoList = streamerList;
        // This bitrate is kept and reused when mute changes rebuild the multi-PK mix. It is 1200
        // until first set here.
        multiPkMixBitrateKbps = maxMultiPkBitrateKbps;

        configMultiPkMixStream();

        if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
            int r = zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
            AMSLog.tracker(TAG, "peer", "setMultiPkStreamerInfoList_ZegoPlusPeer", "mixStreamEx=" + r + " mixedStreamId=" + mixedStreamId);
        }
    }

    @Override
    public void setPrivateCallStreamerInfoList(List<StreamerInfo> streamerList) {
        AMSLog.tracker(TAG, "peer", "setPrivateCallStreamerInfoList_ZegoPlusPeer", "objIsEmpty:" + (streamerList == null));
        streamerInfoList = streamerList;
        configPrivateCallMixStream();
        if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
            zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
        }
    }

    @Override
    public long getNetworkTimeMs() {
        return ZegoNetworkTime.getNetworkTimeInfo().timestamp;
    }

    @Override
    public void setVoiceStreamerInfoList(List<StreamerInfo> streamerList) {
        streamerInfoList = streamerList;
        updateRTKtvMixStream();
    }

    @Override
    public void setPkMuteRemoteAudio(String remoteUid, boolean mute) {
        if (streamerInfoList != null) {
            // Mute is written into the stored entries in place, then the whole mix is rebuilt
            // through the multi-PK or single-PK path.
            for (StreamerInfo info : streamerInfoList) {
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
        // Frames that arrive before the engine has started, or before the capture factory exists,
        // are dropped.
        if (isAvEngineStarted && zegoVideoCaptureTextureFactory != null) {
            zegoVideoCaptureTextureFactory.onFrameAvailable(textureId, width, height);
            // Logs only the first frame pushed after the flag is set.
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
     * Login results from the remote rooms are ignored. Playback is started right after loginRoom
     * without waiting for this callback.
     */
    class MyZegoLoginMultiRoomCallback implements IZegoLoginCompletionCallback {
        @Override
        public void onLoginCompletion(int errorCode, ZegoStreamInfo[] zegoStreamInfos) {
        }
    }

}
