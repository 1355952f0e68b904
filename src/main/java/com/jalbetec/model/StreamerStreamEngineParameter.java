/*
 * Collects the settings a streamer-side stream engine needs: timeouts, push and pull addresses,
 * engine type names, scenario and slot, audio and room modes, and nested VideoParameter,
 * AudioParameter and StreamTokenInfo objects. Callers fill the public fields directly.
 * printPushUrl and printCncPushUrl log the push addresses and return this, so they fit inside a
 * call chain. toJsonObject flattens a chosen subset, nested objects included, into one
 * JSONExtObject, and clone makes a shallow copy whose nested objects stay shared with the
 * original.
 */
package com.jalbetec.model;

import android.text.TextUtils;

import com.jalbetec.log.AMSLog;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.JSONExtObject;

import java.util.ArrayList;

public class StreamerStreamEngineParameter implements Cloneable {
    /**
     * Log tag for both print methods.
     */
    private static final String TAG = "StreamerParameter";
    // sek 到realPUblish的超时时间
    public int toSingleStreamerEngineTimeoutMs = 300000;

    // 主播引擎重连超时时间
    public int reconnectTimeoutSec = 60;
    // 用于打点，httpcode tcpLink
    public String location = "";

    //主路的上行视频参数
    public VideoParameter videoParameter = new VideoParameter();
    //混流上行视频参数
    public VideoParameter mixVideoParameter = new VideoParameter();

    //音频参数
    public AudioParameter audioParameter = new AudioParameter();

    // 直播推流地址
    public String pushUrl = "";
    // 直播推流地址（cnc)
    public String cncPushUrl = "";
    // 拉流地址
    public String pullUrl = "";
    //--- ZG sdk init时需要，不需要带，可以为空 realPublish用
    public String token = "";
    //--- 选择使用连麦模式的推流地址
    /*
     * —— 0 使用直播模式的推流地址，如果是 HD，使用 pushUrl
     * —— 1 使用直播模式的推流地址，如果是 HD，使用 pushUrl_hd
     * —— 2 使用连麦模式的推流地址 pushUrl_con
     */
    public int enableConnect = 0;
    //--- 连麦 TRTM 房间号
    public String mixedStreamId = "";
    //场景值
    public int scenario = 0;

    public boolean enableVideo = false;
    public boolean duckOtherSoundWhenVoip = false;

    // 连麦主播顺序
    public int slotIndex = -2;

    // 上行引擎类型
    public String singleStreamerEngineType = "zorro";
    // 连麦引擎类型
    public String connectEngineType = "unknown";
    /**
     * Starts as the text unknown like connectEngineType, while singleStreamerEngineType starts as
     * zorro; all three are written to JSON as plain strings.
     */
    public String pkEngineType = "unknown";

    //proto实验信息透传开启的话需要将httpcode的json原样传下来 兼容
    public String streamInfo = "";

    /**
     * Has no default, so it stays null unless set, unlike the neighbouring strings that start as
     * empty text.
     */
    public String zegoRoomPrefix;

    /**
     * opaque_option, countryCode and msConfig are not written by toJsonObject or printed by
     * toString.
     */
    public String opaque_option;  //接moive统一传参需求
    public String countryCode = ""; // 国家码

    public String msConfig; //接moive统一传参需求

    /**
     * Written by toJsonObject but not printed by toString.
     */
    public boolean useHdVideo;

    public boolean reusePushUrl = true; //重用推流地址

    /**
     * Starts as an empty list rather than null; clone shares this same list with the copy, so
     * adding a URL to one adds it to both.
     */
    public ArrayList<String> rtnPushUrlList = new ArrayList<>();

    public boolean enableToast = false; // 是否开启ToastAction

    public boolean requestAudioFocus = false;

    public boolean avoidLowBitrateWarn = false; //防止低码率下码率没降去报

    public boolean transcode = false; //转码或者模板透传开关的值

    public boolean forceVideoSei = false;

    public int streamerForceElectProto;

    public boolean videoEncPDTest;

    /**
     * Written by toJsonObject and toString; rtnPushUrlList appears in neither.
     */
    public boolean rtn;

    /***
     * 音频模式（房间模式房间内所有连麦）
     */
    public int audioMode = 1;

