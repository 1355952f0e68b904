/*
 * Holds the state of one recording session: where its files live, what kind of recording it is,
 * the recorder and voice states, the hook time window and the scoring results. One of the init
 * overloads is called first. Each wider overload delegates to the narrower ones, so all of them
 * set the source file, create the record directory and place the output WAV and MP4 files inside
 * it. The type checks all read the record or media type string and leave the matching to
 * SMMediaConstants, and the composite checks such as isChorus only combine those results.
 * Everything else is plain getters and setters that the caller fills in during recording.
 */
package com.jalbetec.controller;

import android.text.TextUtils;

import com.jalbetec.audio.SMRecordParams;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.jalbetec.utils.SMMediaConstants;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class SMRecordEntry implements Serializable {
    public static final String TAG = "SMRecordEntry";

    // 录播摄像头分辨率
    private String cameraResolution;
    private String collaboratorUserName;
    /**
     * Both states start at RecordState.STATE_IDLE, so isRunning() and isRecordingVoice() are false
     * until a state is set.
     */
    private int mRecordState = RecordState.STATE_IDLE;
    private int mRecordVoiceState = RecordState.STATE_IDLE;
    long hardwareLatency;
    long latency;
    private int mRecordOrientation;
    /**
     * Both type strings start as "audio", so the type checks answer for that value until a setter
     * runs.
     */
    private String mRecordType = "audio";
    private String mMediaType = "audio";
    private long starTime = 0L;
    public boolean fastPublishEnable;
    public boolean assembleMixEnable;

    /**
     * Hook window bounds, set together by setHookTime; the hook helpers below derive the duration
     * and the enabled flag from them.
     */
    public long start;
    public long end;
    public File curAudioFile;
    public File curVideoFile;
    /**
     * curFileB is the source path passed to init; curFileC is the resampled file and stays null
     * unless a non-empty resampled path was given.
     */
    public File curFileB;
    public File curFileC;
    public File recordDir;
    public String instrumentalPath;
    public String decodedInstrumentalPath;
    public String resampledInstrumentalPath;
    public String decodedGuidePath;
    public String resampledGuidePath;

    public boolean needDecrypt;

    AudioEffects effectType = AudioEffects.NONE;
    HashMap<Integer, Integer> volumeMap = new HashMap<>();

    public SMRecordParams mRecordParams;
    private String playerAUrl;
    private String playerBUrl;
    /**
     * Player selector, 0 until setPlayer is called.
     */
    private int player = 0;
    private boolean isNeedScore;
    private int score;
    private int grade;
    private int userSentences;
    private int lyricSentences;

    public SMRecordEntry() {
    }

    /**
     * Integer codes for the recorder and voice states; only STATE_RUNNING and STATE_RESUME count
     * as running in isRunning and isRecordingVoice.
     */
    public static final class RecordState {
        public static final int STATE_IDLE = -1;
        public static final int STATE_INIT = 0;
        public static final int STATE_RUNNING = 1;
        public static final int STATE_RESUME = 2;
        public static final int STATE_PAUSE = 3;
        public static final int STATE_FINISH = 4;
    }

    /**
     * Widest overload. The instrumental path is also passed down as the source path, so curFileB
     * points at the instrumental file, and the decoded and resampled paths are stored only after
     * the narrower init has run.
     */
    public void init(String recordDir, boolean needDecrypt, String instrumentalPath, String decodedInstrumentalPath,
                     String resampledInstrumentalPath, String resampledPath,
                     String decodedGuidePath,
                     String resampledGuidePath) {
        init(recordDir, instrumentalPath, needDecrypt, resampledPath);
        this.instrumentalPath = instrumentalPath;
        this.decodedInstrumentalPath = decodedInstrumentalPath;
        this.resampledInstrumentalPath = resampledInstrumentalPath;
        this.decodedGuidePath = decodedGuidePath;
        this.resampledGuidePath = resampledGuidePath;
    }

    public void init(String recordDir, String sourcePath, boolean needDecrypt, String resampledPath) {
        init(recordDir, sourcePath);
        this.needDecrypt = needDecrypt;
        // A null or empty resampled path leaves curFileC at whatever it held before, which is null
        // on a fresh entry.
        if(!TextUtils.isEmpty(resampledPath))
            curFileC = new File(resampledPath);
    }

    /**
     * Base setup; new File throws NullPointerException for a null sourcePath or recordDir, so both
     * must be given.
     */
    public void init(String recordDir, String sourcePath) {
        curFileB = new File(sourcePath);
        this.recordDir = new File(recordDir);
        // Creates the record directory, including any missing parents, when it does not exist yet.
        if (!this.recordDir.exists()) {
            this.recordDir.mkdirs();
        }
        curAudioFile = new File(recordDir, "audio_voice_as.wav");
        curVideoFile = new File(recordDir, "video.mp4");
        // Only the recorder state is reset here; mRecordVoiceState keeps its previous value across
        // a repeated init.
        mRecordState = RecordState.STATE_IDLE;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public void setMediaType(String mediaType) {
        mMediaType = mediaType;
    }

    public void setRecordType(String recordType) {
        mRecordType = recordType;
    }

    public String getRecordType() {
        return mRecordType;
    }

    public int getRecordState() {
        return mRecordState;
    }

    /**
     * PAUSE, INIT, FINISH and IDLE all give false.
     */
    public boolean isRunning() {
        return mRecordState == RecordState.STATE_RUNNING || mRecordState == RecordState.STATE_RESUME;
    }

    public void setRecordState(int recordState) {
        mRecordState = recordState;
    }

    public int getRecordVoiceState() {
        return mRecordVoiceState;
    }

    public void setRecordVoiceState(int recordVoiceState) {
        mRecordVoiceState = recordVoiceState;
    }

    /**
     * Same running rule as isRunning, but applied to the separate voice state.
     */
    public boolean isRecordingVoice() {
        return mRecordVoiceState == RecordState.STATE_RUNNING || mRecordVoiceState == RecordState.STATE_RESUME;
    }

    /**
     * Replaces both bounds in one call; passing zero for either one turns the hook off, as
     * isHookEnabled shows.
     */
    public void setHookTime(long curBaseTime, long curHookTime) {
        start = curBaseTime;
        end = curHookTime;
    }

    public long getHookDuration(){
        return end - start;
    }

    /**
     * Truncating integer division: start 30000 and end 45500 give 15500 ms, so this returns 15.
     */
    public long getHookDurationSeconds(){
        return (end-start)/1000;
    }

    /**
     * Both bounds must be non-zero, so a hook starting at time 0 reads as disabled even when an
     * end is set.
     */
    public boolean isHookEnabled() {
        return start != 0 && end != 0;
    }

    public long getHookStart(){
        return start;
    }

    public long getHookEnd(){
        return end;
    }

    public String getCameraResolution() {
        return cameraResolution;
    }

    public void setCameraResolution(String cameraResolution) {
        this.cameraResolution = cameraResolution;
    }

    public boolean isAudioRecordType() {
        return SMMediaConstants.isAudioRecordType(mRecordType);
    }

    public boolean isVideoRecordType() {
        return SMMediaConstants.isVideoRecordType(mRecordType);
    }

    public boolean isSoloHookMediaType(){
        return SMMediaConstants.isSoloHookMediaType(mMediaType);
    }

    public boolean isSoloAudioMediaType(){
        return SMMediaConstants.isSoloAudioMediaType(mMediaType);
    }

    public boolean isSoloVideoMediaType(){
        return SMMediaConstants.isSoloVideoMediaType(mMediaType);
    }

    public boolean isAudioCollabInviteMediaType(){
        return SMMediaConstants.isAudioCollabInviteMediaType(mMediaType);
    }

    public boolean isVideoCollabInviteMediaType(){
        return SMMediaConstants.isVideoCollabInviteMediaType(mMediaType);
    }

    public boolean isAudioCollabJoinMediaType(){
        return SMMediaConstants.isAudioCollabJoinMediaType(mMediaType);
    }

    public boolean isVideoCollabJoinMediaType(){
        return SMMediaConstants.isVideoCollabJoinMediaType(mMediaType);
    }

    /**
     * Only solo audio or solo video count as full mode; the solo hook type does not.
     */
    public boolean isFullMode(){
        return isSoloAudioMediaType() || isSoloVideoMediaType();
    }

    /**
     * True for any of the four collab types, whether invite or join, audio or video.
     */
    public boolean isChorus(){
        return isAudioCollabInviteMediaType()|| isAudioCollabJoinMediaType()
                ||isVideoCollabInviteMediaType() || isVideoCollabJoinMediaType();
    }

    public boolean isChorusJoin(){
        return isAudioCollabJoinMediaType() || isVideoCollabJoinMediaType();
    }

    public boolean isChorusInvite(){
        return isAudioCollabInviteMediaType() || isVideoCollabInviteMediaType();
    }

    // 视频合唱:邀请方或加入方
    public boolean isVideoCollabMediaType(){
        return isVideoCollabInviteMediaType()|| isVideoCollabJoinMediaType();
    }

    /**
     * 设置playerA视频链接
     * @param playerAUrl
     */
    public void setPlayerAUrl(String playerAUrl) {
        this.playerAUrl = playerAUrl;
    }

    /**
     * 设置playerB视频链接
     * @param playerBUrl
     */
        public void setPlayerBUrl(String playerBUrl) {
            this.playerBUrl = playerBUrl;
        }

    /**
     * 获取playerA视频链接
     */
    public String getPlayerAUrl() {
        return playerAUrl;
    }

    /**获取playerB视频链接
     */
    public String getPlayerBUrl() {
        return playerBUrl;
    }


    public void setPlayer(int player) {
        this.player = player;
    }

    public int getPlayer() {
        return player;
    }

    public String getCollaboratorUserName() {
        return collaboratorUserName;
    }

    public void setCollaboratorUserName(String collaborator) {
        this.collaboratorUserName = collaborator;
    }

    public boolean isNeedScore() {
        return isNeedScore;
    }

    public void setNeedScore(boolean needScore) {
        isNeedScore = needScore;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public long getStarTime() {
        return starTime;
    }

    /**
     * Package-private, so only code in com.jalbetec.controller can set the star time.
     */
    void setStarTime(long starTime) {
        this.starTime = starTime;
    }

    public int getUserSentences() {
        return userSentences;
    }

    public void setUserSentences(int userSentences) {
        this.userSentences = userSentences;
    }

    public int getLyricSentences() {
        return lyricSentences;
    }

    public void setLyricSentences(int lyricSentences) {
        this.lyricSentences = lyricSentences;
    }


    public int getRecordOrientation() {
        return mRecordOrientation;
    }

    public void setRecordOrientation(int screenOrientation) {
        this.mRecordOrientation = screenOrientation;
    }
}
