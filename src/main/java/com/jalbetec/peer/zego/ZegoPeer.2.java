package com.jalbetec.peer.zego;

import android.app.Application;
import android.text.TextUtils;
import android.view.SurfaceView;
import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.StreamAppIdInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.model.VideoParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.AppSecretDecryptor;
import com.jalbetec.utils.StreamContext;
import com.zego.zegoavkit2.ZegoMediaPlayer;
import com.zego.zegoavkit2.entities.ZegoDumpDataConfig;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.callback.IZegoDumpDataCallback;
import java.util.LinkedList;
import java.util.Objects;

public class ZegoPeer extends AbstractZegoPeer implements BasePeerInterface {
    private String TAG = "ZegoPeer";

    private Application application = null;
    public byte[] APP_SIGN;
    public long APP_ID = 0;

    private int streamWidth;
    private int streamHeight;
    private int streamVideoBitrateBps;
    private int mixWidth;
    private int mixHeight;
    private int mixVideoBitrateBps;
    private int audioBitrateBps;
    private int audioEncodeSamplerate;
    private int audioEncodeChannel;
    private int videoFrameRate;
    private int bitrateMinPercent;
    private boolean hwEncoder;
    private int videoDec = ConfigManagerQueryEntry.INVALID_VALUE;
    private String pushURL;
    private boolean enableVideo;
    private String mixedStreamId;
    private int scenario;

    private String accompanyPath;
    private String guidPath;

    private boolean duckOtherSoundWhenVoip = false;
    private int reconnectTimeoutSec;
    public int global3AEnabled =  ConfigManagerQueryEntry.INVALID_VALUE;

    private boolean muteLocal = false;
    /**
     * Role 3 is one of the roles that switchRole treats as not publishing.
     */
    private int role = 3;

    private int audioMode = 0;
    /**
     * -99 marks an NS mode that has not been set; config3A substitutes a default for it.
     */
    private int audioNSMode = -99;
    private boolean isPlayGuide = true;

    private ZegoMediaPlayerPreProcess zegoMediaPlayerPreProcess;
    private ZegoAudioPreProcess zegoAudioPreProcess;
    private ZegoMediaPlayer zegoAccMediaPlayer;
    private ZegoMediaPlayer zegoGuidMediaPlayer;
    private MyZegoMediaPlayerWithIndexCallback zegoMediaPlayerWithIndexCallback;
    private AuxStreamInfo auxStreamInfo;

    private boolean exitRoom;
    @Override
    public void setExtTag(String extTag) {
        // The tag is rebuilt from the base name each time, so repeated calls do not stack
        // suffixes.
        TAG = "ZegoPeer" + extTag ;

    }

    @Override
    public SurfaceView startPlayStream(String streamId, boolean isVideo) {
        AMSLog.tracker(TAG, "peer", "startPlayStream_ZegoPeer", "uid=" + streamId + ", isVideo=" +  isVideo);
        SurfaceView view = null;
        if (isVideo) {
            // Only video streams get a view; audio-only playback passes a null view.
            view = new SurfaceView(application);
        }
        startPlayingStreamWithParams(streamId, roomId, view);
        return view;
    }

    @Override
    public void stopPlayStream(String streamId) {
        AMSLog.tracker(TAG, "peer", "stopPlayStream_ZegoPeer", "uid=" + streamId);
        if (zegoLiveRoom != null) {
            zegoLiveRoom.updatePlayView(streamId, null);
            zegoLiveRoom.stopPlayingStream(streamId);
        }
    }

    @Override
    public void startPlayStream(String roomId, String streamId) {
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
        VideoParameter.VideoCodecSupportedState state = new VideoParameter.VideoCodecSupportedState();
        // Without an engine both states keep their default values.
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
        boolean globalANS = globalANSEnabled();
        AMSLog.tracker(TAG, "peer", "enableANS_ZegoPeer", "enable:" + enabled + " global3AEnabled:" + global3AEnabled + " globalANS:" + globalANS + " objIsEmpty=" +  (zegoLiveRoom== null));
        // The request is dropped, not remembered, when the global ANS switch is off or there is no
        // engine.
        if (zegoLiveRoom != null && globalANS) {
            zegoLiveRoom.enableNoiseSuppress(enabled);
        }
    }

    @Override
    public void enableAEC(boolean enabled) {
        boolean globalAEC = globalAECEnabled();
        AMSLog.tracker(TAG, "peer", "enableAEC_ZegoPeer", "enable:" + enabled + " global3AEnabled:" + global3AEnabled + " globalAEC:" + globalAEC + " objIsEmpty=" +  (zegoLiveRoom== null));
        // Like ANS, AEC is applied only while its global switch allows it.
        if (zegoLiveRoom != null && globalAEC) {
            zegoLiveRoom.enableAEC(enabled);
        }
    }

