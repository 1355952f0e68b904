/*
 * Single-track player built on SMBasicAudioServer, whose createAudioServer supplies an
 * NAudioPlayer that carries clip time, loop mode and status queries through custom-param calls. A
 * constructor runs init once, by default with one channel, 44100 Hz and a 512 buffer. setPath
 * loads the file as the aac source and records its duration, and start, pause, resume, seek and
 * stop map onto setStatus or seek. Failures go to the optional PlayExceptionCallback, are printed
 * and are rethrown, except in getPlayStatus, which returns -1, and setPath, which only reports an
 * empty path.
 */
package com.lorrenia.starmaker.audio.server;

import android.text.TextUtils;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;

/**
 * 音频播放器（单路音频）
 */
public class SMAudioPlayer extends SMBasicAudioServer {

    public interface PlayExceptionCallback {
        /**
         * 播放器异常回调
         * @param code
         *     -101001  相应参数为空
         */
        void onExceptionCallback(int code, String msg);
    }

    /**
     * Reported by setPath when the path is null or empty; no exception is thrown for it.
     */
    private final int EXCEPTION_PATH_EMPTY = -101001;

    /**
     * Playable length in ms. setAacParam sets it from the source's SMAudioInfo, or to -1 when the
     * info is null, and setAudioClipTime replaces it with the clip length; getProgress divides by
     * it.
     */
    private double duration;
    private double totalDuration;/**< 音频总时长，不受seek影响，总长度不变 */

    private final int DEFAULT_CHANNEL = 1;
    private final int DEFAULT_SAMPLE_RATE = 44100;
    private final int DEFAULT_BUFFER_SIZE = 512;

    /**
     * Makes init run super.init only once, so later init calls, whatever their param, are ignored
     * without error.
     */
    private boolean isInit = false;
    /**
     * Set once START succeeds; after that, start() sends START again only while stopped. Until
     * then, the state checks all return false.
     */
    private boolean isStart = false;
    /**
     * Optional; while it is null, failures are only printed and thrown. It is still null while the
     * constructors run init, so constructor failures never reach it.
     */
    private PlayExceptionCallback mPlayExceptionCallback;