    /**
     * 音频编码包封装策略 return value： 0为默认(open transmission cc), 1 close transmission
     * cc(close encoder frame), 2 close transmission cc(open encoder frame),
     * 3 open transmission cc(close encoder frame)
     */
    public int audioMixSelect = -1;

    public boolean bluetoothRecordSupportsRoomMode;

    public int chatRoomSubMode = 0;

    /**
     * Logs pushUrl under the key pushUrl_ plus the given source, together with the AMS.HashCode
     * value of this object, so lines from the same instance can be matched. A non-empty URL goes
     * to the tracker under publish; a null or empty one goes to an info log marked urlIsEmpty.
     * Returns this, so a call such as param.printPushUrl("start").printCncPushUrl("start") works.
     */
    public StreamerStreamEngineParameter printPushUrl(String from) {
        String hash = AMS.HashCode(this);
        // TextUtils.isEmpty treats both null and an empty string as empty.
        if (!TextUtils.isEmpty(pushUrl)) {
            AMSLog.tracker(TAG, "publish", "pushUrl_" + from,
                    "obj:" + hash + " pushUrl:" + pushUrl);
        } else {
            AMSLog.i(TAG, "pushUrl_" + from + " obj:" + hash + " urlIsEmpty");
        }
        return this;
    }

    /**
     * Same pattern as printPushUrl for cncPushUrl: a source of "init" produces the key
     * cncPushUrl_init.
     */
    public StreamerStreamEngineParameter printCncPushUrl(String from) {
        String hash = AMS.HashCode(this);
        if (!TextUtils.isEmpty(cncPushUrl)) {
            AMSLog.tracker(TAG, "publish", "cncPushUrl_" + from,
                    "obj:" + hash + " cncPushUrl:" + cncPushUrl);
        } else {
            AMSLog.i(TAG, "cncPushUrl_" + from + " obj:" + hash + " urlIsEmpty");
        }
        return this;
    }

