/*
 * Holds the settings for one recording or preview session in a mutable object that callers create
 * with build() and fill through setters, most of which return the same instance so calls can be
 * chained. The values leave the object in two forms: toString() for logging, and toJsonObject()
 * for a JSON object whose keys sometimes differ from the field names. The three adaptation-type
 * setters accept only -1 through 5 and keep the old value otherwise, while every other setter
 * stores its argument unchecked. The class is Serializable and has no transient fields, so every
 * instance field goes with the object when it is serialized.
 */
package com.jalbetec.audio;

import android.media.AudioManager;
import android.text.TextUtils;

import com.lorrenia.starmaker.audio.basic.AudioStreamType;
import com.jalbetec.utils.JSONExtObject;

import java.io.File;
import java.io.Serializable;

/**
 * @Description 创建录音参数
 */

public class SMRecordParams implements Serializable {
    public static final String TAG = "SMRecordParams";
    private int segmentCount = 0;
    private int status = 0;//0:生成录音文件未结束 1:生成录音结束文件
    private int voiceStatus =0;//人声生成结束 status==1&&voiceStatus==1
    public String mixerpath;//生成铺底(gc->a->b文件merge)
    public String voicepath;//生成录音人声(KTV以外)
    /**
     * The field is public, so assigning it directly bypasses the range check in
     * setAudioAdaptationType; it defaults to 0.
     */
    public int audioAdaptationType; // 0已知机型适配,-1强制不适配,0已知机型适配,1小米过滤,2华为定制,3OPPO,4VIVO
    /**
     * Like audioAdaptationType, it is set through a range-checked setter that keeps the old value
     * for anything outside -1..5, and it defaults to 0.
     */
    public int recorderAdaptationType; // 0已知机型适配,-1强制不适配,3连麦特定机型强制使用copyBuffer
    public int playerAdaptationType; // 0已知机型适配,-1强制不适配
    public int sampleRate;
    public int channelCount=2;
    public int recordChannelCount=1;//合成伴奏时,录音的声道数
    public int buffersize;
    public String outputDir;
    public String outputName;
    /**
     * Starts as the empty string rather than null, so toJsonObject reports recordIsEmpty as true
     * until a non-empty path is set; fileBpath and fileCpath start as null instead.
     */
    public String fileApath="";//原始a文件
    public String fileBpath;//原始b文件
    public String fileCpath;//原始c文件
    /**
     * Defaults to the platform's music stream constant, and toJsonObject writes it under the key
     * streamType rather than recorderStreamType.
     */
    public int recorderStreamType=AudioManager.STREAM_MUSIC;
    public boolean isSupportVideoCall = false ;
    public String songId;

    public int fileAoffset;//前端原始轨中截取的数据起始时间(毫秒)
    public int fileAlength;//前端原始轨中截取的数据结束时间(毫秒)
    public int fileBoffset;//伴奏截取的数据起始时间(毫秒)
    public int fileBlength;//伴奏截取的数据结束时间(毫秒)

    public String artist;
    public String title;
    public boolean inputEnable;//原始轨是否作为输入对象传递给引擎
    public boolean outputEnable;//原始轨是否作为输出对象
    /**
     * In this class, start and end are set only together, through setHookTime, which widens its
     * long arguments to double; both stay 0 until then.
     */
    double start;
    double end;
    /**
     * Defaults to RECORD (1); PREVIEW (2) is the only other value that OperateType defines.
     */
    public int operateType = OperateType.RECORD;
    public double latencyadjust;
    public double hardwareLatency;
    public boolean noiseReductionEnable;
    public boolean isVideoType;
    public double voiceStartTime;//用户视频录音文件起始时间相对于背景音的起始时间
    /**
     * Starts at 1, and this class has no setter for it, so callers assign the public field
     * directly.
     */
    public float voicePreGain = 1f;
    /**
     * Stays -1 until setPushSdkType is called; it appears in toString but not in toJsonObject.
     */
    public int pushSdkType = -1;

