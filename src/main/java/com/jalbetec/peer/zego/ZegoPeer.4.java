package com.jalbetec.peer.zego;
import android.text.TextUtils;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.sei.AudioSideInfoHelper;
import com.jalbetec.sei.MediaSideInfoCustom;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.JSONExtObject;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.zego.zegoavkit2.audioobserver.ZegoAudioObserverSource;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamConfig;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamInfo;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamOutput;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.constants.ZegoAvConfig;
import com.zego.zegoliveroom.entity.ZegoPublishStreamParams;
import com.zego.zegorangeaudio.ZegoRangeAudio;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class ZegoPeer extends AbstractZegoPeer implements BasePeerInterface {

    private String         TAG = "ZegoPeer";

    private boolean        isStartAudioRecordStorage = false;
    private RandomAccessFile             recordFile;
    private String                       audioDataDumpPath;

    private int            role = 3;

    private boolean        accompanyMidiValid;
    private boolean        accompanyPush;
    private AuxStreamInfo  auxStreamInfo;
    private String         pkChatRoomId;
    private boolean        isPkStart;

    private List<StreamerInfo>              streamerInfoList = new ArrayList<>();

    private AudioSideInfoHelper audioSideInfoHelper;

    private enum SwitchStatus {
        DoNothing,          //无需操作
        SwitchToMixStream,  //切混流
        SwitchToAnchorOnly, //切单主播
    }
    private SwitchStatus switchStatus = SwitchStatus.DoNothing;
    private ZegoMixStreamConfig            zegoMixStreamConfig = new ZegoMixStreamConfig();
    private MyZegoLivePublisherCallback    zegoLivePublisherCallback;
    private MyZegoUpdatePublishTargetCallback zegoUpdatePublishTargetCallback;
    private ChatRoomPkLoginMultiCallback    chatRoomPkLoginMultiCallback;

    // 编码配置信息
    private int            streamWidth;
    private int            streamHeight;
    private int            streamVideoBitrateBps;
    private int            videoFrameRate;
    private int            bitrateMinPercent;
    private int            mixWidth;
    private int            mixHeight;
    private int            audioBitrateBps;
    private int             mixVideoBitrateBps;

    private String         pushURL;
    private int            scenario;
    private boolean        enableVideo;
    private boolean        hwEncoder;
    private int            audioEncodeChannel;
    private int            audioEncodeSamplerate;

    private ZegoAudioProcessObserver        zegoAudioProcessObserver;
    private ZegoAudioPreProcess        zegoAudioPreProcess;
    private LinkedList<String>               loginRoomIds = new LinkedList<>();
    @Override
    public void startAudioRecordStorage(String path) {
        AMSLog.tracker(TAG, "peer", "startAudioRecordStorage_ZegoPeer", "isStartAudioRecordStorage:" + isStartAudioRecordStorage + " objIsEmpty:"+(recordFile == null));
        // An empty path is ignored. An existing file at the path is deleted first so the MIX dump
        // starts from an empty file.
        if (TextUtils.isEmpty(path)) return;
        File file = new File(path);
        if (file.exists()) {
            boolean delete = file.delete();
            AMSLog.i(TAG,"startAudioRecordStorage exists->delete: " + delete);
        }

        if(zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.setAudioMixWavDumpPath(path).startDumpAudio(-1L, ZegoAudioObserverSource.MIX.value());
        }
    }

    @Override
    public void stopAudioRecordStorage() {
        AMSLog.tracker(TAG, "peer", "stopAudioRecordStorage_ZegoPeer", "objIsEmpty=" + (recordFile == null));
        if(zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.stopDumpAudio(ZegoAudioObserverSource.MIX.value());
        }
    }

    private void writeAudioData(byte[] bytes) {
        // Write errors are printed and dropped. With no recordFile this does nothing.
        try{
            if(recordFile != null) {
                recordFile.write(bytes);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendMediaSideInfo(String text) {
        // The side-info object is created once. It joins audioSideInfoHelper only if the helper
        // exists on this first call, and is not added later.
        if(sideInfoCustom == null) {
            sideInfoCustom = new MediaSideInfoCustom((byte) 0x42);
            if(audioSideInfoHelper != null) {
                audioSideInfoHelper.add(sideInfoCustom);
            }
        }
        boolean ready = sideInfoCustom.sendMediaSideInfo(text);
        // SEI data goes out only when sendMediaSideInfo on sideInfoCustom returns true.
        if(ready) {
            sendSEIData();
        }
    }

    /**
     * 开始打分
     * @param sentenceList 歌词句子列表
     * @param noteList 音符列表
     * @return 打分结果，失败时为null
     */
    @Override
    public SMNoteInfo startMidiScore(List<SMLyricSentBean> sentenceList, List<SMMidiNote> noteList) {
        SMNoteInfo res = null;
        AMSLog.tracker(TAG, "peer", "startMidiScore_ZegoPeer", "accompanyMidiValid:" + accompanyMidiValid + " sentenceListEmpty" + (sentenceList == null) + " noteListEmpty=" + (noteList == null));
        try{
            if(zegoAudioPreProcess != null) {
                res = zegoAudioPreProcess.startMidiScore(sentenceList, noteList);
            }
        }catch (SMAudioException e) {
            AMSLog.e(TAG, "startMidiScore_exception:" + e.getMessage());
        }

        // A thrown SMAudioException or a missing preprocessor leaves res null, which marks the
        // MIDI as invalid. The score callback is installed only on success.
        accompanyMidiValid = res != null;
        if(accompanyMidiValid) {
            if(zegoAudioPreProcess != null) {
                zegoAudioPreProcess.setAudioScoreCallback(audioScoreCallback);
            }
        }
        AMSLog.i(TAG, "startMidiScore accompanyMidiValid:" + accompanyMidiValid);
        return res;
    }

    private boolean shouldHandleAudioScore() {
        // Scenarios 2 and 3 handle scores even without valid MIDI.
        return scenario == 3 || scenario == 2 || accompanyMidiValid;
    }

    @Override
    public void setPlayStreamsAlignmentProperty(int alignment) {
        AMSLog.tracker(TAG, "peer", "setPlayStreamsAlignmentProperty_ZegoPeer", "alignment=" + alignment + ", objIsEmpty=" + (zegoLiveRoom == null));
        if(zegoLiveRoom != null) {
            zegoLiveRoom.setPlayStreamsAlignmentProperty(alignment);
        }
    }

    @Override
    public void setRecvBufferLevelLimit(int min_limit_time, int max_limit_time, String streamIDPrefix) {
        if(zegoLiveRoom != null) zegoLiveRoom.setRecvBufferLevelLimit(min_limit_time, max_limit_time, streamIDPrefix);
    }

    @Override
    public void updateAccompanyPublishing(boolean push, AuxStreamInfo auxInfo) {
        AMSLog.tracker(TAG, "peer", "updateAccompanyPublishing_ZegoPeer", "push:" + push + " lastPush:" + accompanyPush + " scenario:" + scenario + " auxInfo:" + auxInfo + " zegoLiveRoom:" + AMS.HashCode(zegoLiveRoom));
        // auxStreamInfo is stored even when the scenario is not 3 and nothing is published.
        auxStreamInfo = auxInfo;

        if (scenario != 3) {
            return;
        }
        if (push) {
            startSongPublishing(auxInfo);
        } else {
            stopSongPublishing(false);
        }
    }
    @Override
    public void setAudioDataDumpPath(String path) {
        // The path is kept so a later startDumpAudio can use it when no observer exists yet.
        this.audioDataDumpPath = path;
        if(zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.setAudioCaptureDumpPath(path).setAudioPlaybackDumpPath(path);
        }
    }
    @Override
    public void startDumpAudio() {
        // The observer is built once from the encode sample rate and channel count, so later
        // changes to those fields do not reach it.
        if(zegoAudioProcessObserver == null) {
            zegoAudioProcessObserver = new ZegoAudioProcessObserver(audioEncodeSamplerate, audioEncodeChannel);
            zegoAudioProcessObserver.initObserver();
        }
        // The dump timestamp is in epoch seconds, while the MIX dump in startAudioRecordStorage
        // passes -1.
        long ts = System.currentTimeMillis()/1000;
        if(zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver
                    .setAudioCaptureDumpPath(audioDataDumpPath)
                    .setAudioPlaybackDumpPath(audioDataDumpPath)
                    .startDumpAudio(ts, ZegoAudioObserverSource.CAPTURE.value() | ZegoAudioObserverSource.PLAYBACK.value());
        }
    }

    @Override
    public void stopDumpAudio() {
        if(zegoAudioProcessObserver != null) {
            // This uses the same capture|playback mask as startDumpAudio, so the MIX dump keeps
            // running.
            zegoAudioProcessObserver.stopDumpAudio(ZegoAudioObserverSource.CAPTURE.value() | ZegoAudioObserverSource.PLAYBACK.value());
        }
    }
    @Override
    public void setAudioNSMode(int mode) {
        AMSLog.tracker(TAG, "peer", "setAudioNSMode_ZegoPeer", "mode:" + mode + " objIsEmpty:" + (zegoLiveRoom == null));
        if(zegoLiveRoom != null) {
            // Only modes 0 to 4 are forwarded. Any other value leaves the current setting
            // unchanged.
            switch (mode) {
                case 0:
                    zegoLiveRoom.setNoiseSuppressMode(0);
                    break;
                case 1:
                    zegoLiveRoom.setNoiseSuppressMode(1);
                    break;
                case 2:
                    zegoLiveRoom.setNoiseSuppressMode(2);
                    break;
                case 3:
                    zegoLiveRoom.setNoiseSuppressMode(3);
                    break;
                case 4:
                    zegoLiveRoom.setNoiseSuppressMode(4);
                    break;
            }
        }
    }

    @Override
    public void setAudioAECMode(int mode) {
        AMSLog.tracker(TAG, "peer", "setAudioAECMode_ZegoPeer", "mode:" + mode + " objIsEmpty:" + (zegoLiveRoom == null));
        if(zegoLiveRoom != null) {
            // Only modes 0 to 2 are forwarded. Any other value leaves the current setting
            // unchanged.
            switch (mode) {
                case 0:
                    zegoLiveRoom.setAECMode(0);
                    break;
                case 1:
                    zegoLiveRoom.setAECMode(1);
                    break;
                case 2:
                    zegoLiveRoom.setAECMode(2);
                    break;
            }
        }
    }

    @Override
    public void preparePk() {
        this.isPkStart = true;
    }

    @Override
    public void resetMidiConfig() {
        AMSLog.tracker(TAG, "peer", "resetMidiConfig_ZegoPeer", "objIsEmpty=" + (zegoAudioPreProcess == null));
        if(zegoAudioPreProcess != null) {
            zegoAudioPreProcess.resetMidiConfig();
        }
        this.accompanyMidiValid = false;
    }

    @Override
    public void enableGroupMode(boolean enable) {
        int rangeAudioMode = enable ? 3 : 1;
        AMSLog.tracker(TAG, "peer", "enableGroupMode_ZegoPeer", "rangAudioMode:" + rangeAudioMode);
        ZegoRangeAudio.getInstance().setMode(rangeAudioMode);
    }

    @Override
    public void setGroupID(int groupID) {
        // Group 0 clears the team id by passing null.
        String teamId = groupID != 0 ? String.valueOf(groupID) : null;
        AMSLog.tracker(TAG, "peer", "setGroupID_ZegoPeer", "teamID=" + teamId);
        ZegoRangeAudio.getInstance().setTeamID(teamId);
    }

    /**
     * This needs zegoLiveRoom and peerChatPkStateListener to be set, since neither is null-checked
     * here.
     */
    @Override
    public void startChatRoomPk(String pkRoomId, String zegoToken, int i) {
        AMSLog.tracker(TAG, "peer", "startChatRoomPk_ZegoPeer", "pkRoomId:" + pkRoomId);
        this.pkChatRoomId = pkRoomId;
        chatRoomPkLoginMultiCallback = new ChatRoomPkLoginMultiCallback();

        //将聊天室码率设置为32kbps
        zegoLiveRoom.setAudioBitrate(32000);
        //登陆另一个用户的房间
        zegoLiveRoom.loginRoom(pkChatRoomId, 1, chatRoomPkLoginMultiCallback);
        // The PK room is recorded with the other logged-in rooms. stopChatRoomPk removes it again.
        addLoginRoomId(pkChatRoomId);

        peerChatPkStateListener.onPkStart(roomId, pkChatRoomId);
    }

    @Override
    public String stopChatRoomPk() {
        AMSLog.tracker(TAG, "peer", "stopChatRoomPk_ZegoPeer", "pkRoomId:" + pkChatRoomId);
        //将聊天室码率设置为48kbps
        zegoLiveRoom.setAudioBitrate(48000);
        //登出另一个用户的房间
        zegoLiveRoom.logoutRoom(pkChatRoomId);
        loginRoomIds.remove(pkChatRoomId);

        peerChatPkStateListener.onPkStop();

        // pkChatRoomId is not cleared, so it is still returned after logout.
        return this.pkChatRoomId;
    }

    private void setMediaSideInfo() {
        AMSLog.i(TAG,"setMediaSideInfo scenario:" + scenario + " videoSideEmpty:" + (videoSideInfoHelper == null) + " audioSideEmpty:" + (audioSideInfoHelper == null));
        // The side-info callback is always registered. The flags are set only if a video or audio
        // helper exists.
        setMediaSideCallback(roomId, new MediaSideDelegate());

        if (videoSideInfoHelper == null && audioSideInfoHelper == null) {
            return;
        }

        zegoMediaSideInfo.setMediaSideFlags(
                true,
                false,
                2,
                1,
                0);
    }

    private void setPublishConfig() {
        AMSLog.tracker(TAG, "peer", "setPublishConfig_ZegoPeer", "audioEncodeChannel:" + audioEncodeChannel + " audioEncodeSamplerate" + audioEncodeSamplerate + " zegoAudioPreProcess:" + AMS.HashCode(zegoAudioPreProcess) + " hwEncoder:" + hwEncoder);
        // A zero channel count or sample rate leaves the SDK setting as it is.
        if (audioEncodeChannel != 0) {
            zegoLiveRoom.setAudioChannelCount(audioEncodeChannel);
        }
        if (audioEncodeSamplerate != 0) {
            ZegoLiveRoom.setConfig("audio_encoder_samplerate=" + audioEncodeSamplerate);
        }

        ZegoLiveRoom.requireHardwareEncoder(hwEncoder);

        setVideoCaptureFactory();
    }

    private boolean startPublishing() {
        AMSLog.tracker(TAG, "peer", "startPublishing_ZegoPeer", "role:" + role + " userId:" + userId + " audioBitrateBps:" + audioBitrateBps + " scenario:" + scenario + " audioPreProcess:" + AMS.HashCode(zegoAudioPreProcess));
        String extra = this.enableVideo ? "Video" : "Audio";
        // Scenarios 0, 2, 3 and 4 publish with flag 0. Every other scenario uses 2.
        int publishFlag = 2;
        switch (scenario) {
            case 0:
            case 2:
            case 3:
            case 4:
                publishFlag = 0;
                break;
        }

        if (null != zegoLiveRoom) {
            zegoLiveRoom.setZegoLivePublisherCallback(zegoLivePublisherCallback);

            ZegoPublishStreamParams publishStreamParams = new ZegoPublishStreamParams();
            publishStreamParams.channelIndex = 0;
            // Scenario 3 forces synchronized network time and 48 kbps audio on channel 0.
            // Scenarios 4 and 6 use 16 kbps.
            if (scenario == 3) {
                publishStreamParams.forceSynchronousNetworkTime = 1;
                zegoLiveRoom.setAudioBitrate(48000, publishStreamParams.channelIndex);
            } else if (scenario == 4 || scenario == 6) {
                zegoLiveRoom.setAudioBitrate(16000, publishStreamParams.channelIndex);
            }

            // Scenario 6 only opens the range-audio microphone. It skips setPublishConfig and
            // never calls startPublishingWithParams, yet still returns true.
            if (scenario == 6) {
                enableRangeAudioMicrophone(true);
            } else {
                setPublishConfig();
            }

            if (scenario == 6) {
                return true;
            } else {
                // The published stream id and title are both the userId.
                publishStreamParams.streamID = userId;
                publishStreamParams.streamTitle = userId;
                publishStreamParams.roomID = roomId;
                publishStreamParams.extraInfo = extra;
                publishStreamParams.publishFlag = publishFlag;
                return zegoLiveRoom.startPublishingWithParams(publishStreamParams);
            }
        }
        // A null zegoLiveRoom also reports success.
        return true;
    }


    private void setVideoEncodeConfig() {
        AMSLog.tracker(TAG, "peer", "setVideoEncodeConfig_ZegoPeer",null);
        ZegoAvConfig config = new ZegoAvConfig(2);
        config.setVideoBitrate(streamVideoBitrateBps);
        config.setVideoEncodeResolution(streamWidth, streamHeight);
        config.setVideoFPS(videoFrameRate);

        zegoLiveRoom.setAVConfig(config);

        //设置弱网流控最低码率
        zegoLiveRoom.setMinVideoBitrateForTrafficControl(streamVideoBitrateBps * bitrateMinPercent / 100, 1);
    }

    private void startSingleAnchorPublish() {
        AMSLog.tracker(TAG, "peer", "startSingleAnchorPublish_ZegoPeer", "pushURL=" + pushURL + ", roomId=" + roomId + ", objIsEmpty="+(zegoUpdatePublishTargetCallback == null));
        zegoLiveRoom.addPublishTarget(pushURL, roomId, zegoUpdatePublishTargetCallback);
    }

    private void stopPushToCDN() {
        AMSLog.tracker(TAG, "peer", "stopPushToCDN_ZegoPeer", "pushURL=" + pushURL+", roomId="+roomId+", objIsEmpty="+(zegoUpdatePublishTargetCallback == null));
        // This must use the same pushURL and roomId pair that startSingleAnchorPublish added.
        zegoLiveRoom.deletePublishTarget(pushURL, roomId, zegoUpdatePublishTargetCallback);
    }

    private String genCustomMsg(){
        String str;
        JSONArray pos = new JSONArray();
        JSONExtObject json = new JSONExtObject();
        try {
            // A non-numeric userId makes parseLong throw. The catch then skips every later put,
            // including "pos", "msgType", "time" and "scene", so the result has none of these
            // fields.
            for (StreamerInfo info : streamerInfoList) {
                JSONExtObject member = new JSONExtObject();
                member.put("id", Long.parseLong(info.userId));
                member.put("slotIndex", info.slotIndex);
                member.put("isVideo", info.isVideo);
                pos.put(member);
            }
            json.put("pos", pos);
            json.put("msgType", "updateParticipant");
            // The time is written as a string of epoch milliseconds, not as a number.
            json.put("time", "" + System.currentTimeMillis());
            // The scene is "pk" once preparePk has run, and "connect" otherwise.
            if(isPkStart) {
                json.put("scene", "pk");
            }else{
                json.put("scene", "connect");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        str = json.toString();
        AMSLog.tracker(TAG, "peer", "genCustomMsg_ZegoPeer", "info=" + str);

        return str;
    }

    private void configMixStream() {
        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        zegoMixStreamConfig.outputFps = videoFrameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        // This is reset on every call, so the placeholder image is set only while an anchor entry
        // has slot 10.
        zegoMixStreamConfig.outputBackgroundImage = "";
        zegoMixStreamConfig.outputHeight = mixHeight;
        zegoMixStreamConfig.outputWidth = mixWidth;
        // Mix rectangles from StreamWindowManager are laid out on a 352x640 base and scaled to the
        // output size. For a 704x1280 mix both scales are 2.0, so a rect at left 100 with width
        // 176 maps to left 200 and right 552.
        float widthScale = mixWidth / 352.0F;
        float heightScale = mixHeight / 640.0F;

        JSONExtObject inputConfig = new JSONExtObject();
        JSONArray items = new JSONArray();
        inputConfig.put("channels", zegoMixStreamConfig.channels);
        inputConfig.put("outputBitrate", zegoMixStreamConfig.outputBitrate);
        inputConfig.put("outputFps", zegoMixStreamConfig.outputFps);
        inputConfig.put("outputAudioBitrate", zegoMixStreamConfig.outputAudioBitrate);
        inputConfig.put("outputBackgroundImage", zegoMixStreamConfig.outputBackgroundImage);
        inputConfig.put("outputHeight", zegoMixStreamConfig.outputHeight);
        inputConfig.put("outputWidth", zegoMixStreamConfig.outputWidth);
        inputConfig.put("pushURL", pushURL);

        ArrayList<ZegoMixStreamInfo> inputList = new ArrayList<>();
        // Under SwitchToAnchorOnly nothing is added, so inputStreamList ends up empty and the
        // "input" log array is empty too. Any other status starts with the anchor stream (id
        // roomId) covering the whole canvas.
        if(this.switchStatus != SwitchStatus.SwitchToAnchorOnly) {
            ZegoMixStreamInfo zegoMixStreamInfo = new ZegoMixStreamInfo();
            zegoMixStreamInfo.streamID = roomId;
            zegoMixStreamInfo.contentControl = 0;
            zegoMixStreamInfo.left = 0;
            zegoMixStreamInfo.right = mixWidth;
            zegoMixStreamInfo.top = 0;
            zegoMixStreamInfo.bottom = mixHeight;
            inputList.add(zegoMixStreamInfo);

            for (StreamerInfo info : streamerInfoList) {
                //如果挂断操作主播插入占位流
                if(info.userId.equals(roomId)) {
                    // Slot -1 on the anchor's own entry means no second anchor input is added, so
                    // the anchor stays only as the full-canvas stream.
                    if(info.slotIndex == -1) continue;
                    // Slot 10 swaps the full-canvas anchor for the placeholder background. The
                    // anchor is then added again below with the slot-10 rect.
                    if(info.slotIndex == 10) { //配置占位背景图
                        //如果混流列表已经插入了主播流需要先删除
                        for(ZegoMixStreamInfo inputInfo : inputList) {
                            if(inputInfo.streamID.endsWith(roomId)) {
                                // The break right after remove is required, because continuing a
                                // for-each over an ArrayList after remove throws
                                // ConcurrentModificationException. Only the first stream whose id
                                // ends with roomId is removed.
                                inputList.remove(inputInfo);
                                break;
                            }
                        }
                        //设置占位提示图片
                        zegoMixStreamConfig.outputBackgroundImage = "preset-id://3947161574_20200814_1.png";
                    }
                }

                ZegoMixStreamInfo zegoMixStreamInfo2 = new ZegoMixStreamInfo();
                zegoMixStreamInfo2.streamID = info.userId;
                zegoMixStreamInfo2.contentControl = 0;

                if (info.isVideo) {
                    StreamWindowManager.CRect crect = StreamWindowManager.getStreamRectByIndex(info.slotIndex, false);
                    zegoMixStreamInfo2.left = (int) (crect.left * widthScale);
                    zegoMixStreamInfo2.top = (int) (crect.top * heightScale);
                    zegoMixStreamInfo2.right = (int) ((crect.left + crect.width) * widthScale);
                    zegoMixStreamInfo2.bottom = (int) ((crect.top + crect.height) * heightScale);
                } else {
                    zegoMixStreamInfo2.left = 0;
                    zegoMixStreamInfo2.top = 0;
                    zegoMixStreamInfo2.right = 1;
                    zegoMixStreamInfo2.bottom = 1;
                }

                inputList.add(zegoMixStreamInfo2);

                //配置到回话小尾巴配置中,便于调试
                JSONExtObject zegoInputConfig = new JSONExtObject();
                zegoInputConfig.put("streamID", zegoMixStreamInfo2.streamID);
                zegoInputConfig.put("isVideo", info.isVideo);
                zegoInputConfig.put("left", zegoMixStreamInfo2.left);
                zegoInputConfig.put("top", zegoMixStreamInfo2.top);
                zegoInputConfig.put("right", zegoMixStreamInfo2.right);
                zegoInputConfig.put("bottom", zegoMixStreamInfo2.bottom);
                items.put(zegoInputConfig);
            }
        }

        // No user data is attached to the mix config.
        zegoMixStreamConfig.userData = null;
        zegoMixStreamConfig.lenOfUserData = 0;
        inputConfig.put("input", items);
        AMSLog.tracker(TAG, "peer", "configMixStream_ZegoPeer", "switchStatus=" + switchStatus + ", info=" + inputConfig.toString());
        // An empty input list gives a zero-length array, not null.
        zegoMixStreamConfig.inputStreamList = inputList.<ZegoMixStreamInfo>toArray(new ZegoMixStreamInfo[0]);

        ZegoMixStreamOutput zegoMixStreamOutput = new ZegoMixStreamOutput();
        zegoMixStreamOutput.isUrl = true;
        zegoMixStreamOutput.target = pushURL;
        ZegoMixStreamOutput[] zegoMixStreamOutputArr = new ZegoMixStreamOutput[1];
        zegoMixStreamOutputArr[0] = zegoMixStreamOutput;
        zegoMixStreamConfig.outputList = zegoMixStreamOutputArr;
    }

}