    /**
     * Builds a new JSONExtObject on each call. videoParameter, mixVideoParameter,
     * mixGameParameter, audioParameter and streamTokenInfo must all be non-null, since their
     * fields are read without checks. pushUrl, cncPushUrl, rtnPushUrlList and
     * optionalVideoParameters are not written.
     */
    public JSONExtObject toJsonObject() {
        JSONExtObject jsonObject = new JSONExtObject();
        jsonObject.put("toSingleStreamerEngineTimeoutMs",
                toSingleStreamerEngineTimeoutMs);
        jsonObject.put("reconnectTimeoutSec", reconnectTimeoutSec);

        jsonObject.put("transcodeMode", transcodeMode);
        jsonObject.put("mixedStreamId", mixedStreamId);
        jsonObject.put("scenario", scenario);
        jsonObject.put("duckOtherSoundWhenVoip", duckOtherSoundWhenVoip);
        jsonObject.put("enableVideo", enableVideo);
        jsonObject.put("slotIndex", slotIndex);
        jsonObject.put("enableConnect", enableConnect);
        jsonObject.put("singleStreamerEngineType", singleStreamerEngineType);
        jsonObject.put("connectEngineType", connectEngineType);
        jsonObject.put("pkEngineType", pkEngineType);
        jsonObject.put("streamInfo", streamInfo);
        jsonObject.put("pullUrl", pullUrl);

        jsonObject.put("token", token);
        jsonObject.put("reusePushUrl", reusePushUrl);
        jsonObject.put("transcode", transcode);
        jsonObject.put("forceVideoSei", forceVideoSei);
        jsonObject.put("audioMixSelect", audioMixSelect);
        jsonObject.put("streamerForceElectProto", streamerForceElectProto);
        jsonObject.put("bluetoothRecordSupportsRoomMode",
                bluetoothRecordSupportsRoomMode);
        jsonObject.put("videoEnhance", videoEnhance);

        jsonObject.put("zegoRoomPrefix", zegoRoomPrefix);
        jsonObject.put("rtn", rtn);
        jsonObject.put("useHdVideo", useHdVideo);
        jsonObject.put("chatRoomSubMode", chatRoomSubMode);

        // The main video block carries the bitrate range, encoder, data source and HD fields; the
        // mix block below carries only size, bitrate, frame rate and the two mix flags.
        JSONExtObject videoParameterJson = new JSONExtObject();
        videoParameterJson.put("width", videoParameter.width);
        videoParameterJson.put("height", videoParameter.height);
        videoParameterJson.put("bitrateKbps", videoParameter.bitrateKbps);
        videoParameterJson.put("bitrateMaxPercent",
                videoParameter.bitrateMaxPercent);
        videoParameterJson.put("bitrateMinPercent",
                videoParameter.bitrateMinPercent);
        videoParameterJson.put("frameRate", videoParameter.frameRate);
        videoParameterJson.put("frameRateMinPercent",
                videoParameter.frameRateMinPercent);
        videoParameterJson.put("maxDelay", videoParameter.maxDelay);
        videoParameterJson.put("encStrategy", videoParameter.encStrategy);
        videoParameterJson.put("dec", videoParameter.dec);
        videoParameterJson.put("encBitrateMode", videoParameter.encBitrateMode);
        videoParameterJson.put("encMode", videoParameter.encMode);
        videoParameterJson.put("abrMode", videoParameter.abrMode);
        videoParameterJson.put("supportedControlBitrate",
                videoParameter.supportedControlBitrate);
        videoParameterJson.put("videoHwEncodeDataSource",
                videoParameter.videoHwEncodeDataSource);
        videoParameterJson.put("videoSoftEncodeDataSource",
                videoParameter.videoSoftEncodeDataSource);
        videoParameterJson.put("videoEncoderManufacturer",
                videoParameter.videoEncoderManufacturer);

        videoParameterJson.put("vidHdWidth", videoParameter.vidHdWidth);
        videoParameterJson.put("vidHdHeight", videoParameter.vidHdHeight);
        videoParameterJson.put("vidEnableSdByDefault",
                videoParameter.vidEnableSdByDefault);
        videoParameterJson.put("vidHdAvailable", videoParameter.vidHdAvailable);
        videoParameterJson.put("keyframeInterval",
                videoParameter.keyframeInterval);

        jsonObject.put("videoParameter", videoParameterJson);

        JSONExtObject mixVideoParameterJson = new JSONExtObject();
        mixVideoParameterJson.put("width", mixVideoParameter.width);
        mixVideoParameterJson.put("height", mixVideoParameter.height);
        mixVideoParameterJson.put("bitrateKbps", mixVideoParameter.bitrateKbps);
        mixVideoParameterJson.put("frameRate", mixVideoParameter.frameRate);
        mixVideoParameterJson.put("enableAudioMixStream",
                mixVideoParameter.enableAudioMixStream);
        mixVideoParameterJson.put("enableVideoPartMixStream",
                mixVideoParameter.enableVideoPartMixStream);
        jsonObject.put("mixVideoParameter", mixVideoParameterJson);

        // Holds the 720x1280, 2500 kbps, 30 fps values from initMixGameParameter unless a caller
        // replaced the object.
        JSONExtObject mixGameParameterJson = new JSONExtObject();
        mixGameParameterJson.put("width", mixGameParameter.width);
        mixGameParameterJson.put("height", mixGameParameter.height);
        mixGameParameterJson.put("bitrateKbps", mixGameParameter.bitrateKbps);
        mixGameParameterJson.put("frameRate", mixGameParameter.frameRate);
        jsonObject.put("mixGameParameter", mixGameParameterJson);

        JSONExtObject audioParameterJson = new JSONExtObject();
        audioParameterJson.put("audioSamplerate", audioParameter.audioSamplerate);
        audioParameterJson.put("audioBitrateKbps", audioParameter.audioBitrateKbps);
        audioParameterJson.put("audioChannelCount", audioParameter.audioChannelCount);
        audioParameterJson.put("audioMaxDelay", audioParameter.audioMaxDelay);
        audioParameterJson.put("audioCodec", audioParameter.audioCodec);
        audioParameterJson.put("zorroAudio3AEngine", audioParameter.zorroAudio3AEngine);
        audioParameterJson.put("volumeLoudnessGainEnable", audioParameter.volumeLoudnessGainEnable);
        audioParameterJson.put("audioNSMode", audioParameter.audioNSMode);
        audioParameterJson.put("enableAudioLoopbackAEC", audioParameter.enableAudioLoopbackAEC);
        audioParameterJson.put("global3AEnabled", audioParameter.global3AEnabled);
        audioParameterJson.put("enableNewBluetoothRecord", audioParameter.enableNewBluetoothRecord);
        jsonObject.put("audioParameter", audioParameterJson);

        // Token details are nested under streamTokenInfo, separate from the top-level token string
        // written above.
        JSONExtObject streamTokenInfoJson = new JSONExtObject();
        streamTokenInfoJson.put("appid", streamTokenInfo.appid);
        streamTokenInfoJson.put("expires", streamTokenInfo.expires);
        streamTokenInfoJson.put("scenario", streamTokenInfo.scenario);
        streamTokenInfoJson.put("token", streamTokenInfo.token);
        jsonObject.put("streamTokenInfo", streamTokenInfoJson);
        jsonObject.put("requestAudioFocus", requestAudioFocus);
        jsonObject.put("audioMode", audioMode);
        jsonObject.put("videoEncPDTest", videoEncPDTest);
        return jsonObject;
    }

