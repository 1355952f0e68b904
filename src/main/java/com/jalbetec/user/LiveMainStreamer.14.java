package com.jalbetec.user;

import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.audio.AmsAudioManager;
import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.controller.SMLiveController;
import com.jalbetec.listener.LiveStreamerListener;
import com.jalbetec.listener.RoomStreamQosListener;
import com.jalbetec.log.AMSLog;
import com.jalbetec.log.Logger;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.peer.PeerLiveMultiPkStateListener;
import com.jalbetec.peer.PeerLivePkStateListener;
import com.jalbetec.peer.PeerLiveStreamerListener;
import com.jalbetec.qos.AMSDeviceMonitor;
import com.jalbetec.qos.HeadsetStats;
import com.jalbetec.stari.AMSTimeSyncListener;
import com.jalbetec.statistics.StatisticsMainStreamer;
import com.jalbetec.utils.SystemUtils;
import com.jalbetec.utils.ToastUtils;
import com.jalbetec.video.VideoRecordingController;
import com.jalbetec.video.encoder.IMediaEncoder;
import com.jalbetec.video.encoder.MediaCodecProfile;
import com.jalbetec.video.encoder.OnVideoYuvFrameListener;
import com.jalbetec.video.preview.ICameraPreviewCallback;
import com.lorrenia.starmaker.utils.BluetoothUtils;
import com.lorrenia.stvideosdk.core.common.IVideoEventCallback;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The main streamer of a live room. It joins the audio and video recording controllers with the
 * peer engine, keeps headset routing and the 3A settings (AEC, AGC, AEC mode) in step, and samples
 * encoder frame rate and bitrate.
 */
