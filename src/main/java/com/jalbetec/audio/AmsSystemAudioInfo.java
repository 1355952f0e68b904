/*
 * Holds the audio parameters the engine uses for recording and playback: buffer frames, sample
 * rate, stream type, channel count, resampling and several adaptation-type codes. The Context
 * constructor starts from the defaults and overrides buffer size and sample rate from the device's
 * reported output properties. The four-argument constructor takes these values from the caller
 * instead. The overall adaptation type goes through a normalising map unless
 * forceSetAdaptationType is used, and a flag records which path set it so that clone can repeat
 * it.
 */
package com.jalbetec.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.jalbetec.log.AMSLog;

public class AmsSystemAudioInfo {
    // 默认为1024
    private int bufferSize = 1024;
    /**
     * Default rate, kept unless the device reports exactly 48000 through the Context constructor.
     */
    private int samplerate = 44100;
    private boolean isNeedResample = false;
    private int recordChannelCount = 1;
    // 默认AudioManager.STREAM_MUSIC
    private int streamType = AudioManager.STREAM_MUSIC;

    /**
     * setAdaptationType can only store 0, 1 or 3 here, while forceSetAdaptationType can store any
     * value from -1 to 5.
     */
    private int adaptationType = 0;
    private int adaptationTypeForOutside = 0;//外面设置

    /**
     * Set by forceSetAdaptationType and never cleared in this class, so clone knows to copy
     * adaptationType without normalising it.
     */
    private boolean forceAdaptationType = false;//是否强行指定适配类型
    private int recorderAdaptationType = 5;//录制采样率适配策略
    private int playerAdaptationType = 0;//播放采样率适配策略

    public AmsSystemAudioInfo() {
    }

    public AmsSystemAudioInfo(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String outputSampleRateStr;
        String outputFramesPerBufferStr;
        int outputSampleRate;
        int outputFramesPerBuffer;
        // The reported frames-per-buffer is taken as is, with no range check; if the property is
        // missing, the value stays 1024.
        if((outputFramesPerBufferStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)) != null){
            try{
                outputFramesPerBuffer = Integer.parseInt(outputFramesPerBufferStr);
                setBufferSize(outputFramesPerBuffer);
                AMSLog.i("AmsSystemAudioInfo", "getProperty_bufferSize:" + outputFramesPerBuffer);
            }catch (NumberFormatException e){//解析失败则沿用原先的值
                AMSLog.e("AmsSystemAudioInfo", "getProperty_bufferSize_exception:" + e.getMessage());
                if(AMSLog.isDebug()){
                    e.printStackTrace();
                }
            }
        }