    /**
     * Returns void, unlike most setters here, so it cannot be part of a setter chain.
     */
    public void setStatus(int status){
        this.status = status;
    }

    @Override
    public String toString() {
        // Includes mixerpath, voicepath, outputDir, outputName, artist and title, which
        // toJsonObject leaves out, but omits recorderAdaptationType, playerAdaptationType and
        // songId.
        return "SMRecordParams{" +
                "segmentCount=" + segmentCount +
                ", mixerpath='" + mixerpath + '\'' +
                ", voicepath='" + voicepath + '\'' +
                ", status=" + status +
                ", voiceStatus=" + voiceStatus +
                ", sampleRate=" + sampleRate +
                ", channelCount=" + channelCount +
                ", recordChannelCount=" + recordChannelCount +
                ", buffersize=" + buffersize +
                ", outputDir='" + outputDir + '\'' +
                ", outputName='" + outputName + '\'' +
                ", fileApath='" + fileApath + '\'' +
                ", fileBpath='" + fileBpath + '\'' +
                ", fileCpath='" + fileCpath + '\'' +
                ", recorderStreamType=" + recorderStreamType +
                ", audioAdaptationType=" + audioAdaptationType +
                ", isSupportVideoCall=" + isSupportVideoCall +
                ", artist='" + artist + '\'' +
                ", title='" + title + '\'' +
                ", fileAoffset=" + fileAoffset +
                ", fileAlength=" + fileAlength +
                ", fileBoffset=" + fileBoffset +
                ", fileBlength=" + fileBlength +
                ", inputEnable=" + inputEnable +
                ", outputEnable=" + outputEnable +
                ", start=" + start +
                ", end=" + end +
                ", operateType=" + operateType +
                ", latencyadjust=" + latencyadjust +
                ", hardwareLatency=" + hardwareLatency +
                ", noiseReductionEnable=" + noiseReductionEnable +
                ", isVideoType=" + isVideoType +
                ", voiceStartTime=" + voiceStartTime +
                ", voicePreGain=" + voicePreGain +
                ", pushSdkType=" + pushSdkType +
                '}';
    }

    /**
     * Plain int constants rather than an enum, so operateType holds and serializes the raw number.
     */
    public static final class OperateType {
        /**
         * 当前为录制模式
         */
        public static final int RECORD = 1;
        /**
         * 当前为表演模式
         */
        public static final int PREVIEW = 2;
    }

    /**
     * Builds a new JSONExtObject on each call, so later field changes do not reach an object that
     * was already returned. Only fileBpath is written as a path; fileCpath and fileApath are
     * reduced to emptiness flags, and the output and mixer paths are not written at all.
     */
    public JSONExtObject toJsonObject(){
        JSONExtObject jsonExtObject = new JSONExtObject();
        jsonExtObject.put("audioAdaptationType",audioAdaptationType);
        jsonExtObject.put("recorderAdaptationType",recorderAdaptationType);
        jsonExtObject.put("playerAdaptationType",playerAdaptationType);
        jsonExtObject.put("sampleRate",sampleRate);
        jsonExtObject.put("channelCount",channelCount);
        // The key is streamType, so code that reads this JSON has to look for that key and not for
        // the field name.
        jsonExtObject.put("streamType",recorderStreamType);
        jsonExtObject.put("buffersize",buffersize);
        jsonExtObject.put("hardwareLatency",hardwareLatency);
        jsonExtObject.put("recordChannelCount",recordChannelCount);
        jsonExtObject.put("segmentCount",segmentCount);
        jsonExtObject.put("status",status);
        jsonExtObject.put("voiceStatus",voiceStatus);
        jsonExtObject.put("isSupportVideoCall",isSupportVideoCall);
        jsonExtObject.put("fileAoffset",fileAoffset);
        jsonExtObject.put("fileAlength",fileAlength);
        jsonExtObject.put("fileBoffset",fileBoffset);
        jsonExtObject.put("fileBlength",fileBlength);
        jsonExtObject.put("inputEnable",inputEnable);
        jsonExtObject.put("outputEnable",outputEnable);
        jsonExtObject.put("start",start);
        jsonExtObject.put("end",end);
        jsonExtObject.put("operateType",operateType);
        jsonExtObject.put("latencyadjust",latencyadjust);
        jsonExtObject.put("noiseReductionEnable",noiseReductionEnable);
        jsonExtObject.put("isVideoType",isVideoType);
        jsonExtObject.put("voiceStartTime",voiceStartTime);
        jsonExtObject.put("voicePreGain",voicePreGain);
        jsonExtObject.put("songId",songId);
        // The accompaniment path is written under the key accompanyPath, not fileBpath.
        jsonExtObject.put("accompanyPath",fileBpath);
        // TextUtils.isEmpty is true for null and for a zero-length string, so guideIsEmpty is true
        // both when fileCpath was never set and when it was set to "".
        jsonExtObject.put("guideIsEmpty",TextUtils.isEmpty(fileCpath));
        // Because fileApath starts as "", recordIsEmpty stays true until setFileApath gives it a
        // non-empty path.
        jsonExtObject.put("recordIsEmpty",TextUtils.isEmpty(fileApath));
        return jsonExtObject;
    }