    public SMAudioPlayer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MODE_TYPE_AUDIO_PLAYER);
        init(SMAudioServerParam.build().setAudioAdaptationType(0)
                .setChannelCount(DEFAULT_CHANNEL).setSamplerate(DEFAULT_SAMPLE_RATE).setBufferSize(DEFAULT_BUFFER_SIZE));
    }

    /**
     * Uses the caller's param instead of the defaults; because init runs only once, this param
     * fixes the configuration for this object.
     */
    public SMAudioPlayer(SMAudioServerParam param) throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MODE_TYPE_AUDIO_PLAYER);
        init(param);
    }

    /**
     * Sends START only before the first successful start or while the status reads STOP. A call
     * while playing or paused does nothing, so resume() must be used after pause(). isStart is set
     * only after setStatus succeeds. If the status query fails, isStop sees -1 and START is not
     * resent.
     */
    public void start() throws SMAudioException {
        try {
            if (!isStart || isStop()) {
                setStatus(IAudioServer.ServerStatus.START);
                isStart = true;
            }
        } catch (SMAudioException exception) {
            if (mPlayExceptionCallback != null) {
                mPlayExceptionCallback.onExceptionCallback(exception.getErrCode(), exception.getErrMsg());
            }
            exception.printStackTrace();
            throw exception;
        }

    }

    /**
     * PAUSE is sent to the server whatever the current status; isStart is not consulted.
     */
    public void pause() throws SMAudioException {
        try {
            setStatus(IAudioServer.ServerStatus.PAUSE);
        } catch (SMAudioException exception) {
            if (mPlayExceptionCallback != null) {
                mPlayExceptionCallback.onExceptionCallback(exception.getErrCode(), exception.getErrMsg());
            }
            exception.printStackTrace();
            throw exception;
        }
    }

    public void resume() throws SMAudioException {
        try {
            setStatus(IAudioServer.ServerStatus.RESUME);
        } catch (SMAudioException exception) {
            if (mPlayExceptionCallback != null) {
                mPlayExceptionCallback.onExceptionCallback(exception.getErrCode(), exception.getErrMsg());
            }
            exception.printStackTrace();
            throw exception;
        }
    }

    public void seek(long desMs) throws SMAudioException {
        try {
            // Always uses seek mode 0.
            seek(desMs, 0);
        } catch (SMAudioException exception) {
            if (mPlayExceptionCallback != null) {
                mPlayExceptionCallback.onExceptionCallback(exception.getErrCode(), exception.getErrMsg());
            }
            exception.printStackTrace();
            throw exception;
        }
    }

    public void stop() throws SMAudioException {
        try {
            setStatus(IAudioServer.ServerStatus.STOP);
        } catch (SMAudioException exception) {
            if (mPlayExceptionCallback != null) {
                mPlayExceptionCallback.onExceptionCallback(exception.getErrCode(), exception.getErrMsg());
            }
            exception.printStackTrace();
            throw exception;
        }
    }

    public void release() {
        // Only destroys the server; isInit and isStart keep their values, so a later init call on
        // this object is ignored.
        destroy();
    }

    public void setPath(String path) throws SMAudioException {
        // A null or empty path reports EXCEPTION_PATH_EMPTY through the callback and returns
        // without throwing or touching the current source.
        if (TextUtils.isEmpty(path)) {
            if (mPlayExceptionCallback != null) {
                mPlayExceptionCallback.onExceptionCallback(EXCEPTION_PATH_EMPTY, "Play path can not be empty");
            }
            return;
        }
        setAacParam(SMSourceParam.build().setPath(path));
    }

    public long getDuration() {
        // Truncates the stored double, which is -1 when the loaded source gave no info.
        return (long)duration;
    }

    public long getTotalDuration() {
        return (long)totalDuration;
    }

    public long getPosition() {
        return getDisplayTimeMs();
    }

    public long getProgress() {
        // The position times 100 is divided by duration, or by 1 when duration is 0, and values
        // above 99.8 snap to 100. Example: with a duration of 200000 ms, a position of 199700
        // gives 99.85 and returns 100, while 199500 gives 99.75 and returns 99.
        double temp = (100 * getDisplayTimeMs()) / (duration == 0 ? 1 : duration);
        return temp > 99.8 ? 100 : (long)temp;
    }

    /**
     * 设置音频剪辑时间
     * 该接口只对播放起作用。
     * @param start 剪辑起始时间，单位ms
     * @param end 剪辑结束时间，单位ms
     * @throws SMAudioException 底层执行出错
     */
    public void setAudioClipTime(long start, long end) throws SMAudioException {

        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult executeResult = new SMAudioResult();
            try {
                // Runs inside the executor task; duration changes only after the native clip call
                // succeeds.
                getAudioServer().setAudioClipTime(start, end);
                executeResult.setSuccess(true);
                // Example: start 1000 and end 5000 give 4000, while an end before the start clamps
                // to 0. totalDuration is left as it was.
                duration = end - start;
                duration = duration > 0 ? duration : 0;
            } catch (SMAudioException e) {
                executeResult.setError(e);
            }
            return executeResult;
        });
        try {
            checkAndGetResult(result);
        } catch (SMAudioException exception) {
            if (mPlayExceptionCallback != null) {
                mPlayExceptionCallback.onExceptionCallback(exception.getErrCode(), exception.getErrMsg());
            }
            exception.printStackTrace();
            throw exception;
        }
    }

    public void setLoopMode(boolean isLoop) throws SMAudioException {
        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult executeResult = new SMAudioResult();
            try {
                getAudioServer().setLoopMode(isLoop);
                executeResult.setSuccess(true);
            } catch (SMAudioException e) {
                executeResult.setError(e);
            }
            return executeResult;
        });
        try {
            checkAndGetResult(result);
        } catch (SMAudioException exception) {
            if (mPlayExceptionCallback != null) {
                mPlayExceptionCallback.onExceptionCallback(exception.getErrCode(), exception.getErrMsg());
            }
            exception.printStackTrace();
            throw exception;
        }
    }

    /**
     * 判断播放器当前是否正在播放
     * @return true 正在播放， false 非正在播放
     */
    public boolean isPlaying() {
        // Returns false without querying before the first successful start. Afterwards START and
        // RESUME both count as playing, and an error status of -1 counts as not playing.
        if (!isStart) {
            return false;
        }
        int status = getPlayStatus();
        if (status == IAudioServer.ServerStatus.START.ordinal()
                || status == IAudioServer.ServerStatus.RESUME.ordinal()) {
            return true;
        }
        return false;
    }

    /**
     * 判断播放器是否正处于暂停状态
     * @return true 已暂停， false 非暂停状态
     */
    public boolean isPausing() {
        if (!isStart) {
            return false;
        }
        int status = getPlayStatus();
        return status == IAudioServer.ServerStatus.PAUSE.ordinal();
    }

    /**
     * 判断当前是否处于停止状态
     * @return true 已停止， false 非停止状态
     */
    public boolean isStop() {
        if(!isStart) {
            return false;
        }
        int status = getPlayStatus();
        return status == IAudioServer.ServerStatus.STOP.ordinal();
    }

    /**
     * 获取当前播放器播放状态
     * 值为：0 开始播放，1 暂停播放，2 继续播放，3 停止播放，出错时为 -1
     * @return ServerStatus 的序号
     */
    public int getPlayStatus() {
        // The status query runs in an executor task; any SMAudioException goes to the callback and
        // is printed, and -1 is returned instead of throwing.
        SMAudioResult result = executeSyncTask(() -> {
            SMAudioResult executeResult = new SMAudioResult();
            try {
                executeResult.setResult(getAudioServer().getPlayStatus());
                executeResult.setSuccess(true);
            } catch (SMAudioException e) {
                executeResult.setError(e);
            }
            return executeResult;
        });
        try {
            checkAndGetResult(result);
            return (Integer)result.getResult();
        } catch (SMAudioException exception) {
            if (mPlayExceptionCallback != null) {
                mPlayExceptionCallback.onExceptionCallback(exception.getErrCode(), exception.getErrMsg());
            }
            exception.printStackTrace();
            return -1;
        }
    }

    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType audioServerType) throws SMAudioException {
        // Supplies an NAudioPlayer as the server. getAudioServer below casts mSMAudioServer to
        // NAudioPlayer, which holds only when the server came from this method.
        return new NAudioPlayer(audioServerType);
    }

    @Override
    public NAudioPlayer getAudioServer() {
        return (NAudioPlayer)mSMAudioServer;
    }

    @Override
    public void init(SMAudioServerParam param) throws SMAudioException {
        // Skipped entirely once isInit is true. isInit is set only after super.init succeeds, so a
        // failed init can be retried.
        if (!isInit) {
            try {
                super.init(param);
                isInit = true;
            } catch (SMAudioException exception) {
                if (mPlayExceptionCallback != null) {
                    mPlayExceptionCallback.onExceptionCallback(exception.getErrCode(), exception.getErrMsg());
                }
                exception.printStackTrace();
                throw exception;
            }
        }
    }

    @Override
    public SMAudioInfo setAacParam(SMSourceParam param) throws SMAudioException {
        try {
            SMAudioInfo smAudioInfo = super.setAacParam(param);
            // Both durations are reset from the new source, so any earlier clip length in duration
            // is replaced by the full length.
            duration = smAudioInfo == null ? -1 : smAudioInfo.getDuration();
            totalDuration = duration;
            return smAudioInfo;
        } catch (SMAudioException exception) {
            if (mPlayExceptionCallback != null) {
                mPlayExceptionCallback.onExceptionCallback(exception.getErrCode(), exception.getErrMsg());
            }
            exception.printStackTrace();
            throw exception;
        }
    }

    public void setPlayExceptionCallback(PlayExceptionCallback playExceptionCallback) {
        mPlayExceptionCallback = playExceptionCallback;
    }

    /**
     * Adds player-only operations on top of SMAudioServer. Each one checks the instance, packs its
     * values into a double array for nativeSetCustomParam under its own key, and throws
     * SMAudioException on a nonzero result.
     */
    private static class NAudioPlayer extends SMAudioServer {

        protected NAudioPlayer(SMAudioServerParam.AudioServerType audioServerType) throws SMAudioException {
            super(audioServerType);
        }

        public void setAudioClipTime(long start, long end) throws SMAudioException {
            checkInstance();
            double[] tempArr = new double[2];
            tempArr[0] = start;
            tempArr[1] = end;
            // Start and end are passed as doubles in ms, in that order.
            int result = nativeSetCustomParam(instanceId, 27, tempArr, tempArr.length);
            if (result != 0) {
                throw new SMAudioException(result, "setAudioClipTime error!");
            }
        }

        public void setLoopMode(boolean isLoop) throws SMAudioException {
            checkInstance();
            double[] temp = new double[1];
            // The boolean is sent as 1 or 0.
            temp[0] = isLoop ? 1 : 0;

            int result = nativeSetCustomParam(instanceId, 9, temp, temp.length);
            if (result != 0) {
                throw new SMAudioException(result, "setLoopMode error!");
            }
        }

        /**
         * 获取播放器状态，值为：0 开始播放，1 暂停播放，2 继续播放，3 停止播放
         */
        public int getPlayStatus() throws SMAudioException {
            checkInstance();
            double[] temp = new double[1];

            // The same set-custom-param call is used here to read: the status is taken from
            // temp[0] afterwards and truncated to int.
            int result = nativeSetCustomParam(instanceId, 28, temp, temp.length);
            if (result != 0) {
                throw new SMAudioException(result, "getPlayStatus error!");
            }
            return (int)temp[0];
        }

    }
}