        if((outputSampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)) != null){
            try{
                outputSampleRate = Integer.parseInt(outputSampleRateStr);
                // Only 48000 replaces the default: a device reporting 44100 or 96000 keeps 44100,
                // though the reported value is still logged.
                if (outputSampleRate == 48000) { //目前只修改设备支持48000的情况
                    setSamplerate(outputSampleRate);
                }
                AMSLog.i("AmsSystemAudioInfo", "getProperty_samplerate:" + outputSampleRate);
            }catch (NumberFormatException e){//解析失败则沿用原先的值
                AMSLog.e("AmsSystemAudioInfo", "getProperty_samplerate_exception:" + e.getMessage());
                if(AMSLog.isDebug()){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @param samplerate 采样率（必须设置）
     * @param bufferSize 缓冲帧数（必须设置）
     * @param streamType AudioManager的STREAM_VOICE_CALL等玩法
     * @param isNeedResample 是否需要重采样
     */
    public AmsSystemAudioInfo(int bufferSize, int samplerate, int streamType, boolean isNeedResample) {
        // This constructor leaves the channel count at 1 and all adaptation fields at their
        // defaults.
        this.bufferSize = bufferSize;
        this.samplerate = samplerate;
        this.streamType = streamType;
        this.isNeedResample = isNeedResample;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public int getSamplerate() {
        return samplerate;
    }

    public void setSamplerate(int samplerate) {
        this.samplerate = samplerate;
    }

    public boolean isNeedResample() {
        return isNeedResample;
    }

    public void setNeedResample(boolean needResample) {
        isNeedResample = needResample;
    }

    public int getRecordChannelCount() {
        return recordChannelCount;
    }

    public void setRecordChannelCount(int recordChannelCount) {
        this.recordChannelCount = recordChannelCount;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public int getAdaptationType() {
        return adaptationType;
    }

    public void setAdaptationType(int adaptationType) {
        // Values pass through getFinalUsedAudioAdaptationType, so setAdaptationType(5) stores 0,
        // and setAdaptationType(-1) stores 1 on API 27 and later but 0 below it. It does not touch
        // the forced flag.
        this.adaptationType = getFinalUsedAudioAdaptationType(adaptationType);
    }

    public int getRecorderAdaptationType() {
        return recorderAdaptationType;
    }

    public void setRecorderAdaptationType(int recorderAdaptationType) {
        // The update is applied only while the current adaptationType lies in -1..5; the argument
        // itself is not range-checked.
        if(adaptationType >= -1 && adaptationType <= 5) {
            this.recorderAdaptationType = recorderAdaptationType;
        }
    }

    public int getPlayerAdaptationType() {
        return playerAdaptationType;
    }

    public void setPlayerAdaptationType(int playerAdaptationType) {
        if(adaptationType >= -1 && adaptationType <= 5) {
            this.playerAdaptationType = playerAdaptationType;
        }
    }

    public void forceSetAdaptationType(int adaptationType) {
        AMSLog.i("AmsSystemAudioInfo", "forceSetAdaptationType:" + adaptationType);
        // Values outside -1..5 are ignored, leaving both the type and the flag as they were.
        // Inside the range a value is kept as given, so 2 stays 2, where setAdaptationType would
        // turn it into 0.
        if(adaptationType >= -1 && adaptationType <= 5) {
            this.adaptationType = adaptationType;
            forceAdaptationType = true;
        }
    }

    public int getAdaptationTypeForOutside() {
        return adaptationTypeForOutside;
    }

    public void setAdaptationTypeForOutside(int adaptationTypeForOutside) {
        this.adaptationTypeForOutside = adaptationTypeForOutside;
    }

    @Override
    public AmsSystemAudioInfo clone(){
        // Builds the copy through its setters rather than Object.clone, so the copy's state
        // follows the same rules as any other instance.
        AmsSystemAudioInfo info = new AmsSystemAudioInfo();
        info.setSamplerate(samplerate);
        info.setNeedResample(isNeedResample);
        info.setRecordChannelCount(recordChannelCount);
        info.setStreamType(streamType);
        info.setBufferSize(bufferSize);
        info.setAdaptationTypeForOutside(adaptationTypeForOutside);
        // Without this branch, a forced value such as 5 would be normalised to 0 in the copy, and
        // the copy's flag would stay false.
        if(forceAdaptationType){
            info.forceSetAdaptationType(adaptationType);
        } else {
            info.setAdaptationType(adaptationType);
        }
        // Runs after the adaptation type is set, since these setters check the copy's
        // adaptationType before applying a value.
        info.setRecorderAdaptationType(recorderAdaptationType);
        info.setPlayerAdaptationType(playerAdaptationType);
        return info;
    }

    // 0和3原样返回；-1和1在API 27及以上返回1，否则返回0；其余返回0
    private int getFinalUsedAudioAdaptationType(int platformAudioType) {
        // On API 26, for example, both -1 and 1 become 0, so the same input can map to different
        // values on different devices.
        switch (platformAudioType) {
            case 0:
            case 3:
                return platformAudioType;
            case -1:
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                    return 1;
                else
                    return 0;
            default:
                return 0;
        }
    }

    @Override
    public String toString() {
        return "SMSystemAudioInfo{" +
                "bufferSize=" + bufferSize +
                ", samplerate=" + samplerate +
                ", isNeedResample=" + isNeedResample +
                ", recordChannelCount=" + recordChannelCount +
                ", streamType=" + streamType +
                ", adaptationType=" + adaptationType +
                ", adaptationTypeForOutside=" + adaptationTypeForOutside +
                ", forceAdaptationType=" + forceAdaptationType +
                ", recorderAdaptationType=" + recorderAdaptationType +
                ", playerAdaptationType=" + playerAdaptationType +
                '}';
    }
}
