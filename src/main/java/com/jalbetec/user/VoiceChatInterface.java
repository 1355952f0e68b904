/*
 * Declares the voice chat contract on top of UserInterface, with no behaviour of its own.
 * Implementations supply stream attachment and grouping, audio-processing switches, listener
 * registration, and PK preparation, start and stop by room id. They also supply accompaniment
 * playback with position queries and side-info messages, recording to a file path, and
 * sentence-level vocal rate detection reported through a SentenceVocalRateListener.
 */
package com.jalbetec.user;

import com.jalbetec.listener.ChatRoomPkListener;
import com.jalbetec.listener.SentenceVocalRateListener;
import com.jalbetec.listener.VoiceChatListener;
import com.jalbetec.model.AMSAccompanyInfo;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.VoiceChatStat;
import com.lorrenia.starmaker.audio.SMLyricSentBean;

import java.util.ArrayList;
import java.util.List;

public interface VoiceChatInterface extends UserInterface {
    public void setPlayStreamsAlignmentProperty(int mPlayStreamsAlignmentProperty);
    public void setPlayStreamDelayMode(String streamId,int playDelayMode,AuxStreamInfo auxStreamInfo);
    public void setGroupID(int groupID);
    public void setStreamerMaxCount(int maxCount);
    public void attachStream();
    public void detachStream();
    public void enableGroupMode(boolean enable);
    /**
     * Takes a boxed Boolean, so callers can pass null as well as true or false.
     */
    public void setKtvSinger(Boolean setKtvSinger);
    public void enableAudioNS(boolean enable);
    public void enableAudioAGC(boolean enable);
    public void enableAudioAES(boolean enable);
    public void enableAudioAudit(boolean enable);
    public void enableHardwareAEC(boolean enable);
    public void setVoiceChatUserListener(VoiceChatListener voiceChatListener);
    public void setPkStateListener(ChatRoomPkListener chatRoomPkListener);

    public VoiceChatStat getVoiceStat();
    public void sendMediaSideInfo(String info);

    public void preparePk(String roomId);
    public void startPk(String mainRoomId,String roomId,int pkType);
    public void stopPk(String roomId);

    /**
     * Both playAccompany overloads report their outcome as a boolean; this one takes path, album
     * name, start position and live flag separately, the other bundles them in an
     * AMSAccompanyInfo.
     */
    public boolean playAccompany(String musicFilePath,String targetAlumName, long accompanyPos, boolean islive);
    public boolean playAccompany(AMSAccompanyInfo info);
    public void updateAccompanyPublishing(boolean publishing, AuxStreamInfo accompanyInfo);

    /**
     * Muting is set with an int flag but read back through getMuteVoice as a boolean.
     */
    public void setVoiceMute(int flag);
    public boolean getMuteVoice();

    public long getNativeAccompanyPosition();

    /**
     * Reports playing state as an int rather than a boolean.
     */
    public int accompanyIsPlaying();

    public void startAudioRecordStorage(String filepath);

    public void stopAudioRecordStorage();

    public void resetMidiConfig();

    public  void muteAllRemoteAudio(String tag, boolean state);

    public ArrayList<String> getAudioSpeakers();

    public String getRoomId();
    /**
     * 获取伴奏歌曲的sei进度
     */
    long getStreamerAccompanyPosition(String userId);
    /**
     * 开启 PCM 音频数据回调
     * @param enable 是否开启
     */
    @Override
    void enableAudioDataDump(boolean enable);

    /**
     * Of the three accompaniment side-info senders only the playing one carries the duration;
     * pause and stop send just user id and position.
     */
    public void sendMediaSideInfoAccompanyPlaying(String userId,long position,long duration);
    public void sendMediaSideInfoAccompanyPause(String userId,long position);
    public void sendMediaSideInfoAccompanyStop(String userId,long position);

    /**
     * 开始检测音准
     *
     * @param lyricSentenceList
     */
    public void startSentenceVocalRateDetection(List<SMLyricSentBean> lyricSentenceList, SentenceVocalRateListener listener);

    void attachKtvViewer(long playTargetMaxDelay);

    void detachKtvViewer(long playTargetMaxDelay);
}
