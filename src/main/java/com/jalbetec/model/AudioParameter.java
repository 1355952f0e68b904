/*
 * Mutable set of audio settings with defaults: a 44100 Hz sample rate with 2 channels, encoded
 * mono at 48000 Hz and 64 kbps, with a 40 kbps low-bitrate threshold and loopback AEC on. The
 * sample rate and encode sample rate are separate fields, so input and encoding rates can differ.
 * The fields are public and read or written directly. setAudioEncodeParams changes the encode rate
 * and channel count together, and toString lists every field by name.
 */
package com.jalbetec.model;

import com.jalbetec.controller.ConfigManagerQueryEntry;

public class AudioParameter {
    /**
     * 音频采样率
     */
    public int audioSamplerate = 44100;

    /**
     * 音频编码采样率
     */
    public int audioEncodeSamplerate = 48000;

    /**
     * 音频编码通道数
     */
    public int audioEncodeChannel = 1;

    /**
     * 音频码率
     */
    public int audioBitrateKbps = 64;

    /**
     * 音频通道数
     */
    public int audioChannelCount = 2;

    /**
     * 音频最大延迟
     */
    public int audioMaxDelay = 5000;

    /**
     * 音频编码格式
     */
    public int audioCodec = 2;

    /**
     * 是否录制本地音频文件
     * true：录制本地音频文件，false：不录制
     */
    public boolean enableAudioStorage;

    /**
     * 音频loudness gain开关，默认关闭
     */
    public boolean volumeLoudnessGainEnable = false;

    /**
     * 3A选项
     */
    public int zorroAudio3AEngine = -1;

    /**
     * 音频的降噪选项
     */
    public int audioNSMode = -99;

    /**
     * 低码率出流值
     */
    public int lowBitrateThresholdKbps = 40;

    /**
     * 音频loopback aec开关，默认打开
     */
    public boolean enableAudioLoopbackAEC = true;

    /**
     * 旧3A开关
     */
    public int global3AEnabled = ConfigManagerQueryEntry.INVALID_VALUE;

    /**
     * 新蓝牙录制
     */
    public int enableNewBluetoothRecord = ConfigManagerQueryEntry.INVALID_VALUE;

    /**
     * Stores both values as given, with no range check, e.g. (16000, 1) sets a 16000 Hz mono
     * encode.
     */
    public void setAudioEncodeParams(int samplerate, int channel) {
        audioEncodeSamplerate = samplerate;
        audioEncodeChannel = channel;
    }

    @Override
    public String toString() {
        // Lists the fields in declaration order. Because enableAudioStorage has no initializer, it
        // prints false until set.
        return "AudioParameter{" +
                "audioSamplerate=" + audioSamplerate +
                ", audioEncodeSamplerate=" + audioEncodeSamplerate +
                ", audioEncodeChannel=" + audioEncodeChannel +
                ", audioBitrateKbps=" + audioBitrateKbps +
                ", audioChannelCount=" + audioChannelCount +
                ", audioMaxDelay=" + audioMaxDelay +
                ", audioCodec=" + audioCodec +
                ", enableAudioStorage=" + enableAudioStorage +
                ", volumeLoudnessGainEnable=" + volumeLoudnessGainEnable +
                ", zorroAudio3AEngine=" + zorroAudio3AEngine +
                ", audioNSMode=" + audioNSMode +
                ", lowBitrateThresholdKbps=" + lowBitrateThresholdKbps +
                ", enableAudioLoopbackAEC=" + enableAudioLoopbackAEC +
                ", global3AEnabled=" + global3AEnabled +
                ", enableNewBluetoothRecord=" + enableNewBluetoothRecord +
                '}';
    }
}
