package com.jalbetec.peer.zego;
import android.text.TextUtils;
import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.StreamAppIdInfo;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.sei.MediaSideInfoTimeSync;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.AppSecretDecryptor;
import com.jalbetec.utils.StreamContext;
import com.zego.zegoavkit2.ZegoMediaPlayer;
import com.zego.zegoavkit2.entities.ZegoDumpDataConfig;
import com.zego.zegoavkit2.entities.ZegoVideoDenoiseParams;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.callback.IZegoDumpDataCallback;
import java.util.Objects;

public class ZegoPlusPeer extends AbstractZegoPeer implements BasePeerInterface {

    private String TAG = "ZegoPlusPeer";

    public long APP_ID = 0L;
    public byte[] APP_SIGN;

    private String pushURL;
    private String cncPushURL;
    private int streamVideoBitrateBps;
    private int mixWidth;
    private int mixHeight;
    private int mixVideoBitrateBps;
    private String mixedStreamId;
    private boolean enableAudioMixStream;
    private boolean enableVideoPartMixStream;
    private int slotIndex;
    private boolean hwEncoder;
    private int videoDec = ConfigManagerQueryEntry.INVALID_VALUE;

    private int audioEncodeSamplerate;
    private int audioEncodeChannel;
    private String accompanyPath;
    private String guidPath;
    private boolean exitRoom;
    private int role = 3;
    private int keyframeInterval;
    private int streamWidth;
    private int streamHeight;
    private int videoFrameRate;
    private int audioBitrateBps;

    private int bitrateMinPercent;
    private boolean enableVideo;
    private int audioMode = 0;
    private int audioNSMode = -99;
    private boolean accompanyPush;

    private ZegoMediaPlayer zegoAccMediaPlayer;
    private MyZegoMediaPlayerWithIndexCallback zegoMediaPlayerWithIndexCallback;
    private ZegoMediaPlayer zegoGuidMediaPlayer;
    public int global3AEnabled = ConfigManagerQueryEntry.INVALID_VALUE;
    private ZegoAudioPreProcess zegoAudioPreProcess;
    private ZegoMediaPlayerPreProcess zegoMediaPlayerPreProcess;
    private String lastAccompanySuffix = null;
    private int scenario;
    private boolean isPlayGuide = true;
    private AuxStreamInfo auxStreamInfo;
    private int reconnectTimeoutSec;


    @Override
    public void enableAEC(boolean enable) {
        boolean globalAECEnabled = globalAECEnabled();
        AMSLog.tracker(TAG, "peer", "enableAEC_ZegoPlusPeer", "enable:" + enable + " global3AEnabled:" + global3AEnabled + " globalAEC:" + globalAECEnabled + " objIsEmpty=" + (zegoLiveRoom == null));
        // The request is applied only when the global AEC switch allows it. Otherwise both
        // enabling and disabling are ignored.
        if (zegoLiveRoom != null && globalAECEnabled) {
            zegoLiveRoom.enableAEC(enable);
        }
    }

    @Override
    public void enableAGC(boolean enable) {
        boolean globalAGCEnabled = globalAGCEnabled();
        AMSLog.tracker(TAG, "peer", "enableAGC_ZegoPlusPeer", "enable:" + enable + " global3AEnabled:" + global3AEnabled + " globalAGC:" + globalAGCEnabled + " objIsEmpty=" + (zegoLiveRoom == null));
        // Same gating as AEC: without the global AGC switch the call does nothing.
        if (zegoLiveRoom != null && globalAGCEnabled) {
            zegoLiveRoom.enableAGC(enable);
        }
    }

    @Override
    public void setAudioBitrate(int bitrateKbps) {
        AMSLog.tracker(TAG, "peer", "setAudioBitrate_ZegoPlusPeer", "bitrateKbps:" + bitrateKbps + " objIsEmpty:" + (zegoLiveRoom == null));
        // -1 leaves the bitrate unchanged. Otherwise Kbps becomes bps, e.g. 64 becomes 64000.
        if (zegoLiveRoom != null && bitrateKbps != -1) {
            zegoLiveRoom.setAudioBitrate(bitrateKbps * 1000);
        }
    }

