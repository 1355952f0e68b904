package com.jalbetec.peer.zego;

import android.text.TextUtils;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.RtnPublishInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.utils.JSONExtObject;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamConfig;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamInfo;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamOutput;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ZegoPlusPeer extends AbstractZegoPeer implements BasePeerInterface {
    private String TAG = "ZegoPlusPeer";
    private ZegoMixStreamConfig zegoMixStreamConfig = new ZegoMixStreamConfig();
    private int scenario;
    private int slotIndex;
    private boolean enableVideoPartMixStream;
    private String mixedStreamId;
    private String pushURL;
    private String cncPushURL;
    private int mixVideoBitrateBps;
    private int videoFrameRate;
    private int audioBitrateBps;
    private int mixWidth;
    private int mixHeight;
    private int keyframeInterval;
    private ArrayList<RtnPublishInfo> rtnPublishInfoList;
    private List<StreamerInfo> streamerInfoList = new ArrayList<>();
    private boolean forceRtn = false;

    /**
     * Builds the mix-stream configuration: the layout of each input stream,
     * the background and output settings, the user data payload, and the list
     * of output targets.
     */
    private void configMixStream() {
        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        zegoMixStreamConfig.outputFps = videoFrameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        // Reset on every call because the config object is reused; otherwise a grid or split
        // background from an earlier layout would linger.
        zegoMixStreamConfig.outputBackgroundImage = "";
        zegoMixStreamConfig.withSoundLevel = streamerInfoList.size() > 1 || scenario == 5;
        int dividerW = 352;
        int dividerH = 640;
        // Local copies shadow the fields, so the split-connect override below changes only this
        // build and leaves the configured size for the next call.
        int mixWidth = this.mixWidth;
        int mixHeight = this.mixHeight;
        int mixVideoBitrate = mixVideoBitrateBps;
        // Layout rects come from a 352x640 reference canvas and are scaled to the output, e.g. a
        // 720-wide mix gives ratioW = 720/352 ≈ 2.045.
        float ratioW = mixWidth / (float) dividerW;
        float ratioH = mixHeight / (float) dividerH;
        // scenario 5: MCU grid layouts
        if (scenario == 5) {
            // The grid choice follows this peer's own slotIndex, not each streamer's, and swaps in
            // a 544- or 720-wide reference with the grid height from StreamWindowManager.
            if (slotIndex >= 900 && slotIndex <= 908 || (slotIndex >= 600 && slotIndex <= 605)) {
                dividerW = 544;
                ratioW = mixWidth / (float) dividerW;
                float mcuGridHeight = StreamWindowManager.getMcuGridHeight(enableVideoPartMixStream);
                ratioH = this.mixHeight / mcuGridHeight;
            } else if (slotIndex >= 1200 && slotIndex <= 1211) {
                dividerW = 720;
                ratioW = mixWidth / (float) dividerW;
                float mcuGridHeight = StreamWindowManager.getMcuGrid12Height(enableVideoPartMixStream);
                ratioH = this.mixHeight / mcuGridHeight;
            }
        }
        JSONExtObject configObj = new JSONExtObject();
        JSONArray inputs = new JSONArray();
        ArrayList<ZegoMixStreamInfo> mixStreamInfoList = new ArrayList<>();
        JSONExtObject UD_JSONObj = new JSONExtObject();
        JSONArray slot = new JSONArray();
        ZegoMixStreamInfo audiencePusherInfo = new ZegoMixStreamInfo();
        // In scenario 1 the room's own stream goes in first and covers the whole canvas, with its
        // sound level tagged by this peer's slotIndex.
        if (scenario == 1) {
            audiencePusherInfo.streamID = roomId;
            audiencePusherInfo.contentControl = 0;
            audiencePusherInfo.left = 0;
            audiencePusherInfo.right = mixWidth;
            audiencePusherInfo.top = 0;
            audiencePusherInfo.bottom = mixHeight;
            audiencePusherInfo.soundLevelID = slotIndex;
            mixStreamInfoList.add(audiencePusherInfo);
        }
        boolean isSplitConnect = false;
        int splitHeight = 0;
        boolean isSoleLayoutSlot = false;
        for (StreamerInfo streamerInfo : streamerInfoList) {
            String streamId = streamerInfo.userId;
            if (streamId.equals(roomId)) {
                // Slot -1 adds only slot metadata and keeps the full-canvas entry above, so the
                // room stream is never listed twice.
                if (streamerInfo.slotIndex == -1) {
                    slot.put(genSingleStreamerSlotInfo(audiencePusherInfo));
                    continue;
                } else if (streamerInfo.slotIndex == 10) {
                    // Slot 10 drops the full-canvas entry so the room stream is re-added below at
                    // its split position; the break right after remove avoids a
                    // ConcurrentModificationException.
                    for (ZegoMixStreamInfo zegoMixStreamInfo : mixStreamInfoList) {
                        if (zegoMixStreamInfo.streamID.endsWith(roomId)) {
                            mixStreamInfoList.remove(zegoMixStreamInfo);
                            break;
                        }
                    }
                    zegoMixStreamConfig.outputBackgroundImage = enableVideoPartMixStream ? "preset-id://APP_ID_live_split_screen_connect_bg_v2.png" : "preset-id://APP_ID_20200814_1.png";
                } else if (streamerInfo.slotIndex == 900) {
                    final String URL_GRID_9_GENERAL = enableVideoPartMixStream ? "preset-id://APP_ID_live_GRID_9_544.png" : "preset-id://APP_ID_live_GRID_9_544_BACKGROUND_IMAGE_URL_v2.png";
                    zegoMixStreamConfig.outputBackgroundImage = URL_GRID_9_GENERAL;
                } else if (streamerInfo.slotIndex == 600) {
                    final String URL_GRID_6_GENERAL = enableVideoPartMixStream ? "preset-id://APP_ID_live_GRID_6_544.png" : "preset-id://APP_ID_live_GRID_6_544_BACKGROUND_IMAGE_URL_v2.png";
                    zegoMixStreamConfig.outputBackgroundImage = URL_GRID_6_GENERAL;
                } else if (streamerInfo.slotIndex == 1200) {
                    final String URL_GRID_12_GENERAL = enableVideoPartMixStream ? "preset-id://APP_ID_live_GRID_12_720.png" : "preset-id://APP_ID_live_GRID_12_720_BACKGROUND_IMAGE_URL_v2.png";
                    zegoMixStreamConfig.outputBackgroundImage = URL_GRID_12_GENERAL;
                }
            }
            ZegoMixStreamInfo tempMixStreamInfo = new ZegoMixStreamInfo();
            tempMixStreamInfo.streamID = streamerInfo.userId;
            tempMixStreamInfo.contentControl = 0;
            // Both flags are overwritten per streamer, so after the loop they describe the last
            // streamer in the list only.
            isSplitConnect = streamerInfo.slotIndex == 11 || streamerInfo.slotIndex == 10;
            isSoleLayoutSlot = streamerInfo.slotIndex == 0 || streamerInfo.slotIndex == 1;
            // Once hit, the 720x1280 canvas, the ratios and the 1,700,000 bitrate stay in force
            // for every later streamer in the loop.
            if (enableVideoPartMixStream && isSplitConnect) {
                mixWidth = dividerW = 720;
                ratioW = dividerW / (float) 352;
                mixHeight = 1280;
                ratioH = mixHeight / (float) 640;
                mixVideoBitrate = 1700000;
            }
            if (streamerInfo.isVideo) {
                StreamWindowManager.CRect crect = StreamWindowManager.getStreamRectByIndex(streamerInfo.slotIndex, enableVideoPartMixStream);
                tempMixStreamInfo.left = (int) (ratioW * crect.left);
                tempMixStreamInfo.top = (int) (ratioH * crect.top);
                tempMixStreamInfo.right = (int) (ratioW * (crect.left + crect.width));
                // Here the bottom comes from the width rather than the rect: 720 /
                // 1.3913043478260869 = 517.5, truncated to 517.
                tempMixStreamInfo.bottom = (int) ((enableVideoPartMixStream && isSplitConnect) ? (mixWidth / 1.3913043478260869f):(ratioH * (crect.top + crect.height)));
                if (isSplitConnect) {
                    // Reused as the output height when the split layout with part mixing applies.
                    splitHeight = tempMixStreamInfo.bottom - tempMixStreamInfo.top;
                }
            } else {
                // Audio-only streamers still need an input entry; they get a 1x1 rect at the
                // origin.
                tempMixStreamInfo.left = 0;
                tempMixStreamInfo.top = 0;
                tempMixStreamInfo.right = 1;
                tempMixStreamInfo.bottom = 1;
            }
            // Sound levels are reported per slotIndex so they can be matched back to layout slots.
            tempMixStreamInfo.soundLevelID = streamerInfo.slotIndex;
            mixStreamInfoList.add(tempMixStreamInfo);
            JSONExtObject input = new JSONExtObject();
            input.put("userId", tempMixStreamInfo.streamID);
            input.put("left", tempMixStreamInfo.left);
            input.put("top", tempMixStreamInfo.top);
            input.put("width", tempMixStreamInfo.right - tempMixStreamInfo.left);
            input.put("height", tempMixStreamInfo.bottom - tempMixStreamInfo.top);
            input.put("isVideo", streamerInfo.isVideo);
            input.put("slotIndex", streamerInfo.slotIndex);
            inputs.put(input);
            JSONExtObject linkData = new JSONExtObject();
            linkData.put("uid", tempMixStreamInfo.streamID);
            JSONArray slotScope = new JSONArray();
            // Array order is top, left, width, height, isVideo, slotIndex, unlike the keyed input
            // object above.
            slotScope.put(tempMixStreamInfo.top);
            slotScope.put(tempMixStreamInfo.left);
            slotScope.put(tempMixStreamInfo.right - tempMixStreamInfo.left);
            slotScope.put(tempMixStreamInfo.bottom - tempMixStreamInfo.top);
            slotScope.put(streamerInfo.isVideo ? 1 : 0);
            slotScope.put(streamerInfo.slotIndex);
            linkData.put("slot", slotScope);
            slot.put(linkData);
        }
        // In the split layout the output is cut to the split height, e.g. 720x517 instead of
        // 720x1280.
        int zegoMixStreamConfigOutputHeight = (enableVideoPartMixStream && isSplitConnect) ? splitHeight : mixHeight;
        int zegoMixStreamConfigOutputWidth = mixWidth;
        // Split layout sends 60% of its bitrate: 1,700,000 becomes 1,020,000.
        int mixVideoBitrateBps = (enableVideoPartMixStream && isSplitConnect) ? ((int) (mixVideoBitrate * 0.6f)) : mixVideoBitrate;
        zegoMixStreamConfig.outputHeight = zegoMixStreamConfigOutputHeight;
        zegoMixStreamConfig.outputWidth = zegoMixStreamConfigOutputWidth;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        configObj.put("channels", zegoMixStreamConfig.channels);
        configObj.put("outputBitrate", zegoMixStreamConfig.outputBitrate);
        configObj.put("outputFps", zegoMixStreamConfig.outputFps);
        configObj.put("outputAudioBitrate", zegoMixStreamConfig.outputAudioBitrate);
        configObj.put("outputBackgroundImage", zegoMixStreamConfig.outputBackgroundImage);
        configObj.put("outputHeight", zegoMixStreamConfig.outputHeight);
        configObj.put("outputWidth", zegoMixStreamConfig.outputWidth);
        configObj.put("pushURL", pushURL);
        configObj.put("cncPushURL", cncPushURL);
        configObj.put("withSoundLevel", zegoMixStreamConfig.withSoundLevel);
        configObj.put("enableVideoPartMixStream", enableVideoPartMixStream);
        configObj.put("isSplitConnect", isSplitConnect);
        configObj.put("forceRtn", forceRtn);
        configObj.put("keyframeInterval", keyframeInterval);
        JSONArray dimensions = new JSONArray();
        dimensions.put(zegoMixStreamConfig.outputWidth);
        dimensions.put(zegoMixStreamConfig.outputHeight);
        UD_JSONObj.put("dimension", dimensions);
        // Scenario 1 is reported to viewers as 4 for split connect, 3 when the last streamer sits
        // in slot 0 or 1, otherwise 1.
        if (scenario == 1) {
            if (isSplitConnect) {
                UD_JSONObj.put("scenario", 4);
            } else if (isSoleLayoutSlot) {
                UD_JSONObj.put("scenario", 3);
            } else {
                UD_JSONObj.put("scenario", 1);
            }
        } else if (scenario == 5) {
            UD_JSONObj.put("scenario", 5);
        }
        // slotList is left out entirely when there are no streamers.
        if (slot.length() > 0) {
            UD_JSONObj.put("slotList", slot);
        }
        JSONExtObject streamScope = new JSONExtObject();
        if (scenario == 5) {
            JSONArray margin = new JSONArray();
            try {
                if (slotIndex >= 900 && slotIndex <= 908 || (slotIndex >= 600 && slotIndex <= 605)) {
                    // Rounded to three decimals; outside both grid ranges the margin array stays
                    // empty.
                    margin.put(Math.round(StreamWindowManager.MCU_GRID_TOP_RATIO * 1000) / 1000.0);
                } else if (slotIndex >= 1200 && slotIndex <= 1211) {
                    margin.put(Math.round(StreamWindowManager.MCU_GRID_12_TOP_RATIO * 1000) / 1000.0);
                }
                UD_JSONObj.put("margin", margin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            streamScope.put("left", 0);
            if (slotIndex >= 900 && slotIndex <= 908 || (slotIndex >= 600 && slotIndex <= 605)) {
                streamScope.put("width", mixWidth);
                // The 9- and 6-grids occupy a square as wide as the output.
                streamScope.put("height", mixWidth);
                streamScope.put("top", enableVideoPartMixStream ? 0 : (int) (StreamWindowManager.MCU_GRID_TOP * ratioH));
            } else if (slotIndex >= 1200 && slotIndex <= 1211) {
                streamScope.put("width", mixWidth);
                // The 12-grid is 4:3 using integer division, e.g. 720 / 4 * 3 = 540.
                streamScope.put("height", mixWidth / 4 * 3);
                streamScope.put("top", enableVideoPartMixStream ? 0 : (int) (StreamWindowManager.MCU_GRID_12_TOP * ratioH));
            }
        } else if (scenario == 1 && enableVideoPartMixStream && isSplitConnect) {
            streamScope.put("top", 0);
            streamScope.put("left", 0);
            streamScope.put("width", zegoMixStreamConfig.outputWidth);
            streamScope.put("height", zegoMixStreamConfig.outputHeight);


            JSONArray margin = new JSONArray();
            // Math.round(148.4375F) is 148, so the margin is 0.148.
            double transparentHeight = Math.round(148.4375F) / 1000.0;
            try {
                margin.put(transparentHeight);
                UD_JSONObj.put("margin", margin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Other layouts send an all-zero scope.
            streamScope.put("top", 0);
            streamScope.put("left", 0);
            streamScope.put("width", 0);
            streamScope.put("height", 0);
        }
        UD_JSONObj.put("streamScope", streamScope);
        // Encoded with the platform default charset, which is UTF-8 on Android.
        byte[] userData = UD_JSONObj.toString().getBytes();
        ByteBuffer byteBufferUserData = ByteBuffer.allocateDirect(userData.length);
        // flip sets position 0 and limit to the byte count, so lenOfUserData equals
        // userData.length.
        byteBufferUserData.put(userData).flip();
        zegoMixStreamConfig.userData = byteBufferUserData;
        zegoMixStreamConfig.lenOfUserData = byteBufferUserData.limit();
        AMSLog.tracker(TAG, "peer", "configMixStream_userData_ZegoPlusPeer", "data=" + UD_JSONObj + " length:" + userData.length);
        configObj.put("input", inputs);
        AMSLog.tracker(TAG, "peer", "configMixStream_ZegoPlusPeer", "info=" + configObj.toString());
        // Array order follows insertion: the scenario 1 full-canvas entry first, then streamers in
        // list order.
        zegoMixStreamConfig.inputStreamList = mixStreamInfoList.toArray(new ZegoMixStreamInfo[0]);
        ZegoMixStreamOutput zegoMixStreamOutput = new ZegoMixStreamOutput();
        zegoMixStreamOutput.isUrl = false;
        zegoMixStreamOutput.target = mixedStreamId;
        ArrayList<ZegoMixStreamOutput> zegoMixStreamOutputList = new ArrayList<>();
        // The mixed stream id is an output only under RTN, either from engine parameters or
        // forced.
        if (streamerStreamEngineParameter.rtn || forceRtn) {
            zegoMixStreamOutputList.add(zegoMixStreamOutput);
        }
        if (rtnPublishInfoList != null) {
            for (int i = 0; i < rtnPublishInfoList.size(); i++) {
                // Null entries are logged and skipped instead of producing an empty target.
                if (rtnPublishInfoList.get(i) != null) {
                    ZegoMixStreamOutput zegoMixStreamOutput1 = new ZegoMixStreamOutput();
                    zegoMixStreamOutput1.isUrl = false;
                    zegoMixStreamOutput1.target = rtnPublishInfoList.get(i).mixStreamId;
                    zegoMixStreamOutputList.add(zegoMixStreamOutput1);
                } else {
                    AMSLog.tracker(TAG, "peer", "configMixStream_ZegoPlusPeer", "rtnPublishInfoList.get(" + i + ")=null");
                }
            }
        }
        // The push URL output is added on every call, whatever its value.
        ZegoMixStreamOutput zegoMixStreamOutputPushURL = new ZegoMixStreamOutput();
        zegoMixStreamOutputPushURL.isUrl = true;
        zegoMixStreamOutputPushURL.target = pushURL;
        zegoMixStreamOutputList.add(zegoMixStreamOutputPushURL);

        // The CNC target is added only when non-empty.
        if (!TextUtils.isEmpty(cncPushURL)) {
            ZegoMixStreamOutput zegoMixStreamOutputCNCPushURL = new ZegoMixStreamOutput();
            zegoMixStreamOutputCNCPushURL.isUrl = true;
            zegoMixStreamOutputCNCPushURL.target = cncPushURL;
            zegoMixStreamOutputList.add(zegoMixStreamOutputCNCPushURL);
        }
        ZegoMixStreamOutput[] finalZegoMixStreamOutputList = new ZegoMixStreamOutput[zegoMixStreamOutputList.size()];
        for (int i = 0; i < zegoMixStreamOutputList.size(); i++) {
            finalZegoMixStreamOutputList[i] = zegoMixStreamOutputList.get(i);
        }
        zegoMixStreamConfig.outputList = finalZegoMixStreamOutputList;
    }
}
