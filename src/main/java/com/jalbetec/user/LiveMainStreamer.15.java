package com.jalbetec.user;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.jalbetec.controller.SMLiveController;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.log.Logger;
import com.jalbetec.model.StreamerInfo;
import com.jalbetec.model.StreamerStats;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.qos.HeadsetStats;
import com.jalbetec.sei.MediaSideInfoTimeSync;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.AudioDeviceUtils;
import com.jalbetec.utils.SystemUtils;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.detector.ISafetyReviewDetectorCallback;
import com.lorrenia.starmaker.utils.BluetoothUtils;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import com.lorrenia.stvideosdk.core.common.OnFaceDetectListener;
import com.lorrenia.stvideosdk.core.common.STSchedulerFinishResult;
import com.lorrenia.stvideosdk.core.exception.STCameraException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LiveMainStreamer extends BaseUser implements LiveMainStreamerInterface, PeerLiveStreamerListener, PeerLivePkStateListener, PeerLiveMultiPkStateListener, IMediaEncoder.VideoFrameEncodeCallback, VideoRecordingController.LiveOnTextureFrameAvailableListener, OnVideoYuvFrameListener, RoomStreamQosListener, IVideoEventCallback, MediaCodecProfile.MediaCodecProfileCallback, ICameraPreviewCallback, AMSTimeSyncListener {

    private final HeadsetStats headsetStats;
    private BasePeerInterface basePeer;

    private SMLiveController audioRecordingController;

    private ISafetyReviewDetectorCallback safetyReviewDetectorCallback;

    private List<Float> videoEncFrameRateList;
    private List<Float> recordFrameRateList;
    private List<Float> videoEncBitrateKbpsList;
    private long startFrameRateMonitorTime;
    private VideoRecordingController videoRecordingController;
    private ICameraPreviewCallback cameraPreviewCallback;
    private int connectMode;
    private boolean isCameraOpened;
    private StreamerStreamEngineParameter streamerStreamEngineParameter;
    private String currentStreamEngineType;
    private String streamEngineTarget;
    private Logger framerateLogger;
    private boolean mHasHeadphones;
    private STSchedulerFinishResult schedulerFinishResult;

    private boolean vocalVolumeGainEnabled;

    private boolean enableANS;
    private float vocalVolumeGainMultiplier;


    @Override
    public void setSafetyReviewDetectorCallback(ISafetyReviewDetectorCallback callback) {
        // A null callback is accepted and clears the previous one.
        AMSLog.i("LiveMainStreamer", "setSafetyReviewDetectorCallback objIsEmpty=" + (callback == null));
        this.safetyReviewDetectorCallback = callback;
    }

    /**
     * Logs a trimmed mean of each sample list, dropping one highest and one lowest value. It needs
     * more than two samples in every list so at least one value is left to average. For example,
     * frame rates [10, 20, 30] log 20.0. The lists are changed in place, so a later call sees the
     * trimmed data.
     */
    private void frameRateStatistics(boolean isExit) {
        if (recordFrameRateList.size() > 2 && videoEncFrameRateList.size() > 2 && videoEncBitrateKbpsList.size() > 2) {
            String str = "Summary";
            Float maxEncoderFrame = Collections.max(videoEncFrameRateList);
            Float minEncoderFrame = Collections.min(videoEncFrameRateList);
            // Because the argument is a boxed Float, this calls remove(Object) and drops the first
            // equal value, not an index. If max equals min, two equal entries are removed.
            videoEncFrameRateList.remove(maxEncoderFrame);
            videoEncFrameRateList.remove(minEncoderFrame);
            Float sumVideoEncoder = 0f;

            for (Float d : videoEncFrameRateList) {
                sumVideoEncoder += d;
            }
            str += " videoEncFrameRateAvg:" + (sumVideoEncoder / videoEncFrameRateList.size());

            Float maxRecordFrame = Collections.max(recordFrameRateList);
            Float minRecordFrame = Collections.min(recordFrameRateList);
            recordFrameRateList.remove(maxRecordFrame);
            recordFrameRateList.remove(minRecordFrame);
            Float sumRecordFrame = 0f;
            for (Float d : recordFrameRateList) {
                sumRecordFrame += d;
            }
            str += " recordFrameRateAvg:" + sumRecordFrame / recordFrameRateList.size();

            Float max = Collections.max(videoEncBitrateKbpsList);
            Float min = Collections.min(videoEncBitrateKbpsList);
            videoEncBitrateKbpsList.remove(max);
            videoEncBitrateKbpsList.remove(min);
            Float f2 = 0f;
            for (Float d : videoEncBitrateKbpsList) {
                f2 += d;
            }
            str += " videoEncBitrateKbpsAvg:" + (f2 / videoEncBitrateKbpsList.size())
                    + " duration:" + (System.currentTimeMillis() - startFrameRateMonitorTime)
                    + " isExitRoom:" + isExit;
            framerateLogger.i("LiveMainStreamer", str);
        }
    }

    /**
     * Source-only constant sets. The fields are implicitly public static final ints, and only
     * these values carry meaning.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface VideoEngineSwitch {
        int VIDEO_ENCODE_KEEP_UNCHANGED = 0;
        int VIDEO_ENCODE_SWITCH_EXTERNAL_TO_INTERNAL_TEXTURE = 1;
        int VIDEO_ENCODE_SWITCH_EXTERNAL_TO_INTERNAL_SOFTWARE = 2;
        int VIDEO_ENCODE_SWITCH_INTERNAL_TEXTURE_TO_EXTERNAL = 3;
        int VIDEO_ENCODE_SWITCH_INTERNAL_SOFTWARE_TO_EXTERNAL = 4;
        int VIDEO_ENCODE_INTERNAL_SWITCH_SOFTWARE_TO_TEXTURE = 5;
        int VIDEO_ENCODE_INTERNAL_SWITCH_TEXTURE_TO_SOFTWARE = 6;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface AudioEngineSwitch {
        int AUDIO_CAPTURE_KEEP_UNCHANGED = 0;
        int AUDIO_CAPTURE_SWITCH_EXTERNAL_TO_INTERNAL = 1;
        int AUDIO_CAPTURE_SWITCH_INTERNAL_TO_EXTERNAL = 2;
        int AUDIO_CAPTURE_SWITCH_INTERNAL_TO_INTERNAL = 3;
    }


    @Override
    public void onCameraStatusChanged(int cameraStatus) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onCameraStatusChanged_LiveMainStreamer", "objIsEmpty:" + (this.cameraPreviewCallback == null) + " cameraStatus=" + cameraStatus);
        // Status 0 is treated as opened. The scheduler result is captured before the camera info
        // statistics are updated. Every status, including 0, is still forwarded to the callback.
        if (cameraStatus == 0) {
            isCameraOpened = true;
            if (videoRecordingController != null) {
                schedulerFinishResult = videoRecordingController.getSchedulerFinishResult();
            }
            updateStatisticsCameraInfo();
        }
        // The field is copied to a local so the null check and the call use the same reference
        // even if the callback is replaced meanwhile.
        ICameraPreviewCallback callback = this.cameraPreviewCallback;
        if (callback != null) {
            callback.onCameraStatusChanged(cameraStatus);
        }
    }

    @Override
    public void onResourcePrepareComplete() {
        ICameraPreviewCallback callback = this.cameraPreviewCallback;
        if (callback != null) {
            callback.onResourcePrepareComplete();
        }
    }

    @Override
    public void onOpenCameraFailed(STCameraException exception) {
        ICameraPreviewCallback callback = this.cameraPreviewCallback;
        if (callback != null) {
            callback.onOpenCameraFailed(exception);
        }
    }

    @Override
    public void onSwitchCameraFailed(STCameraException exception) {
        ICameraPreviewCallback callback = this.cameraPreviewCallback;
        if (callback != null) {
            callback.onSwitchCameraFailed(exception);
        }
    }

    @Override
    public void onSetPreviewTextureCallback(STCameraException exception) {
        ICameraPreviewCallback callback = this.cameraPreviewCallback;
        if (callback != null) {
            callback.onSetPreviewTextureCallback(exception);
        }
    }

    @Override
    public void onToggleFlashlightFailed(STCameraException exception) {
        ICameraPreviewCallback callback = this.cameraPreviewCallback;
        if (callback != null) {
            callback.onToggleFlashlightFailed(exception);
        }
    }

    @Override
    public void setOnFaceDetectListener(OnFaceDetectListener listener) {
        AMSLog.i("LiveMainStreamer", "setOnFaceDetectListener listener=" + AMS.HashCode(listener) + " videoRecordingController:" + AMS.HashCode(videoRecordingController));
        if (videoRecordingController != null) {
            videoRecordingController.setOnFaceDetectListener(listener);
        }
    }

    @Override
    public LinkedList<String> getMultiPkRemoteUsers() {
        if (basePeer != null) {
            // Returns a new list on every call, never null, so callers can change it without
            // touching the peer's list.
            return new LinkedList<>(basePeer.getMultiPkRemoteUsers());
        }
        return new LinkedList<String>();
    }

    @Override
    public void onTimeSynced(MediaSideInfoTimeSync.TimeSyncInfo timeSyncInfo) {
        // timeSyncInfo is read here before any check, so callers must pass a non-null value.
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onTimeSynced_LiveMainStreamer", "offsetMs:" + timeSyncInfo.timeOffsetMs + " source:" + timeSyncInfo.timeSource + " peerEmpty:" + (basePeer == null));
        if (basePeer != null) {
            basePeer.enableTimeSync(timeSyncInfo);
        }
    }

    /**
     * Scales only while the gain is enabled, then rounds and clamps at zero. For example, level 40
     * with multiplier 1.5 gives 60, and a negative result becomes 0.
     */
    private int applyVocalVolumeGain(int volumeLevel) {
        float gain = volumeLevel;
        if (vocalVolumeGainEnabled) {
            gain = gain * vocalVolumeGainMultiplier;
        }
        return Math.max(0, Math.round(gain));
    }

    interface SwitchPublishResolutionListener {
        void onSwitched();
    }

    @Override
    public void onStreamerStatus(boolean isLive, long l) {

    }

    @Override
    public void onStreamerInfoReceivedFromMainStreamer(List<StreamerInfo> list) {

    }

    @Override
    public void onBadQos() {

    }

    @Override
    public void kick(String s, String s1) {

    }

    @Override
    public void onStreamEngineStop() {

    }

    @Override
    public void onBroadcastMessageReceived(String s) {

    }

    @Override
    public void onUserRoleChanged(String s, int i) {

    }

    @Override
    public void onRecvMediaSideInfo(String s, String s1) {

    }

    @Override
    public void onPeerStreamerAccompanyPause(String s, Long aLong, Long aLong1, String s1, Long aLong2) {

    }

    @Override
    public void onPeerStreamerAccompanyStop(String s, Long aLong, Long aLong1, String s1, Long aLong2) {

    }

    @Override
    public void onPeerStreamerAccompanyPlaying(String s, Long aLong, Long aLong1, String s1, Long aLong2, Long aLong3) {

    }

    @Override
    public void onAudioPitchUpdate(int i, boolean b, double v) {

    }

    @Override
    public void onAudioScore(int i, int i1, int i2) {

    }

    @Override
    public void onAudioRouteChange(int i) {

    }

    @Override
    public void onMultiRoomStreamerConnected(String s, String s1, String s2) {

    }

    @Override
    public void onMultiRoomStreamerDisconnected(String s, String s1) {

    }

    @Override
    public long getAccompanyDuration() {
        return 0;
    }

    @Override
    public StreamerStats getStreamerStats() {
        return null;
    }

    @Override
    public void startDumpAudio() {

    }

    @Override
    public void stopDumpAudio() {
    }

    @Override
    public void setAudioDumpFilenamePrefix(String str) {

    }

    @Override
    public void setAudioDataDumpPath(String str) {

    }

    @Override
    public void enableAudioDataDump(boolean enable) {
    }

    @Override
    public int getStreamEngineState() {
        return 0;
    }

    @Override
    public boolean setRemoteAudioVolume(String s, int i) {
        return false;
    }

    class SingleStreamerEngineSwitchTimer {
        private long lastSingleStreamerStateTime = 0;
        private Runnable checkRunnable = () -> {
            check();
        };

        void updateStreamEngine(String streamType) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "updateStreamEngine_SingleStreamerEngineSwitchTimer", "streamType=" + streamType);
            restart(streamType);
        }

        void resetLastSingleStreamerStateTime() {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "resetLastSingleStreamerStateTime_SingleStreamerEngineSwitchTimer", null);
            lastSingleStreamerStateTime = 0;
        }

        /**
         * Drops any pending poll before deciding, so at most one poll chain is ever queued. No
         * polling is scheduled when streamType already equals the configured single type or
         * connectMode is 5. equals is called on the configured type, so that value must be
         * non-null, while streamType may be null.
         */
        void restart(String streamType) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "restart_SingleStreamerEngineSwitchTimer", "streamType:" + streamType + " singleStreamerEngineType:" + streamerStreamEngineParameter.singleStreamerEngineType + " connectMode:" + connectMode);
            lastSingleStreamerStateTime = 0;
            handler.removeCallbacks(checkRunnable);
            if (streamerStreamEngineParameter.singleStreamerEngineType.equals(streamType) || connectMode == 5
            ) {
                return;
            }
            handler.postDelayed(checkRunnable, 5000);
        }

        void stop() {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "stop_SingleStreamerEngineSwitchTimer", null);
            lastSingleStreamerStateTime = 0;
            handler.removeCallbacks(checkRunnable);
        }

        /**
         * Polls every 5000 ms. The first single-streamer poll only stamps the time. The switch
         * happens on the first later poll where the elapsed time reaches
         * toSingleStreamerEngineTimeoutMs. Any poll outside that state resets the stamp, so the
         * timeout needs an unbroken run.
         */
        void check() {
            if (!isSingleStreamerState()) {
                lastSingleStreamerStateTime = 0;
            } else if (lastSingleStreamerStateTime <= 0) {
                lastSingleStreamerStateTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastSingleStreamerStateTime >= streamerStreamEngineParameter.toSingleStreamerEngineTimeoutMs) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "switchStreamEngine_SingleStreamerEngineSwitchTimer", "streamType=" + streamerStreamEngineParameter.singleStreamerEngineType);
                // The switch result callback is ignored. Nothing is reposted, so polling stops
                // after a switch until restart is called again.
                switchStreamEngine(streamerStreamEngineParameter.singleStreamerEngineType, (successful, fromStreamEngineType, toStreamEngineType) -> {
                });
                return;
            }
            handler.postDelayed(checkRunnable, 5000);
        }
    }

    private class HeadphoneBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            try {
                action = intent.getAction();
            } catch (Exception e) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onHeadphoneBroadcastReceiver_exception_LiveMainStreamer", "intent error");
            }
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onHeadphoneBroadcastReceiver_LiveMainStreamer", "isEnterRoom:" + isEnterRoom + " useExternalAudioCapture:" + useExternalAudioCapture + " currentStreamEngineType:" + currentStreamEngineType + " streamEngineTarget:" + streamEngineTarget + " mHasHeadphones:" + mHasHeadphones + " action:" + action + " enableANS:" + enableANS + " peerIsEmpty:" + (basePeer == null) + " recordIsEmpty:" + (audioRecordingController == null));
            // Broadcasts are ignored until the room is entered or when no context is given. A
            // failed getAction leaves action null, which matches neither branch.
            if (context != null && isEnterRoom) {
                if ("android.intent.action.HEADSET_PLUG".equals(action)) {
                    // A missing "state" extra counts as unplugged. Any positive value counts as
                    // headphones in.
                    int state = intent.getIntExtra("state", 0);
                    boolean headphones = state > 0;
                    if (useExternalAudioCapture) {
                        boolean sdkBluetoothConnected = BluetoothUtils.isBluetoothConnecting();
                        boolean apiBluetoothConnected = SystemUtils.isBluetoothHeadphonesConnected();
                        boolean bluetoothConnected = sdkBluetoothConnected || apiBluetoothConnected;
                        headsetStats.setBluetoothHeadset(bluetoothConnected)
                                .setWiredHeadset(SystemUtils.isWiredHeadsetOn())
                                .printInfo();
                        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onHeadphoneBroadcastReceiver_ACTION_HEADSET_PLUG_LiveMainStreamer", "state:" + state + " headphones:" + headphones + " apiBluetoothConnected:" + apiBluetoothConnected + " sdkBluetoothConnected:" + sdkBluetoothConnected);
                        // A Bluetooth link reported by the SDK takes the route. Otherwise the
                        // speaker is turned off exactly when wired headphones are in.
                        if (sdkBluetoothConnected) {
                            BluetoothUtils.openBluetooth(2, true);
                        } else {
                            AudioDeviceUtils.setSpeakerphoneOn(context, !headphones);
                        }
                        // Compares against the previous plug state, so the IO reset runs only on a
                        // real change. The mHasHeadphones update further down must stay after this
                        // check.
                        if (mHasHeadphones != headphones) {
                            tryResetIO(3);
                        }
                    }
                    onHeadphonePlugIn(headphones);
                    mHasHeadphones = headphones;
                    if (basePeer != null) {
                        // Route 1 means wired or Bluetooth headphones and 0 means the speaker.
                        // This is set only when a peer exists.
                        basePeer.setAudioRoute(headphones || isBluetoothHeadsetPlugin() ? 1 : 0);
                        checkStreamer3A();
                    }
                } else if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(action) && useExternalAudioCapture) {
                    // The bluetooth state settles with a delay after the broadcast
                    handler.postDelayed(() -> {
                        int bluetoothHeadphonesState = SystemUtils.getBluetoothHeadphonesState();
                        boolean apiBluetoothConnected = 2 == bluetoothHeadphonesState;
                        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onHeadphoneBroadcastReceiver_ACTION_CONNECTION_STATE_CHANGED_LiveMainStreamer", "bluetoothHeadphonesState:" + bluetoothHeadphonesState + " apiBluetoothConnected:" + apiBluetoothConnected + " sdkBluetoothConnected:" + BluetoothUtils.isBluetoothConnecting());
                        headsetStats.setBluetoothHeadset(apiBluetoothConnected).printInfo();
                        // 2 and 0 are the connected and disconnected Bluetooth profile states.
                        // Intermediate states change only the stats.
                        if (2 == bluetoothHeadphonesState) {
                            trySetBluetoothPlayRecord(3);
                        } else if (bluetoothHeadphonesState == 0) {
                            // On disconnect, Bluetooth is closed before the IO reset, and the peer
                            // is forced back to route 0.
                            BluetoothUtils.closeBluetooth();
                            tryResetIO(3);
                            if (basePeer != null) {
                                basePeer.setAudioRoute(0);
                            }
                        }
                    }, 1500);
                }
            }
        }
    }
}
