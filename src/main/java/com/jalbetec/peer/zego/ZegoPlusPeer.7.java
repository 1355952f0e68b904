package com.jalbetec.peer.zego;
import android.text.TextUtils;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.RtnPublishInfo;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.sei.AudioSideInfoHelper;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.JSONExtObject;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamConfig;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamInfo;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamOutput;
import com.zego.zegoavkit2.mixstream.ZegoStreamMixer;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.constants.ZegoAvConfig;
import com.zego.zegoliveroom.entity.ZegoPublishStreamParams;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ZegoPlusPeer extends AbstractZegoPeer implements BasePeerInterface {

    private int scenario;
    private int role = 3;
    private String pushURL;//自己推流地址
    private String cncPushURL;//自己推流地址
    private String mixedStreamId;
    private int streamWidth;
    private int streamHeight;
    private int streamVideoBitrateBps;
    private int mixWidth;
    private int mixHeight;
    private int mixVideoBitrateBps;
    private int audioBitrateBps;
    private int audioEncodeChannel;
    private int audioEncodeSamplerate;
    private int keyframeInterval;

    private ZegoAudioPreProcess zegoAudioPreProcess;
    private boolean enableVideoPartMixStream;
    private ZegoStreamMixer zegoStreamMixer;
    /**
     * One config instance is rebuilt in place on every reset.
     */
    private ZegoMixStreamConfig zegoMixStreamConfig = new ZegoMixStreamConfig();
    private MyZegoMixStreamExCallback zegoMixStreamExCallback;
    private MyZegoLivePublisherCallback zegoLivePublisherCallback;
    private ArrayList<RtnPublishInfo> rtnPublishInfoList;

    private int videoFrameRate;
    private int slotIndex;
    private boolean enableVideo;
    private boolean hwEncoder;
    private int bitrateMinPercent;
    private AudioSideInfoHelper audioSideInfoHelper;


    private int audioNSMode = -99;
    private int connectMode = -1;
    private boolean forceRtn = false;
    private String TAG = "ZegoPlusPeer";


    /**
     * 连麦3A模式
     */
    @Override
    public void config3A(int mode) {
        AMSLog.i(TAG, "config3A:" + mode + " role:" + role + " peer:" + AMS.HashCode(zegoLiveRoom));
        if (zegoLiveRoom != null) {
            int ns_mode = 3;
            // Modes 1 and 3 differ only in AGC. Modes other than 0, 1, 3, 4 and 6 leave the audio
            // settings unchanged.
            switch (mode) {
                case 1: {
                    zegoLiveRoom.setAECMode(2);
                    zegoLiveRoom.setNoiseSuppressMode(0);
                    enableAGC(true);
                }
                break;
                case 3: {
                    zegoLiveRoom.setAECMode(2);
                    zegoLiveRoom.setNoiseSuppressMode(0);
                    enableAGC(false);
                }
                break;
                case 0:
                case 4:
                case 6: {
                    zegoLiveRoom.setAECMode(0);
                    // -99 means no explicit noise-suppression mode was set, so the default of 3 is
                    // used.
                    setAudioNSMode(audioNSMode != -99 ? audioNSMode : ns_mode);
                    enableAGC(true);
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * 设置mediaside回调；在对应scenario且为推流角色时创建混流器并重置单流混流配置
     */
    private void setMediaSideInfoAndStreamMixer() {
        AMSLog.i(TAG, "setMediaSideInfoAndStreamMixer scenario:" + scenario + " videoSideEmpty:" + (videoSideInfoHelper == null) + " audioSideEmpty:" + (audioSideInfoHelper == null));
        if (zegoLiveRoom != null) {
            setMediaSideCallback(roomId,new MediaSideDelegate());
            zegoMediaSideInfo.setMediaSideFlags(true, false, 2, 1, 0);
            int sc = scenario;
            // The mixer exists only for role 0 in scenario 1 or 5. It is created once with its
            // callback and then reused.
            if ((sc == 1 || sc == 5) && role == 0) {
                if (zegoStreamMixer == null) {
                    zegoStreamMixer = new ZegoStreamMixer();
                    zegoMixStreamExCallback = new MyZegoMixStreamExCallback();
                    zegoStreamMixer.setMixStreamExCallback(zegoMixStreamExCallback);
                }
                setMixStreamKeyframeInterval();
                // Null means the mix has only this streamer's own input.
                resetSingleStreamerMcu(null);
            }
        }
    }

    /**
     * 设置推流的音频编码参数及硬编开关
     */
    private void setPublishConfig() {
        AMSLog.tracker(TAG, "peer", "setPublishConfig_ZegoPlusPeer", "audioEncodeChannel:" + audioEncodeChannel + " audioEncodeSamplerate" + audioEncodeSamplerate + " zegoAudioPreProcess:" + AMS.HashCode(zegoAudioPreProcess) + " hwEncoder:" + hwEncoder);
        // Zero channel count or sample rate leaves the engine default in place.
        if (audioEncodeChannel != 0) {
            zegoLiveRoom.setAudioChannelCount(audioEncodeChannel);
        }
        if (audioEncodeSamplerate != 0) {
            ZegoLiveRoom.setConfig("audio_encoder_samplerate=" + audioEncodeSamplerate);
        }
        ZegoLiveRoom.requireHardwareEncoder(hwEncoder);
        setVideoCaptureFactory();
    }


    /**
     * 开启推流
     */
    private boolean startPublishing() {
        AMSLog.tracker(TAG, "peer", "startPublishing_ZegoPlusPeer", "audioBitrateBps:" + audioBitrateBps + " enableVideo" + enableVideo + " scenario:" + scenario + " audioPreProcess:" + AMS.HashCode(zegoAudioPreProcess));
        ZegoPublishStreamParams params;
        String extraInfo = genExtraInfo();
        if (zegoLiveRoom != null) {
            if (enableVideo) {
                zegoLiveRoom.enableCamera(true);
            }
            zegoLiveRoom.setZegoLivePublisherCallback(zegoLivePublisherCallback);
            if (audioBitrateBps > 0) {
                zegoLiveRoom.setAudioBitrate(audioBitrateBps);
            }
            if (scenario == 3 || scenario == 4 || connectMode == 5) {
                zegoLiveRoom.setLatencyMode(4);
            }
            params = new ZegoPublishStreamParams();
            params.channelIndex = 0;
            //设置推流的音频码率
            if (scenario == 3) {
                params.forceSynchronousNetworkTime = 1;
                // This channel-0 call runs after the general audio bitrate call, so scenario 3
                // always publishes at 48000 and scenario 4 at 16000, whatever audioBitrateBps is.
                zegoLiveRoom.setAudioBitrate(48000, params.channelIndex);
            }
            else if (scenario == 4) {
                zegoLiveRoom.setAudioBitrate(16000, params.channelIndex);
            }
            // Encoder channel count, sample rate and hardware flag must be applied before
            // startPublishingWithParams.
            setPublishConfig();
            params.streamID = userId;
            params.streamTitle = userId;
            params.roomID = roomId;
            params.extraInfo = extraInfo;
            params.publishFlag = 0;
            return zegoLiveRoom.startPublishingWithParams(params);
        } else {
            // With no room instance this reports true without publishing.
            return true;
        }
    }


    /**
     * 获取推流时附加的extrainfo，包含自己的id、slotIndex、isVideo信息
     */
    private String genExtraInfo() {
        return genExtraInfo(userId, slotIndex, enableVideo);
    }

    /**
     * If building the JSON throws, an empty string is returned and publishing goes on with it.
     */
    private String genExtraInfo(String id, int slotIndex, boolean enableVideo) {
        String str = "";
        try {
            JSONExtObject jsonObj = new JSONExtObject();
            jsonObj.put("id", id);
            jsonObj.put("slotIndex", slotIndex);
            jsonObj.put("isVideo", enableVideo);
            str = jsonObj.toString();
            AMSLog.tracker(TAG, "peer", "genExtraInfo_ZegoPlusPeer", "extraInfo=" + str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }


    private void setVideoEncodeConfig(int index) {
        AMSLog.tracker(TAG, "peer", "setVideoEncodeConfig_ZegoPlusPeer", "channelIndex:" + index + " vkbps:" + streamVideoBitrateBps / 1000 + " width:" + streamWidth + " height:" + streamHeight + " fps:" + videoFrameRate);
        ZegoAvConfig videoConfig = new ZegoAvConfig(2);
        videoConfig.setVideoBitrate(streamVideoBitrateBps);
        videoConfig.setVideoEncodeResolution(streamWidth, streamHeight);
        videoConfig.setVideoFPS(videoFrameRate);
        zegoLiveRoom.setAVConfig(videoConfig, index);
        if (index == 0) {
            // The traffic-control bitrate floor is a percentage of the stream bitrate, computed in
            // int. For example, 1,500,000 * 60 / 100 = 900,000 bps.
            zegoLiveRoom.setMinVideoBitrateForTrafficControl(streamVideoBitrateBps * bitrateMinPercent / 100, 1);
            //设置主播降帧的最低fps为8
            if (connectMode == 5) {
                // The frame-rate floor of 8 applies only to channel 0 in connect mode 5.
                zegoLiveRoom.setMinVideoFpsForTrafficControl(8, 0);
            }
        }
    }


    /**
     * 重置单流主播的混流配置
     */
    private void resetSingleStreamerMcu(String auxStreamerId) {
        // With transcodeMode 1 the single-stream mix config is never built or sent.
        if (streamerStreamEngineParameter.transcodeMode == 1) {
            return;
        }
        AMSLog.tracker(TAG, "peer", "resetSingleStreamerMcu_ZegoPlusPeer", "auxStreamerId:" + auxStreamerId + " enableVideoPartMixStream:" + enableVideoPartMixStream + " mixerIsEmpty:" + (zegoStreamMixer == null));
        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        zegoMixStreamConfig.outputFps = videoFrameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        // The config object is reused across calls, so the background must be cleared here.
        // Otherwise an image chosen for an earlier slot would carry over.
        zegoMixStreamConfig.outputBackgroundImage = "";
        zegoMixStreamConfig.outputHeight = mixHeight;
        zegoMixStreamConfig.outputWidth = mixWidth;
        zegoMixStreamConfig.singleStreamPassThrough = true;
        zegoMixStreamConfig.withSoundLevel = (scenario == 5);
        // The layout rectangles are scaled from a 352x640 base to the mix canvas. For example,
        // mixWidth 704 gives a horizontal ratio of 2.0.
        float gridHorizontalRatio = mixWidth / 352.0f;
        float gridVerticalRatio = mixHeight / 640.0f;
        // Slots 900–908 (nine) and 600–605 (six) scale from a 544-wide base, and slots 1200–1211
        // (twelve) from a 720-wide base. Any other scenario-5 slot keeps the 352x640 ratios.
        if (scenario == 5 && (slotIndex >= 900 && slotIndex <= 908
                || (slotIndex >= 600 && slotIndex <= 605))) {
            gridHorizontalRatio = mixWidth / 544.0f;
            gridVerticalRatio = mixHeight / StreamWindowManager.getMcuGridHeight(enableVideoPartMixStream);
        } else if (scenario == 5 && slotIndex >= 1200 && slotIndex <= 1211) {
            gridHorizontalRatio = mixWidth / 720.0f;
            gridVerticalRatio = mixHeight / StreamWindowManager.getMcuGrid12Height(enableVideoPartMixStream);
        }
        JSONExtObject jsonObject = new JSONExtObject();
        JSONArray inputArray = new JSONArray();
        ArrayList<ZegoMixStreamInfo> inputStreamList = new ArrayList<ZegoMixStreamInfo>();
        jsonObject.put("channels", zegoMixStreamConfig.channels);
        jsonObject.put("outputBitrate", zegoMixStreamConfig.outputBitrate);
        jsonObject.put("outputFps", zegoMixStreamConfig.outputFps);
        jsonObject.put("outputAudioBitrate", zegoMixStreamConfig.outputAudioBitrate);
        jsonObject.put("outputBackgroundImage", zegoMixStreamConfig.outputBackgroundImage);
        jsonObject.put("outputHeight", zegoMixStreamConfig.outputHeight);
        jsonObject.put("outputWidth", zegoMixStreamConfig.outputWidth);
        jsonObject.put("pushURL", pushURL);
        jsonObject.put("cncPushURL", cncPushURL);
        jsonObject.put("withSoundLevel", zegoMixStreamConfig.withSoundLevel);
        jsonObject.put("enableVideoPartMixStream", enableVideoPartMixStream);
        jsonObject.put("forceRtn", forceRtn);
        jsonObject.put("keyframeInterval", keyframeInterval);
        //setInputList
        ZegoMixStreamInfo info = new ZegoMixStreamInfo();
        // The own input is identified by roomId, and that same value is what the SEI uid and
        // logged userId carry.
        info.streamID = roomId;
        info.contentControl = 0;
        if (scenario == 5) {
            StreamWindowManager.CRect windowRect = StreamWindowManager.getStreamRectByIndex(slotIndex, enableVideoPartMixStream);
            info.left = (int) (windowRect.left * gridHorizontalRatio);
            info.top = (int) (windowRect.top * gridVerticalRatio);
            // Right and bottom are scaled from left+width and then truncated, so the pixel width
            // can differ by one from width*ratio. For example, left 10, width 100 and ratio 1.5
            // give 15..165.
            info.right = (int) ((windowRect.left + windowRect.width) * gridHorizontalRatio);
            info.bottom = (int) ((windowRect.top + windowRect.height) * gridVerticalRatio);
        } else {
            info.left = 0;
            info.right = mixWidth;
            info.top = 0;
            info.bottom = mixHeight;
        }
        // The sound-level ID reuses slotIndex, which ties level reports to the slot.
        info.soundLevelID = slotIndex;
        inputStreamList.add(info);

        // The auxiliary stream is added after the own stream and spans the full canvas. It is not
        // recorded in the logged input array or the SEI slot list.
        if (!TextUtils.isEmpty(auxStreamerId)) {
            ZegoMixStreamInfo assistInfo = new ZegoMixStreamInfo();
            assistInfo.streamID = auxStreamerId;
            assistInfo.contentControl = 0;
            assistInfo.left = 0;
            assistInfo.right = mixWidth;
            assistInfo.top = 0;
            assistInfo.bottom = mixHeight;
            inputStreamList.add(assistInfo);
        }
        JSONExtObject jsonInfo = new JSONExtObject();
        jsonInfo.put("userId", info.streamID);
        jsonInfo.put("slotIndex", slotIndex);
        jsonInfo.put("isVideo", enableVideo);
        jsonInfo.put("left", info.left);
        jsonInfo.put("top", info.top);
        jsonInfo.put("width", info.right - info.left);
        jsonInfo.put("height", info.bottom - info.top);
        inputArray.put(jsonInfo);
        //创建混流userData
        JSONExtObject seiJson = new JSONExtObject();
        JSONArray dimensionArray = new JSONArray();
        dimensionArray.put(mixWidth);
        dimensionArray.put(mixHeight);
        seiJson.put("dimension", dimensionArray);
        // Defaults to scenario 1 in the SEI, and is overwritten only for scenario 5.
        seiJson.put("scenario", 1);
        if (scenario == 5) {
            seiJson.put("scenario", 5);
            JSONArray marginArray = new JSONArray();
            try {
                if (slotIndex >= 900 && slotIndex <= 908
                        || (slotIndex >= 600 && slotIndex <= 605)) {
                    // Rounds the ratio to three decimals. For example, 0.12345 becomes 123, which
                    // becomes 0.123. For slots outside both ranges the margin array stays empty.
                    marginArray.put(Math.round(StreamWindowManager.MCU_GRID_TOP_RATIO * 1000.0f) / 1000.0);
                } else if (slotIndex >= 1200 && slotIndex <= 1211) {
                    marginArray.put(Math.round(StreamWindowManager.MCU_GRID_12_TOP_RATIO * 1000.0f) / 1000.0);
                }
                seiJson.put("margin", marginArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONExtObject scopeJson = new JSONExtObject();
            scopeJson.put("left", 0);
            if (slotIndex >= 900 && slotIndex <= 908
                    || (slotIndex >= 600 && slotIndex <= 605)) {
                scopeJson.put("width", mixWidth);
                scopeJson.put("height", mixWidth);
                // With partial video mixing the scope starts at the top of the canvas. Otherwise
                // the grid's top offset is scaled like the rectangles.
                scopeJson.put("top", enableVideoPartMixStream ? 0 : (int) (StreamWindowManager.MCU_GRID_TOP * gridVerticalRatio));
            } else if (slotIndex >= 1200 && slotIndex <= 1211) {
                scopeJson.put("width", mixWidth);
                // Integer division runs first. For example, 720 gives 180*3 = 540, and 722 also
                // gives 540.
                scopeJson.put("height", (mixWidth / 4 * 3));
                scopeJson.put("top", enableVideoPartMixStream ? 0 : (int) (StreamWindowManager.MCU_GRID_12_TOP * gridVerticalRatio));
            }
            seiJson.put("streamScope", scopeJson);
            // Only the first slot of each range gets a background image, and the logged JSON above
            // still shows the empty value.
            if (slotIndex == 900) {
                zegoMixStreamConfig.outputBackgroundImage = enableVideoPartMixStream ? "preset-id://YOUR_APP_ID_live_GRID_9_544.png" : "preset-id://YOUR_APP_ID_live_GRID_9_544_BACKGROUND_IMAGE_URL_v2.png";
            } else if (slotIndex == 600) {
                zegoMixStreamConfig.outputBackgroundImage = enableVideoPartMixStream ? "preset-id://YOUR_APP_ID_live_GRID_6_544.png" : "preset-id://YOUR_APP_ID_live_GRID_6_544_BACKGROUND_IMAGE_URL_v2.png";
            } else if (slotIndex == 1200) {
                zegoMixStreamConfig.outputBackgroundImage = enableVideoPartMixStream ? "preset-id://YOUR_APP_ID_live_GRID_12_720.png" : "preset-id://YOUR_APP_ID_live_GRID_12_720_BACKGROUND_IMAGE_URL_v2.png";
            }
        } else {
            // Outside scenario 5 the stream scope is all zeros.
            JSONExtObject scopeJson = new JSONExtObject();
            scopeJson.put("top", 0);
            scopeJson.put("left", 0);
            scopeJson.put("width", 0);
            scopeJson.put("height", 0);
            seiJson.put("streamScope", scopeJson);
        }
        JSONArray slotJsonList = new JSONArray();
        slotJsonList.put(genSingleStreamerSlotInfo(info));
        seiJson.put("slotList", slotJsonList);
        // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
        byte[] bysListUserData = seiJson.toString().getBytes();
        ByteBuffer bb1 = ByteBuffer.allocateDirect(bysListUserData.length);
        // flip() moves the limit to the byte count and the position back to 0. That makes
        // lenOfUserData equal to the SEI length and lets the mixer read from the start.
        bb1.put(bysListUserData).flip();
        zegoMixStreamConfig.userData = bb1;
        zegoMixStreamConfig.lenOfUserData = bb1.limit();
        AMSLog.tracker(TAG, "peer", "resetSingleStreamerMcu_userData_ZegoPlusPeer", "data:" + seiJson + " length:" + bysListUserData.length);
        jsonObject.put("input", inputArray);
        AMSLog.tracker(TAG, "peer", "resetSingleStreamerMcu_ZegoPlusPeer", "info=" + jsonObject.toString());
        ZegoMixStreamInfo[] inputList = new ZegoMixStreamInfo[inputStreamList.size()];
        zegoMixStreamConfig.inputStreamList = inputStreamList.toArray(inputList);
        //setOutputList
        ArrayList<ZegoMixStreamOutput> outputList = new ArrayList<ZegoMixStreamOutput>();
        // The RTN output goes first, targeting mixedStreamId, and only when RTN is on or forced.
        if (streamerStreamEngineParameter.rtn || forceRtn) {
            ZegoMixStreamOutput output = new ZegoMixStreamOutput();
            output.isUrl = false;
            output.target = mixedStreamId;
            outputList.add(output);
        }
        String mixStreamId;
        if (rtnPublishInfoList != null) {
            for (int i = 0; i < rtnPublishInfoList.size(); i++) {
                // Null entries are logged and skipped, so they add no output.
                if (rtnPublishInfoList.get(i) != null) {
                    RtnPublishInfo rtnPublish = rtnPublishInfoList.get(i);
                    ZegoMixStreamOutput outputL3 = new ZegoMixStreamOutput();
                    outputL3.isUrl = false;
                    // A non-empty zgPRI is appended as a query parameter. For example, "m1" with
                    // "p" becomes "m1?zgPRI=p".
                    mixStreamId = TextUtils.isEmpty(rtnPublish.zgPRI) ? rtnPublish.mixStreamId : (rtnPublish.mixStreamId + "?zgPRI=" + rtnPublish.zgPRI);
                    outputL3.target = mixStreamId;
                    outputList.add(outputL3);
                    AMSLog.tracker(TAG, "peer", "resetSingleStreamerMcu_ZegoPlusPeer", "outputL3Target=" + mixStreamId);
                } else {
                    AMSLog.tracker(TAG, "peer", "resetSingleStreamerMcu_ZegoPlusPeer", "rtnPublishInfoList.get(" + i + ")=null");
                }
            }
        }
        // The push URL output is always added, while the CNC URL is added only when non-empty.
        ZegoMixStreamOutput outputPush = new ZegoMixStreamOutput();
        outputPush.isUrl = true;
        outputPush.target = pushURL;
        outputList.add(outputPush);
        if (!TextUtils.isEmpty(cncPushURL)) {
            outputPush = new ZegoMixStreamOutput();
            outputPush.isUrl = true;
            outputPush.target = cncPushURL;
            outputList.add(outputPush);
        }

        ZegoMixStreamOutput[] outputLst = new ZegoMixStreamOutput[outputList.size()];
        for (int k = 0; k < outputList.size(); k++) {
            outputLst[k] = outputList.get(k);
        }
        zegoMixStreamConfig.outputList = outputLst;
        // The input list always holds at least the own stream, so in effect this checks for a
        // mixer. The config is still updated even when it is not sent.
        if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0 && zegoStreamMixer != null) {
            int ret = zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
            AMSLog.tracker(TAG, "peer", "resetSingleStreamerMcu_ZegoPlusPeer", "mixStreamEx=" + ret + " mixedStreamId=" + mixedStreamId);
        }
    }

    /**
     * Slot layout is [top, left, width, height, videoFlag, slotIndex], with top before left.
     * Readers of the SEI depend on this order.
     */
    private JSONExtObject genSingleStreamerSlotInfo(ZegoMixStreamInfo zegoMixStreamInfo) {
        JSONExtObject seiObject = new JSONExtObject();
        seiObject.put("uid", zegoMixStreamInfo.streamID);
        JSONArray slotArray = new JSONArray();
        slotArray.put(zegoMixStreamInfo.top);
        slotArray.put(zegoMixStreamInfo.left);
        slotArray.put(zegoMixStreamInfo.right - zegoMixStreamInfo.left);
        slotArray.put(zegoMixStreamInfo.bottom - zegoMixStreamInfo.top);
        slotArray.put(enableVideo ? 1 : 0);
        slotArray.put(slotIndex);
        seiObject.put("slot", slotArray);
        return seiObject;
    }

    /**
     * Same layout as the single-streamer slot, but the video flag is fixed at 1 and the slot at
     * 2000.
     */
    private JSONExtObject genGameStreamerSlotInfo(ZegoMixStreamInfo zegoMixStreamInfo) {
        JSONExtObject seiObject = new JSONExtObject();
        seiObject.put("uid", zegoMixStreamInfo.streamID);
        JSONArray slotArray = new JSONArray();
        slotArray.put(zegoMixStreamInfo.top);
        slotArray.put(zegoMixStreamInfo.left);
        slotArray.put(zegoMixStreamInfo.right - zegoMixStreamInfo.left);
        slotArray.put(zegoMixStreamInfo.bottom - zegoMixStreamInfo.top);
        slotArray.put(1);
        slotArray.put(2000);
        seiObject.put("slot", slotArray);
        return seiObject;
    }

}