    /**
     * Calls only the no-argument constructor, so the result carries the field defaults: two
     * channels, one recording channel, RECORD mode and pushSdkType -1.
     */
    public static SMRecordParams build() {
        return new SMRecordParams();
    }

    public int getBuffersize() {
        return buffersize;
    }

    public SMRecordParams setBuffersize(int buffersize) {
        this.buffersize = buffersize;
        return this;
    }

    public int getFileAlength() {
        return fileAlength;
    }

    public SMRecordParams setFileAlength(int fileAlength) {
        this.fileAlength = fileAlength;
        return this;
    }

    /**
     * Stores the value without any range check; toJsonObject writes it under the key
     * latencyadjust.
     */
    public SMRecordParams setLatencyadjust(double latencyadjust) {
        this.latencyadjust = latencyadjust;
        return this;
    }

    public double getLatencyadjust() {
        return latencyadjust;
    }

    public SMRecordParams setHardwareLatency(double hardwareLatency) {
        this.hardwareLatency = hardwareLatency;
        return this;
    }


    public double getHardwareLatency() {
        return hardwareLatency;
    }

    public void setNoiseReductionEnable(boolean noiseReductionEnable) {
        this.noiseReductionEnable = noiseReductionEnable;
    }

    public boolean isVideoType(){
        return isVideoType;
    }
    public void setVideoType(boolean isVideo){
        this.isVideoType = isVideo;
    }

    public int getFileAoffset() {
        return fileAoffset;
    }

    public SMRecordParams setFileAoffset(int fileAoffset) {
        this.fileAoffset = fileAoffset;
        return this;
    }

    public int getFileBlength() {
        return fileBlength;
    }

    public SMRecordParams setFileBlength(int fileBlength) {
        this.fileBlength = fileBlength;
        return this;
    }

    public int getFileBoffset() {
        return fileBoffset;
    }

    public SMRecordParams setFileBoffset(int fileBoffset) {
        this.fileBoffset = fileBoffset;
        return this;
    }

    public String getFileApath() {
        return fileApath;
    }

    public SMRecordParams setFileApath(String fileApath) {
        this.fileApath = fileApath;
        return this;
    }

    public boolean isInputEnable() {
        return inputEnable;
    }

    public SMRecordParams setInputEnable(boolean inputEnable) {
        this.inputEnable = inputEnable;
        return this;
    }
    public boolean isOutputEnable(){
        return outputEnable;
    }

    public SMRecordParams setOutputEnable(boolean outputEnable) {
        this.outputEnable = outputEnable;
        return this;
    }

