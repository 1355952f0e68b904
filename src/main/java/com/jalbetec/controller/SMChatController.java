/*
 * Coordinates two audio back ends for a live chat or song-challenge session: a stream media
 * server, whose concrete type is chosen by the scenario, and a push stream server. Most public
 * calls wrap their work in a task on the AMSAudioHandler queue. Setters post and return at once.
 * Getters block through submitGetResult and turn a null result into a fixed fallback value.
 * startRecord must run first: it builds an SMAudioServerParam, initialises both servers with it,
 * links the push server's instance ids into the media server as data callbacks, and then sets the
 * server to START. Bluetooth open and close rebuild that saved parameter with a different output
 * stream type and reset the IO, retrying through the main thread. stopRecord destroys both servers
 * and releases the handler.
 */
package com.jalbetec.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.jalbetec.audio.AmsSystemAudioInfo;
import com.jalbetec.audio.engine.IAudioEngine;
import com.jalbetec.log.AMSLog;
import com.jalbetec.pushstream.PushStreamServer;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.SystemUtils;
import com.jalbetec.utils.VolumeLogLimiter;
import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.IErrorCallback;
import com.lorrenia.starmaker.audio.parms.IPlayEndCallback;
import com.lorrenia.starmaker.audio.parms.ISentenceEndCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMScoreMap;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.lorrenia.starmaker.audio.plugin.LoudnessPlugin;
import com.lorrenia.starmaker.audio.server.IAudioServer;
import com.lorrenia.starmaker.audio.server.SMBaseStreamMediaServer;
import com.lorrenia.starmaker.audio.server.SMChatAudioServer;
import com.lorrenia.starmaker.audio.server.SongChallengeAudioServer;
import com.lorrenia.starmaker.utils.BluetoothUtils;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Most mutable fields are read and written inside tasks on the audio handler. The exceptions are
 * the flag setters and bluetoothConnected, which are written directly on the calling thread.
 */
public class SMChatController {

    private static final String TAG = "SMChatController";

    /**
     * Holds an SMChatAudioServer for scenarios 0, 4 and 6, a SongChallengeAudioServer for scenario
     * 2, or null. Many methods branch on instanceof, so a type outside these two makes those calls
     * do nothing. stopRecord sets it to null.
     */
    private SMBaseStreamMediaServer streamMediaServer;

    /**
     * Receives the same parameters as the media server in startRecord. Its instance ids are handed
     * to the media server as callback targets, so the two servers must be initialised together.
     */
    private PushStreamServer pushStreamServer;

    /**
     * Used only to re-post a failed Bluetooth output reset from the main thread, which then queues
     * the retry on the audio handler again.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Set only after enableRecorder succeeds, so it keeps the last recorder state that was
     * actually applied. It is read only for logging.
     */
    private boolean enableRecord = false;

    /**
     * In the code shown, this flag and the one below are read only in tracker log messages.
     */
    private boolean enableBluetoothRecordAudioMode;
    private boolean enableNewBluetoothRecord = false;

    /**
     * volatile because onBluetoothPlugStatusChanged and isBluetoothConnected read and write it
     * directly on caller threads, without the audio handler to order the accesses.
     */
    private volatile boolean bluetoothConnected = false;

    /**
     * Decides which path getNativeBackgroundMusicCurrentPosition takes. It is read at call time,
     * so it can be switched at any point.
     */
    private boolean enableNativeAccompanyPos;
    /**
     * Read only inside startRecord's task, so it must be set before that task runs to take effect
     * for the session.
     */
    private boolean enableAudioBufferQos;

    /**
     * Written directly by setAudioScoreCallback. It is read each time the chat server's score
     * callback fires, so it may be null or replaced after startMidiScore.
     */
    private IAudioEngine.AudioScoreCallback audioScoreCallback;

    /**
     * Besides choosing the server type in the constructor, scenario 2 also turns on score syncing
     * in playBackgroundMusic and setBackgroundMusicPosition. The check uses this field, not the
     * actual server type.
     */
    private int scenario;

    /**
     * Set only when startRecord's setup reaches START without an exception. It stays null until
     * then, which makes resetOutputStreamTypeByBluetooth return early. Its output stream type is
     * the value restored when Bluetooth recording ends.
     */
    private SMAudioServerParam audioRecordParam;
    /**
     * The output stream type currently applied to the server: 1 or 4 after startRecord, then
     * whatever the last successful Bluetooth reset chose. A reset to the same value is skipped.
     */
    private int outputStreamType;
    /**
     * Result of the last successful setAacParam in playBackgroundMusic. getBackgroundMusicDuration
     * reads it, and stopRecord does not clear it.
     */
    private SMAudioInfo smAudioInfo;

    /**
     * Fire-and-forget: the runnable runs later on the audio handler, so a caller cannot see its
     * exceptions or its effect right away.
     */
    private void post(Runnable runnable) {
        AMSAudioHandler.INSTANCE.post(runnable);
    }

    /**
     * Runs the callable on the audio handler and waits up to timeout milliseconds. Every caller in
     * this class maps a null result to a fallback such as false, 0 or -1.
     */
    private <T> T submitGetResult(Callable<T> callable, long timeout) {
        return AMSAudioHandler.INSTANCE.submitGetResult(callable, timeout);
    }

    /**
     * Default wait of 1000 ms, used by every getter here except waitForResetIO.
     */
    private <T> T submitGetResult(Callable<T> callable) {
        return submitGetResult(callable, 1000);
    }

    /**
     * 是否支持系统耳返功能
     */
    public boolean isEnableSystemEarBackFeature() {
        // Only the chat server can report the feature. Any other server type, a missing server, or
        // a null result from the handler all give false.
        Boolean feature = submitGetResult(() -> {
            if (streamMediaServer != null && streamMediaServer instanceof SMChatAudioServer) {
                return ((SMChatAudioServer) streamMediaServer).isEnableSystemEarBackFeature();
            }
            return false;
        });
        return feature != null && feature;
    }