    @Override
    public void enableLowlightEnhancement(boolean enable) {
        AMSLog.i(TAG, "enableLowlightEnhancement enable:" + enable + " sdkEmpty:" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            zegoLiveRoom.setLowlightEnhancement(enable ? 2 : 0, 0);
        }
    }


    @Override
    public void enableVideoDenoise(boolean enable) {
        AMSLog.i(TAG, "enableVideoDenoise enable:" + enable + " sdkEmpty:" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            ZegoVideoDenoiseParams params = new ZegoVideoDenoiseParams();
            params.mode = enable ? 2 : 0;
            params.strength = 1;
            zegoLiveRoom.setVideoDenoiseParams(params, 0);
        }
    }

    @Override
    public void enableTimeSync(MediaSideInfoTimeSync.TimeSyncInfo info) {
        AMSLog.tracker(TAG, "peer", "enableTimeSync_ZegoPlusPeer", "info:" + info + " sideInfoTimeSync:" + AMS.HashCode(sideInfoTimeSync) + " videoSeiHelper:" + AMS.HashCode(videoSideInfoHelper));
        if (videoSideInfoHelper != null) {
            // The time-sync object is created and registered with the SEI helper once, then
            // reused. Nothing happens without a helper.
            if (sideInfoTimeSync == null) {
                sideInfoTimeSync = new MediaSideInfoTimeSync();
                videoSideInfoHelper.add(sideInfoTimeSync);
            }
            checkRunSEISender();

            // SEI data goes out only when the sync info was accepted.
            if (sideInfoTimeSync.enableTimeSync(info)) {
                sendSEIData();
            }
        }
    }

