// Stand-in for the Zego LiveRoom SDK (zegoavkit2): no media, no network.
package com.zego.zegoavkit2.mixstream;

import java.nio.ByteBuffer;

public class ZegoMixStreamConfig {
    public String advancedConfig;
    public int channels;
    public ZegoMixStreamInfo[] inputStreamList;
    public int lenOfUserData;
    public int minPlayStreamBufferLength;
    public int outputAudioBitrate;
    public String outputBackgroundImage;
    public int outputBitrate;
    public int outputFps;
    public int outputHeight;
    public ZegoMixStreamOutput[] outputList;
    public int outputWidth;
    public boolean singleStreamPassThrough;
    public int streamAlignmentType;
    public ByteBuffer userData;
    public boolean withSoundLevel;
}
