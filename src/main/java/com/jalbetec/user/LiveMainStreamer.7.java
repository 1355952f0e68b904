package com.jalbetec.user;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.controller.SMLiveController;
import com.jalbetec.listener.AMSGameCommonListener;
import com.jalbetec.listener.AMSGameEngineListener;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.listener.SwitchStreamListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AMSGameInfo;
import com.jalbetec.model.AMSGameUserInfo;
import com.jalbetec.model.AMSMixStreamLayout;
import com.jalbetec.model.RtnPublishInfo;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.statistics.StatisticsMainStreamer;
import com.jalbetec.utils.AMSRtnUtils;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.CameraPreviewView;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Main streamer user. It keeps volume and effect settings in streamEngineContext and routes them
 * to either the peer engine or the local audio capture. It also places PK windows and switches
 * stream engines when publish addresses are added or removed.
 */
public class LiveMainStreamer extends BaseUser implements LiveMainStreamerInterface, PeerLiveStreamerListener, PeerLivePkStateListener, PeerLiveMultiPkStateListener,
        IMediaEncoder.VideoFrameEncodeCallback, VideoRecordingController.LiveOnTextureFrameAvailableListener, OnVideoYuvFrameListener, RoomStreamQosListener,
        IVideoEventCallback, MediaCodecProfile.MediaCodecProfileCallback, ICameraPreviewCallback, AMSTimeSyncListener {
    private String streamerUid;
    private boolean vocalVolumeGainEnabled;
    private float vocalVolumeGainMultiplier; //人声音量增幅系数
    private VideoRecordingController videoRecordingController;
    private SMLiveController audioRecordingController;
    private StreamWindowManager streamWindowManager;
    private SingleStreamerEngineSwitchTimer singleStreamerEngineSwitchTimer;
    private Pair<Integer, String> levelDetail;
    private BasePeerInterface basePeer;
    private String lastStreamEngineType;
    private String currentStreamEngineType;
    private ViewGroup rootLayout;
    private SurfaceView localPkSurfaceView;
    private SurfaceView remotePkSurfaceView;
    private Map<String, SurfaceView> remoteUserSurfaceMap;
    private Map<String, Integer> multiPkUsersSlotIndex;

    // 本地窗口位于连麦窗口的左侧
    private boolean localWindowOnTheLeft;

    private boolean abortPk;

    private boolean isMultiPkStart;

    // 是否切换推流通道中
    private boolean isSwitchingStreamEngine;

    private boolean publishAddressAdded;

    @Override
    public void initMiniGameEngine(String apiKey, AMSGameUserInfo userInfo, AMSGameCommonListener<String> listener){
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","initMiniGameEngine_LiveMainStreamer",
                "currentStreamEngineType:" + currentStreamEngineType + " isSwitchingStreamEngine:" + isSwitchingStreamEngine +
                        " peerIsEmpty:" + (basePeer == null) + " listenerIsEmpty:" + (listener == null));

        // The mini-game engine runs only on the "zegoplus" engine. On success the single-streamer
        // switch timer is stopped and dropped before init. On failure the listener gets 9003 and a
        // null payload, and basePeer is not touched.
        switchStreamEngine("zegoplus", (result, streamEngineType, failReason) -> {
            if(result){
                if (singleStreamerEngineSwitchTimer != null) {
                    singleStreamerEngineSwitchTimer.stop();
                    singleStreamerEngineSwitchTimer = null;
                }

                if (basePeer != null){
                    basePeer.initMiniGameEngine(apiKey,userInfo , listener);
                }
            }else {
                if (listener != null){
                    listener.onResult(9003,null );
                }
            }
        });
    }

    @Override
    public void setCloudGameContainer(ViewGroup cloudGameContainer){
        if (basePeer != null){
            basePeer.setCloudGameContainer(cloudGameContainer);
        }
    }

    @Override
    public void setGameEngineListener(AMSGameEngineListener gameEngineListener){
        if (basePeer != null){
            basePeer.setGameEngineListener(gameEngineListener);
        }
    }

    @Override
    public void getAllGameList(AMSGameCommonListener<List<AMSGameInfo>> listener) {
        if (basePeer != null){
            basePeer.getAllGameList(listener);
        }
    }

    @Override
    public void startCloudGame(String gameId, HashMap<String, Object> optionsMap, AMSGameCommonListener<String> listener) {
        if (basePeer != null){
            basePeer.startCloudGame(gameId , optionsMap , listener);
        }
    }

    @Override
    public void stopCloudGame(String gameId) {
        if (basePeer != null){
            basePeer.stopCloudGame(gameId);
        }
    }

    @Override
    public void updateGameCreatorMixLayout(AMSMixStreamLayout layout) {
        if(basePeer != null){
            basePeer.updateGameCreatorMixLayout(layout);
        }
    }

    @Override
    public void uninitMiniGameEngine() {
        if (basePeer != null){
            basePeer.uninitMiniGameEngine();
        }
    }

    @Override
    public void resetGameSingleMixStreamer() {
        if(basePeer != null)
            basePeer.resetGameSingleMixStreamer();
    }

    @Override
    public void resetSingleMixStreamer() {
        if(basePeer != null)
            basePeer.resetSingleMixStreamer();
    }

    @Override
    public void updateGameToken(String token) {
        if (basePeer != null){
            basePeer.updateGameToken(token);
        }
    }

    @Override
    public void updatePkLayoutParams(int index, int peerWindowMarginTop) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","updatePkLayoutParams_LiveMainStreamer",
                "abortPk=" + abortPk + " marginTop:" + index + " streamHeight:" + peerWindowMarginTop +
                " localWindowOnTheLeft:" + localWindowOnTheLeft + " remoteViewIsEmpty:" + (remotePkSurfaceView==null)
                        + " layoutSize:"+printLayoutSize(rootLayout) + " videoRecordIsEmpty:" + (videoRecordingController==null)
                        + " peerIsEmpty="+(basePeer==null));
        // Two-window PK layout runs only while multi PK is started and PK has not been aborted.
        if (abortPk || !isMultiPkStart) return;

        if (streamWindowManager == null || videoRecordingController == null) {
            return;
        }

        CameraPreviewView preview = videoRecordingController.getPreviewView();

        // 20 / 21: 左、右两个 PK 窗口
        int localId = localWindowOnTheLeft ? 20 : 21;
        int peerId = localWindowOnTheLeft ? 21 : 20;

        layoutPkView(localId, preview, index, peerWindowMarginTop);
        layoutPkView(peerId, remotePkSurfaceView, index, peerWindowMarginTop);
    }

    @Override
    public void updateMultiPkLayoutParams(int peerWindowMarginLeft) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","updateMultiPkLayoutParams_LiveMainStreamer",
                " marginTop:" + peerWindowMarginLeft + " layoutSize:" + printLayoutSize(rootLayout)
                        + " peerIsEmpty="+(basePeer==null) + " isMultiPkStart="+isMultiPkStart
                        + " remoteUserSurfaceMap="+remoteUserSurfaceMap.size() + " multiPkUsersSlotIndex="+multiPkUsersSlotIndex.size());
        if (!isMultiPkStart || streamWindowManager == null || videoRecordingController == null) {
            return;
        }

        // Every window is sized from the number of assigned slots, not the number of views. A user
        // with a slot but no view still counts.
        int count = multiPkUsersSlotIndex.size();

        // 多人 PK 窗口 slot 范围 40 ~ 43
        Integer selfIndex = multiPkUsersSlotIndex.get(streamerUid);
        // An own slot that is missing or outside 40 to 43 is logged and replaced by slot 40, so
        // the local view is still shown.
        if (selfIndex == null || selfIndex < 40
                || selfIndex > 43) {
            AMSLog.tracker("LiveMainStreamer",  "mainstreamer","updateMultiPkLayoutParams_LiveMainStreamer",
                    "buildMultiPkWindow selfSlotIndex is  invalid !!!, userId is "+ userId+" selfSlotIndex="+selfIndex);
            // 如果自己的index无效，则以第一个slot处理
            selfIndex = 40;
        }

        layoutMultiPkView(selfIndex, localPkSurfaceView, count, peerWindowMarginLeft);

        for (Map.Entry<String, SurfaceView> entry : remoteUserSurfaceMap.entrySet()) {
            String key = entry.getKey();
            Integer index = multiPkUsersSlotIndex.get(key);
            SurfaceView view = entry.getValue();
            // A remote user without a valid slot has their view removed from rootLayout instead of
            // being laid out. The entry stays in remoteUserSurfaceMap.
            if (index == null || index < 40
                    || index > 43) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer","updateMultiPkLayoutParams_LiveMainStreamer",
                        "buildMultiPkWindow index=" + index + " usersSlotIndex missing userId=" + key);
                if(rootLayout != null && view != null){
                    rootLayout.removeView(view);
                }
            } else {
                if (view != null) {
                    layoutMultiPkView(index, view, count, peerWindowMarginLeft);
                }
            }
        }
    }


    @Override
    public void setDeviceLevelDetail(Pair<Integer, String> deviceLevelDetail) {
        this.levelDetail = deviceLevelDetail;
    }

    @Override
    public void setAccompanyVolume(int volume) {
        // Only the log line is throttled, at most once per 1000 ms per value. The volume is stored
        // and applied on every call.
        if (fcAccompanyVolume.shouldLog(volume, 1000L)) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer","setAccompanyVolume_LiveMainStreamer",
                    "useExternalAudioCapture:" + useExternalAudioCapture + " volume:" + volume + " audioRecordIsEmpty:" + (audioRecordingController == null)
                            + " peerIsEmpty:" + (basePeer == null));
        }
        streamEngineContext.accompanyVolume = volume;

        // With internal capture, volumes and effects go to the peer engine. With external capture
        // they go to the local audio recording controller, using its channel ids.
        if (!useExternalAudioCapture) {
            if (basePeer != null) {
                basePeer.setAccompanyVolume(volume);
            }
        } else if (audioRecordingController != null) {
            // 1: 伴奏
            audioRecordingController.setVolume(1, volume);
        }
    }

    @Override
    public void setVoiceVolume(int volume) {
        int appliedVolume = applyVocalVolumeGain(volume);
        if (fcVoiceVolume.shouldLog(appliedVolume, 1000L)) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer","setVoiceVolume_LiveMainStreamer",
                    "muteVoice:" + streamEngineContext.muteVoice + " useExternalAudioCapture:" + useExternalAudioCapture + " volume:" + volume + " appliedVolume:" + appliedVolume + " audioRecordIsEmpty:" + (audioRecordingController == null)
                            + " peerIsEmpty:" + (basePeer == null));
        }
        // Store the unscaled volume and send only appliedVolume to the engine. This way
        // setVocalVolumeGainEnabled can replay the stored value without applying the gain twice.
        streamEngineContext.voiceVolume = volume;

        if (!useExternalAudioCapture) {
            // While the voice is muted the volume is still stored but not pushed to the peer, so
            // it can be applied later from streamEngineContext.
            if (basePeer != null && !streamEngineContext.muteVoice) {
                basePeer.setVoiceVolume(appliedVolume);
            }
        } else if (audioRecordingController != null) {
            // 2: 人声
            audioRecordingController.setVolume(2, appliedVolume);
        }
    }

    /**
     * 设置启用或禁用人声音量增幅系数（默认禁用）
     *
     * @param enasble
     */
    @Override
    public void setVocalVolumeGainEnabled(boolean enasble) {
        if (this.vocalVolumeGainEnabled != enasble) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer","setVocalVolumeGainEnabled_LiveMainStreamer","enable:" + enasble +
                    " context.voiceVolume:" + streamEngineContext.voiceVolume);
        }
        this.vocalVolumeGainEnabled = enasble;
        // Replay the stored raw volume so the new gain setting takes effect at once, not at the
        // next volume change.
        setVoiceVolume(streamEngineContext.voiceVolume);
    }

    /**
     * 人声音量增幅系数
     *
     * @param multiplier 范围： >= 1.0
     */
    @Override
    public void setVocalVolumeGainMultiplier(float multiplier) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","setVocalVolumeGainMultiplier_LiveMainStreamer",
                "enable:" + vocalVolumeGainEnabled
                        + " multiplier:" + multiplier);
        // Values below 1.0 are ignored and the previous multiplier is kept. The volume is not
        // replayed here, so the new multiplier applies from the next setVoiceVolume call.
        if (multiplier >= 1.0f) {
            this.vocalVolumeGainMultiplier = multiplier;
        }
    }

    @Override
    public void setGuideVolume(int volume) {
        if (fcGuideVolume.shouldLog(volume, 1000L)) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer","setGuideVolume_LiveMainStreamer",
                    "useExternalAudioCapture:" + useExternalAudioCapture + " volume:" + volume + " audioRecordIsEmpty:" + (audioRecordingController == null)
                            + " peerIsEmpty:" + (basePeer == null));
        }
        streamEngineContext.guideVolume = volume;
        if (!useExternalAudioCapture) {
            if (basePeer != null) {
                basePeer.setGuideVolume(volume);
            }
        } else if (audioRecordingController != null) {
            // 3: 导唱
            audioRecordingController.setVolume(3, volume);
        }
    }

    @Override
    public void playSound(String soundEffectPath) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","playSound_LiveMainStreamer","SoundEffectPath=" + soundEffectPath);
        if (!useExternalAudioCapture) {
            if (basePeer != null) {
                basePeer.playSound(soundEffectPath);
            }
        } else {
            audioRecordingController.playBackgroundEffect(soundEffectPath);
        }

    }

    @Override
    public void setVoiceEffect(AudioEffects effectType, AEParam eqEffectParam) {

        AMSLog.tracker("LiveMainStreamer", "mainstreamer","setVoiceEffect_LiveMainStreamer","useExternalAudioCapture=" + useExternalAudioCapture +
                " audioEffects:" + effectType + " param:" + (null == eqEffectParam ? "" : eqEffectParam.toString()) +
                " recordIsEmpty:" + (audioRecordingController == null) + " peerIsEmpty:" + (basePeer == null));
        // A null effect returns before the context or any engine is changed.
        if (effectType == null) return;
        // EQ settings and other effects are kept apart, so one EQ and one effect can both be
        // restored. EQ_NONE clears hasSetEQ, so the resume step skips the EQ.
        if (effectType == AudioEffects.EQ_CUSTOM) {
            streamEngineContext.hasSetEQ = true;
            streamEngineContext.eqEffectParam = eqEffectParam;
        } else if (effectType == AudioEffects.EQ_NONE) {
            streamEngineContext.hasSetEQ = false;
            streamEngineContext.eqEffectParam = eqEffectParam;
        } else {
            streamEngineContext.effectType = effectType;
            streamEngineContext.effectParam = eqEffectParam;
        }
        if (!useExternalAudioCapture) {
            if (basePeer != null) {
                basePeer.setVoiceEffect(effectType, eqEffectParam);
            }
        } else if (audioRecordingController != null) {
            audioRecordingController.setAudioEffect(effectType, eqEffectParam);
        }
    }

    /**
     * Replay the plain effect first, then the custom EQ, because the two are stored in separate
     * context fields. If no effect was ever set, effectType is null and the first call returns
     * early. Replaying writes the same values back into streamEngineContext.
     */
    private void setVoiceEffectContextResume() {
        setVoiceEffect(streamEngineContext.effectType, streamEngineContext.effectParam);
        if (streamEngineContext.hasSetEQ) {
            setVoiceEffect(AudioEffects.EQ_CUSTOM, streamEngineContext.eqEffectParam);
        }

    }


    @Override
    public void addPublishAddress(String requestStreamEngineType, ArrayList<String> pushUrls, SwitchStreamListener switchStreamListener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","addPublishAddress_LiveMainStreamer","streamType:"+requestStreamEngineType + " pushUrlList:" + pushUrls);
        // Record the engine in use before the switch, so removePublishAddress(pushUrls, listener)
        // can switch back to it after the addresses are removed.
        lastStreamEngineType = currentStreamEngineType;

        StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("start", 2);

        switchStreamEngine(requestStreamEngineType, (result, streamEngineType, failReason) -> {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer","addPublishAddress_result_LiveMainStreamer", "result="+ result + ", switchStreamEngineDurationMs=" + StatisticsMainStreamer.INSTANCE.onSwitchStreamEngine("stop", 2));
            if (result) {
                // Set only after a successful switch, before the timer is stopped and the
                // addresses are handed to the peer.
                publishAddressAdded = true;

                if (singleStreamerEngineSwitchTimer != null) {
                    singleStreamerEngineSwitchTimer.stop();
                    singleStreamerEngineSwitchTimer = null;
                }

                ArrayList<RtnPublishInfo> rtnPublishInfoList = AMSRtnUtils.pushUrlsToPublishInfoList(pushUrls);
                if (basePeer != null) {
                    basePeer.addPublishInfo(rtnPublishInfoList);
                }
            }
            // Called for both results. On failure publishAddressAdded is left as it was and no
            // publish info reaches the peer.
            switchStreamListener.onSwitched(result, streamEngineType);
        });
    }

    @Override
    public void removePublishAddress(ArrayList<String> pushUrls) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","removePublishAddress_LiveMainStreamer","pushUrlList:"+pushUrls);
        // The flag is cleared even when basePeer is null and nothing is removed.
        publishAddressAdded = false;

        if (basePeer != null) {
            ArrayList<RtnPublishInfo> publishInfoList = AMSRtnUtils.pushUrlsToPublishInfoList(pushUrls);
            basePeer.removePublishInfo(publishInfoList);
        }
    }

    @Override
    public void removePublishAddress(ArrayList<String> pushUrls, SwitchStreamListener switchStreamListener) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer","removePublishAddress_LiveMainStreamer", "pushUrlList:"+pushUrls + " listener:"+switchStreamListener);
        publishAddressAdded = false;

        if (basePeer != null) {
            ArrayList<RtnPublishInfo> publishInfoList = AMSRtnUtils.pushUrlsToPublishInfoList(pushUrls);
            basePeer.removePublishInfo(publishInfoList);

            // Switch back only when the engine saved by addPublishAddress differs from the current
            // one and is not "unknown". Otherwise the current engine is reported as a success
            // without switching. The listener is reached only when basePeer is non-null.
            if (!lastStreamEngineType.equals(currentStreamEngineType) && !lastStreamEngineType.equals("unknown")) {
                switchStreamEngine(lastStreamEngineType, (result, streamEngineType, failReason) -> switchStreamListener.onSwitched(result, streamEngineType));
            } else {
                switchStreamListener.onSwitched(true, currentStreamEngineType);
            }
        }
    }


    @Override
    public RtnPublishInfo parseRtnUri(String pushUrls) {
        // A null or empty URL returns null before any parsing.
        if (TextUtils.isEmpty(pushUrls)) {
            return null;
        }

        // LinkedHashMap keeps query order. A repeated key keeps its last value. A pair with no '='
        // or an empty key (index 0) is dropped, and "a=" maps to an empty string.
        Map<String, String> params = new LinkedHashMap<>();

        String scheme;
        try {
            URI uri = new URI(pushUrls);

            scheme = uri.getScheme();
            if (!TextUtils.isEmpty(scheme)) {
                params.put("scheme", scheme);
            }

            String query = uri.getQuery();
            if (query != null) {
                String[] split = query.split("&");
                for (String s : split) {
                    int index = s.indexOf("=");
                    String key = null, value = null;
                    if (index > 0) {
                        key = s.substring(0, index);
                        value = s.substring(index + 1);
                    }
                    if (key != null) {
                        params.put(key, value);
                    }
                }
            }
        } catch (URISyntaxException e) {
            Log.e("LiveMainStreamer", "parseRtnUri URISyntaxException:" + e);
        }

        RtnPublishInfo rtnPublishInfo = new RtnPublishInfo();

        rtnPublishInfo.pushUrl = pushUrls;

        if (isZegoPlusPeer()) {
            rtnPublishInfo.mixStreamId = params.get("liveid");

            String rtnMixEnableStr = "true";
            if (params.get("mix") != null) {
                rtnMixEnableStr = params.get("mix");
            }

            String zgPRI = "";
            if (params.get("zgPRI") != null) {
                zgPRI = params.get("zgPRI");
            }

            AMSLog.tracker("LiveMainStreamer", "mainstreamer","parseRtnUri_LiveMainStreamer", "mixStreamId=" + rtnPublishInfo.mixStreamId + " zgPRI="+zgPRI);

            rtnPublishInfo.rtnMixEnable = Boolean.parseBoolean(rtnMixEnableStr);
            rtnPublishInfo.zgPRI = zgPRI;

            String scheme2 = params.get("scheme");
            if (!TextUtils.isEmpty(scheme2)) {
                rtnPublishInfo.streamerEngineType = scheme2;
            }

            if (TextUtils.isEmpty(rtnPublishInfo.mixStreamId) || TextUtils.isEmpty(rtnPublishInfo.streamerEngineType)) {
                return null;
            }
        } else if (!isZorroPeer()) {
            return null;
        }

        return rtnPublishInfo;
    }

}
