package com.jalbetec.peer.zego;

import android.graphics.Bitmap;
import android.text.TextUtils;
import com.jalbetec.listener.AMSSnapshotCompletionListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.AuxStreamInfo;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.sei.AudioSideInfoHelper;
import com.jalbetec.sei.MediaSideInfoAccompany;
import com.jalbetec.sei.MediaSideInfoBackground;
import com.jalbetec.sei.MediaSideInfoCustom;
import com.jalbetec.sei.VideoSideInfoHelper;
import com.jalbetec.utils.AMS;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.zego.zegoavkit2.audioobserver.ZegoAudioObserverSource;
import com.zego.zegoavkit2.mixstream.ZegoMixStreamConfig;
import com.zego.zegoavkit2.mixstream.ZegoStreamMixer;
import com.zego.zegoliveroom.ZegoLiveRoom;
import com.zego.zegoliveroom.callback.IZegoSnapshotCompletionCallback;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ZegoPlusPeer extends AbstractZegoPeer implements BasePeerInterface {
    private String TAG = "ZegoPlusPeer";

    private AudioSideInfoHelper audioSideInfoHelper;

    private boolean isSoft3A = false;

    private int role = 3;
    private int scenario;
    private boolean isPreload = false;

    private AuxStreamInfo auxStreamInfo;

    private ZegoAudioPreProcess zegoAudioPreProcess;

    private ZegoAudioProcessObserver zegoAudioProcessObserver;
    private int audioEncodeSamplerate;
    private int audioEncodeChannel;
    private String audioDataDumpPath;

    private RandomAccessFile recordFile;
    private String pkChatRoomId;
    private ChatRoomPkLoginMultiCallback chatRoomPkLoginMultiCallback;

    private boolean enableVideo;
    private int slotIndex;
    private LinkedList<String> loginRoomIds = new LinkedList<>();

    @Override
    public boolean takeSnapshotOfStream(final String userId, final AMSSnapshotCompletionListener listener) {
        if (zegoLiveRoom != null) {
            // Captured before the request, so the logged elapsed time covers the full asynchronous
            // round trip to the snapshot callback.
            final long startTime = System.currentTimeMillis();
            zegoLiveRoom.takeSnapshotOfStream(userId, new IZegoSnapshotCompletionCallback() {
                @Override
                public void onZegoSnapshotCompletion(Bitmap bitmap) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    AMSLog.tracker(TAG, "peer", "takeSnapshotOfStream_ZegoPlusPeer", String.format("userId:%s elapsedTime:%d", userId, elapsedTime));
                    if (listener != null) {
                        listener.onSnapshotCompletion(bitmap);
                    }
                }
            });
        }
        // Returns false whether or not a snapshot was requested; the bitmap reaches the caller
        // only through the listener, and never when zegoLiveRoom is null.
        return false;
    }

    private boolean exitRoom;

    private String mixedStreamId;
    private ZegoStreamMixer zegoStreamMixer;
    private ZegoMixStreamConfig zegoMixStreamConfig = new ZegoMixStreamConfig();
    private List<StreamerInfo> streamerInfoList = new ArrayList<>();

    @Override
    public void setStreamerInfoList(List<StreamerInfo> streamerInfoList) {
        AMSLog.tracker(TAG, "peer", "setStreamerInfoList_ZegoPlusPeer", null);
        this.streamerInfoList = streamerInfoList;
        configMixStream();
        if (zegoStreamMixer != null) {
            // With no input streams the mix request is skipped entirely.
            if (zegoMixStreamConfig.inputStreamList != null && zegoMixStreamConfig.inputStreamList.length > 0) {
                int mixStreamEx = zegoStreamMixer.mixStreamEx(zegoMixStreamConfig, mixedStreamId);
                AMSLog.tracker(TAG, "peer", "setStreamerInfoList_ZegoPlusPeer", String.format("mixStreamEx=%d mixedStreamId=%s", mixStreamEx, mixedStreamId));
            }
        }
    }

    @Override
    public void startPublishToCDN() {
        // Only role 0 with transcodeMode 1 starts a single publish here; any other combination
        // does nothing.
        if (role == 0) {
            if (streamerStreamEngineParameter.transcodeMode == 1) {
                startSinglePublish();
            }
        }
    }

    private boolean isScenarioLive() {
        // Live scenarios use the video SEI helper; every other scenario uses the audio helper, and
        // only one of the two is created here.
        return scenario == 1 || scenario == 5;
    }

    @Override
    public void initSeiFilter() {
        AMSLog.tracker(TAG, "peer", "initSeiFilter_ZegoPlusPeer", "scenario:" + scenario);
        if (isScenarioLive()) {
            videoSideInfoHelper = new VideoSideInfoHelper(VideoSideInfoHelper.SEI_UUID.SM, userId);
        } else {
            audioSideInfoHelper = new AudioSideInfoHelper();
        }
    }

    @Override
    public void enterBackground(boolean start) {
        AMSLog.tracker(TAG, "peer", "enterBackground_ZegoPlusPeer", "start=" + start);
        // After exitRoom is set, background and accompaniment changes no longer produce SEI.
        if (exitRoom) {
            return;
        }
        // Created once and registered only with the video helper; in non-live scenarios it is
        // tracked but not attached to any helper.
        if (sideInfoBackground == null) {
            sideInfoBackground = new MediaSideInfoBackground();
            if (videoSideInfoHelper != null) {
                videoSideInfoHelper.add(sideInfoBackground);
            }
        }
        // Sends at once only when the background state changed, then makes sure the periodic
        // resend loop is running.
        boolean needSendSei = sideInfoBackground.enterBackground(start);
        if (needSendSei) {
            sendSEIData();
        }
        checkRunSEISender();
    }

    private void startLyricFilter() {
        // Created once and attached to whichever helper initSeiFilter built.
        if (sideInfoAccompany == null) {
            sideInfoAccompany = new MediaSideInfoAccompany();
            if (videoSideInfoHelper != null) {
                videoSideInfoHelper.add(sideInfoAccompany);
            }
            if (audioSideInfoHelper != null) {
                audioSideInfoHelper.add(sideInfoAccompany);
            }
        }
        checkRunSEISender();
    }

    private SeiSender seiSender;

    private void checkRunSEISender() {
        // At most one sender is pending; run() clears this field when sendSEIData returns false,
        // which lets the next check start a new loop.
        if (seiSender == null) {
            seiSender = new SeiSender();
        }
    }

    // Resends SEI data every second until sendSEIData reports nothing left to send.
    private class SeiSender implements Runnable {

        /**
         * Constructing a sender schedules its first run 1000 ms later, so creating one is what
         * starts the resend loop.
         */
        public SeiSender() {
            runOnUi(this, 1000);
        }

        @Override
        public void run() {
            boolean sendResult = sendSEIData();
            if (!sendResult) {
                AMSLog.i(TAG, "stop sending sei");
                seiSender = null;
            } else {
                runOnUi(this, 1000);
            }
        }
    }

    @Override
    public void sendAccompanyPlaying(String songName, long startTime, long playPts) {
        if (exitRoom) {
            return;
        }
        startLyricFilter();
        boolean sendSei = sideInfoAccompany != null && sideInfoAccompany.playing(songName, startTime, playPts);
        if (sendSei) {
            sendSEIData();
        }
    }

    @Override
    public void sendAccompanyPause(String songName, long pausePts) {
        if (exitRoom) {
            return;
        }
        startLyricFilter();
        AMSLog.tracker(TAG, "peer", "sendAccompanyPause_ZegoPlusPeer", "objIsEmpty=" + (sideInfoAccompany == null));
        boolean sendSei = sideInfoAccompany != null && sideInfoAccompany.pause(songName, pausePts);
        if (sendSei) {
            sendSEIData();
        }
    }

    @Override
    public void sendAccompanyStop(String songName, long stopPts) {
        if (exitRoom) {
            return;
        }
        startLyricFilter();
        AMSLog.tracker(TAG, "peer", "sendAccompanyStop_ZegoPlusPeer", "objIsEmpty=" + (sideInfoAccompany == null));
        boolean sendSei = sideInfoAccompany != null && sideInfoAccompany.stop(songName, stopPts);
        if (sendSei) {
            sendSEIData();
        }
    }

    @Override
    public ArrayList<String> getAudioSpeakers() {
        // Always a new, empty list.
        return new ArrayList<>();
    }

    @Override
    public String getRoomId() {
        return roomId;
    }

    private boolean isStartAudioRecordStorage = false;

    @Override
    public void enableSoft3A(Boolean isSoft3A) {
        this.isSoft3A = isSoft3A;
    }

    @Override
    public void startAudioRecordStorage(String dataPath) {
        AMSLog.tracker(TAG, "peer", "startAudioRecordStorage_ZegoPlusPeer", "isStartAudioRecordStorage:" + isStartAudioRecordStorage + " objIsEmpty:" + (recordFile == null));
        if (!TextUtils.isEmpty(dataPath)) {
            File dataFile = new File(dataPath);
            // An existing file is removed so the mix dump starts from an empty file; a null or
            // empty path does nothing at all.
            if (dataFile.exists()) {
                boolean delete = dataFile.delete();
                AMSLog.i(TAG, "startAudioRecordStorage exists->delete: " + delete);
            }

            if (zegoAudioProcessObserver != null) {
                // The observer is only created in startDumpAudio, so calling this first deletes
                // the old file but records nothing.
                zegoAudioProcessObserver.setAudioMixWavDumpPath(dataPath).startDumpAudio(-1, ZegoAudioObserverSource.MIX.value());
            }
        }
    }

    @Override
    public void setAudioDataDumpPath(String audioDataDumpPath) {
        // Stored so that a later startDumpAudio applies the path even when no observer exists yet.
        this.audioDataDumpPath = audioDataDumpPath;
        if (zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.setAudioCaptureDumpPath(audioDataDumpPath)
                    .setAudioPlaybackDumpPath(audioDataDumpPath);
        }
    }

    @Override
    public void stopAudioRecordStorage() {
        AMSLog.tracker(TAG, "peer", "stopAudioRecordStorage_ZegoPlusPeer", "objIsEmpty=" + (recordFile == null));
        if (zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.stopDumpAudio(ZegoAudioObserverSource.MIX.value());
        }
    }

    @Override
    public void startDumpAudio() {
        if (zegoAudioProcessObserver == null) {
            zegoAudioProcessObserver = new ZegoAudioProcessObserver(audioEncodeSamplerate, audioEncodeChannel);
            zegoAudioProcessObserver.initObserver();
        }
        // Whole seconds since the epoch, e.g. 12345678 ms gives 12345.
        long curSecond = System.currentTimeMillis() / 1000;
        if (zegoAudioProcessObserver != null) {
            zegoAudioProcessObserver.setAudioCaptureDumpPath(audioDataDumpPath)
                    .setAudioPlaybackDumpPath(audioDataDumpPath)
                    .startDumpAudio(curSecond, ZegoAudioObserverSource.CAPTURE.value() | ZegoAudioObserverSource.PLAYBACK.value());
        }
    }

    @Override
    public void stopDumpAudio() {
        if (zegoAudioProcessObserver != null) {
            // The two source flags are OR-ed so capture and playback dumps stop in one call,
            // matching how startDumpAudio started them.
            zegoAudioProcessObserver.stopDumpAudio(ZegoAudioObserverSource.CAPTURE.value() | ZegoAudioObserverSource.PLAYBACK.value());
        }
    }

    @Override
    public void sendMediaSideInfo(String info) {
        if (sideInfoCustom == null) {
            // Attached only to the audio helper, so in live scenarios it is updated but not
            // carried by the video helper.
            sideInfoCustom = new MediaSideInfoCustom(66);
            if (audioSideInfoHelper != null) {
                audioSideInfoHelper.add(sideInfoCustom);
            }
        }
        // Sends once when accepted; unlike the accompaniment and background paths, this does not
        // start the resend loop.
        boolean playing = sideInfoCustom.sendMediaSideInfo(info);
        if (playing) {
            sendSEIData();
        }
    }

    private void writeAudioData(byte[] data) {
        try {
            if (recordFile != null) {
                recordFile.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean accompanyMidiValid;

    @Override
    public SMNoteInfo startMidiScore(List<SMLyricSentBean> sentenceList, List<SMMidiNote> noteList) {
        AMSLog.tracker(TAG, "peer", "startMidiScore_ZegoPlusPeer", "accompanyMidiValid:" + accompanyMidiValid + " sentenceListEmpty" + (sentenceList == null) + " noteListEmpty=" + (noteList == null));
        SMNoteInfo scoreData = null;
        if (zegoAudioPreProcess != null) {
            try {
                scoreData = zegoAudioPreProcess.startMidiScore(sentenceList, noteList);
            } catch (SMAudioException e) {
                AMSLog.e(TAG, "startMidiScore_exception:" + e.getMessage());
            }
        }
        // Set only when the preprocessor returned score data; a missing preprocessor or an
        // SMAudioException leaves it false and installs no score callback.
        accompanyMidiValid = scoreData != null;
        if (accompanyMidiValid) {
            if (zegoAudioPreProcess != null) {
                zegoAudioPreProcess.setAudioScoreCallback(audioScoreCallback);
            }
        }
        AMSLog.i(TAG, "startMidiScore accompanyMidiValid:" + accompanyMidiValid);
        return scoreData;
    }

    /**
     * Scenarios 2 and 3 always handle scoring; other scenarios only after startMidiScore produced
     * valid MIDI data.
     */
    private boolean shouldHandleAudioScore() {
        return scenario == 3
                || scenario == 2
                || accompanyMidiValid;
    }

    @Override
    public void setPlayStreamsAlignmentProperty(int alignment) {
        AMSLog.tracker(TAG, "peer", "setPlayStreamsAlignmentProperty_ZegoPlusPeer",
                "alignment=" + alignment + ", objIsEmpty=" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            zegoLiveRoom.setPlayStreamsAlignmentProperty(alignment);
        }
    }

    @Override
    public void setRecvBufferLevelLimit(int minLimit, int maxLimit, String idName) {
        if (zegoLiveRoom != null) {
            zegoLiveRoom.setRecvBufferLevelLimit(minLimit, maxLimit, idName);
        }
    }

    private boolean accompanyPush;

    @Override
    public void updateAccompanyPublishing(boolean push, AuxStreamInfo info) {
        AMSLog.tracker(TAG, "peer", "updateAccompanyPublishing_ZegoPlusPeer", "push:" + push + " lastPush:" + accompanyPush + " scenario:" + scenario + " auxInfo:" + info + " zegoLiveRoom:" + AMS.HashCode(zegoLiveRoom));
        // The stream info is kept in every scenario, but publishing is only started or stopped in
        // scenario 3.
        auxStreamInfo = info;
        if (scenario == 3) {
            if (push) {
                startSongPublishing(info);
            } else {
                stopSongPublishing(false);
            }
        }
    }

    @Override
    public void enableCamera(boolean enable) {
        AMSLog.tracker(TAG, "peer", "enableCamera_ZegoPlusPeer", "enable=" + enable);
        // Recorded even without a room so a later switchSlotIndex sends the current camera state.
        enableVideo = enable;
        if (zegoLiveRoom != null) {
            zegoLiveRoom.enableCamera(enable);
            zegoLiveRoom.updateStreamExtraInfo(genExtraInfo(userId, slotIndex, enable));
        }
    }

    @Override
    public void switchSlotIndex(String userId, int slot) {
        AMSLog.tracker(TAG, "peer", "switchSlotIndex_ZegoPlusPeer", "userID:" + userId + " slotIndex:" + slot);
        slotIndex = slot;
        if (zegoLiveRoom != null) {
            // Uses the userId argument, whereas enableCamera builds the same extra info from the
            // userId field.
            zegoLiveRoom.updateStreamExtraInfo(genExtraInfo(userId, slotIndex, enableVideo));
        }
    }

    @Override
    public void setAudioNSMode(int mode) {
        AMSLog.tracker(TAG, "peer", "setAudioNSMode_ZegoPlusPeer", "mode:" + mode + " objIsEmpty:" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            // Modes outside 0 to 4 leave the noise suppression setting unchanged.
            switch (mode) {
                case 0:
                    zegoLiveRoom.setNoiseSuppressMode(0);
                    break;
                case 1:
                    zegoLiveRoom.setNoiseSuppressMode(1);
                    break;
                case 2:
                    zegoLiveRoom.setNoiseSuppressMode(2);
                    break;
                case 3:
                    zegoLiveRoom.setNoiseSuppressMode(3);
                    break;
                case 4:
                    zegoLiveRoom.setNoiseSuppressMode(4);
                    break;
            }
        }
    }

    @Override
    public void setAudioAECMode(int mode) {
        AMSLog.tracker(TAG, "peer", "setAudioAECMode_ZegoPlusPeer", "mode:" + mode + " objIsEmpty:" + (zegoLiveRoom == null));
        if (zegoLiveRoom != null) {
            // Modes outside 0 to 2 leave the echo cancellation setting unchanged.
            switch (mode) {
                case 0:
                    zegoLiveRoom.setAECMode(0);
                    break;
                case 1:
                    zegoLiveRoom.setAECMode(1);
                    break;
                case 2:
                    zegoLiveRoom.setAECMode(2);
                    break;
            }
        }
    }

    @Override
    public void preparePk() {
        // Only sets the flag; no room or stream work happens here.
        isPkStart = true;
    }

    @Override
    public void resetMidiConfig() {
        AMSLog.tracker(TAG, "peer", "resetMidiConfig_ZegoPlusPeer", "objIsEmpty=" + (zegoAudioPreProcess == null));
        if (zegoAudioPreProcess != null) {
            zegoAudioPreProcess.resetMidiConfig();
        }
        // Cleared even when there is no preprocessor, so scoring stops for non-scoring scenarios.
        accompanyMidiValid = false;
        sentenceVocalRateListener = null;
    }

    private int audioMode = 0;
    private boolean isPkStart = false;

    @Override
    public void configAudioMode(int mode) {
        AMSLog.tracker(TAG, "peer", "configAudioMode_ZegoPlusPeer", "audioMode:" + mode);
        audioMode = mode;
        // Mapping: 0 to device mode 4, 3 to 5, and 1 or 4 to 2; other values leave the device mode
        // as it was. The call is static, so it is not tied to this instance.
        switch (mode) {
            case 0:
                ZegoLiveRoom.setAudioDeviceMode(4);
                break;
            case 3:
                ZegoLiveRoom.setAudioDeviceMode(5);
                break;
            case 4:
            case 1:
                ZegoLiveRoom.setAudioDeviceMode(2);
                break;
        }

        // Must run after the switch: role 4 in mode 0 overrides the 4 set above with 5.
        if (mode == 0 && role == 4) {
            ZegoLiveRoom.setAudioDeviceMode(5);
        }
    }

    @Override
    public void startChatRoomPk(String roomId, String token, int type) {
        AMSLog.tracker(TAG, "peer", "startChatRoomPk_ZegoPlusPeer", "pkRoomId:" + roomId);

        pkChatRoomId = roomId;
        chatRoomPkLoginMultiCallback = new ChatRoomPkLoginMultiCallback();
        // No null check here, so zegoLiveRoom must already exist; the bitrate drops to 32000 for
        // the PK and stopChatRoomPk restores 48000.
        zegoLiveRoom.setAudioBitrate(32 * 1000);
        zegoLiveRoom.loginRoom(pkChatRoomId, 1, chatRoomPkLoginMultiCallback);
        // Tracked so stopChatRoomPk can remove the same id from loginRoomIds.
        addLoginRoomId(pkChatRoomId);

        peerChatPkStateListener.onPkStart(this.roomId, pkChatRoomId);
    }

    @Override
    public String stopChatRoomPk() {
        AMSLog.tracker(TAG, "peer", "stopChatRoomPk_ZegoPlusPeer", "pkRoomId:" + pkChatRoomId);
        zegoLiveRoom.setAudioBitrate(48 * 1000);
        zegoLiveRoom.logoutRoom(pkChatRoomId);
        loginRoomIds.remove(pkChatRoomId);

        peerChatPkStateListener.onPkStop();
        // pkChatRoomId is not cleared, so the returned id is the room just left.
        return pkChatRoomId;
    }

    @Override
    public void setPreload(boolean preload) {
        this.isPreload = preload;
    }

    @Override
    public boolean isPreload() {
        return this.isPreload;
    }

    /**
     * Returned by reference, so callers read and modify this same list.
     */
    private final LinkedList<Map<Integer, ArrayList<Object>>> preloadCallbackCache = new LinkedList<>();
    @Override
    public LinkedList<Map<Integer, ArrayList<Object>>> getPreloadCallbackCache() {
        return preloadCallbackCache;
    }
}
