/*
 * Mixer-type audio server used for post-processing. Each method first checks the native instance,
 * then sends its value either packed in a double array through nativeSetCustomParam or as two long
 * handles through nativeSetCustomParam2. Handle-based calls follow a create, native call, destroy
 * order, releasing the handles before a non-zero native result is thrown as SMAudioException. init
 * with isAnticipate runs base init first and only then sends the keep-accompaniment flag.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.VocalGainParams;
import com.lorrenia.starmaker.audio.parms.effect.AETimeSliceParam;
import com.lorrenia.starmaker.utils.AudioSpeedModel;

/**
 * 后期处理的音频服务器功能
 */

public class SMMixerAudioServer extends SMAudioServer {

    public static int AUDIO_ACCOMPANY_EFFECT_LATENCY = -72;

    public SMMixerAudioServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MIXER);
    }

    /**
     * 初始化
     *
     * @param param       参数
     * @param isAnticipate 是否保持伴奏
     */
    public void init(SMAudioServerParam param, boolean isAnticipate) throws SMAudioException {
        super.init(param);
        // Sent after base init, once the native instance behind checkInstance exists.
        enableKeepAcc(isAnticipate);
    }

    /**
     * 是否保持伴奏
     */
    private void enableKeepAcc(boolean enable) throws SMAudioException {
        checkInstance();
        double[] params = new double[1];
        // Encoded as 1 or 0 in a one-element double array.
        params[0] = enable? 1 : 0;
        int setResult = nativeSetCustomParam(instanceId, 61, params, 1);
        if (setResult != 0) {
            throw new SMAudioException(setResult, "enableMultiScore error!");
        }
    }

    /**
     * 获取人声前移的时间
     */
    public int getVocalMoveTimeMs() throws SMAudioException {
        checkInstance();
        double[] params = new double[1];
        // params[0] serves as the output slot; it starts at 0.
        nativeSetCustomParam(instanceId, 62, params, 1);
        // The double is truncated toward zero, e.g. 12.9 returns 12.
        return (int)params[0];
    }

    /**
     * 设置编码器的延迟时间
     * @param latencyMs 编码延迟时间ms
     */
    public void setEncodeLatencyTimeMs(float latencyMs) throws SMAudioException {
        checkInstance();
        double[] params = new double[1];
        // The float is widened to double to fit the array.
        params[0] = latencyMs;
        nativeSetCustomParam(instanceId, 63,
                params, 1);
    }

    @Override
    public void setMixControl(double fTEMin, double fTEMax) throws SMAudioException {
        checkInstance();
        // Sent in order: minimum, then maximum, with a count of 2.
        double[] params = new double[2];
        params[0] = fTEMin;
        params[1] = fTEMax;
        int setResult = nativeSetCustomParam(instanceId, 12,
                params, 2);
        if (setResult != 0) {
            throw new SMAudioException(setResult, "SetMixControl error!");
        }
    }

    /**
     * 设置人声动态增益参数
     */
    public void setVocalGainParams(VocalGainParams params) throws SMAudioException {
        checkInstance();
        long[] param = new long[2];
        // Builds two native handles from params that are passed as the two long arguments.
        AudioServerCustomParamUtils.createVocalGainParams(params, param);
        int setResult = nativeSetCustomParam2(instanceId, 75, param[0], param[1]);
        // Released before the result check, so a failed call still frees them.
        AudioServerCustomParamUtils.destroyVocalGainParams(param);
        if (setResult != 0) {
            throw new SMAudioException(setResult, "setVocalGainParams error!");
        }
    }

    @Override
    public void setDenoiseType(int denoiseType) throws SMAudioException {
        checkInstance();
        double[] params = new double[1];
        // The int type code is widened to a double.
        params[0] = denoiseType;
        int setResult = nativeSetCustomParam(instanceId,
                17, params, 1);
        if (setResult != 0) {
            throw new SMAudioException(setResult, "setDenoiseType error!");
        }
    }

    /**
     * 设置需要的时长
     *
     * @param needDuration 需要的时长
     */
    public void setNeededDuration(int needDuration) throws SMAudioException {
        checkInstance();
        double[] params = new double[1];
        // The duration is sent as a double, e.g. 30000 becomes 30000.0.
        params[0] = needDuration;
        int setResult = nativeSetCustomParam(instanceId, 60, params, 1);
        if (setResult != 0) {
            throw new SMAudioException(setResult, "setNeededDuration error!");
        }
    }

    /**
     * 设置是否自动调整人声音量
     */
    public void enableVoiceVolumeAutoAdjust(boolean enable) throws SMAudioException {
        checkInstance();
        double[] params = new double[1];
        params[0] = enable ? 1 : 0;
        int result = nativeSetCustomParam(instanceId, 67,
                params, 1);
        if (result != 0) {
            throw new SMAudioException(result, "enableVoiceVolumeAutoAdjust error!");
        }
    }

    /**
     * 添加音效时间片参数
     */
    public void addAETimeSliceParam(AETimeSliceParam timeSliceParam) throws SMAudioException {
        checkInstance();
        long[] params = new long[2];
        // Same create, call, destroy order as setVocalGainParams.
        AudioServerCustomParamUtils.createAETimeSliceParam(timeSliceParam, params);
        int result = nativeSetCustomParam2(instanceId, 301,
                params[0], params[1]);
        AudioServerCustomParamUtils.destroyAETimeSliceParam(params);
        if (result != 0) {
            throw new SMAudioException(result, "addAETimeSliceParam error!");
        }
    }

    /**
     * 加载变速模型
     */
    public void loadAudioSpeedModel(AudioSpeedModel audioSpeedModel) throws SMAudioException {
        checkInstance();
        long[] builder = new long[2];
        // Unlike the vocal-gain and time-slice paths, building the handles reports a status; on
        // failure nothing reaches the native layer and no destroy call is made.
        int result = AudioServerCustomParamUtils.createLoadAudioSpeedModelParam(audioSpeedModel, builder);
        if (result != 0) {
            throw new SMAudioException(result, "loadAudioSpeedModel createLoadAudioSpeedModelParam error!");
        }
        result = nativeSetCustomParam2(instanceId, 79,
                builder[0], builder[1]);
        // Freed before the result check, so the handles are released whether or not loading
        // succeeded.
        AudioServerCustomParamUtils.destroyLoadAudioSpeedModelParam(builder);
        if (result != 0) {
            throw new SMAudioException(result, "loadAudioSpeedModel error!");
        }
    }
}