    public String getFileBpath() {
        return fileBpath;
    }

    public SMRecordParams setFileBpath(String fileBpath) {
        this.fileBpath = fileBpath;
        return this;
    }

    public String getFileCpath() {
        return fileCpath;
    }

    public SMRecordParams setFileCpath(String fileCpath) {
        this.fileCpath = fileCpath;
        return this;
    }

    public SMRecordParams setOutputDir(String outputDir) {
        this.outputDir = outputDir;
        return this;
    }

    public SMRecordParams setRecorderStreamType(@AudioStreamType.AST int streamType) {
        this.recorderStreamType = streamType;
        return this;
    }

    // 仅接受 -1..5 的适配类型
    public SMRecordParams setAudioAdaptationType(int audioAdaptationType) {

        // An out-of-range value is dropped silently rather than clamped: setAudioAdaptationType(7)
        // keeps whatever value was stored before and still returns this.
        if (audioAdaptationType >= -1 && audioAdaptationType <= 5) {
            this.audioAdaptationType = audioAdaptationType;
        }
        return this;
    }

    /**
     * The parameter is named audioAdaptationType, but the value goes into recorderAdaptationType
     * under the same -1..5 check.
     */
    public SMRecordParams setRecorderAdaptationType(int audioAdaptationType) {

        if (audioAdaptationType >= -1 && audioAdaptationType <= 5) {
            this.recorderAdaptationType = audioAdaptationType;
        }
        return this;
    }

    /**
     * Uses the same -1..5 filter, so an out-of-range value leaves playerAdaptationType unchanged.
     */
    public SMRecordParams setPlayerAdaptationType(int playerAdaptationType) {
        if (playerAdaptationType >= -1 && playerAdaptationType <= 5) {
            this.playerAdaptationType = playerAdaptationType;
        }
        return this;
    }

    public int getRecorderStreamType(){
        return recorderStreamType;
    }

    public boolean isSupportVideoCall() {
        return isSupportVideoCall;
    }

    public SMRecordParams setSupportVideoCall(boolean supportVideoCall) {
        isSupportVideoCall = supportVideoCall;
        return this;
    }

    public SMRecordParams setOutputName(String mainName) {
        this.outputName = mainName;
        return this;
    }

    /**
     * Joins outputDir and outputName with the platform separator and adds no extension: for
     * outputDir "rec" and outputName "take1" it returns "rec/take1" on Android. String
     * concatenation turns a null field into the text "null" in the result.
     */
    public String getAudioPathWithOutSuffix() {
        return outputDir + File.separator + outputName;
    }

    public SMRecordParams setSampleRate(int sampleRateInHz) {
        this.sampleRate = sampleRateInHz;
        return this;
    }

    public SMRecordParams setChannelCount(int channelCount) {
        this.channelCount = channelCount;
        return this;
    }

    public SMRecordParams setRecordChannelCount(int channelCount) {
        this.recordChannelCount = channelCount;
        return this;
    }

    /**
     * Widens both long arguments to double and stores them as start and end, without checking that
     * start comes before end.
     */
    public SMRecordParams setHookTime(long startTime, long endTime) {
        this.start = startTime;
        this.end = endTime;
        return this;
    }
    public double getEndTime(){
        return end;
    }
    public double getStartTime(){
        return start;
    }
    /**
     * Widens the long to double and stores it; nothing here converts or checks its unit.
     */
    public SMRecordParams setVoiceStartTime(long startTime){
        this.voiceStartTime = startTime;
        return this;
    }
    public void setMixerpath(String mixerpath){
        this.mixerpath = mixerpath;
    }

    public int getPushSdkType() {
        return pushSdkType;
    }

    public SMRecordParams setPushSdkType(int pushSdkType) {
        this.pushSdkType = pushSdkType;
        return this;
    }

    public String getSongId() {
        return songId;
    }

    public SMRecordParams setSongId(String songId) {
        this.songId = songId;
        return this;
    }
}
