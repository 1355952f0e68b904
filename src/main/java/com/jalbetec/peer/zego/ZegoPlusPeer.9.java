package com.jalbetec.peer.zego;
import android.text.TextUtils;
import android.util.Log;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.RtnPublishInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.utils.JSONExtObject;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamConfig;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamInfo;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamOutput;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ZegoPlusPeer extends AbstractZegoPeer implements BasePeerInterface {


    private String TAG = "ZegoPlusPeer";

    private int mixVideoBitrateBps;
    private int audioBitrateBps;

    private int mixWidth;
    private int mixHeight;

    private int videoFrameRate;

    private String mixedStreamId;

    private String pushURL;
    private String cncPushURL;

    private int keyframeInterval;

    /**
     * The order of this list sets the order of inputs and slot entries sent to the mixer.
     */
    private List<StreamerInfo> streamerInfoList = new ArrayList<>();

    private ZegoMixStreamConfig zegoMixStreamConfig = new ZegoMixStreamConfig();

    private boolean forceRtn = false;



    /**
     * A null list adds no rtn outputs. Null entries are skipped one by one.
     */
    private ArrayList<RtnPublishInfo> rtnPublishInfoList;

    /**
     * In kbps. It is multiplied by 1000 when passed to outputBitrate, which takes bps.
     */
    private int multiPkMixBitrateKbps = 1200;

    private boolean enableVideoPartMixStream;
    private boolean enableAudioMixStream;



    /**
     * Builds the mix for the one-to-one pk layout (scenario 2). Each streamer becomes a scaled
     * input rect and a slot entry. The slot list is JSON-encoded into the config's user data, and
     * the outputs are set. Values on zegoMixStreamConfig carry over between calls unless they are
     * reassigned here.
     */
    private void configPkMixStream() {

        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        zegoMixStreamConfig.outputFps = videoFrameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        zegoMixStreamConfig.outputBackgroundImage = "preset-id://YOUR_APP_ID_20200610_1.jpg";


        JSONExtObject jsonExtObject = new JSONExtObject();
        JSONArray inputArray = new JSONArray();


        int tempWidth = mixWidth;
        int tempHeight = mixHeight;
        int tempVideoBitrateBps = mixVideoBitrateBps;
        if(enableVideoPartMixStream){
            // In video-part mode, the chained assignment gives a 720 width. The next line then
            // sets the height to 1280, so the canvas is 720x1280 and the mix width and height are
            // ignored.
            tempWidth = tempHeight = 720;
            tempHeight = 1280;
            tempVideoBitrateBps = 1700000;
        }

        // Slot rects use a 352x640 layout and are scaled to the output size. With a 720 width, the
        // factor is about 2.045, so a left of 176 becomes 360. The int casts truncate.
        float widthFactor = tempWidth / 352f;
        float heightFactor = tempHeight / 640f;


        ArrayList<ZegoMixStreamInfo> inputLists = new ArrayList<>();


        JSONExtObject finalparam = new JSONExtObject();
        JSONArray slotList = new JSONArray();

        int endHeight = tempHeight;

        if(enableVideoPartMixStream){
            //余数丢弃
            endHeight = (int) (tempWidth / 1.3913044f);
        }

        for (StreamerInfo streamerInfo:streamerInfoList){

            ZegoMixStreamInfo zegoMixStreamInfo = new ZegoMixStreamInfo();

            zegoMixStreamInfo.streamID = streamerInfo.userId;
            zegoMixStreamInfo.contentControl = 0;

            StreamWindowManager.CRect rect = StreamWindowManager.getPkStreamRectByIndex(streamerInfo.slotIndex,enableVideoPartMixStream);

            zegoMixStreamInfo.left = (int) (rect.left * widthFactor);
            zegoMixStreamInfo.top = (int) (rect.top * heightFactor);
            zegoMixStreamInfo.right = (int) ((rect.left + rect.width) * widthFactor);
            // In video-part mode the slot's own height is ignored and every slot reaches down to
            // endHeight. So the output is cut at 517 rather than 1280.
            zegoMixStreamInfo.bottom =  enableVideoPartMixStream?endHeight:(int) ((rect.top + rect.height) * heightFactor);
            // A muted streamer stays in the mix at volume 0. Its video slot is kept.
            zegoMixStreamInfo.volume = streamerInfo.mute ? 0 : 100;

            inputLists.add(zegoMixStreamInfo);


            JSONExtObject jsonExtObject2 = new JSONExtObject();
            jsonExtObject2.put("streamID", zegoMixStreamInfo.streamID);
            jsonExtObject2.put("isVideo", streamerInfo.isVideo);
            jsonExtObject2.put("left", zegoMixStreamInfo.left);
            jsonExtObject2.put("top", zegoMixStreamInfo.top);
            jsonExtObject2.put("right", zegoMixStreamInfo.right);
            jsonExtObject2.put("bottom", zegoMixStreamInfo.bottom);
            jsonExtObject2.put("volume", zegoMixStreamInfo.volume);

            inputArray.put(jsonExtObject2);




            JSONExtObject slotItem = new JSONExtObject();
            slotItem.put("uid",zegoMixStreamInfo.streamID);


            // The slot tuple order is top, left, width, height, video flag, slot index. Top comes
            // before left, unlike the input JSON. Anything reading the user data depends on this
            // order.
            JSONArray slotArray = new JSONArray();
            slotArray.put(zegoMixStreamInfo.top);
            slotArray.put(zegoMixStreamInfo.left);
            slotArray.put( (zegoMixStreamInfo.right - zegoMixStreamInfo.left));
            slotArray.put( (zegoMixStreamInfo.bottom - zegoMixStreamInfo.top));
            slotArray.put(streamerInfo.isVideo?1:0);
            slotArray.put(streamerInfo.slotIndex);

            slotItem.put("slot",slotArray);

            slotList.put(slotItem);
        }

        zegoMixStreamConfig.outputHeight = enableVideoPartMixStream?endHeight:tempHeight;
        zegoMixStreamConfig.outputWidth = tempWidth;

        // The video-part bitrate is 60% of 1700000, which is 1020000 bps. This overwrites the
        // value set at the top of the method.
        zegoMixStreamConfig.outputBitrate = enableVideoPartMixStream?(int)(tempVideoBitrateBps*0.6f):tempVideoBitrateBps;

        jsonExtObject.put("channels",zegoMixStreamConfig.channels);
        jsonExtObject.put("outputBitrate",zegoMixStreamConfig.outputBitrate);
        jsonExtObject.put("outputFps",zegoMixStreamConfig.outputFps);
        jsonExtObject.put("outputAudioBitrate",zegoMixStreamConfig.outputAudioBitrate);
        jsonExtObject.put("outputBackgroundImage",zegoMixStreamConfig.outputBackgroundImage);
        jsonExtObject.put("outputHeight",zegoMixStreamConfig.outputHeight);
        jsonExtObject.put("outputWidth",zegoMixStreamConfig.outputWidth);

        jsonExtObject.put("pushURL",pushURL);
        jsonExtObject.put("cncPushURL",cncPushURL);
        jsonExtObject.put("enableVideoPartMixStream",enableVideoPartMixStream);
        jsonExtObject.put("forceRtn",forceRtn);
        jsonExtObject.put("keyframeInterval",keyframeInterval);


        JSONArray dimensonArray = new JSONArray();
        dimensonArray.put(zegoMixStreamConfig.outputWidth);
        dimensonArray.put(zegoMixStreamConfig.outputHeight);
        finalparam.put("dimension",dimensonArray);
        finalparam.put("scenario",2);

        // With no streamers, slotList, streamScope and margin are not added and userData is not
        // assigned. zegoMixStreamConfig is a reused field, so it keeps the user data from an
        // earlier call.
        if(slotList.length()>0){
            finalparam.put("slotList",slotList);

            if(enableVideoPartMixStream){

                JSONExtObject streamScope = new JSONExtObject();
                streamScope.put("top",0);
                streamScope.put("left",0);
                streamScope.put("width",  zegoMixStreamConfig.outputWidth);
                streamScope.put("height",  zegoMixStreamConfig.outputHeight);

                finalparam.put("streamScope",streamScope);

                JSONArray margin = new JSONArray();
                //四舍五入取值
                double marginValue = (double) (Math.round(148.4375f))/1000;

                try {
                    margin.put(marginValue);
                    finalparam.put("margin",margin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }



            // getBytes() uses the platform default charset, and its length in bytes can differ
            // from the string length.
            byte[] data = finalparam.toString().getBytes();

            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length);
            ((Buffer) byteBuffer.put(data)).flip();

            zegoMixStreamConfig.userData = byteBuffer;
            // The limit equals data.length here, so the declared length matches the bytes written.
            zegoMixStreamConfig.lenOfUserData = byteBuffer.limit();

            AMSLog.tracker(TAG, "peer", "configPkMixStream_userData_ZegoPlusPeer", "data=" + finalparam + " length:" + data.length);
        }

        jsonExtObject.put("input",inputArray);
        AMSLog.tracker(TAG, "peer", "configPkMixStream_ZegoPlusPeer", "info=" +jsonExtObject.toString());


        zegoMixStreamConfig.inputStreamList = inputLists.toArray(new ZegoMixStreamInfo[0]);

        ZegoMixStreamOutput output = new ZegoMixStreamOutput();
        output.isUrl = false;
        output.target = mixedStreamId;

        ArrayList<ZegoMixStreamOutput> outputs = new ArrayList<>();
        // The mixed-stream target is only published when the engine parameter has rtn set or
        // forceRtn is true.
        if(streamerStreamEngineParameter.rtn || forceRtn){
            outputs.add(output);
        }


        // A null entry is logged and skipped, so it adds no output and the list stays shorter than
        // rtnPublishInfoList.
        if(rtnPublishInfoList!=null){
            for (int i = 0; i < rtnPublishInfoList.size();i++) {
                if(rtnPublishInfoList.get(i)!=null){
                    ZegoMixStreamOutput rtnOutput = new ZegoMixStreamOutput();
                    rtnOutput.isUrl = false;
                    rtnOutput.target = rtnPublishInfoList.get(i).mixStreamId;
                    outputs.add(rtnOutput);
                }else{
                    AMSLog.tracker(TAG, "peer", "configPkMixStream_ZegoPlusPeer", "rtnPublishInfoList.get(" + i+")=null");
                }
            }
        }

        // pushURL is always added as a URL output, even when it is empty. cncPushURL is only added
        // when it is non-empty. The output order is: mixed stream, rtn targets, pushURL,
        // cncPushURL.
        ZegoMixStreamOutput cdnOutput = new ZegoMixStreamOutput();
        cdnOutput.isUrl = true;
        cdnOutput.target = pushURL;
        outputs.add(cdnOutput);

        if(!TextUtils.isEmpty(cncPushURL)){
            ZegoMixStreamOutput cdnOutput2 = new ZegoMixStreamOutput();
            cdnOutput2.isUrl = true;
            cdnOutput2.target = cncPushURL;
            outputs.add(cdnOutput2);

        }

        ZegoMixStreamOutput[] outputArgs = new ZegoMixStreamOutput[outputs.size()];
        for (int i = 0; i < outputs.size(); i++) {
            outputArgs[i] = outputs.get(i);
        }

        zegoMixStreamConfig.outputList = outputArgs;

    }

    /**
     * Builds the multi-streamer mix (scenario 6) on a fixed 720x640 canvas. The rects come from
     * getMultiPkMcuRectByIndex, which is given the streamer count, and are used without scaling.
     */
    private void configMultiPkMixStream() {


        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        zegoMixStreamConfig.outputFps = videoFrameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        zegoMixStreamConfig.outputBackgroundImage = "preset-id://YOUR_APP_ID_20200610_1.jpg";



        JSONExtObject jsonExtObject = new JSONExtObject();
        JSONArray inputArray = new JSONArray();


        ArrayList<ZegoMixStreamInfo> inputLists = new ArrayList<>();


        JSONExtObject finalparam = new JSONExtObject();
        JSONArray slotList = new JSONArray();

        int totalSize = streamerInfoList.size();


        for (StreamerInfo streamerInfo:streamerInfoList){

            ZegoMixStreamInfo zegoMixStreamInfo = new ZegoMixStreamInfo();

            zegoMixStreamInfo.streamID = streamerInfo.userId;
            zegoMixStreamInfo.contentControl = 0;

            StreamWindowManager.CRectFloat rect = StreamWindowManager.getMultiPkMcuRectByIndex(streamerInfo.slotIndex,totalSize);

            // The float rect is truncated, not rounded. A left of 239.9 becomes 239.
            zegoMixStreamInfo.left = (int) rect.left;
            zegoMixStreamInfo.top = (int) rect.top;
            zegoMixStreamInfo.right = (int) (rect.left + rect.width);
            zegoMixStreamInfo.bottom = (int) (rect.top + rect.height);

            Log.d(TAG, "bottom=" + (rect.top + rect.height)+" rect.height:"+rect.height+" rect.top:"+rect.top);

            zegoMixStreamInfo.volume = streamerInfo.mute ? 0 : 100;


            inputLists.add(zegoMixStreamInfo);


            JSONExtObject jsonExtObject2 = new JSONExtObject();
            jsonExtObject2.put("streamID", zegoMixStreamInfo.streamID);
            jsonExtObject2.put("isVideo", streamerInfo.isVideo);
            jsonExtObject2.put("left", zegoMixStreamInfo.left);
            jsonExtObject2.put("top", zegoMixStreamInfo.top);
            jsonExtObject2.put("right", zegoMixStreamInfo.right);
            jsonExtObject2.put("bottom", zegoMixStreamInfo.bottom);
            jsonExtObject2.put("volume", zegoMixStreamInfo.volume);

            inputArray.put(jsonExtObject2);




            JSONExtObject slotItem = new JSONExtObject();
            slotItem.put("uid",zegoMixStreamInfo.streamID);


            JSONArray slotArray = new JSONArray();
            slotArray.put(zegoMixStreamInfo.top);
            slotArray.put(zegoMixStreamInfo.left);
            slotArray.put( (zegoMixStreamInfo.right - zegoMixStreamInfo.left));
            slotArray.put( (zegoMixStreamInfo.bottom - zegoMixStreamInfo.top));
            slotArray.put(streamerInfo.isVideo?1:0);
            slotArray.put(streamerInfo.slotIndex);

            slotItem.put("slot",slotArray);

            slotList.put(slotItem);
        }

        // These fixed dimensions replace mixWidth and mixHeight for this layout.
        zegoMixStreamConfig.outputHeight = 640;
        zegoMixStreamConfig.outputWidth = 720;

        // With the default of 1200 kbps this gives 1200000 bps. It replaces the mixVideoBitrateBps
        // assigned above.
        zegoMixStreamConfig.outputBitrate = multiPkMixBitrateKbps*1000;


        jsonExtObject.put("channels",zegoMixStreamConfig.channels);
        jsonExtObject.put("outputBitrate",zegoMixStreamConfig.outputBitrate);
        jsonExtObject.put("outputFps",zegoMixStreamConfig.outputFps);
        jsonExtObject.put("outputAudioBitrate",zegoMixStreamConfig.outputAudioBitrate);
        jsonExtObject.put("outputBackgroundImage",zegoMixStreamConfig.outputBackgroundImage);
        jsonExtObject.put("outputHeight",zegoMixStreamConfig.outputHeight);
        jsonExtObject.put("outputWidth",zegoMixStreamConfig.outputWidth);

        jsonExtObject.put("pushURL",pushURL);
        jsonExtObject.put("cncPushURL",cncPushURL);
        jsonExtObject.put("enableVideoPartMixStream",enableVideoPartMixStream);
        jsonExtObject.put("forceRtn",forceRtn);
        jsonExtObject.put("keyframeInterval",keyframeInterval);


        JSONArray dimensonArray = new JSONArray();
        dimensonArray.put(zegoMixStreamConfig.outputWidth);
        dimensonArray.put(zegoMixStreamConfig.outputHeight);
        finalparam.put("dimension",dimensonArray);
        finalparam.put("scenario",6);

        if(slotList.length()>0){
            finalparam.put("slotList",slotList);

            if(enableVideoPartMixStream){

                JSONExtObject streamScope = new JSONExtObject();
                streamScope.put("top",0);
                streamScope.put("left",0);
                streamScope.put("width",  zegoMixStreamConfig.outputWidth);
                streamScope.put("height",  zegoMixStreamConfig.outputHeight);

                finalparam.put("streamScope",streamScope);

                JSONArray margin = new JSONArray();
                //四舍五入取值
                double marginValue = (double) (Math.round(148.4375f))/1000;

                try {
                    margin.put(marginValue);
                    finalparam.put("margin",margin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }



            byte[] data = finalparam.toString().getBytes();

            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length);
            ((Buffer) byteBuffer.put(data)).flip();

            zegoMixStreamConfig.userData = byteBuffer;
            zegoMixStreamConfig.lenOfUserData = byteBuffer.limit();

            AMSLog.tracker(TAG, "peer", "configMultiPkMixStream_userData_ZegoPlusPeer", "data=" + finalparam + " length:" + data.length);
        }

        jsonExtObject.put("input",inputArray);
        AMSLog.tracker(TAG, "peer", "configPkMixStream_ZegoPlusPeer", "info=" +jsonExtObject.toString());


        zegoMixStreamConfig.inputStreamList = inputLists.toArray(new ZegoMixStreamInfo[0]);

        ZegoMixStreamOutput output = new ZegoMixStreamOutput();
        output.isUrl = false;
        output.target = mixedStreamId;

        ArrayList<ZegoMixStreamOutput> outputs = new ArrayList<>();
        if(streamerStreamEngineParameter.rtn || forceRtn){
            outputs.add(output);
        }


        if(rtnPublishInfoList!=null){
            for (int i = 0; i < rtnPublishInfoList.size();i++) {
                if(rtnPublishInfoList.get(i)!=null){
                    ZegoMixStreamOutput rtnOutput = new ZegoMixStreamOutput();
                    rtnOutput.isUrl = false;
                    rtnOutput.target = rtnPublishInfoList.get(i).mixStreamId;
                    outputs.add(rtnOutput);
                }else{
                    AMSLog.tracker(TAG, "peer", "configPkMixStream_ZegoPlusPeer", "rtnPublishInfoList.get(" + i+")=null");
                }
            }
        }

        ZegoMixStreamOutput cdnOutput = new ZegoMixStreamOutput();
        cdnOutput.isUrl = true;
        cdnOutput.target = pushURL;
        outputs.add(cdnOutput);

        if(!TextUtils.isEmpty(cncPushURL)){
            ZegoMixStreamOutput cdnOutput2 = new ZegoMixStreamOutput();
            cdnOutput2.isUrl = true;
            cdnOutput2.target = cncPushURL;
            outputs.add(cdnOutput2);

        }

        ZegoMixStreamOutput[] outputArgs = new ZegoMixStreamOutput[outputs.size()];
        for (int i = 0; i < outputs.size(); i++) {
            outputArgs[i] = outputs.get(i);
        }

        zegoMixStreamConfig.outputList = outputArgs;
    }

    /**
     * Only a positive interval writes advancedConfig. A zero or negative value leaves any earlier
     * setting in place, because the config object is reused.
     */
    private void setMixStreamKeyframeInterval() {

        if(keyframeInterval > 0 ) {
            AMSLog.tracker(TAG, "peer", "setMixStreamKeyframeInterval_ZegoPlusPeer", "keyframeInterval:" + keyframeInterval);
            zegoMixStreamConfig.advancedConfig = "key_frame_interval=" + keyframeInterval;
        }
    }

    /**
     * Builds the private-call mix at mixWidth x mixHeight. Only video streamers get a real layout
     * rect, and only when audio mixing is off.
     */
    private void configPrivateCallMixStream() {

        zegoMixStreamConfig.channels = 1;
        zegoMixStreamConfig.outputBitrate = mixVideoBitrateBps;
        zegoMixStreamConfig.outputFps = videoFrameRate;
        zegoMixStreamConfig.outputAudioBitrate = audioBitrateBps;
        // When audio mixing is on, the background is null, so no background image is requested.
        zegoMixStreamConfig.outputBackgroundImage = !enableAudioMixStream? "preset-id://YOUR_APP_ID_live_private_call_bg_v2.jpg" :null;
        zegoMixStreamConfig.outputWidth = mixWidth;
        zegoMixStreamConfig.outputHeight = mixHeight;

        JSONExtObject jsonExtObject = new JSONExtObject();
        jsonExtObject.put("channels",zegoMixStreamConfig.channels);
        jsonExtObject.put("outputBitrate",zegoMixStreamConfig.outputBitrate);
        jsonExtObject.put("outputFps",zegoMixStreamConfig.outputFps);
        jsonExtObject.put("outputAudioBitrate",zegoMixStreamConfig.outputAudioBitrate);
        jsonExtObject.put("outputBackgroundImage",zegoMixStreamConfig.outputBackgroundImage);

        jsonExtObject.put("pushURL",pushURL);
        jsonExtObject.put("cncPushURL",cncPushURL);
        jsonExtObject.put("keyframeInterval",keyframeInterval);

        JSONExtObject finalparam = new JSONExtObject();
        JSONArray agoraSlotList = new JSONArray();

        ArrayList<ZegoMixStreamInfo> inputLists = new ArrayList<>();
        for (StreamerInfo streamerInfo:streamerInfoList){

            ZegoMixStreamInfo zegoMixStreamInfo = new ZegoMixStreamInfo();

            zegoMixStreamInfo.streamID = streamerInfo.userId;
            zegoMixStreamInfo.contentControl = 0;
            if(streamerInfo.isVideo && !enableAudioMixStream){
                //视频
                StreamWindowManager.CRect rect = StreamWindowManager.getPrivateCallStreamRectByIndex(streamerInfo.slotIndex);
                zegoMixStreamInfo.left = rect.left;
                zegoMixStreamInfo.top = rect.top;
                zegoMixStreamInfo.right = rect.left + (rect.width);
                zegoMixStreamInfo.bottom = rect.top + (rect.height);
            }else{
                zegoMixStreamInfo.left = 0;
                zegoMixStreamInfo.top = 0;
                zegoMixStreamInfo.right = 1;
                zegoMixStreamInfo.bottom = 1;
            }
            inputLists.add(zegoMixStreamInfo);

            JSONExtObject slotItem = new JSONExtObject();
            slotItem.put("uid",zegoMixStreamInfo.streamID);

            JSONArray slotArray = new JSONArray();
            slotArray.put(zegoMixStreamInfo.top);
            slotArray.put(zegoMixStreamInfo.left);
            int multiWidth = (zegoMixStreamInfo.right - zegoMixStreamInfo.left);
            int multiHeight = (zegoMixStreamInfo.bottom - zegoMixStreamInfo.top);

            slotArray.put(multiWidth);
            slotArray.put(multiHeight);
            slotArray.put(streamerInfo.isVideo?1:0);
            slotArray.put(streamerInfo.slotIndex);

            slotItem.put("slot",slotArray);

            agoraSlotList.put(slotItem);
        }

        JSONArray dimensonArray = new JSONArray();
        dimensonArray.put(zegoMixStreamConfig.outputWidth);
        dimensonArray.put(zegoMixStreamConfig.outputHeight);
        finalparam.put("dimension",dimensonArray);

        // Unlike the pk layouts, streamScope is always included here. It is only sent when there
        // is at least one slot.
        JSONExtObject streamScope = new JSONExtObject();
        streamScope.put("top",0);
        streamScope.put("left",0);
        streamScope.put("width",  zegoMixStreamConfig.outputWidth);
        streamScope.put("height",  zegoMixStreamConfig.outputHeight);

        finalparam.put("streamScope",streamScope);

        if(agoraSlotList.length()>0){
            finalparam.put("slotList",agoraSlotList);

            byte[] data = finalparam.toString().getBytes();

            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(data.length);
            ((Buffer) byteBuffer.put(data)).flip();

            zegoMixStreamConfig.userData = byteBuffer;
            zegoMixStreamConfig.lenOfUserData = byteBuffer.limit();
        }

        // "input" carries the slot payload here, not a per-input array as in the pk methods. It is
        // only used for the log line.
        jsonExtObject.put("input",finalparam);
        zegoMixStreamConfig.inputStreamList = inputLists.toArray(new ZegoMixStreamInfo[0]);

        ZegoMixStreamOutput output = new ZegoMixStreamOutput();
        output.isUrl = true;
        output.target = pushURL;
        // This single-output array is always replaced by the branch below. The cnc URL is appended
        // only when it is non-empty.
        zegoMixStreamConfig.outputList = new ZegoMixStreamOutput[]{output};

        if(!TextUtils.isEmpty(cncPushURL)){
            ZegoMixStreamOutput output2 = new ZegoMixStreamOutput();
            output2.isUrl = true;
            output2.target = cncPushURL;

            zegoMixStreamConfig.outputList = new ZegoMixStreamOutput[]{output,output2};

        }else{
            zegoMixStreamConfig.outputList = new ZegoMixStreamOutput[]{output};

        }
        AMSLog.tracker(TAG, "peer", "configPrivateCallMixStream_ZegoPlusPeer", "info:" + jsonExtObject);

    }
}