    /**
     * Prints a smaller set than toJsonObject: nested parameters appear through their own toString,
     * while pushUrl, mixVideoParameter, transcodeMode, chatRoomSubMode and the Bluetooth flag are
     * left out.
     */
    @Override
    public String toString() {
        return "StreamerStreamEngineParameter{" +
                "toSingleStreamerEngineTimeoutMs=" + toSingleStreamerEngineTimeoutMs +
                ", reconnectTimeoutSec=" + reconnectTimeoutSec +
                ", videoParameter=" + videoParameter +
                ", audioParameter=" + audioParameter +
                ", streamTokenInfo=" + streamTokenInfo +
                ", mixedStreamId=" + mixedStreamId +
                ", scenario=" + scenario +
                ", duckOtherSoundWhenVoip=" + duckOtherSoundWhenVoip +
                ", enableVideo=" + enableVideo +
                ", slotIndex=" + slotIndex +
                ", enableConnect=" + enableConnect +
                ", rtn=" + rtn +
                ", singleStreamerEngineType=" + singleStreamerEngineType +
                ", connectEngineType=" + connectEngineType +
                ", pkEngineType=" + pkEngineType +
                ", streamInfo=" + streamInfo +
                ", pullUrl=" + pullUrl +
                ", token=" + token +
                ", reusePushUrl=" + reusePushUrl +
                ", requestAudioFocus=" + requestAudioFocus +
                ", audioMode=" + audioMode +
                ", videoEncPDTest=" + videoEncPDTest +
                ", audioMixSelect=" + audioMixSelect +
                '}';
    }

    /**
     * super.clone copies field values only, so the copy shares videoParameter, mixVideoParameter,
     * mixGameParameter, audioParameter, streamTokenInfo and rtnPushUrlList with the original;
     * setting videoParameter.width on the copy changes the original too. Returns null only if
     * cloning is refused, which cannot happen while the class implements Cloneable.
     */
    @Override
    public StreamerStreamEngineParameter clone() {
        try {
            return (StreamerStreamEngineParameter) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a new 720x1280, 2500 kbps, 30 fps VideoParameter, leaving every other setting at the
     * VideoParameter defaults. The mixGameParameter field initializer calls it during
     * construction, so each instance gets its own object.
     */
    public VideoParameter initMixGameParameter(){
        VideoParameter videoParameter = new VideoParameter();
        videoParameter.width = 720;
        videoParameter.height = 1280;
        videoParameter.bitrateKbps = 2500;
        videoParameter.frameRate = 30;
        return videoParameter;
    }
    public VideoParameter mixGameParameter = initMixGameParameter();
    /*
     * 预解析可选的推流地址参数(单路流参数)  没有就不要传
     */
    public VideoParameter[] optionalVideoParameters = null;

    /**
     * toJsonObject reads this object's fields without a null check, so it must stay non-null.
     */
    public StreamTokenInfo streamTokenInfo = new StreamTokenInfo();

    //拉流模块评论字段，标识当前连麦模式
    public int transcodeMode = 0;
    public int videoEnhance;
}
