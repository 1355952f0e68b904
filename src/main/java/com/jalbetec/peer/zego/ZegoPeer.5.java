package com.jalbetec.peer.zego;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.sei.AudioSideInfoHelper;
import com.jalbetec.sei.VideoSideInfoHelper;
import com.jalbetec.utils.JSONExtObject;
import com.zego.zegoavkit2.ZegoMediaPlayer;
import com.zego.zegoavkit2.ZegoStreamExtraPlayInfo;
import com.zego.zegoavkit2.audiodevice.ZegoExternalAudioDevice;
import com.zego.zegoavkit2.mixstream.IZegoMixStreamExCallback;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamConfig;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamInfo;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamOutput;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamResultEx;
import com.zego.zegoavkit2.mixstream.ZegoStreamMixer;
import com.zego.zegoliveroom.entity.ZegoPlayStreamParams;
import com.zego.zegoliveroom.entity.ZegoPublishStreamParams;
import com.zego.zegorangeaudio.ZegoRangeAudio;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZegoPeer extends AbstractZegoPeer implements BasePeerInterface {

    private String TAG = "ZegoPeer";

    private ZegoAudioPreProcess zegoAudioPreProcess;

    private String pushURL;
    private int mixWidth, mixHeight;
    private int videoFrameRate;
    private int audioBitrateBps;
    private int mixVideoBitrateBps;
    private int scenario;
    private AudioSideInfoHelper audioSideInfoHelper;

    private AuxStreamInfo auxStreamInfo;
    private boolean accompanyPush;

    private RTKtvMixStreamExCallback rtKtvMixStreamExCallback;
    private ZegoStreamMixer zegoStreamMixer;

    private ZegoMediaPlayer zegoAccMediaPlayer, zegoGuidMediaPlayer, zegoEffectMediaPlayer;
    private ZegoMediaPlayerPreProcess zegoMediaPlayerPreProcess;
    private ZegoAudioProcessObserver zegoAudioProcessObserver;

    private SeiSender seiSender;

    private List<StreamerInfo> streamerInfoList = new ArrayList<>();
    private String currentReceivedMsg = "";
    /**
     * This single config object is shared by configPkMixStream and configRTKtvMixStream, and each
     * one overwrites only the fields it sets. userData, lenOfUserData, streamAlignmentType and
     * minPlayStreamBufferLength keep whatever an earlier call left in them.
     */
    private ZegoMixStreamConfig zegoMixStreamConfig = new ZegoMixStreamConfig();
    /**
     * Starts at 3. Only the value 4 is tested in this class.
     */
    private int role = 3;
    /**
     * getStreamerAuxId returns null for a stream id that has no entry.
     */
    private Map<String, List<String>> streamerAuxIdMap = new HashMap<>();

    /**
     * Only logs the state code and mix stream id. Being static, it holds no reference to the peer.
     */
    private static class RTKtvMixStreamExCallback implements IZegoMixStreamExCallback {
        @Override
        public void onMixStreamExConfigUpdate(int i, String s, ZegoMixStreamResultEx zegoMixStreamResultEx) {
            String format = String.format("stateCode:%s mixStreamID:%s", i, s);
            AMSLog.tracker("ZegoPeer", "peer", "onRTKtvMixStreamExConfigUpdate_ZegoPeer", format);
        }
    }

    private void configPkMixStream() {
        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        zegoMixStreamConfig.outputFps = videoFrameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        zegoMixStreamConfig.outputBackgroundImage = "preset-id://3947161574_20200610_1.jpg";
        zegoMixStreamConfig.outputHeight = mixHeight;
        zegoMixStreamConfig.outputWidth = mixWidth;

        JSONExtObject pkInfo = new JSONExtObject();
        JSONArray array = new JSONArray();

        pkInfo.put("channels", zegoMixStreamConfig.channels);
        pkInfo.put("outputBitrate", zegoMixStreamConfig.outputBitrate);
        pkInfo.put("outputFps", zegoMixStreamConfig.outputFps);
        pkInfo.put("outputAudioBitrate", zegoMixStreamConfig.outputAudioBitrate);
        pkInfo.put("outputBackgroundImage", zegoMixStreamConfig.outputBackgroundImage);
        pkInfo.put("outputHeight", zegoMixStreamConfig.outputHeight);
        pkInfo.put("outputWidth", zegoMixStreamConfig.outputWidth);
        pkInfo.put("pushURL", pushURL);
        // Layout rects are given for a 352x640 reference canvas
        float wScale = mixWidth / 352.0F;
        float hScale = mixHeight / 640.0F;

        List<ZegoMixStreamInfo> inputList = new ArrayList<>();
        int _top = 0;
        int _width = 0;
        int _height = 0;
        int left;
        int right;
        int top;
        int bottom;
        JSONExtObject userData = new JSONExtObject();
        JSONArray userDataArray = new JSONArray();

        for (StreamerInfo streamerInfo : streamerInfoList) {
            ZegoMixStreamInfo mixStreamInfo = new ZegoMixStreamInfo();
            mixStreamInfo.streamID = streamerInfo.userId;
            mixStreamInfo.contentControl = 0;
            StreamWindowManager.CRect crect = StreamWindowManager.getPkStreamRectByIndex(streamerInfo.slotIndex, false);
            // The (int) casts truncate. right is scaled from left+width, so a slot's mixed width
            // can differ by one pixel from its scaled width. For example, with mixWidth 704,
            // wScale is 2, so left 176 with width 176 becomes left 352 and right 704.
            left = (int) (crect.left * wScale);
            // _top, _width and _height end up holding the last streamer's values, and streamScope
            // below is built from them.
            _top = top = (int) (crect.top * hScale);
            right = (int) ((crect.left + crect.width) * wScale);
            bottom = (int) ((crect.top + crect.height) * hScale);
            mixStreamInfo.left = left;
            mixStreamInfo.top = top;
            mixStreamInfo.right = right;
            mixStreamInfo.bottom = bottom;
            mixStreamInfo.volume = streamerInfo.mute ? 0 : 100;// 0-100
            inputList.add(mixStreamInfo);
            JSONExtObject inputInfo = new JSONExtObject();
            inputInfo.put("streamID", mixStreamInfo.streamID);
            inputInfo.put("isVideo", streamerInfo.isVideo);
            inputInfo.put("left", left);
            inputInfo.put("top", top);
            inputInfo.put("right", right);
            inputInfo.put("bottom", bottom);
            array.put(inputInfo);
            JSONExtObject streamData = new JSONExtObject();
            streamData.put("uid", mixStreamInfo.streamID);
            JSONArray workData = new JSONArray();
            // The slot array order is top, left, width, height, video flag (1 or 0), slotIndex.
            // Note that top comes before left.
            workData.put(mixStreamInfo.top);
            workData.put(mixStreamInfo.left);
            _width = mixStreamInfo.right - mixStreamInfo.left;
            _height = mixStreamInfo.bottom - mixStreamInfo.top;
            workData.put(_width);
            workData.put(_height);
            workData.put(streamerInfo.isVideo ? 1 : 0);
            workData.put(streamerInfo.slotIndex);
            streamData.put("slot", workData);
            userDataArray.put(streamData);
        }
        // Without streamers no userData is attached, and inputStreamList becomes empty.
        if (userDataArray.length() > 0) {
            JSONExtObject streamScope = new JSONExtObject();
            streamScope.put("top", _top);
            streamScope.put("left", 0);
            // streamScope runs from x=0 across twice the last slot's width, at that slot's top and
            // height. For example, a last slot 176 wide gives a scope width of 352.
            streamScope.put("width", _width * 2);
            streamScope.put("height", _height);
            userData.put("streamScope", streamScope);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] dataArray = userData.toString().getBytes();
            ByteBuffer userBuffer = ByteBuffer.allocateDirect(dataArray.length);
            userBuffer.put(dataArray);
            ((Buffer) userBuffer).flip();
            zegoMixStreamConfig.userData = userBuffer;
            zegoMixStreamConfig.lenOfUserData = userBuffer.limit();
            AMSLog.tracker(TAG, "peer", "configPkMixStream_userData_ZegoPeer", "data=" + userData + " length:" + dataArray.length);
        }

        pkInfo.put("input", array);
        AMSLog.tracker(TAG, "peer", "configMixStream_ZegoPeer", "info=" + pkInfo.toString());
        zegoMixStreamConfig.inputStreamList = inputList.toArray(new ZegoMixStreamInfo[0]);
        ZegoMixStreamOutput zegoMixStreamOutput = new ZegoMixStreamOutput();
        zegoMixStreamOutput.isUrl = true;
        zegoMixStreamOutput.target = pushURL;
        zegoMixStreamConfig.outputList = new ZegoMixStreamOutput[]{zegoMixStreamOutput};
    }

    /**
     * Only role 4 adds extra play info. With a null zegoLiveRoom nothing is played and playRet is
     * logged as false.
     */
    private void startPlayingStreamWithParams(String streamer, String roomId, SurfaceView surfaceView) {
        AMSLog.tracker(TAG, "peer", "startPlayingStreamWithParams_surface_ZegoPeer", "uid=" + userId + " surfaceIsEmpty=" + (surfaceView == null) + " role=" + role);
        ZegoPlayStreamParams par = new ZegoPlayStreamParams();
        par.streamID = streamer;
        par.displayView = surfaceView;
        par.roomID = roomId;
        if (role == 4) {
            ZegoStreamExtraPlayInfo extraPlayInfo = new ZegoStreamExtraPlayInfo();
            extraPlayInfo.mode = 2;
            par.extraInfo = extraPlayInfo;
        }
        boolean playRet = false;
        if (zegoLiveRoom != null) {
            playRet = zegoLiveRoom.startPlayingStreamWithParams(par);
            zegoLiveRoom.setViewMode(1, streamer);//将拉流的画面布局设置为渐进裁剪填充fill
        }
        AMSLog.tracker(TAG, "peer", "startPlayingStreamWithParams_ZegoPeer", "playRet=" + playRet);
    }

    private void updateRTKtvMixStream() {
        String mixStreamID = configRTKtvMixStream(auxStreamInfo);
        boolean pass;
        // A null id means the config was not rebuilt, so a leftover inputStreamList from the PK
        // path is never submitted here.
        if (!TextUtils.isEmpty(mixStreamID) && zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
            pass = true;
        } else {
            pass = false;
        }
        if (pass) {
            zegoMixStreamConfig.streamAlignmentType = 1;//拉流以推流为基准自动对齐
            zegoMixStreamConfig.minPlayStreamBufferLength = 500;//最小拉流平缓时长500毫秒
            // The mixer and its callback are created once and reused. The callback is registered
            // only when it is first created.
            if (zegoStreamMixer == null) {
                zegoStreamMixer = new ZegoStreamMixer();
            }
            if (rtKtvMixStreamExCallback == null) {
                rtKtvMixStreamExCallback = new RTKtvMixStreamExCallback();
                zegoStreamMixer.setMixStreamExCallback(rtKtvMixStreamExCallback);
            }
            zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixStreamID);
        }
    }

    /**
     * Returns null and leaves the config untouched if the info, mixPushUrl, mixStreamId or id is
     * empty. All video values are 1 and every input rect is 0,0,1,1, so only the 64000 bps audio
     * setting carries a real value.
     */
    private String configRTKtvMixStream(AuxStreamInfo streamInfo) {
        if (streamInfo == null || TextUtils.isEmpty(streamInfo.mixPushUrl) || TextUtils.isEmpty(streamInfo.mixStreamId) || TextUtils.isEmpty(streamInfo.id)) {
            AMSLog.e(TAG, "configRTKtvMixStream ignore role:" + role + " auxStreamInfo:" + streamInfo);
            return null;
        }
        String pushUrl = streamInfo.mixPushUrl;
        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = 1;
        zegoMixStreamConfig.outputFps = 1;
        zegoMixStreamConfig.outputAudioBitrate = 64000;
        zegoMixStreamConfig.outputBackgroundImage = null;
        zegoMixStreamConfig.outputWidth = 1;
        zegoMixStreamConfig.outputHeight = 1;
        String mixStreamID = streamInfo.mixStreamId;
        // Copy the list so that adding the local user and the accompaniment does not change the
        // field.
        List<StreamerInfo> streamerInfoList = new ArrayList<>(this.streamerInfoList);
        StreamerInfo anchor = new StreamerInfo(userId);
        streamerInfoList.add(anchor);
        String accStreamID = AuxStreamInfo.getAccompanyStreamID(userId, streamInfo.id);
        // The accompaniment id comes from the same helper that builds the publish id in
        // startSongPublishing. That is how the mix input matches the stream published on channel
        // 1.
        streamerInfoList.add(new StreamerInfo(accStreamID));
        JSONExtObject pkInfo = new JSONExtObject();
        JSONArray array = new JSONArray();

        pkInfo.put("channels", zegoMixStreamConfig.channels);//1：单声道 2：立体声
        pkInfo.put("outputBitrate", zegoMixStreamConfig.outputBitrate);//视频码率
        pkInfo.put("outputFps", zegoMixStreamConfig.outputFps);//视频帧率
        pkInfo.put("outputAudioBitrate", zegoMixStreamConfig.outputAudioBitrate);//音频比特率
        pkInfo.put("outputBackgroundImage", zegoMixStreamConfig.outputBackgroundImage);
        pkInfo.put("pushURL", pushUrl);
        pkInfo.put("mixStreamId", mixStreamID);

        List<ZegoMixStreamInfo> inputList = new ArrayList<>();
        for (StreamerInfo streamerInfo : streamerInfoList) {
            ZegoMixStreamInfo mixStreamInfo = new ZegoMixStreamInfo();
            mixStreamInfo.streamID = streamerInfo.userId;
            mixStreamInfo.contentControl = 0;
            mixStreamInfo.left = 0;
            mixStreamInfo.top = 0;
            mixStreamInfo.right = 1;
            mixStreamInfo.bottom = 1;
            inputList.add(mixStreamInfo);
            array.put(mixStreamInfo.streamID);
        }
        pkInfo.put("streamIds", array);
        zegoMixStreamConfig.inputStreamList = inputList.toArray(new ZegoMixStreamInfo[0]);
        ZegoMixStreamOutput zegoMixStreamOutput = new ZegoMixStreamOutput();
        zegoMixStreamOutput.isUrl = true;
        zegoMixStreamOutput.target = pushUrl;
        zegoMixStreamConfig.outputList = new ZegoMixStreamOutput[]{zegoMixStreamOutput};
        AMSLog.tracker(TAG, "peer", "configRTKtvMixStream_ZegoPeer", "info:" + pkInfo);
        return mixStreamID;
    }

    @Override
    public List<String> getStreamerAuxId(String streamId) {
        return streamerAuxIdMap.get(streamId);
    }

    /**
     * "Video" gives true and "Audio" gives false, both case-sensitive. Any other text is parsed as
     * JSON and its isVideo field is read. Null, empty or unparsable input gives false.
     */
    private boolean checkIsVideo(String streamType) {
        if (!TextUtils.isEmpty(streamType)) {
            if (streamType.equals("Video")) {
                return true;
            }
            if (streamType.equals("Audio")) {
                return false;
            }
            try {
                JSONExtObject streamInfo = new JSONExtObject(streamType);
                return streamInfo.getBooleanExt("isVideo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The raw message is stored before parsing, even if parsing then fails. A missing key, a bad
     * value or a non-numeric id throws and drops the whole message, so the listener never receives
     * a partial list. The pk scene and unknown msgType values are only logged or ignored.
     */
    private void RecvCustomCommandProcess(String jsonStr) {
        currentReceivedMsg = jsonStr;
        try {
            JSONExtObject jsonObject = new JSONExtObject(jsonStr);
            if (TextUtils.equals(jsonObject.optString("scene"), "pk")) {
                AMSLog.tracker(TAG, "peer", "RecvCustomCommandProcess_ZegoPeer_pk", null);
            } else {
                String msgType = jsonObject.optString("msgType");
                switch (msgType) {
                    case "updateParticipant":
                        List<StreamerInfo> streamerInfoList = new ArrayList<>();
                        JSONArray posArray = jsonObject.getJSONArray("pos");
                        for (int i = 0; i < posArray.length(); i++) {
                            JSONObject obj = posArray.getJSONObject(i);
                            JSONExtObject jsonObj = new JSONExtObject(obj.toString());
                            // The id is read as a long and turned back into its decimal string.
                            long id = jsonObj.getLong("id");
                            int index = jsonObj.getIntegerExt("slotIndex");
                            boolean isVideo = jsonObj.getBoolean("isVideo");
                            StreamerInfo s = new StreamerInfo();
                            s.isVideo = isVideo;
                            s.slotIndex = index;
                            s.userId = id + "";
                            streamerInfoList.add(s);
                        }
                        if (peerLiveStreamerListener != null) {
                            peerLiveStreamerListener.onStreamerInfoReceivedFromMainStreamer(streamerInfoList);
                        }
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Each player is stopped before its callback is cleared and its reference dropped. Every field
     * is nulled, so a second call does nothing beyond logging.
     */
    private void stopResourceMediaPlayer() {
        AMSLog.i(TAG, "stopResourceMediaPlayer");
        if (zegoAccMediaPlayer != null) {
            zegoAccMediaPlayer.stop();
            zegoAccMediaPlayer.setEventWithIndexCallback(null);
            zegoAccMediaPlayer = null;
        }
        if (zegoGuidMediaPlayer != null) {
            zegoGuidMediaPlayer.stop();
            zegoGuidMediaPlayer.setEventWithIndexCallback(null);
            zegoGuidMediaPlayer = null;
        }
        if (zegoEffectMediaPlayer != null) {
            zegoEffectMediaPlayer.stop();
            zegoEffectMediaPlayer.setEventWithIndexCallback(null);
            zegoEffectMediaPlayer = null;
        }
        if (zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.stopAudioObserver();
            zegoAudioProcessObserver.deleteObserver();
            zegoAudioProcessObserver = null;
        }
        if (zegoMediaPlayerPreProcess != null) {
            zegoMediaPlayerPreProcess.cleanAudioPlayCallbackIndex(0);
            zegoMediaPlayerPreProcess.cleanMediaPlayerFileReaderIndex(0);
            zegoMediaPlayerPreProcess.deleteInstanceId();
            zegoMediaPlayerPreProcess = null;
        }
    }

    private void releaseAvResource() {
        AMSLog.tracker(TAG, "peer", "releaseAvResource_ZegoPeer", "objIsEmpty=" + (zegoAudioPreProcess == null));
        if (zegoAudioPreProcess != null) {
            zegoAudioPreProcess.deleteInstanceId();
            zegoAudioPreProcess = null;
        }
        if (scenario == 6) {
            ZegoRangeAudio.getInstance().unInit();
        }
    }

    /**
     * At most one sender runs at a time. The first send happens 1000 ms after creation.
     */
    private void checkRunSEISender() {
        if (seiSender == null) {
            seiSender = new SeiSender();
        }
    }

    /**
     * Reposts itself every 1000 ms while sendSEIData returns true. On false it clears seiSender so
     * checkRunSEISender can start a new one.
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
                AMSLog.i(TAG, "stop sending sei");
                seiSender = null;
            }
        }
    }

    private boolean sendSEIData() {
        if (isScenarioLive()) {
            return sendVideoSei();
        } else {
            return sendAudioSei();
        }
    }

    /**
     * Null side info stops the loop. Empty data, or a null zegoMediaSideInfo, skips this send but
     * keeps the loop going until isStop.
     */
    private boolean sendAudioSei() {
        AudioSideInfoHelper.SideSendInfo sideInfo = audioSideInfoHelper.getSideInfo();
        if (sideInfo == null) {
            return false;
        }
        if (zegoMediaSideInfo != null && !TextUtils.isEmpty(sideInfo.data)) {
            byte[] audioSeiData = sideInfo.data.getBytes();
            ByteBuffer tempBuf = ByteBuffer.allocateDirect(audioSeiData.length);
            tempBuf.put(audioSeiData);
            ((Buffer) tempBuf).flip();
            zegoMediaSideInfo.sendMediaSideInfo(tempBuf, tempBuf.limit(), false, 0);
        }
        return !sideInfo.isStop;
    }

    /**
     * An empty JSON stops the loop. Otherwise the loop continues even when nothing can be sent.
     */
    private boolean sendVideoSei() {
        String videoSideInfoJson = videoSideInfoHelper.getVideoSideInfoJson();
        if (videoSideInfoJson.isEmpty()) {
            return false;
        }
        if (zegoMediaSideInfo != null) {
            byte[] sendbytes = VideoSideInfoHelper.makeSeiPayload(VideoSideInfoHelper.SEI_UUID.SM, videoSideInfoJson.getBytes());
            ByteBuffer tempBuf = ByteBuffer.allocateDirect(sendbytes.length);
            tempBuf.put(sendbytes);
            ((Buffer) tempBuf).flip();
            zegoMediaSideInfo.sendMediaSideInfo(tempBuf, tempBuf.limit(), false, 0);
        }
        return true;
    }

    private void startSongPublishing(AuxStreamInfo auxStreamInfo) {
        if (scenario != 3
                || zegoLiveRoom == null) {
            return;
        }
        // accompanyPush is set before publishing, so a failed publish still blocks retries until
        // stopSongPublishing clears it.
        if (accompanyPush) {
            AMSLog.tracker(TAG, "peer", "startSongPublished_ZegoPeer", "roomId:" + roomId);
            return;
        }
        if (auxStreamInfo == null || TextUtils.isEmpty(auxStreamInfo.id) || auxStreamInfo.type != 1) {
            return;
        }
        accompanyPush = true;
        ZegoPublishStreamParams zegoPublishStreamParams = new ZegoPublishStreamParams();
        zegoPublishStreamParams.channelIndex = 1;//伴奏频道
        zegoLiveRoom.setAudioBitrate(64000, zegoPublishStreamParams.channelIndex);
        zegoLiveRoom.setAudioBitrate(64000, 0);
        String publishId = AuxStreamInfo.getAccompanyStreamID(userId, auxStreamInfo.id);
        zegoPublishStreamParams.streamID = publishId;
        zegoPublishStreamParams.streamTitle = auxStreamInfo.id;
        zegoPublishStreamParams.roomID = roomId;
        zegoPublishStreamParams.publishFlag = 0;
        zegoPublishStreamParams.forceSynchronousNetworkTime = 1;//自定义采集推流必须将此值设为1，保证推流的音视频全局同步
        ZegoExternalAudioDevice.setAudioSource(1, 2);//设置SDK外部输入音频
        if (roomId.contains("sm_solo_rt_ktv")) {
            zegoPublishStreamParams.extraInfo = auxStreamInfo.extraInfo;
        }
        boolean publish = zegoLiveRoom.startPublishingWithParams(zegoPublishStreamParams);
        // Channel 1 is set to aligned after publishing starts. stopSongPublishing resets channels
        // 0 and 1 to 0.
        int setStreamAlignmentProperty = zegoLiveRoom.setStreamAlignmentProperty(1, zegoPublishStreamParams.channelIndex);
        String info = String.format("publish:%s status:%s publishId:%s", publish, setStreamAlignmentProperty, publishId);
        AMSLog.tracker(TAG, "peer", "startSongPublishing_ZegoPeer", info);
    }

    /**
     * Audio scoring is turned off and the main channel goes back to 48000 bps only when
     * stopAudioScore is true.
     */
    private void stopSongPublishing(boolean stopAudioScore) {
        String info = String.format("auxStreamInfo:%s objIsEmpty:%s objIsEmpty:%s accompanyPush:%s stopAudioScore:%s", auxStreamInfo, zegoAudioPreProcess == null, zegoLiveRoom == null, accompanyPush, stopAudioScore);
        AMSLog.tracker(TAG, "peer", "stopSongPublishing_ZegoPeer", info);
        if (shouldHandleAudioScore()) {
            if (zegoAudioPreProcess != null) {
                if (stopAudioScore) {
                    zegoAudioPreProcess.enableAudioScore(false);//关闭演唱音准SDK
                }
            }
        }
        // This early return also skips the reset of auxStreamInfo and accompanyPush at the end.
        if (scenario != 3
                || zegoLiveRoom == null) {
            return;
        }
        if (stopAudioScore) {
            zegoLiveRoom.setAudioBitrate(48000, 0);
        }
        //恢复非对齐推流
        zegoLiveRoom.setStreamAlignmentProperty(0, 0);
        zegoLiveRoom.setStreamAlignmentProperty(0, 1);
        boolean stopPublishing = zegoLiveRoom.stopPublishing(1);
        AMSLog.tracker(TAG, "peer", "stopSongPublishing_ZegoPeer", "status=" + stopPublishing);
        // Stop the SEI sender before restoring the stream extra info for these rooms.
        if (roomId.contains("sm_solo_rt_ktv")) {
            if (auxStreamInfo != null && !TextUtils.isEmpty(auxStreamInfo.extraInfo)) {
                stopSeiSender();
                zegoLiveRoom.updateStreamExtraInfo(auxStreamInfo.extraInfo);
            }
        }
        // Cleared last so startSongPublishing can publish again.
        auxStreamInfo = null;
        accompanyPush = false;
    }

}
