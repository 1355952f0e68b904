/*
 * Drives native pitch and volume detection for server type MODE_TYPE_VOCAL_DETECT_PITCH_VOLUME.
 * One ESPitchVolumeCallbackImpl is created with the server and registered natively during init.
 * After that, the public callback setters only replace its fields, so the native side keeps
 * calling the same object and each event goes to whichever listener is set at that moment. Control
 * calls such as enable, reset and the volume thresholds run through executeSyncTask and reach
 * NESPitchVolumeDetectServer. That class packs arguments into a double array or two long handles
 * for the native custom-parameter calls and throws SMAudioException on a nonzero result.
 */
package com.lorrenia.starmaker.audio.server.easysing;

import com.lorrenia.starmaker.audio.callback.IDetectFinishCallBack;
import com.lorrenia.starmaker.audio.callback.IDetectStartCallback;
import com.lorrenia.starmaker.audio.callback.IESPitchVolumeCallback;
import com.lorrenia.starmaker.audio.callback.IPitchVolumeCallback;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.server.SMAudioServer;
import com.lorrenia.starmaker.audio.server.SMBasicAudioServer;

/**
 * 音高音量检测服务端
 * 服务端类型：SMAudioServerParam.AudioServerType.MODE_TYPE_VOCAL_DETECT_PITCH_VOLUME
 */
public class ESPitchVolumeDetectServer extends SMBasicAudioServer {

    /**
     * Created once and kept for the life of this object; init registers exactly this instance, and
     * the three public listener setters change its fields.
     */
    private ESPitchVolumeCallbackImpl pitchVolumeCallbackImpl = new ESPitchVolumeCallbackImpl();

    public ESPitchVolumeDetectServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MODE_TYPE_VOCAL_DETECT_PITCH_VOLUME);
    }

    @Override
    public void init(SMAudioServerParam params) throws SMAudioException {
        super.init(params);
        // Runs only after super.init returns, so a failing base init skips the native
        // registration. Listeners assigned before or after this point are both seen, because they
        // are read from the registered object when events arrive.
        setPitchVolumeCallbackImpl(pitchVolumeCallbackImpl);
    }

    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        return new NESPitchVolumeDetectServer(type);
    }

    @Override
    public NESPitchVolumeDetectServer getAudioServer() {
        return (NESPitchVolumeDetectServer) mSMAudioServer;
    }

    public static class NESPitchVolumeDetectServer extends SMAudioServer {

        protected NESPitchVolumeDetectServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
            super(type);
        }

        /**
         * Both thresholds are widened to double for the native call; for example, volThresh 0.5f
         * and countThresh 10 are sent as {0.5, 10.0}.
         */
        public void setDetectVolumeParam(float volThresh, int countThresh) throws SMAudioException {
            checkInstance();
            double[] params = new double[]{volThresh, countThresh};
            // 57：音量检测参数的自定义参数 id
            int result = nativeSetCustomParam(instanceId, 57, params, params.length);
            if (result != 0) {
                throw new SMAudioException(result, "setBreathDetectCallback error!");
            }
        }

        public void enablePitchVolumeDetect(boolean enable) throws SMAudioException {
            checkInstance();
            // The flag is encoded as 1.0 for true and 0.0 for false in a one-element array.
            double[] params = new double[]{enable ? 1 : 0};
            // 56：开关音高音量检测的自定义参数 id
            int result = nativeSetCustomParam(instanceId, 56, params, params.length);
            if (result != 0) {
                throw new SMAudioException(result, "setBreathDetectCallback error!");
            }
        }

        public void resetPitchVolumeDetect() throws SMAudioException {
            checkInstance();
            double[] params = new double[]{0};
            // 58：重置音高音量检测的自定义参数 id
            int result = nativeSetCustomParam(instanceId, 58, params, params.length);
            if (result != 0) {
                throw new SMAudioException(result, "setBreathDetectCallback error!");
            }
        }

        public void setPitchVolumeCallback(IESPitchVolumeCallback callback) throws SMAudioException {
            checkInstance();
            long[] params = new long[2];
            // Turns the callback into two long handles in params; the next step after the native
            // call releases them whatever the result, before any exception is thrown.
            AudioServerCustomParamUtils.createSetPitchVolumeCallbackParam(callback, params);
            // 55：音高音量回调的自定义参数 id
            int result = nativeSetCustomParam2(instanceId, 55, params[0], params[1]);
            AudioServerCustomParamUtils.destroyPitchVolumeCallbackParam(params);
            if (result != 0) {
                throw new SMAudioException(result, "setBreathDetectCallback error!");
            }
        }
    }

    /**
     * 音高音量回调
     */
    public void setPitchVolumeCallback(IPitchVolumeCallback pitchVolumeCallback) throws SMAudioException {
        // Only a field write on the registered dispatcher, with no native call, so it also works
        // before init; passing null makes the dispatcher drop pitch events.
        pitchVolumeCallbackImpl.pitchVolumeCallback = pitchVolumeCallback;
    }

    /**
     * 设置检测开始回调
     */
    public void setDetectStartCallback(IDetectStartCallback detectStartCallback) throws SMAudioException {
        // Same pattern as the pitch listener: stored on the dispatcher and read when the native
        // side reports that detection has started.
        pitchVolumeCallbackImpl.detectStartCallback = detectStartCallback;
    }

    /**
     * 设置检测结束回调
     */
    public void setDetectFinishCallback(IDetectFinishCallBack detectFinishCallBack) throws SMAudioException {
        pitchVolumeCallbackImpl.detectFinishCallBack = detectFinishCallBack;
    }

    /**
     * 设置回调类
     */
    private void setPitchVolumeCallbackImpl(ESPitchVolumeCallbackImpl pitchVolumeCallbackImpl) throws SMAudioException {
        // Called only from init; the lambda catches SMAudioException into the SMAudioResult so
        // that checkAndGetResult receives the failure as a value.
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Boolean> result = new SMAudioResult<>();
            try {
                getAudioServer().setPitchVolumeCallback(pitchVolumeCallbackImpl);
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        }));
    }

    /**
     * 设置音量检测参数
     * @param volThresh 音量阈值
     * @param countThresh 帧数阈值
     */
    public void setDetectVolumeParam(float volThresh, int countThresh) throws SMAudioException {
        // Each public control method repeats this shape: the native call runs as a task through
        // executeSyncTask, and its outcome is passed to checkAndGetResult.
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Boolean> result = new SMAudioResult<>();
            try {
                getAudioServer().setDetectVolumeParam(volThresh, countThresh);
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        }));
    }

    public void enablePitchVolumeDetect(boolean enable) throws SMAudioException {
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Boolean> result = new SMAudioResult<>();
            try {
                getAudioServer().enablePitchVolumeDetect(enable);
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        }));
    }

    public void resetPitchVolumeDetect() throws SMAudioException {
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Boolean> result = new SMAudioResult<>();
            try {
                getAudioServer().resetPitchVolumeDetect();
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        }));
    }

    /**
     * Forwards each native event to the matching listener field and skips any field that is null;
     * the fields are package-private, so the outer class sets them directly.
     */
    public static class ESPitchVolumeCallbackImpl implements IESPitchVolumeCallback {

        IPitchVolumeCallback pitchVolumeCallback;
        IDetectStartCallback detectStartCallback;
        IDetectFinishCallBack detectFinishCallBack;

        @Override
        public void onPitchVolume(int pitch, float volume) {
            if (pitchVolumeCallback != null) {
                pitchVolumeCallback.onPitchVolume(pitch, volume);
            }
        }

        @Override
        public void onDetectStart() {
            if (detectStartCallback != null) {
                detectStartCallback.onDetectStart();
            }
        }

        @Override
        public void onDetectFinish() {
            if (detectFinishCallBack != null) {
                detectFinishCallBack.onDetectFinish();
            }
        }
    }
}