    /**
     * Initialises the handler before anything can be posted, then picks the server by scenario.
     * For example, scenario 2 gives a SongChallengeAudioServer, while scenario 1 or 3 leaves
     * streamMediaServer null until startRecord creates a chat server.
     */
    public SMChatController(Context context, int scenario, boolean enableHandlerThread, boolean enableNewBluetoothRecord) {
        AMSLog.tracker(TAG, "party", "create_ChatController", "scenario:" + scenario + " enableHandlerThread:" + enableHandlerThread + " enableNewBluetoothRecord:" + enableNewBluetoothRecord);

        this.enableNewBluetoothRecord = enableNewBluetoothRecord;
        // Must come before any post or submitGetResult. Every other method relies on the handler
        // being ready.
        AMSAudioHandler.INSTANCE.init(enableHandlerThread);

        try {
            this.scenario = scenario;
            AMSLog.i(TAG, "SMChatController scenario:" + scenario);
            if (scenario == 0 || scenario == 4 || scenario == 6) {
                streamMediaServer = new SMChatAudioServer(null);
            } else if (scenario == 2){
                streamMediaServer = new SongChallengeAudioServer();
            }

            // Created after the media server inside the same try. If the server constructor throws
            // SMAudioException, the push server also stays null, and startRecord creates it later.
            pushStreamServer = new PushStreamServer(context);
        } catch (SMAudioException e) {
            // A construction failure is only logged. The object is still returned, with one or
            // both servers null.
            AMSLog.tracker(TAG, 5, "party", "create_exception_SMChatController", new HashMap<String, Object>() {{
                put("msg=", e.toString());
                put("error=", e.getErrCode());
            }});
            if (AMSLog.isDebug()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Defaults to a handler thread and the old Bluetooth record path.
     */
    public SMChatController(Context context, int scenario) {
        this(context, scenario, true, false);
    }

    /**
     * 等待底层IO重置完成
     */
    public boolean waitForResetIO(long timeout) {
        // The handler wait is fixed at 4000 ms, separately from the timeout passed to the server.
        // The result is true only when the server call returns without an exception. A missing
        // server, an SMAudioException or a null submit result all give false.
        Boolean waitForResetIO = submitGetResult(() -> {
            if (streamMediaServer != null) {
                try {
                    streamMediaServer.waitForResetIO(timeout);
                    return true;
                } catch (SMAudioException e) {
                    AMSLog.e(TAG, "waitForResetIO_error:" + e.getMessage());
                }
            }
            return false;
        }, 4000);
        return waitForResetIO != null && waitForResetIO;
    }

    /**
     * 添加系统耳返延时时间
     */
    public void setHardwareLatency(int hardwareLatency) {
        // Applied on the handler thread. If no server exists yet, the latency is dropped, not
        // stored.
        post(() -> {
            try {
                AMSLog.i(TAG, "setHardwareLatency latency:" + hardwareLatency + " objIsEmpty:" + (streamMediaServer == null));
                if (streamMediaServer != null) {
                    streamMediaServer.setLatency(hardwareLatency);
                }
            } catch (SMAudioException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 底层人声、音乐响度控制
     *
     * @param vocalLoudness 人声响度
     * @param accLoudness   音乐响度
     */
    public void setMixControl(double vocalLoudness, double accLoudness) {
        // Both servers share one try block. If the media server throws, the push server is not
        // updated for that call.
        post(() -> {
            try {
                AMSLog.i(TAG, "setMixControl vocalLoudness:" + vocalLoudness + " accLoudness:" + accLoudness);
                if (streamMediaServer != null) {
                    streamMediaServer.setMixControl(vocalLoudness, accLoudness);
                }
                if (pushStreamServer != null) {
                    pushStreamServer.setMixControl(vocalLoudness, accLoudness);
                }
            } catch (SMAudioException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 设置是否插入耳机
     *
     * @param isPlugHeadphone
     */
    public void setPlugHeadphone(boolean isPlugHeadphone) {
        // Only the two known server types are updated. Null or any other type ignores the call.
        post(() -> {
            try {
                if (streamMediaServer != null) {
                    if (streamMediaServer instanceof SMChatAudioServer) {
                        ((SMChatAudioServer) streamMediaServer).setPlugHeadphone(isPlugHeadphone);
                    } else if(streamMediaServer instanceof SongChallengeAudioServer){
                        ((SongChallengeAudioServer) streamMediaServer).setPlugHeadphone(isPlugHeadphone);
                    }
                }
            } catch (SMAudioException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 设置耳返
     *
     * @param isEarBack
     */
    public void setEarBack(boolean isEarBack) {
        // Same dispatch as setPlugHeadphone. Ear-back is forwarded only to the chat or
        // song-challenge server.
        post(() -> {
            try {
                if (streamMediaServer != null) {
                    if (streamMediaServer instanceof SMChatAudioServer) {
                        ((SMChatAudioServer) streamMediaServer).setEarBack(isEarBack);
                    } else if(streamMediaServer instanceof SongChallengeAudioServer){
                        ((SongChallengeAudioServer) streamMediaServer).setEarBack(isEarBack);
                    }
                }
            } catch (SMAudioException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Chooses type 1 while recording, or the type saved by startRecord otherwise. It copies the
     * saved parameter with only the output type changed and resets the IO in blocking mode.
     * Example: startRecord without video call saves 4. Opening with record gives 1, which differs,
     * so the IO is reset. Closing restores 4. A failure with retTime 2 retries with 1, then 0, so
     * there are at most three attempts.
     */
    private void resetOutputStreamTypeByBluetooth (boolean record, int retTime) {
        post(() -> {
            long tm = System.currentTimeMillis();
            AMSLog.tracker(TAG, "party", "resetOutputStreamTypeByBluetooth_ChatController", "record:" + record + " retries:" + retTime + " lastOutputStreamType:" + outputStreamType + " audioRecordParam:" + AMS.HashCode(audioRecordParam) + " audioServer:" + AMS.HashCode(streamMediaServer));
            // Without a running session there is nothing to rebuild. This also covers a Bluetooth
            // change that arrives before startRecord has finished.
            if (streamMediaServer == null || audioRecordParam == null) {
                return;
            }

            boolean success = true;
            int audioOutputStreamType;
            if (record) {
                audioOutputStreamType = 1;
            } else {
                audioOutputStreamType = audioRecordParam.getOutputStreamType();
            }

            // 相同的音频输出源不需要重复设置
            if (outputStreamType == audioOutputStreamType) {
                AMSLog.tracker(TAG, "party", "resetOutputStreamTypeByBluetooth_ignore", "record:" + record);
                return;
            }

            // Mirrors startRecord's builder, so the reset keeps the same buffers, sample rate,
            // channels and latency. Only the output stream type differs.
            SMAudioServerParam maskParam = SMAudioServerParam.build()
                    .setAudioAdaptationType(audioRecordParam.getAudioAdaptationType())
                    .setRecordBufferQueueNumBuffers(1)
                    .setPlayBufferQueueNumBuffers(2)
                    .setPlayCallbackAutoFixEnable(false)
                    .setSamplerate(audioRecordParam.getSamplerate())
                    .setChannelCount(2)
                    .setRecorderChannelCount(audioRecordParam.getRecorderChannelCount())
                    .setInputStreamType(audioRecordParam.getInputStreamType())
                    .setOutputStreamType(audioOutputStreamType)
                    .setBufferSize(audioRecordParam.getBufferSize())
                    .setHardwareLatency(audioRecordParam.getHardwareLatency());

            // As in startRecord, the separate recorder and player adaptation types are copied only
            // for adaptation type 4.
            if (maskParam.getAudioAdaptationType() == 4) {
                maskParam.setRecorderAdaptationType(audioRecordParam.getRecorderAdaptationType());
                maskParam.setPlayerAdaptationType(audioRecordParam.getPlayerAdaptationType());
            }

            try {
                streamMediaServer.changeServerParamToResetIO(maskParam,true); // 阻塞模式重置IO
                // Recorded only after a successful reset, so a failed attempt is retried against
                // the old value and is not skipped as a duplicate.
                outputStreamType = audioOutputStreamType;
            } catch (SMAudioException e) {
                AMSLog.tracker(TAG, "party", "resetOutputStreamTypeByBluetooth_exception_ChatController", "msg:" + e.getMessage() + " errorCode:" + e.getErrCode() + " lastOutputStreamType:" + outputStreamType + " outputStreamType:" + audioOutputStreamType);
                success = false;
            }

            // 失败时在主线程重新投递，直到重试次数用完
            if (!success && retTime != 0) {
                // The retry goes through the main thread, which calls this method again. That call
                // then queues a fresh task on the audio handler, so the current task ends first.
                uiHandler.post(() -> resetOutputStreamTypeByBluetooth(record, retTime - 1));
            } else {
                AMSLog.tracker(TAG, "party", "resetOutputStreamTypeByBluetooth_finish_ChatController", "retries:" + retTime + " success:" + success + " outputStreamType:" + audioOutputStreamType + " durationMs:" + (System.currentTimeMillis() - tm));
            }
        });
    }

    /**
     * 蓝牙是否连接
     */
    public boolean isBluetoothConnected() {
        // Reads the volatile flag directly, without a round-trip to the handler.
        return bluetoothConnected;
    }

    /**
     * 蓝牙开关状态改变。和isBluetoothConnected保持状态一致
     * @param open
     */
    public void onBluetoothPlugStatusChanged(boolean open) {
        AMSLog.i(TAG, "onBluetoothPlugStatusChanged open:" + open);
        // The only writer of bluetoothConnected. It records the reported state and does not change
        // the audio route.
        this.bluetoothConnected = open;
    }

    /**
     * 蓝牙录制音频模式开关
     * @param enableBluetoothRecordAudioMode
     */
    public void enableBluetoothRecordAudioMode(boolean enableBluetoothRecordAudioMode) {
        // Stored immediately on the caller thread.
        this.enableBluetoothRecordAudioMode = enableBluetoothRecordAudioMode;
    }

    /**
     * native底层计算伴奏位置
     * @param enableNativeAccompanyPos
     */
    public void enableNativeAccompanyPos(boolean enableNativeAccompanyPos) {
        AMSLog.i(TAG, "enableNativeAccompanyPos enable:" + enableNativeAccompanyPos);

        // Takes effect on the next call to getNativeBackgroundMusicCurrentPosition.
        this.enableNativeAccompanyPos = enableNativeAccompanyPos;
    }

    /**
     * 打开蓝牙播放录制，成功后按录制状态重置输出流类型
     *
     * @param record             是否录制
     * @param bluetoothScoEnable 是否走蓝牙SCO
     */
    public void openBluetoothPlayRecord(boolean record, boolean bluetoothScoEnable) {
        // The SCO path only toggles SCO and returns. It never touches the output stream type.
        if (bluetoothScoEnable) {
            AMSLog.tracker(TAG, "party", "openBluetoothPlayRecord_voiceCommunication_ChatController", "ret:" + SystemUtils.enableBluetoothSco(true));
            return;
        }

        long currentTm = System.currentTimeMillis();
        // Runs synchronously on the calling thread, not the audio handler. The two arguments
        // depend only on record.
        int ret = BluetoothUtils.openBluetooth(record ? 2 : 1, record ? 3 : 0, false);
        long duration = System.currentTimeMillis() - currentTm;
        AMSLog.tracker(TAG, "party", "openBluetoothPlayRecord_ChatController", "ret:" + ret + " record:" + record + " enableBluetoothRecordAudioMode:" + enableBluetoothRecordAudioMode + " duration:" + duration);

        // The output reset is attempted only when openBluetooth returns 0, with up to two retries.
        if (ret == 0) {
            resetOutputStreamTypeByBluetooth(record, 2);
        }
    }

    /**
     * @param bluetoothScoEnable 是否走蓝牙SCO
     */
    public void closeBluetoothPlayRecord(boolean bluetoothScoEnable) {
        // The SCO path mirrors openBluetoothPlayRecord and leaves the output stream type as it is.
        if (bluetoothScoEnable) {
            AMSLog.tracker(TAG, "party", "closeBluetoothPlayRecord_voiceCommunication_ChatController", "ret:" + SystemUtils.enableBluetoothSco(false));
            return;
        }

        long currentTm = System.currentTimeMillis();
        BluetoothUtils.closeBluetooth();
        AMSLog.tracker(TAG, "party", "closeBluetoothPlayRecord_ChatController", "duration:" + (System.currentTimeMillis() - currentTm));

        // Always restores startRecord's output type, whatever closeBluetooth did. The reset is
        // skipped if the type already matches.
        resetOutputStreamTypeByBluetooth(false, 2);
    }

    /**
     * 初始化 系统默认
     * @param systemAudioInfo 系统兼容上报信息
     * @param systemLatency 系统耳返延时时间
     * @param supportVideoCall 视频通话
     * @param volumeLoudnessGainEnable 响度增益
     * @return 固定返回0，初始化异步执行
     */
    public int startRecord(final Context context, AmsSystemAudioInfo systemAudioInfo, final double systemLatency, final boolean supportVideoCall, final boolean volumeLoudnessGainEnable) {
        // Returns 0 before any setup runs. Failures are only logged from inside the task.
        post(() -> {
            // A video call uses type 1, otherwise type 4. It is assigned before setup, so it
            // changes even if init fails later.
            outputStreamType = supportVideoCall ? 1 : 4;//输出流类型

            // Sampled once, inside the task, and used below only when volumeLoudnessGainEnable is
            // true.
            double vocalLoudness = LoudnessPlugin.getInstance().getVocalLoudness();

            AMSLog.tracker(TAG, "party", "startRecord_ChatController",
                    "supportVideoCall:" + supportVideoCall
                            + " audioAdaptationType:" + systemAudioInfo.getAdaptationType()
                            + " recorderAdaptationType:" + systemAudioInfo.getRecorderAdaptationType()
                            + " playerAdaptationType:" + systemAudioInfo.getPlayerAdaptationType()
                            + " samplerate:" + systemAudioInfo.getSamplerate()
                            + " channelCount:" + 2
                            + " recorderChannelCount:" + systemAudioInfo.getRecordChannelCount()
                            + " inputStreamType:" + systemAudioInfo.getStreamType()
                            + " outputStreamType:" + outputStreamType
                            + " supportVideoCall:" + supportVideoCall
                            + " bufferSize:" + systemAudioInfo.getBufferSize()
                            + " hardwareLatency:" + systemLatency
                            + " volumeLoudnessGainEnable:" + volumeLoudnessGainEnable
                            + " vocalLoudness:" + vocalLoudness
                            + " enableNewBluetoothRecord:" + enableNewBluetoothRecord
                            + " enableBluetoothRecordAudioMode:" + enableBluetoothRecordAudioMode
                            + " enableNativeAccompanyPos:" + enableNativeAccompanyPos
                            + " enableAudioBufferQos:" + enableAudioBufferQos
            );

            // The channel count is fixed at 2. The latency is cast to int, which drops the
            // fraction: 45.8 becomes 45.
            SMAudioServerParam param = SMAudioServerParam.build()
                    .setAudioAdaptationType(systemAudioInfo.getAdaptationType())
                    .setRecordBufferQueueNumBuffers(1)
                    .setPlayBufferQueueNumBuffers(2)
                    .setPlayCallbackAutoFixEnable(false)
                    .setSamplerate(systemAudioInfo.getSamplerate())
                    .setChannelCount(2)
                    .setRecorderChannelCount(systemAudioInfo.getRecordChannelCount())
                    .setInputStreamType(systemAudioInfo.getStreamType())
                    .setOutputStreamType(outputStreamType)
                    .setBufferSize(systemAudioInfo.getBufferSize())
                    .setHardwareLatency((int) systemLatency);

            if (param.getAudioAdaptationType() == 4) {
                param.setRecorderAdaptationType(systemAudioInfo.getRecorderAdaptationType());
                param.setPlayerAdaptationType(systemAudioInfo.getPlayerAdaptationType());
            }

            try {
                // A missing server is always recreated as the chat type, whatever the scenario.
                // This happens for a scenario with no mapping or after stopRecord.
                if (streamMediaServer == null) {
                    streamMediaServer = new SMChatAudioServer(null);
                }

                if (pushStreamServer == null) {
                    pushStreamServer = new PushStreamServer(context);
                }

                // The recorder starts disabled. setRecordPlayStatus turns it on later.
                streamMediaServer.init(param);
                streamMediaServer.enableRecorder(false);

                pushStreamServer.init(param);

                // Both push paths are enabled before their instance ids are handed to the media
                // server below.
                pushStreamServer.enableAudioRecord(true);//开启录制，拿到buffer数据
                pushStreamServer.enableAudioPlay(true);//开启播放，将数据传递给底层播放

                // Links the media server's vocal and accompaniment data to the push server's
                // record instance. Other server types skip this link.
                if (streamMediaServer instanceof SMChatAudioServer) {
                    ((SMChatAudioServer) streamMediaServer).setAudioVocalAccompanyDataCallback(pushStreamServer.getRecordInstanceId());
                } else if (streamMediaServer instanceof SongChallengeAudioServer) {
                    ((SongChallengeAudioServer) streamMediaServer).setAudioVocalAccompanyDataCallback(pushStreamServer.getRecordInstanceId());
                }
                // QoS linking depends on the flag's value at the moment this task runs.
                if (enableAudioBufferQos) {
                    streamMediaServer.setAudioStreamMediaQosCallback(pushStreamServer.getQosInstanceId());
                }
                streamMediaServer.setPullStreamDataCallback(pushStreamServer.getPullInstanceId());
                streamMediaServer.setPlayerDataCallback(pushStreamServer.getPlayInstanceId());
                if (volumeLoudnessGainEnable) {
                    // setMixControl posts another task, so the mix is applied after this task has
                    // set START. The accompaniment value is fixed at -14.57.
                    setMixControl(vocalLoudness, -14.57);
                }
                // START comes last, so audioRecordParam below is saved only when every earlier
                // step succeeded.
                streamMediaServer.setStatus(IAudioServer.ServerStatus.START);

                // From here on, Bluetooth resets can rebuild the IO from this parameter.
                audioRecordParam = param;

                AMSLog.i(TAG, "startRecord start");
            } catch (SMAudioException e) {
                AMSLog.tracker(TAG, 5, "party", "startRecord_exception_SMChatController", new HashMap<String, Object>() {{
                    put("msg=", e.toString());
                    put("error=", e.getErrCode());
                }});
                if (AMSLog.isDebug()) {
                    e.printStackTrace();
                }
            }
        });
        return 0;
    }

    /**
     * 设置录制播放状态
     *
     * @param enableRecord true：开启录制，false：关闭录制
     * @param enablePlay   是否开启播放
     */
    public void setRecordPlayStatus(boolean enableRecord, boolean enablePlay) {
        // Delegates with no error callback, so a failure to enable recording is only logged.
        setRecordPlayStatus(enableRecord, enablePlay, null);
    }

    /**
     * 设置录制播放状态
     *
     * @param enableRecord  true：开启录制，false：关闭录制
     * @param enablePlay    是否开启播放
     * @param errorCallback 开启录制失败回调
     */
    public void setRecordPlayStatus(boolean enableRecord, boolean enablePlay, IErrorCallback errorCallback) {
        // Each call becomes one task. The push server receives both flags even when the media
        // server is null or throws.
        post(() -> {
            AMSLog.tracker(TAG, "party", "setRecordPlayStatus_ChatController", "record:" + enableRecord + " play:" + enablePlay + " sdkServer:" + AMS.HashCode(streamMediaServer) + " pushServer:" + AMS.HashCode(pushStreamServer));
            if (streamMediaServer != null) {
                try {
                    // -1 means the permission was not checked, because recording was being
                    // disabled. Otherwise it is 1 if allowed and 0 if denied.
                    int appRecordPermission = -1;
                    long checkPermissionDuration = -1;
                    if (enableRecord) {
                        long currentTime = System.currentTimeMillis();
                        boolean isAllow = SystemUtils.checkAudioPermission();
                        checkPermissionDuration = System.currentTimeMillis() - currentTime;
                        appRecordPermission = isAllow ? 1 : 0;
                    }
                    AMSLog.tracker(TAG, "party", "enableRecorder_SMChatController", "lastEnableRecord:" + this.enableRecord + " record:" + enableRecord
                            + " enableNewBluetoothRecord:" + enableNewBluetoothRecord
                            + " enableBluetoothRecordAudioMode:" + enableBluetoothRecordAudioMode
                            + " appRecordPermission:" + appRecordPermission
                            + " checkPermissionDuration:" + checkPermissionDuration);

                    // Recording is enabled even when the permission check says it is denied. The
                    // check result is only logged.
                    streamMediaServer.enableRecorder(enableRecord);
                    // Updated only after a successful enableRecorder call.
                    this.enableRecord = enableRecord;
                } catch (SMAudioException e) {
                    AMSLog.tracker(TAG, 5, "party", "setRecordPlayStatus_exception_SMChatController", new HashMap<String, Object>() {{
                        put("msg=", e.toString() + " record:" + enableRecord);
                        put("error=", e.getErrCode());
                    }});
                    if (AMSLog.isDebug()) {
                        e.printStackTrace();
                    }
                    // The callback fires only for a failure to enable recording, not for a failure
                    // to disable it.
                    if (enableRecord && errorCallback != null) {
                        errorCallback.onError(e.getErrCode());
                    }
                }
            }

            if (pushStreamServer != null) {
                pushStreamServer.enableRecordPlay(enableRecord, enablePlay);
            }
        });
    }

    /**
     * 停止录制或直播
     */
    public void stopRecord() {
        // Teardown runs on the handler. unInit is called on the caller thread right after posting,
        // not from inside the task.
        post(() -> {
            AMSLog.tracker(TAG, "party", "stopRecord_ChatController", "audioServer:" + AMS.HashCode(streamMediaServer) + " pushServer:" + AMS.HashCode(pushStreamServer));
            try {
                // If STOP or destroy throws, the stream server reference is kept, but
                // pushStreamServer is still stopped and cleared.
                try {
                    if (streamMediaServer != null) {
                        streamMediaServer.setStatus(IAudioServer.ServerStatus.STOP);
                        streamMediaServer.destroy();
                        streamMediaServer = null;
                    }
                } finally {
                    if (pushStreamServer != null) {
                        pushStreamServer.stop();
                        pushStreamServer = null;
                    }
                }
            } catch (SMAudioException e) {
                if (AMSLog.isDebug()) {
                    e.printStackTrace();
                }
                AMSLog.tracker(TAG, 5, "party", "stopRecord_exception_SMChatController", new HashMap<String, Object>() {{
                    put("msg=", e.toString());
                    put("error=", e.getErrCode());
                }});
            }
        });

        AMSAudioHandler.INSTANCE.unInit();
    }

    /**
     * 静音或取消静音
     */
    public void setVoiceMute(int mute) {
        // Only 1 mutes. Any other value, for example 0 or 2, unmutes.
        post(() -> {
            try {
                AMSLog.i(TAG, "setVoiceMute mute:" + mute);
                if (streamMediaServer != null) {
                    if (streamMediaServer instanceof SMChatAudioServer) {
                        ((SMChatAudioServer) streamMediaServer).setVocalMute(mute == 1);
                    } else if(streamMediaServer instanceof SongChallengeAudioServer){
                        ((SongChallengeAudioServer) streamMediaServer).setVocalMute(mute == 1);
                    }
                }
            } catch (SMAudioException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 设置音频编码信息
     */
    public void setAudioEncodeParams(int bitrate, int samplerate, int channelCount) {
        post(() -> {
            // A zero bitrate, sample rate or channel count drops the whole call. Negative values
            // are passed through.
            if (pushStreamServer != null && bitrate != 0 && samplerate != 0 && channelCount != 0) {
                pushStreamServer.setAudioEncodeParams(bitrate, samplerate, channelCount);
            }
        });
    }

    /**
     * 开启缓存质量统计功能，在startRecord时生效
     * @param enableAudioBufferQos
     */
    public void enableAudioBufferQos(boolean enableAudioBufferQos) {
        AMSLog.i(TAG, "enableAudioBufferQos:" + enableAudioBufferQos);
        // Read only by startRecord, so a change during a running session does nothing until the
        // next start.
        this.enableAudioBufferQos = enableAudioBufferQos;
    }

    /**
     * 设置推流类型
     */
    public void setPushStreamType(final int pushStreamType) {
        post(() -> {
            if (pushStreamServer != null) {
                // The second argument is always null here.
                pushStreamServer.setPushStreamType(pushStreamType, null);
            }
        });
    }

    /**
     * 设置推流伴奏
     */
    public void enablePushAccompany(final int enableAccompany) {
        post(() -> {
            if (pushStreamServer != null) {
                pushStreamServer.enablePushAccompany(enableAccompany);
            }
        });
    }

    /**
     * 开启推流声音
     */
    public void enablePushSound(int enablePushSound) {
        post(() -> {
            if (pushStreamServer != null) {
                pushStreamServer.enablePushSound(enablePushSound);
            }
        });
    }

    /**
     * 设置声音大小
     *
     * @param type 2：设置人声大小 3：设置导唱大小，其他类型不处理
     */
    public void setVolume(int type, int volume) {
        // Type 2 sets vocal volume on both servers; if the media server throws, the push server is
        // not updated. Type 3 sets guide volume on the media server only. Any other type is only
        // logged.
        post(() -> {

            // The log check runs for every type, including types that are otherwise ignored.
            if (shouldLogVolume(type, volume)) {
                AMSLog.i(TAG, "setVolume_type:" + type + " volume:" + volume);
            }

            try {
                if (type == 2) {
                    if (streamMediaServer != null) {
                        streamMediaServer.setVocalVolume(volume);
                    }

                    if (pushStreamServer != null) {
                        pushStreamServer.setVocalVolume(volume);
                    }
                } else if (type == 3) {
                    if (streamMediaServer != null) {
                        streamMediaServer.setGuideVolume(volume);
                    }
                }
            } catch (SMAudioException e) {
                e.printStackTrace();
            }
        });
    }

    // 按类型限制音量日志的输出频率
    private boolean shouldLogVolume(int type, int progress) {
        VolumeLogLimiter logLimiter = fcVolumeLogMap.get(type);
        if (logLimiter == null) {
            logLimiter = new VolumeLogLimiter();
            fcVolumeLogMap.put(type, logLimiter);
        }
        return logLimiter.shouldLog(progress, 1000);
    }

    /**
     * Keyed by the volume type passed to setVolume, so each type is throttled separately.
     */
    private final SparseArray<VolumeLogLimiter> fcVolumeLogMap = new SparseArray<>();

    /**
     * 设置音效
     */
    public void setAudioEffect(AudioEffects audioEffects, AEParam aeParam) {
        // Same shared try as setMixControl: an exception from the media server skips the push
        // server.
        post(() -> {
            try {
                if (streamMediaServer != null) {
                    streamMediaServer.setAudioEffect(audioEffects, aeParam);
                }

                if (pushStreamServer != null) {
                    pushStreamServer.setAudioEffect(audioEffects, aeParam);
                }
            } catch (SMAudioException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 如果传入midi参数，则开启计算midi评分
     *
     * @param sentenceBeans
     * @param noteBeans
     */
    public SMNoteInfo startMidiScore(final List<SMLyricSentBean> sentenceBeans, final List<SMMidiNote> noteBeans) {
        AMSLog.i(TAG, "SMChatController startMidiScore sentenceList:" + sentenceBeans + " noteList:" + noteBeans);
        // The branch is chosen from a snapshot taken on the calling thread. The work then runs on
        // the handler. The result is null when there is no server, the server has another type, an
        // exception occurs, or the submit returns null.
        SMBaseStreamMediaServer server = streamMediaServer;
        if (server == null) {
            return null;
        }

        if (server instanceof SongChallengeAudioServer) {
            // For the song-challenge server, the push server computes the score.
            return submitGetResult(() -> {
                if (pushStreamServer != null) {
                    try {
                        return pushStreamServer.startMidiScore(sentenceBeans, noteBeans);
                    } catch (SMAudioException e) {
                        AMSLog.e(TAG, "startMidiScore_pushStreamServer_exception:" + e.getMessage());
                    }
                }
                return null;
            });
        }
        if (server instanceof SMChatAudioServer) {
            return submitGetResult(() -> {
                if (streamMediaServer != null) {
                    try {
                        SMChatAudioServer chatAudioServer = (SMChatAudioServer) streamMediaServer;
                        SMNoteInfo noteInfo = chatAudioServer.setScoreParams(sentenceBeans, noteBeans);
                        // The forwarder reads audioScoreCallback each time it fires, so a callback
                        // set later through setAudioScoreCallback still receives scores.
                        chatAudioServer.setScoreCallback((recording, score, intonation) -> {
                            if (audioScoreCallback != null) {
                                audioScoreCallback.onAudioScore(recording, score, intonation);
                            }
                        });
                        return noteInfo;
                    } catch (SMAudioException e) {
                        AMSLog.e(TAG, "startMidiScore_chatAudioServer_exception:" + e.getMessage());
                    }
                }
                return null;
            });
        }
        return null;
    }

    /**
     * 设置评分模式
     *
     * @param mode 评分模式
     */
    public void setScoreMode(int mode) {
        // Ignored unless the server is a SongChallengeAudioServer. setScoreMap and setPushStatus
        // below follow the same rule.
        post(() -> {
            AMSLog.i(TAG, "setScoreMode mode:" + mode);
            if (streamMediaServer != null && streamMediaServer instanceof SongChallengeAudioServer) {
                try {
                    ((SongChallengeAudioServer) streamMediaServer).setScoreMode(mode);
                } catch (SMAudioException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置midi评分中的SMScoreMap数据
     *
     * @param map 映射类
     */
    public void setScoreMap(SMScoreMap map) {
        post(() -> {
            AMSLog.i(TAG, "setScoreMap");
            if (streamMediaServer != null && streamMediaServer instanceof SongChallengeAudioServer) {
                try {
                    ((SongChallengeAudioServer) streamMediaServer).setScoreMap(map);
                } catch (SMAudioException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置推流状态
     */
    public void setPushStatus(int status) {
        post(() -> {
            AMSLog.i(TAG, "setPushStatus status:" + status);
            if (streamMediaServer != null && streamMediaServer instanceof SongChallengeAudioServer) {
                try {
                    ((SongChallengeAudioServer) streamMediaServer).setPushStatus(status);
                } catch (SMAudioException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取总分
     */
    public int getAllScore() {
        // Returns 0 for a missing or non-challenge server and for a null submit result, so these
        // cases look the same as a real score of 0.
        Integer value = submitGetResult(() -> {
            if (streamMediaServer != null && streamMediaServer instanceof SongChallengeAudioServer) {
                return ((SongChallengeAudioServer) streamMediaServer).getAllScore();
            }
            return 0;
        });
        return value == null ? 0 : value;
    }

    /**
     * 获取平均分
     */
    public int getAverageScore() {
        // Same fallbacks as getAllScore.
        Integer value = submitGetResult(() -> {
            if (streamMediaServer != null && streamMediaServer instanceof SongChallengeAudioServer) {
                return ((SongChallengeAudioServer) streamMediaServer).getAverageScore();
            }
            return 0;
        });
        return value == null ? 0 : value;
    }

    /**
     * 音频引擎设置背景音乐音量
     *
     * @param volume 音量
     */
    public void setBackgroundMusicVolume(int volume) {
        post(() -> {
            try {
                if (streamMediaServer != null) {
                    // Applied only to the media server. The push server gets no matching call.
                    streamMediaServer.setAacVolume(volume);
                }
            } catch (SMAudioException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 背景音乐停止
     */
    public void backgroundMusicStop() {
        // Music status 3 is used to stop. For the song-challenge server, this also turns scoring
        // off and resets the push server's progress to 0, 0.
        post(() -> {
            try {
                AMSLog.i(TAG, "backgroundMusicStop "+AMS.HashCode(this.streamMediaServer));
                if (streamMediaServer != null) {
                    if (streamMediaServer instanceof SMChatAudioServer) {
                        ((SMChatAudioServer) streamMediaServer).setMusicStatus(3);
                    } else if (streamMediaServer instanceof SongChallengeAudioServer) {
                        ((SongChallengeAudioServer) streamMediaServer).setMusicStatus(3);

                        if (pushStreamServer != null) {
                            pushStreamServer.enableAudioScore(false);//关闭评分
                            pushStreamServer.updateMediaPlayerProgress(0L, 0);//更新进度到0
                        }
                    }
                }
            } catch (SMAudioException e) {
                AMSLog.e(TAG, "backgroundMusicStop_exception:" + e.getMessage());
            }
        });
    }

    /**
     * 背景音乐暂停
     */
    public void backgroundMusicPause() {
        // Status 1 pauses. The challenge path turns scoring off but, unlike stop, keeps the
        // progress.
        post(() -> {
            try {
                AMSLog.i(TAG, "backgroundMusicPause "+AMS.HashCode(this.streamMediaServer));
                if (streamMediaServer != null) {
                    if (streamMediaServer instanceof SMChatAudioServer) {
                        ((SMChatAudioServer) streamMediaServer).setMusicStatus(1);
                    } else if (streamMediaServer instanceof SongChallengeAudioServer) {
                        ((SongChallengeAudioServer) streamMediaServer).setMusicStatus(1);

                        if (pushStreamServer != null) {
                            pushStreamServer.enableAudioScore(false);//关闭评分
                        }
                    }
                }
            } catch (SMAudioException e) {
                AMSLog.e(TAG, "backgroundMusicPause_exception:" + e.getMessage());
            }
        });
    }

    /**
     * 背景音乐恢复播放
     */
    public void backgroundMusicResume() {
        // Status 2 resumes, and the challenge path turns scoring back on.
        post(() -> {
            try {
                AMSLog.i(TAG, "backgroundMusicResume "+AMS.HashCode(this.streamMediaServer));
                if (streamMediaServer != null) {
                    if (streamMediaServer instanceof SMChatAudioServer) {
                        ((SMChatAudioServer) streamMediaServer).setMusicStatus(2);
                    } else if (streamMediaServer instanceof SongChallengeAudioServer) {

                        ((SongChallengeAudioServer) streamMediaServer).setMusicStatus(2);

                        if (pushStreamServer != null) {
                            pushStreamServer.enableAudioScore(true);//开启评分
                        }
                    }
                }
            } catch (SMAudioException e) {
                AMSLog.e(TAG, "backgroundMusicResume_exception:" + e.getMessage());
            }
        });
    }

    /**
     * 背景音乐是否播放
     *
     * @return 1播放 0未播放
     */
    public int backgroundMusicIsPlaying() {
        // Only the chat server is asked. A song-challenge server, an exception or a null result
        // all report 0.
        Integer isPlaying = submitGetResult(() -> {
            if (streamMediaServer != null && streamMediaServer instanceof SMChatAudioServer) {
                try {
                    return ((SMChatAudioServer) streamMediaServer).musicIsPlaying() ? 1 : 0;
                } catch (SMAudioException ignored) {}
            }
            return 0;
        });
        return isPlaying == null ?  0 : isPlaying;
    }

    /**
     * 播放背景特效音乐
     *
     * @param filePath 背景特效音乐路径
     */
    public void playBackgroundEffect(String filePath) {
        post(() -> {
            // The parameter is built even if no server exists. It is then applied only to the two
            // known server types.
            SMSourceParam param = SMSourceParam.build().setPath(filePath).setNeedDecrypt(false);
            try {
                if (streamMediaServer != null && streamMediaServer instanceof SMChatAudioServer) {
                    ((SMChatAudioServer) streamMediaServer).setShortMusicParam(param);
                } else if (streamMediaServer != null && streamMediaServer instanceof SongChallengeAudioServer) {
                    ((SongChallengeAudioServer) streamMediaServer).setShortMusicParam(param);
                }
            } catch (SMAudioException e) {
                AMSLog.e(TAG, "playBackgroundEffectexception:" + e.getMessage());
            }
        });
    }

    /**
     * 底层音频引擎播放背景音乐
     *
     * @param filePath  文件路径
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    public void playBackgroundMusic(final String filePath, final long startTime, final long endTime) {
        post(() -> {
            long duration = 0L;
            // The duration is end minus start only when the end is later. Example: 30000 to 90000
            // gives 60000. An endTime of 0 gives 0.
            if (endTime > startTime) {
                duration = endTime - startTime;
            }
            AMSLog.i(TAG, "playBackgroundMusic filePath:" + filePath + " startTimeMs:" + startTime + " endTimeMs:" + endTime+" duration:"+duration);
            SMSourceParam param = SMSourceParam.build().setPath(filePath).setStartTime(startTime).setDuration(duration).setNeedDecrypt(false);
            if (streamMediaServer == null) {
                return;
            }
            try {
                // Replaces smAudioInfo only on success, so a failed call leaves the previous
                // track's information in place.
                smAudioInfo = streamMediaServer.setAacParam(param);
                // Score syncing depends on the scenario field. A start time of 0 enables scoring
                // without a seek.
                if (pushStreamServer != null && scenario == 2) {
                    pushStreamServer.enableAudioScore(true);
                    //同步评分进度
                    if (startTime > 0) {
                        pushStreamServer.seekAudioScore(startTime, 0);
                    }
                }
            } catch (SMAudioException e) {
                AMSLog.e(TAG, "playBackgroundMusic_exception:" + e.getMessage());
            }
        });
    }

    /**
     * 设置背景音乐的位置
     */
    public void setBackgroundMusicPosition(final long playPosition) {
        post(() -> {
            if (streamMediaServer != null) {
                try {
                    streamMediaServer.seek(playPosition, 0L);
                    // Seeking to 0 moves the media server but does not seek the score.
                    if (playPosition > 0 && pushStreamServer != null && scenario == 2) {
                        pushStreamServer.seekAudioScore(playPosition, 0);//同步评分进度
                    }
                } catch (SMAudioException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 由native底层计算伴奏位置
     */
    public long getNativeBackgroundMusicCurrentPosition() {
        Long position = null;
        // When native positioning is on, the native display time is read through the audio
        // handler. Any exception gives -1, and so does a missing server, because position stays
        // null.
        if (enableNativeAccompanyPos) {
            position = submitGetResult(() -> {
                try {
                    if (streamMediaServer != null) {
                        return streamMediaServer.getAudioServer().getDisplayTimeMs();
                    }
                } catch (Exception e) {
                    return - 1L;
                }
                return null;
            });
        } else {
            // Falls back to the media server's own display time, which returns -1 when there is no
            // server.
            position = getBackgroundMusicCurrentPosition();
        }
        return position == null ? - 1L : position;
    }

    /**
     * 直接获取到当前伴奏所在时间
     */
    public long getBackgroundMusicCurrentPosition() {
        // The media server's display time, or -1 when the server is missing or the submit returns
        // null.
        Long displayTimeMs = submitGetResult(() -> {
            if (streamMediaServer != null) {
                return streamMediaServer.getDisplayTimeMs();
            }
            return - 1L;
        });
        return displayTimeMs == null ? - 1L : displayTimeMs;
    }

    /**
     * 获取音乐时长
     * 这个时长是从伴奏本身获取到的时长
     *
     * @return 音乐时长
     */
    public long getBackgroundMusicDuration() {
        Long duration = submitGetResult(() -> {
            if (smAudioInfo != null) {
                // Converted through Double to long, which drops any fraction: 183456.9 becomes
                // 183456.
                return Double.valueOf(smAudioInfo.getDuration()).longValue();
            }
            return -1L;
        });
        return duration == null ? - 1L : duration;
    }

    /**
     * 音乐播放完成回调
     */
    public void setPlayEndCallback(IPlayEndCallback callback) {
        // If no server exists when the task runs, the callback is dropped, so register it after
        // the server exists.
        post(() -> {
            if (streamMediaServer != null) {
                try {
                    streamMediaServer.setPlayEndCallback(callback);
                } catch (SMAudioException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 伴奏播放失败回调
     */
    public void setErrorCallback(IErrorCallback callback) {
        // Same as setPlayEndCallback: nothing is kept for a server created later.
        post(() -> {
            if (streamMediaServer != null) {
                try {
                    streamMediaServer.setErrorCallback(callback);
                } catch (SMAudioException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 设置评分回调
     *
     * @param callback 评分回调
     */
    public void setAudioScoreCallback(final IAudioEngine.AudioScoreCallback callback) {
        // Stored right away on the caller thread so startMidiScore's forwarder sees it.
        // Registration with the push server is queued.
        audioScoreCallback = callback;
        post(() -> {
            if (pushStreamServer != null) {
                pushStreamServer.setAudioScoreCallback(callback);
            }
        });
    }

    /**
     * 是否开启音频评分
     *
     * @param enable 开启/关闭音频评分
     */
    public void enableAudioScore(final boolean enable) {
        post(() -> {
            if (pushStreamServer != null) {
                // backgroundMusicPause, backgroundMusicResume and playBackgroundMusic also toggle
                // this on the challenge path, so a later call can override it.
                pushStreamServer.enableAudioScore(enable);
            }
        });
    }

    /**
     * 评分加原唱设置
     *
     * @param enable 开启/关闭评分加原唱
     */
    public void enableScoreOrigSing(final boolean enable) {
        post(() -> {
            if (pushStreamServer != null) {
                pushStreamServer.enableScoreOrigSing(enable);
            }
        });
    }

    /**
     * 更新MediaPlayer的当前播放进度
     */
    public void updateMediaPlayerProgress(final long progress, final int perfectCount) {
        post(() -> {
            if (pushStreamServer != null) {
                // Same push server call that backgroundMusicStop uses with 0, 0.
                pushStreamServer.updateMediaPlayerProgress(progress, perfectCount);
            }
        });
    }

    /**
     * 设置评分进度
     *
     * @param seekTime   进度
     * @param perfectCnt 完美句数
     */
    public void seekAudioScore(final long seekTime, final int perfectCnt) {
        post(() -> {
            if (pushStreamServer != null) {
                // Also called internally with a perfect count of 0 when music starts or seeks in
                // scenario 2.
                pushStreamServer.seekAudioScore(seekTime, perfectCnt);
            }
        });
    }

    /**
     * 重置MIDI评分配置
     */
    public void resetMidiConfig() {
        post(() -> {
            if (pushStreamServer != null) {
                // Like the other push-only calls, this does nothing if the push server is null,
                // for example after stopRecord.
                pushStreamServer.resetMidiConfig();
            }
        });
    }

    /**
     * 挂载kax播放器
     *
     * @param player kax播放器的地址
     */
    public void attachKaxStream(long player) {
        post(() -> {
            if (pushStreamServer != null) {
                // The long value is passed through unchanged to the push server.
                pushStreamServer.attachKaxPlayer(player);
            }
        });
    }

    /**
     * 断开kax播放器
     */
    public void detachKaxStream(long player) {
        post(() -> {
            if (pushStreamServer != null) {
                pushStreamServer.detachKaxPlayer(player);
            }
        });
    }

    /**
     * 挂载Zorro流
     */
    public void attachZorroStream() {
        post(() -> {
            if (pushStreamServer != null) {
                // Attach and detach are separate queued tasks, so they run in the order they are
                // called.
                pushStreamServer.attachZorroStream();
            }
        });
    }

    public void detachZorroStream() {
        post(() -> {
            if (pushStreamServer != null) {
                pushStreamServer.detachZorroStream();
            }
        });
    }

    /**
     * 设置音频数据监听
     */
    public void setAudioDataInfo(IAudioEngine.AudioDataCallback audioDataInfo) {
        post(() -> {
            if (pushStreamServer != null) {
                // Replaces the push server's data callback. Nothing happens before the push server
                // exists.
                pushStreamServer.setAudioDataCallback(audioDataInfo);
            }
        });
    }

    /**
     * 传入sentence数据，用于分析歌词
     *
     * @param sentenceList sentence列表
     */
    public void setSentenceList(List<SMLyricSentBean> sentenceList) {
        post(() -> {
            // Vocal rate is enabled before the list is set, and both happen only for the chat
            // server. An exception on either call is logged and skips the rest.
            if (streamMediaServer != null && streamMediaServer instanceof SMChatAudioServer) {
                try {
                    ((SMChatAudioServer) streamMediaServer).setVocalRateEnable(true);
                    ((SMChatAudioServer) streamMediaServer).setSentenceList(sentenceList);
                } catch (SMAudioException e) {
                    AMSLog.e(TAG, "setSentenceList_exception:" + e.getMessage());
                }
            }
        });
    }

    /**
     * 底层切句的播完回调
     */
    public void setSentenceEndCallback(ISentenceEndCallback callback) {
        post(() -> {
            // Only the chat server accepts the callback. Other types drop it without a log.
            if (streamMediaServer != null && streamMediaServer instanceof SMChatAudioServer) {
                try {
                    ((SMChatAudioServer) streamMediaServer).setSentenceEndCallback(callback);
                } catch (SMAudioException e) {
                    AMSLog.e(TAG, "setSentenceEndCallback_exception:" + e.getMessage());
                }
            }
        });
    }

    /**
     * A nested callback contract with a single no-argument method.
     */
    public interface ResetAudioModeListener {
        void onResetAudioMode();
    }
}