    @Override
    public void enableAGC(boolean enabled) {
        boolean globalAGC = globalAGCEnabled();
        AMSLog.tracker(TAG, "peer", "enableAGC_ZegoPeer", "enable:" + enabled + " global3AEnabled:" + global3AEnabled + " globalAGC:" + globalAGC + " objIsEmpty=" +  (zegoLiveRoom== null));
        // config3A's enableAGC calls are also subject to this global switch.
        if (zegoLiveRoom != null && globalAGC) {
            zegoLiveRoom.enableAGC(enabled);
        }
    }

    @Override
    public void setAudioBitrate(int kbps) {
        AMSLog.tracker(TAG, "peer", "setAudioBitrate_ZegoPeer", "bitrateKbps:" + kbps + " objIsEmpty:" + (zegoLiveRoom == null));
        // A value of -1 leaves the bitrate unchanged. Otherwise kbps becomes bps, e.g. 64 ->
        // 64000.
        if (zegoLiveRoom != null && kbps != -1) {
            zegoLiveRoom.setAudioBitrate(kbps * 1000);
        }
    }

    @Override
    public void config3A(int anchorProfile) {
        AMSLog.i(TAG, "config3A:" + anchorProfile + " role:" + role + " peer:" + AMS.HashCode(zegoLiveRoom));
        if ( zegoLiveRoom != null) {
            // Profiles not listed here leave the 3A settings as they are.
            switch (anchorProfile) {
                case 0:
                case 4:
                case 6:
                    zegoLiveRoom.setAECMode(0);
                    // -99 means no NS mode was configured, so mode 3 is used.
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
        // This peer always reports an empty list.
        return new LinkedList<>();
    }


    @Override
    public float getAccompanyRenderFps() {
        if (zegoAccMediaPlayer != null) {
            return (float) zegoAccMediaPlayer.getPlaybackStatistics().audioRenderFps;
        }
        // -1 signals that no accompaniment player exists.
        return -1.0F;
    }

    @Override
    public void startAudioDumpWithUpload(){
        AMSLog.tracker(TAG, "peer", "startAudioDumpWithUpload_ZegoPeer", "roomId:" + roomId + " role:" + role + " objIsEmpty:" +  (zegoLiveRoom== null));
        if (zegoLiveRoom!= null) {
            zegoLiveRoom.setDumpDataCallback(new IZegoDumpDataCallback() {
                @Override
                public void onRequestDumpData() {
                    AMSLog.d(TAG, "onRequestDumpData");
                }

                @Override
                public void onRequestUploadDumpData(String dirPath, boolean unused) {
                    AMSLog.d(TAG, "onRequestUploadDumpData dumpDir:" + dirPath + " takePhoto:" + unused);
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
                        // When the room has been left, the dump is deleted instead of uploaded.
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
                        // After an upload the dump is removed and the listener is told, whatever
                        // errorCode says.
                        zegoLiveRoom.removeDumpData();
                        if (peerLiveStreamerListener != null) {
                            peerLiveStreamerListener.onAudioDumpUploadComplete();
                        }
                    }
                }
            });
            ZegoDumpDataConfig dumpDataConfig = new ZegoDumpDataConfig();
            // Data type 0 is the only dump type requested by this peer.
            dumpDataConfig.dataType = 0;
            zegoLiveRoom.startDumpData(dumpDataConfig);
        }
    }

    @Override
    public void stopAudioDumpWithUpload(long uploadWaitTime){
        AMSLog.tracker(TAG, "peer", "stopAudioDumpWithUpload_ZegoPeer", "duration:" + uploadWaitTime + " roomId:" + roomId + " role:" + role + " objIsEmpty:" +  (zegoLiveRoom== null));
        if (zegoLiveRoom!= null) {
            zegoLiveRoom.stopDumpData();
        }
    }


    @Override
    public void switchRole(int role) {
        AMSLog.tracker(TAG, "peer", "switchRole_ZegoPeer", "roomId: " + roomId + " lastRole:" + this.role  + " role:" + role + " objIsEmpty=" +  (zegoLiveRoom== null));
        // Asking for the current role does nothing. The role is recorded even when there is no
        // engine, and in that case nothing is published and no callback fires.
        if (this.role != role) {
            this.role = role;
            if (zegoLiveRoom != null) {
                boolean rst = false;

                switch (role) {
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
                    case 0:
                    case 1:
                        rst = startPublishing();
                        break;
                    default:
                        throw new RuntimeException("user role set error!");
                }
                AMSLog.i(TAG, "switchRole publishingRet: " + rst + " role:" + role + " objIsEmpty=" + (peerLiveStreamerListener == null));
                // Listeners hear of the change only when the publish or stop step reported
                // success.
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
        this.streamerStreamEngineParameter = streamerStreamEngineParameter;
        pushURL = streamerStreamEngineParameter.pushUrl;
        streamWidth = streamerStreamEngineParameter.videoParameter.width;
        streamHeight = streamerStreamEngineParameter.videoParameter.height;
        // Config rates are in kbps and stored in bps, e.g. 800 -> 800000.
        streamVideoBitrateBps = streamerStreamEngineParameter.videoParameter.bitrateKbps * 1000;
        mixWidth =  streamerStreamEngineParameter.mixVideoParameter.width;
        mixHeight = streamerStreamEngineParameter.mixVideoParameter.height;
        mixVideoBitrateBps = streamerStreamEngineParameter.mixVideoParameter.bitrateKbps * 1000;
        audioBitrateBps = streamerStreamEngineParameter.audioParameter.audioBitrateKbps * 1000;
        bitrateMinPercent = streamerStreamEngineParameter.videoParameter.bitrateMinPercent;
        videoFrameRate = streamerStreamEngineParameter.videoParameter.frameRate;
        enableVideo = streamerStreamEngineParameter.enableVideo;
        // Hardware encoding is chosen only for encStrategy 0; any other value means software.
        hwEncoder =   (streamerStreamEngineParameter.videoParameter.encStrategy ==  0);
        videoDec = streamerStreamEngineParameter.videoParameter.dec;
        mixedStreamId = streamerStreamEngineParameter.mixedStreamId;
        scenario = streamerStreamEngineParameter.scenario;
        duckOtherSoundWhenVoip = streamerStreamEngineParameter.duckOtherSoundWhenVoip;
        reconnectTimeoutSec = streamerStreamEngineParameter.reconnectTimeoutSec;
        audioMode = streamerStreamEngineParameter.audioMode;
        audioNSMode = streamerStreamEngineParameter.audioParameter.audioNSMode;
        global3AEnabled = streamerStreamEngineParameter.audioParameter.global3AEnabled;
        // A missing "zego" app id info throws NullPointerException here. A non-numeric appId makes
        // parseLong throw.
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
            // The version is reported only once an engine exists, even though the call is static.
            return ZegoLiveRoom.version();
        } else {
            return "unknown_ZegoPeer";
        }
    }


    @Override
    public void muteLocalAudio(boolean mute) {
        AMSLog.tracker(TAG, "peer", "muteLocalAudio_ZegoPeer", "roomId=" + roomId + ", userId=" + userId + ", mute=" + mute + ", objIsEmpty=" +  (zegoLiveRoom== null));
        muteLocal = mute;
        if ( zegoLiveRoom != null) {
            // In scenarios 0, 2, 3 and 4 only the published audio is muted. Other scenarios switch
            // the mic itself.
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
        // Scenario 6 mutes through range audio and never reaches the play-stream call.
        if (scenario == 6){
            muteRangeAudioUser(streamId, mute);
            return;
        }
        zegoLiveRoom.activateAudioPlayStream(streamId, !mute);
    }

    @Override
    public boolean setRemoteAudioVolume(int volume) {
        AMSLog.tracker(TAG, "peer", "setRemoteAudioVolume_ZegoPeer", "roomId=" + roomId + ", volume=" + volume + ", objIsEmpty=" +  (zegoLiveRoom== null));
        return zegoLiveRoom.setPlayVolume(volume);
    }

    @Override
    public boolean setRemoteAudioVolume(String userId, int volume) {
        AMSLog.tracker(TAG, "peer", "setRemoteAudioVolume_ZegoPeer", "userId:" + userId + " volume:" + volume + " objIsEmpty:" + (zegoLiveRoom== null));
        return zegoLiveRoom.setPlayVolume(volume,userId);
    }


    @Override
    public void playAccompany(String accompanyPath, String leadPath, long startPosition) {
        playAccompany(accompanyPath, leadPath, startPosition, true,null);
    }

    private boolean accompanyPush;
    private String lastAccompanySuffix = null;
    @Override
    public void playAccompany(String accompanyPath, String guidePath, long startPosition,boolean push, AuxStreamInfo auxStreamInfo) {
        String suffix = null;
        if (!TextUtils.isEmpty(accompanyPath)) {
            // The suffix is the text after the last dot, e.g. "a/song.mp4" gives "mp4". A path
            // with no dot yields the whole path.
            suffix = accompanyPath.substring(accompanyPath.lastIndexOf(".") + 1);
        }

        // a change of file type needs a fresh accompaniment player
        boolean reset = false;
        // Reset happens only when an accompaniment player already exists and both the previous and
        // new suffixes are non-empty and differ. The first call, an empty path, or the same type
        // (say "mp3" then "mp3") keep the current player.
        if (TextUtils.isEmpty(lastAccompanySuffix) || TextUtils.isEmpty(suffix) || lastAccompanySuffix.equals(suffix) || zegoAccMediaPlayer== null) {
            reset = false;
        }else {
            reset = true;
        }

        AMSLog.tracker(TAG, "peer", "playAccompany_ZegoPeer", "role:" + role + " push:" + push + " lastPush:" + accompanyPush + " reset:" + reset + " startPosition:" + startPosition + " accompanyPath:" + accompanyPath + " guidePath:" + guidePath + " auxStreamInfo:" + auxStreamInfo + " isPlayGuide=" + isPlayGuide + " lastSuffix:" + lastAccompanySuffix + " suffix:" + suffix + " objIsEmpty:" + (zegoMediaPlayerPreProcess == null));
        this.accompanyPath = accompanyPath;
        this.guidPath = guidePath;

        // A player is also dropped when both the stored and the new aux stream info are non-null.
        // When reset is true the player is known to be non-null, so stop() here cannot hit a null.
        if ((this.auxStreamInfo != null && auxStreamInfo != null && zegoAccMediaPlayer != null) || reset){
            zegoAccMediaPlayer.stop();
            zegoAccMediaPlayer.setEventWithIndexCallback(null);
            zegoAccMediaPlayer = null;
        }

        // These are stored only after the teardown check above, because that check compares
        // against the previous call's aux stream info.
        this.auxStreamInfo = auxStreamInfo;
        this.lastAccompanySuffix = suffix;
        int type = 0;
        // The init type is chosen only when a player is created; a reused player keeps its earlier
        // type. Type 0 is used for an aux stream with a non-empty id or for a non-push call; type
        // 1 only for a push without such an id.
        if (zegoAccMediaPlayer == null) {
            if (auxStreamInfo != null && !TextUtils.isEmpty(auxStreamInfo.id)) {
                type = 0;
            } else {
                if (push) {
                    type = 1;
                }
            }
            zegoAccMediaPlayer = new ZegoMediaPlayer();
            zegoAccMediaPlayer.init(type, 0);
            zegoAccMediaPlayer.setEventWithIndexCallback(zegoMediaPlayerWithIndexCallback);
        }
        if (zegoMediaPlayerPreProcess != null) {
            zegoMediaPlayerPreProcess.setAudioPlayCallbackIndex(0);
            // An empty or non-"mp4" suffix gets the file reader on index 0. An "mp4" suffix clears
            // that reader instead.
            if (TextUtils.isEmpty(suffix) || !suffix.equals("mp4")) {
                zegoMediaPlayerPreProcess.setMediaPlayerFileReaderIndex(0);
            } else {
                zegoMediaPlayerPreProcess.cleanMediaPlayerFileReaderIndex(0);
            }
        }
        // The guide player is created once, on index 1, and kept across calls. Its publish volume
        // of 0 keeps the guide track out of the pushed stream.
        if (zegoGuidMediaPlayer == null) {
            zegoGuidMediaPlayer = new ZegoMediaPlayer();
            zegoGuidMediaPlayer.init(0,1);
            zegoGuidMediaPlayer.setPublishVolume(0);
            zegoGuidMediaPlayer.setEventWithIndexCallback(zegoMediaPlayerWithIndexCallback);
        }


        // Both players are stopped before either is started, so the accompaniment and guide
        // restart together from the same startPosition.
        zegoAccMediaPlayer.stop();
        zegoGuidMediaPlayer.stop();
        zegoAccMediaPlayer.start(accompanyPath,false, startPosition);
        if (guidePath != null && !guidePath.isEmpty()) {
            zegoGuidMediaPlayer.start(guidePath,false, startPosition);
            // With guide playback turned off, the guide still runs in step with the accompaniment,
            // but its volume is set to 0.
            if (!isPlayGuide) {
                setGuideVolume(0);
            }
        }
        if (shouldHandleAudioScore()) {
            // The score is seeked only for a non-zero start; a start at 0 needs no seek.
            if (zegoAudioPreProcess != null && startPosition > 0) {
                zegoAudioPreProcess.seekAudioScore(startPosition, 0);
            }
            // Both players report progress every 100 ms while scoring is active.
            zegoAccMediaPlayer.setProcessInterval(100L);
            zegoGuidMediaPlayer.setProcessInterval(100L);

        }

        //开启推流
        if (push) {
            // Publishing is started before the mix stream is updated.
            startSongPublishing(auxStreamInfo);
            updateRTKtvMixStream();
        }
    }
}