public class LiveMainStreamer
        extends BaseUser
        implements LiveMainStreamerInterface, PeerLiveStreamerListener, PeerLivePkStateListener, PeerLiveMultiPkStateListener,
        IMediaEncoder.VideoFrameEncodeCallback, VideoRecordingController.LiveOnTextureFrameAvailableListener, OnVideoYuvFrameListener,
        RoomStreamQosListener, IVideoEventCallback, MediaCodecProfile.MediaCodecProfileCallback, ICameraPreviewCallback, AMSTimeSyncListener {
    private SMLiveController audioRecordingController;
    private VideoRecordingController videoRecordingController;
    private AmsAudioManager amsAudioManager;
    private BasePeerInterface basePeer;
    private boolean isUserRetrying;
    private LiveStreamerListener liveStreamerListener;

    private int enableNativeAccompanyPos;

    // 帧率、码率统计相关
    private Float videoEncFrameRate;
    private Float recordVideoFrameRate;
    private Float videoEncKbps;
    private List<Float> videoEncFrameRateList;
    private LinkedList<Float> videoEncFrameRateList2min;
    private List<Float> recordFrameRateList;
    private List<Float> videoEncBitrateKbpsList;
    private boolean enableFrameRateMonitor;
    private boolean isFrameRateMonitorStart;
    private long startFrameRateMonitorTime;
    private long frameRateStatisticsTime;
    private int videoExpectFps;

    private StreamerStreamEngineParameter streamerStreamEngineParameter;

    private boolean isPkStart;
    private boolean isMultiPkStart;
    private HeadphoneBroadcastReceiver mHeadphoneReceiver;
    private boolean mHasHeadphones;
    private final HeadsetStats headsetStats;
    private boolean mHeadphoneRegistered;

    private int enableAEC;
    private int enableAGC;
    private int audioAECModeConfig;

    private boolean enableAudioDumpUpload;
    private long startAudioDumpTimeMs;
    private long audioDumpDuration;
    private boolean audioDumpStarted;
    private boolean audioDumpFinished;
    private final Runnable runnableStopDumpAudio;

    private StreamWindowManager streamWindowManager;
    private Logger framerateLogger;



    /**
     * Restarts bluetooth in play/record mode. On state 0 it resets audio IO (up to 3 retries) and
     * routes audio to 1. Otherwise it tries again every second until tryCount reaches 0, so
     * tryCount n allows n + 1 attempts. Without a handler there is no retry.
     */
    private void trySetBluetoothPlayRecord(int tryCount) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "trySetBluetoothPlayRecord_LiveMainStreamer", "retries:" + tryCount + " peerIsEmpty:" + (basePeer == null));
        BluetoothUtils.closeBluetooth();
        int state = BluetoothUtils.openBluetooth(2, true);
        if (state == 0) {
            tryResetIO(3);
            if (basePeer != null) {
                basePeer.setAudioRoute(1);
            }
        }
        if (tryCount == 0 || state == 0) {
            AMSLog.tracker("LiveMainStreamer", "mainstreamer", "trySetBluetoothPlayRecord_complete_LiveMainStreamer", "state:" + state);
            return;
        }
        if (handler != null) {
            handler.postDelayed(() -> trySetBluetoothPlayRecord(tryCount - 1), 1000L);
        }
    }

    private void tryResetIO(int tryCount) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "tryResetIO_LiveMainStreamer", "retries:" + tryCount + " recordIsEmpty:" + (audioRecordingController == null));
        if (audioRecordingController != null) {
            // Polls the reset without waiting. A failed reset is retried once a second instead of
            // blocking the caller.
            boolean result = audioRecordingController.waitForResetIO(0L);
            if (result || tryCount == 0) {
                AMSLog.tracker("LiveMainStreamer", "mainstreamer", "tryResetIO_complete_LiveMainStreamer", "state:" + result);
                return;
            }
            if (handler != null) {
                handler.postDelayed(() -> tryResetIO(tryCount - 1), 1000L);
            }
        }
    }

    private boolean enableNativeAccompanyPos() {
        // Any nonzero config value enables it.
        return enableNativeAccompanyPos != 0;
    }

    private void registerHeadsetPlugReceiver() {
        if (application != null) {
            mHeadphoneReceiver = new HeadphoneBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.setPriority(Integer.MAX_VALUE);
            boolean hasHeadphones = false;
            try {
                Intent intent = application.registerReceiver(mHeadphoneReceiver, intentFilter);
                if (intent != null) {
                    // registerReceiver returns the last sticky headset-plug intent. A "state"
                    // above 0 means a wired headset was already plugged in before registration.
                    hasHeadphones = intent.hasExtra("state") && intent.getIntExtra("state", 0) > 0;
                }

            } catch (Exception e) {
                AMSLog.e("LiveMainStreamer", "registerHeadsetPlugReceiver_exception:" + e.getMessage());
                hasHeadphones = false;
            }

            boolean apiBluetoothConnected = SystemUtils.isBluetoothHeadphonesConnected();
            boolean sdkBluetoothConnecting = BluetoothUtils.isBluetoothConnecting();
            boolean isWiredHeadsetOn = SystemUtils.isWiredHeadsetOn();
            headsetStats.setBluetoothHeadset(sdkBluetoothConnecting || apiBluetoothConnected)
                    .setWiredHeadset(isWiredHeadsetOn)
                    .printInfo();

            // A sticky plug intent, a connected bluetooth headset or a wired headset counts as headphones
            mHasHeadphones = hasHeadphones || apiBluetoothConnected || isWiredHeadsetOn;
            AMSLog.tracker("LiveMainStreamer", "party", "registerHeadsetPlugReceiver_LiveMainStreamer",
                    "hasHeadphones:" + hasHeadphones + " sdkBluetoothConnected:" + sdkBluetoothConnecting + " apiBluetoothConnected:" + apiBluetoothConnected
                            + " isWiredHeadsetOn:" + isWiredHeadsetOn
                            + " mHasHeadphones:" + mHasHeadphones);
            if (basePeer != null) {
                // Route 1 is used with headphones and 0 without, matching the route set after
                // bluetooth comes up.
                basePeer.setAudioRoute(mHasHeadphones ? 1 : 0);
            }
            mHeadphoneRegistered = true;
        }
    }

    private void unregisterHeadsetPlugReceiver() {
        if (application != null && mHeadphoneRegistered) {
            try {
                application.unregisterReceiver(mHeadphoneReceiver);
                // The flag is cleared only when unregistering succeeds. The receiver reference is
                // dropped either way.
                mHeadphoneRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHeadphoneReceiver = null;
        }
    }

    private void checkStreamer3A() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "checkStreamer3A_LiveMainStreamer",
                "hasHeadphones:" + mHasHeadphones + " audioAECModeConfig:" + audioAECModeConfig + " enableAECConfig:" + enableAEC
                        + " isPkStart:" + isPkStart
                        + " isMultiPkStart:" + isMultiPkStart
                        + " streamWindowSize:" + (streamWindowManager != null ? streamWindowManager.getKeys().size() : 0)
                        + " enableAGCConfig:" + enableAGC
                        + " peerIsEmpty:" + (basePeer == null)
        );
        if (basePeer == null) return;
        // Without headphones, AEC follows getAudioAECEnabled() and the mode defaults to 2 when the
        // config is invalid.
        if (!mHasHeadphones) {
            basePeer.enableAEC(getAudioAECEnabled());
            basePeer.setAudioAECMode(audioAECModeConfig != ConfigManagerQueryEntry.INVALID_VALUE ? audioAECModeConfig : 2);
            basePeer.enableAGC(getAudioAGCEnabled());
            return;
        }

        // With headphones and more than one stream window or an active PK, AEC still follows
        // getAudioAECEnabled(), but the mode defaults to 0.
        if ((streamWindowManager != null && streamWindowManager.getKeys().size() > 1) || isPkStart || isMultiPkStart) {
            basePeer.enableAEC(getAudioAECEnabled());
            basePeer.setAudioAECMode(audioAECModeConfig == ConfigManagerQueryEntry.INVALID_VALUE ? 0 : audioAECModeConfig);
            basePeer.enableAGC(enableAGC != ConfigManagerQueryEntry.INVALID_VALUE && enableAGC == 1);
            return;
        }
        // With headphones and a single window, AEC and AGC are on only when their config is
        // exactly 1.
        basePeer.enableAEC(enableAEC != ConfigManagerQueryEntry.INVALID_VALUE && enableAEC == 1);
        basePeer.setAudioAECMode(audioAECModeConfig != ConfigManagerQueryEntry.INVALID_VALUE ? audioAECModeConfig : 2);
        basePeer.enableAGC(enableAGC != ConfigManagerQueryEntry.INVALID_VALUE && enableAGC == 1);
    }

    private void showToast(String text) {
        if (streamerStreamEngineParameter != null && streamerStreamEngineParameter.enableToast) {
            // Posted to the handler so the toast is shown from the handler's thread whatever
            // thread calls this.
            handler.post(() -> ToastUtils.showToastLong(text));
        }
    }

    private boolean requestAudioFocus() {
        // Returns false when there is no audio manager.
        if (amsAudioManager == null) return false;
        // The focus listener only logs. Losing focus does not pause or duck the stream.
        return amsAudioManager.requestAudioFocus(focusChange -> {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "requestAudioFocus_OnAudioFocusChangeListener_LiveMainStreamer", "AUDIOFOCUS_GAIN");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "requestAudioFocus_OnAudioFocusChangeListener_LiveMainStreamer",
                            "AUDIOFOCUS_LOSS");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "requestAudioFocus_OnAudioFocusChangeListener_LiveMainStreamer",
                            "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    AMSLog.tracker("LiveMainStreamer", "mainstreamer", "requestAudioFocus_OnAudioFocusChangeListener_LiveMainStreamer",
                            "AUDIOFOCUS_LOSS_TRANSIENT");
                    break;
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private boolean releaseAudioFocus() {
        if (amsAudioManager == null) return false;
        return amsAudioManager.releaseAudioFocus();
    }

    private void reportLiveInterrupt(int errCode, int detailError, String errMsg) {
        AMSLog.e("LiveMainStreamer", "reportLiveInterrupt errCode:" + errCode + " detailError:" + detailError);
        // Clears the retry flag before the listener hears of the error, so the listener sees a
        // non-retrying state.
        isUserRetrying = false;
        if (liveStreamerListener != null) {
            liveStreamerListener.onError(errCode, detailError, errMsg);
        }
        StatisticsMainStreamer.INSTANCE.onLiveInterrupt(basePeer, detailError);
    }

    private void startAudioDumpWithUpload() {
        AMSLog.i("LiveMainStreamer", "startAudioDumpWithUpload_LiveMainStreamer enableAudioDumpUpload:" + enableAudioDumpUpload
                + " audioDumpStarted:" + audioDumpStarted
                + " audioDumpFinished:" + audioDumpFinished
                + " mHasHeadphones:" + mHasHeadphones
                + " peerEmpty:" + (basePeer == null)
        );
        // A dump only starts on the "zegoplus" engine, with headphones, and when no dump is
        // running or finished.
        if (!enableAudioDumpUpload || basePeer == null || !basePeer.getStreamEngineType().equals(
                "zegoplus") || audioDumpStarted || !mHasHeadphones || audioDumpFinished) {
            return;
        }
        audioDumpStarted = true;
        basePeer.startAudioDumpWithUpload();
        startAudioDumpTimeMs = System.currentTimeMillis();
        // Stops the dump automatically after 2 minutes, the same 120000 ms that marks it finished.
        handler.postDelayed(runnableStopDumpAudio, 2 * 60 * 1000L);
    }

    private void stopAudioDumpWithUpload() {
        AMSLog.i("LiveMainStreamer", "stopAudioDumpWithUpload_LiveMainStreamer enableAudioDumpUpload:" + enableAudioDumpUpload
                + " audioDumpStarted:" + audioDumpStarted
                + " audioDumpFinished:" + audioDumpFinished
                + " mHasHeadphones:" + mHasHeadphones
                + " peerEmpty:" + (basePeer == null)
        );
        // The pending auto-stop is removed before the early return, so it is cleared even when no
        // dump is running.
        handler.removeCallbacks(runnableStopDumpAudio);
        if (!enableAudioDumpUpload || basePeer == null || !audioDumpStarted || audioDumpFinished) {
            return;
        }
        audioDumpStarted = false;
        long durationMs = System.currentTimeMillis() - startAudioDumpTimeMs;
        audioDumpDuration += durationMs;
        // Durations add up across dump sessions. For example, 50 s then 80 s gives 130 s ≥ 120 s,
        // so the dump is finished and later start calls return early.
        audioDumpFinished = audioDumpDuration >= 120000;
        basePeer.stopAudioDumpWithUpload(durationMs);
    }

    //接口回调通知
    @Override
    public void onNotifyBadPushQuality(boolean isFull) {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onNotifyBadPushQuality_LiveMainStreamer", "hdVideo:" + isFull + " objIsEmpty:" + (liveStreamerListener == null));
        if (null != liveStreamerListener) {
            liveStreamerListener.onNotifyBadPushQuality(isFull);
        }
    }

    @Override
    public void onWarnBadPushQuality() {
        AMSLog.tracker("LiveMainStreamer", "mainstreamer", "onWarnBadPushQuality_LiveMainStreamer", "objIsEmpty:" + (liveStreamerListener == null));
        if (null != liveStreamerListener) {
            liveStreamerListener.onWarnBadPushQuality();
        }
    }

    @Override
    public void onMediaCodecProfileCallback(int kbps, float frameRateNow) {
        // Posted to the handler, so the rate fields are written on the handler's thread and not on
        // the encoder's callback thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stays 0 without a video controller, which keeps frameRateMonitor from sampling.
                float cameraFPS = 0;
                if (videoRecordingController != null) {
                    cameraFPS = videoRecordingController.getCameraFPS();
                }
                videoEncFrameRate = frameRateNow;
                videoEncKbps = kbps * 1f;
                recordVideoFrameRate = cameraFPS;
                if (liveStreamerListener != null) {
                    liveStreamerListener.onVideoEncProfileCallback(kbps, frameRateNow, cameraFPS);
                }
            }
        });
    }

    public static List<String> getSupportedStreamEngine(int businessType) {
        List<String> engines = new ArrayList<String>();
        // Business type 1 allows four engines and 5 allows two. Any other type gets an empty list,
        // never null, and each call returns a new list.
        switch (businessType) {
            case 1:
                engines.add("kax");
                engines.add("zego");
                engines.add("zegoplus");
                engines.add("zorro");
                break;
            case 5:
                engines.add("zegoplus");
                engines.add("zorro");
                break;
            default:
                break;
        }

        return engines;
    }


    //************************** 帧率、码率测试统计 *******************************/
    private final Runnable frameRateMonitorRunnable;

    /**
     * Clears the per-sample lists. The rolling window and the start flag stay as they are.
     */
    private void stopFrameRateMonitorRunnable() {
        handler.removeCallbacks(frameRateMonitorRunnable);
        videoEncFrameRateList.clear();
        recordFrameRateList.clear();
        videoEncBitrateKbpsList.clear();
    }

    private void frameRateMonitor() {
        // Nothing is sampled until the encoder rate, the camera rate and the expected fps are all
        // positive. A camera rate of 0, stored when there is no video controller, keeps the
        // monitor idle.
        if (!enableFrameRateMonitor || videoEncFrameRate <= 0 || recordVideoFrameRate <= 0 || videoExpectFps <= 0) {
            return;
        }
        // Only the first accepted sample records the start time and logs the encoder setup. The
        // setup line is logged once per monitoring run.
        if (!isFrameRateMonitorStart) {
            isFrameRateMonitorStart = true;
            startFrameRateMonitorTime = System.currentTimeMillis();
            framerateLogger.i("LiveMainStreamer", "============== Start FrameRate Monitor ==============");
            int width = 0;
            int height = 0;
            if (basePeer != null) {
                Rect rect = basePeer.getStreamResolution();
                width = rect.width();
                height = rect.height();
            }
            String encodeType = "", encodeManufacturer = "", encodeSource = "";
            if (videoRecordingController != null) {
                encodeSource = videoRecordingController.getEncodeDataSource() == 1 ? "Surface" : "YUV";
                // Manufacturer 0 is the hardware encoder. 2 and any other value are software,
                // labelled "ten264" and "default".
                int manu = videoRecordingController.getEncodeManufacturer();
                if (manu == 0) {
                    encodeManufacturer = "mediacodec";
                    encodeType = "HW";
                } else {
                    encodeType = "SW";
                    if (manu == 2) {
                        encodeManufacturer = "ten264";
                    } else {
                        encodeManufacturer = "default";
                    }
                }
            }
            String log = "Encode:" + encodeType + " EncManufacturer:" + encodeManufacturer + " " + width + "x" + height + " DataSource:" + encodeSource
                    + " cpuName:" + AMSDeviceMonitor.cpuName() + " manufacturer:" + Build.MANUFACTURER + " model:" + Build.MODEL;
            Log.d("LiveMainStreamer", log);
            framerateLogger.i("LiveMainStreamer", log);
        }

        // Sliding window of recent encoder frame rates; averaged once it overflows
        if (videoEncFrameRateList2min.size() <= 12) {
            videoEncFrameRateList2min.addLast(videoEncFrameRate);
        } else {
            videoEncFrameRateList2min.removeFirst();
            videoEncFrameRateList2min.addLast(videoEncFrameRate);
            Log.d("LiveMainStreamer", "frameRateMonitor List2min size:" + videoEncFrameRateList2min.size());
            if (videoEncFrameRateList2min.size() > 2) {
                Float fpsMax = Collections.max(videoEncFrameRateList2min);
                Float fpsMin = Collections.min(videoEncFrameRateList2min);
                videoEncFrameRateList2min.remove(fpsMax);
                videoEncFrameRateList2min.remove(fpsMin);
                Float fpsAvg = 0f;
                for (Float fps : videoEncFrameRateList2min) {
                    fpsAvg += fps;
                }
                fpsAvg = fpsAvg / videoEncFrameRateList2min.size();
                Log.d("LiveMainStreamer", "frameRateMonitor 2 min avg value:" + fpsAvg);
                // Flags a shortfall of more than 2 fps. For example, with 15 expected and 12.5
                // average the gap is 2.5, so it logs; with 13.5 average the gap is 1.5, so it does
                // not.
                boolean lowEncFps = fpsAvg < videoExpectFps && videoExpectFps - fpsAvg > 2f;
                if (lowEncFps) {
                    String tip = "frameRateMonitor The encoder output frame rate is too low";
                    Log.d("LiveMainStreamer", tip);
                }
            }
        }

        videoEncFrameRateList.add(videoEncFrameRate);
        recordFrameRateList.add(recordVideoFrameRate);
        videoEncBitrateKbpsList.add(videoEncKbps);

        String frameRateInfo = "videoEncFrameRate:" + videoEncFrameRate + " recordVideoFrameRate:" + recordVideoFrameRate + " videoEncKbps:" + videoEncKbps
                + " videoExpectFps:" + videoExpectFps;
        framerateLogger.i("LiveMainStreamer", frameRateInfo);

        // 帧率统计上报
        long nowTime = System.currentTimeMillis();
        // A positive statistics time fires one report once that much time has passed since
        // monitoring began. Setting it to -1 keeps the report from being sent again.
        if (frameRateStatisticsTime >= 1 && nowTime - startFrameRateMonitorTime >= frameRateStatisticsTime) {
            frameRateStatisticsTime = -1;
            frameRateStatistics(false);
        }
    }

}
