/*
 * Holds the uplink video encoding settings for one stream, by default 352x640 at 800 kbps and 15
 * fps, along with encoder, bitrate-range, data source and HD options.
 * StreamerStreamEngineParameter.toJsonObject copies a subset of these fields into JSON. Because
 * every field is a primitive, clone gives a fully independent copy.
 */
package com.jalbetec.model;

import com.jalbetec.controller.ConfigManagerQueryEntry;

public class VideoParameter implements Cloneable {
    //上行视频参数
    public int width = 352;
    public int height = 640;
    public int bitrateKbps = 800;
    public int bitrateMaxPercent = 100;
    public int bitrateMinPercent = 30;
    public int frameRate = 15;
    //相机最大帧率
    public int cameraMaxFrameRate = 20;
    public int encodeMaxFrameRate = 0;
    public int frameRateMinPercent = 60;//公用参数

    public int maxDelay = 3000;//公用参数
    // 是否强制生成关键帧
    public boolean forceGenKeyFrame = true;
    // 动态fps：静止状态下，编码fps降低
    public int encStrategy = 1;
    // 编码方式
    public int encBitrateMode = 0;
    // 编码方式
    public int encMode = 0;
    // 是否打开码率自适应
    public int abrMode = 0;
    /**
     * dec and supportedControlBitrate start at ConfigManagerQueryEntry.INVALID_VALUE until a
     * caller assigns a setting.
     */
    public int dec = ConfigManagerQueryEntry.INVALID_VALUE;
    // 是否支持码率调节
    public int supportedControlBitrate = ConfigManagerQueryEntry.INVALID_VALUE;
    // 开启 有效编码视频源,串联了oneconfig

    public boolean enableVideoEncDataSourceServerCfg = true;
    /**
     * enableAudioMixStream and enableVideoPartMixStream are written only in the mixVideoParameter
     * block of StreamerStreamEngineParameter.toJsonObject, not in the main video block.
     */
    public boolean enableAudioMixStream;//公用参数

    // 硬编编码视频源
    public int videoHwEncodeDataSource = 1;
    //软编编码视频源
    public int videoSoftEncodeDataSource = 1;
    //硬件编码厂商
    public int videoEncoderManufacturer = -1;//公用参数

    //连麦支持混流
    public boolean enableVideoPartMixStream = true;

    //--- 用于直播HD开关使用
    public int vidHdWidth;
    /**
     * The HD fields and keyframeInterval default to 0 or false and are written only in the main
     * videoParameter block.
     */
    public int vidHdHeight;
    public boolean vidEnableSdByDefault;
    public boolean vidHdAvailable;
    public int keyframeInterval;

    /**
     * Both codec states start at 2 on construction.
     */
    public static class VideoCodecSupportedState {
        public VideoCodecSupportedState(){
            h264State = 2;
            h265State = 2;
        }
        public int h264State;
        public int h265State;
    }

    @Override
    public String toString() {
        // The hardware data source is printed under the label videoHdEncodeDataSource, so search
        // logs for that label rather than the field name.
        return "VideoParameter{" +
                "width=" + width +
                ", height=" + height +
                ", bitrateKbps=" + bitrateKbps +
                ", bitrateMaxPercent=" + bitrateMaxPercent +
                ", bitrateMinPercent=" + bitrateMinPercent +
                ", frameRate=" + frameRate +
                ", cameraMaxFrameRate=" + cameraMaxFrameRate +
                ", frameRateMinPercent=" + frameRateMinPercent +
                ", maxDelay=" + maxDelay +
                ", forceGenKeyFrame=" + forceGenKeyFrame +
                ", encStrategy=" + encStrategy +
                ", dec=" + dec +
                ", encBitrateMode=" + encBitrateMode +
                ", encMode=" + encMode +
                ", abrMode=" + abrMode +
                ", supportedControlBitrate=" + supportedControlBitrate +
                ", videoHdEncodeDataSource=" + videoHwEncodeDataSource +
                ", videoSoftEncodeDataSource=" + videoSoftEncodeDataSource +
                ", enableAudioMixStream=" + enableAudioMixStream +
                ", enableVideoPartMixStream=" + enableVideoPartMixStream +
                ", enableVideoEncDataSourceServerCfg=" + enableVideoEncDataSourceServerCfg +
                ", vidHdWidth=" + vidHdWidth +
                ", vidHdHeight=" + vidHdHeight +
                ", vidEnableSdByDefault=" + vidEnableSdByDefault +
                ", vidHdAvailable=" + vidHdAvailable +
                ", keyframeInterval=" + keyframeInterval +
                '}';
    }
    @Override
    public VideoParameter clone() {
        // Object.clone copies every primitive field, so the copy is independent. The catch branch
        // only satisfies the checked exception and is not reached while the class implements
        // Cloneable.
        try {
            return (VideoParameter) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