    @Override
    public void startAudioDumpWithUpload() {
        AMSLog.tracker(TAG, "peer", "startAudioDumpWithUpload_ZegoPlusPeer", "roomId:" + roomId + " role:" + role + " objIsEmpty:" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            zegoLiveRoom.setDumpDataCallback(new IZegoDumpDataCallback() {
                @Override
                public void onStartDumpData(int errorCode) {
                    AMSLog.tracker(TAG, "peer", "onStartDumpData_ZegoPlusPeer", "roomId:" + roomId + " code:" + errorCode + " objIsEmpty:" + (zegoLiveRoom == null));
                }

                @Override
                public void onStopDumpData(int errorCode, String saveDirPath) {
                    AMSLog.tracker(TAG, "peer", "onStopDumpData_ZegoPlusPeer", "roomId:" + roomId + " exitRoom:" + exitRoom + " code:" + errorCode + " objIsEmpty:" + (zegoLiveRoom == null));
                    if (zegoLiveRoom != null) {
                        // After leaving the room the dump is discarded. Otherwise it is uploaded,
                        // and onUploadDumpData removes it whatever the error code.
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
                public void onRequestUploadDumpData(String saveDirPath, boolean pathError) {
                    AMSLog.d(TAG, "onRequestUploadDumpData dumpDir:" + saveDirPath + " takePhoto:" + pathError);

                }
            });


            // The callback is registered before startDumpData so the start result reaches
            // onStartDumpData.
            ZegoDumpDataConfig config = new ZegoDumpDataConfig();
            config.dataType = 0;
            zegoLiveRoom.startDumpData(config);
        }
    }

    @Override
    public void stopAudioDumpWithUpload(long duration) {
        AMSLog.tracker(TAG, "peer", "stopAudioDumpWithUpload_ZegoPlusPeer", "duration:" + duration + " roomId:" + roomId + " role:" + role + " objIsEmpty:" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            zegoLiveRoom.stopDumpData();
        }
    }

    @Override
    public void switchRole(int role) {
        AMSLog.tracker(TAG, "peer", "switchRole_ZegoPlusPeer", "roomId: " + roomId + " role:" + role + " objIsEmpty=" + (zegoLiveRoom == null));
        // The role is stored before any check. It is kept even when the room is null or the role
        // is rejected below.
        this.role = role;
        if (zegoLiveRoom != null) {
            boolean ret = false;
            // Roles 0 and 1 publish after reapplying the video encode config, roles 3 and 4 stop
            // publishing, and any other value throws. The listener hears about the change only
            // when the SDK call returned true.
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

    @Override
    public void setStreamerStreamEngineParameter(StreamerStreamEngineParameter streamerStreamEngineParameter) {
        this.streamerStreamEngineParameter = streamerStreamEngineParameter;

        pushURL = streamerStreamEngineParameter.pushUrl;
        cncPushURL = streamerStreamEngineParameter.cncPushUrl;

        streamWidth = streamerStreamEngineParameter.videoParameter.width;
        streamHeight = streamerStreamEngineParameter.videoParameter.height;
        // Kbps to bps, e.g. 800 becomes 800000. Values above 2147483 kbps overflow int.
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
        // Only encStrategy 0 selects the hardware encoder; every other value leaves it false.
        hwEncoder = streamerStreamEngineParameter.videoParameter.encStrategy == 0;
        videoDec = streamerStreamEngineParameter.videoParameter.dec;

        mixedStreamId = streamerStreamEngineParameter.mixedStreamId;
        scenario = streamerStreamEngineParameter.scenario;
        reconnectTimeoutSec = streamerStreamEngineParameter.reconnectTimeoutSec;

        audioMode = streamerStreamEngineParameter.audioMode;
        audioNSMode = streamerStreamEngineParameter.audioParameter.audioNSMode;
        global3AEnabled = streamerStreamEngineParameter.audioParameter.global3AEnabled;

        // Throws NullPointerException if no "zegoplus" credentials are available. Long.parseLong
        // throws NumberFormatException on a non-numeric appId, so setup stops here instead of
        // continuing.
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

    @Override
    public String getStreamEngineSDKVersion() {
        // The version is reported only once a room object exists.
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

        // Scenarios 0, 2, 3 and 4 mute only the published audio and leave the microphone running.
        // All other scenarios switch the microphone itself.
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
        zegoLiveRoom.activateAudioPlayStream(userId, !mute);
    }

    @Override
    public boolean setRemoteAudioVolume(int volume) {
        AMSLog.tracker(TAG, "peer", "setRemoteAudioVolume_ZegoPlusPeer", "roomId=" + roomId + ", volume=" + volume + ", objIsEmpty=" + (zegoLiveRoom == null));
        return zegoLiveRoom.setPlayVolume(volume);
    }


    @Override
    public void playAccompany(String accompanyPath, String guidePath, long startPosition) {
        // Defaults: push to the server and no aux stream.
        this.playAccompany(accompanyPath, guidePath, startPosition, true, null);
    }

    @Override
    public void playAccompany(String accompanyPath, String guidePath, long startPosition, boolean push, AuxStreamInfo auxStreamInfo) {
        String accompanySuffix = null;
        // Example: "song/a.mp3" gives "mp3". A path with no dot gives the whole path, because
        // lastIndexOf returns -1 and -1 + 1 = 0.
        if (!TextUtils.isEmpty(accompanyPath)) {
            accompanySuffix = accompanyPath.substring(accompanyPath.lastIndexOf(".") + 1);
        }
        boolean resetMediaPlayerWhenSongChange = !TextUtils.isEmpty(lastAccompanySuffix) &&
                !TextUtils.isEmpty(accompanySuffix) &&
                !lastAccompanySuffix.equals(accompanySuffix) &&
                zegoAccMediaPlayer != null;

        AMSLog.tracker(TAG, "peer", "playAccompany_ZegoPlusPeer", "role:" + role + " push:" + push + " lastPush:" + accompanyPush + " reset:" + resetMediaPlayerWhenSongChange + " startPosition:" + startPosition + " accompanyPath:" + accompanyPath + " guidePath:" + guidePath + " auxStreamInfo:" + auxStreamInfo + " isPlayGuide=" + isPlayGuide + " lastSuffix:" + lastAccompanySuffix + " suffix:" + accompanySuffix + " objIsEmpty:" + (zegoMediaPlayerPreProcess == null));
        this.accompanyPath = accompanyPath;
        this.guidPath = guidePath;

        // Because && binds tighter than ||, the player is torn down in two cases: an aux stream
        // was set before and is set again on an existing player, or the file extension differs
        // from the last song's. Both cases guarantee a non-null player, and the block below then
        // builds a fresh one.
        if (this.auxStreamInfo != null && auxStreamInfo != null && zegoAccMediaPlayer != null || resetMediaPlayerWhenSongChange) {
            // 换歌时需要先销毁伴奏播放器再重新建立
            zegoAccMediaPlayer.stop();
            // The shared index callback is unhooked before the reference is dropped, so only the
            // replacement player stays registered with it.
            zegoAccMediaPlayer.setEventWithIndexCallback(null);
            zegoAccMediaPlayer = null;
        }
        this.auxStreamInfo = auxStreamInfo;

        // Stored after the reset check so the next call compares against this song's extension.
        lastAccompanySuffix = accompanySuffix;

        // The publish channel is chosen only when a player is created. A later call with the same
        // extension and no aux stream keeps the old channel even if push changes.
        if (zegoAccMediaPlayer == null) {
            int publishChannelIndex;
            // An aux stream with a non-empty id always uses channel 0, overriding push. Otherwise
            // push selects channel 1 and non-push selects 0.
            if (auxStreamInfo != null && !TextUtils.isEmpty(auxStreamInfo.id)) {
                publishChannelIndex = 0;
            } else {
                publishChannelIndex = push ? 1 : 0;
            }
            zegoAccMediaPlayer = new ZegoMediaPlayer();
            zegoAccMediaPlayer.init(publishChannelIndex, 0);
            zegoAccMediaPlayer.setEventWithIndexCallback(zegoMediaPlayerWithIndexCallback);
        }

        if (zegoMediaPlayerPreProcess != null) {
            zegoMediaPlayerPreProcess.setAudioPlayCallbackIndex(0);
            // mp4 accompaniments clear the file reader on index 0, and every other suffix sets it.
            // A null suffix takes the set branch.
            if (!TextUtils.isEmpty(accompanySuffix) && accompanySuffix.equals("mp4")) {
                zegoMediaPlayerPreProcess.cleanMediaPlayerFileReaderIndex(0);
            } else {
                zegoMediaPlayerPreProcess.setMediaPlayerFileReaderIndex(0);
            }
        }

        // The guide player is created once and reused across songs. Its publish volume is 0, so it
        // adds nothing to the pushed audio.
        if (zegoGuidMediaPlayer == null) {
            zegoGuidMediaPlayer = new ZegoMediaPlayer();
            zegoGuidMediaPlayer.init(0, 1);
            zegoGuidMediaPlayer.setPublishVolume(0);
            zegoGuidMediaPlayer.setEventWithIndexCallback(zegoMediaPlayerWithIndexCallback);
        }

        // Both players are stopped before the new start. The guide is stopped even when no guide
        // path follows, so an earlier guide does not keep playing under the new song.
        zegoAccMediaPlayer.stop();
        zegoGuidMediaPlayer.stop();
        zegoAccMediaPlayer.start(accompanyPath, false, startPosition);

        if (guidePath != null && !guidePath.isEmpty()) {
            // guid只在主播本地自己听到，是不推流到服务端的，所以需要sdk在本地播放这个声音
            zegoGuidMediaPlayer.start(guidePath, false, startPosition);

            // The guide is still started when isPlayGuide is false and only silenced, so both
            // players begin at the same startPosition.
            if (!isPlayGuide) {
                setGuideVolume(0);
            }
        }

        if (shouldHandleAudioScore()) {
            // A seek is only needed past the start; startPosition 0 or below leaves the score
            // where it is.
            if (zegoAudioPreProcess != null && startPosition > 0) {
                zegoAudioPreProcess.seekAudioScore(startPosition, 0);
            }
            // Both players report progress every 100 ms while scoring is active.
            zegoAccMediaPlayer.setProcessInterval(100L);
            zegoGuidMediaPlayer.setProcessInterval(100L);
        }

        // Publishing and the mix update run only when push is true. The short overload always
        // passes true with no aux stream.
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
            // The guide path is cleared only when a guide player exists; accompanyPath is kept.
            guidPath = null;
        }
    }

}
