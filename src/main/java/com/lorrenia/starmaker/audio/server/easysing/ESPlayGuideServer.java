/*
 * Controls guide-track playback on a native server of type MODE_TYPE_ES_PLAY_GUIDE: the
 * accompaniment loop range, the loop on/off switch and the guide tone shift. Each public method
 * submits a task to executeSyncTask that calls the method of the same name on NESPlayGuideServer,
 * obtained by casting mSMAudioServer in getAudioServer, and hands the outcome to
 * checkAndGetResult. The nested class checks the instance and encodes arguments as a double array
 * or as two long handles. It then calls the native custom-parameter entry and throws
 * SMAudioException when that returns nonzero.
 */
package com.lorrenia.starmaker.audio.server.easysing;

import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.SMAudioEffectUtils;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.effect.AEToneShiftParam;
import com.lorrenia.starmaker.audio.parms.task.VoidBooleanCallable;
import com.lorrenia.starmaker.audio.server.SMAudioServer;
import com.lorrenia.starmaker.audio.server.SMBasicAudioServer;

/**
 * 引导音播放服务端
 * 服务端类型：SMAudioServerParam.AudioServerType.MODE_TYPE_ES_PLAY_GUIDE
 */
public class ESPlayGuideServer extends SMBasicAudioServer {

    public ESPlayGuideServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MODE_TYPE_ES_PLAY_GUIDE);
    }

    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        return new NESPlayGuideServer(type);
    }

    @Override
    public NESPlayGuideServer getAudioServer() {
        return (NESPlayGuideServer) mSMAudioServer;
    }

    public static class NESPlayGuideServer extends SMAudioServer {

        protected NESPlayGuideServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
            super(type);
        }


        /**
         * 设置伴奏播放循环的起始点位置和结束点位置
         *
         * @param startPointMs 循环的起始点位置
         * @param endPointMs   循环的结束点位置
         */
        public void setAccompanyLoopTime(long startPointMs, long endPointMs) throws SMAudioException {
            checkInstance();
            // Millisecond positions are converted from long to double; for example, 1500 and 30000
            // are sent as {1500.0, 30000.0}.
            double[] params = new double[]{startPointMs, endPointMs};
            // 8：伴奏循环时间的自定义参数 id
            int result = nativeSetCustomParam(instanceId, 8, params, params.length);
            if (result != 0) {
                throw new SMAudioException(result, "setAccompanyLoopTime error!");
            }
        }

        /**
         * 打开伴奏循环播放功能
         *
         * @param enable 是否打开伴奏循环播放功能
         */
        public void setAccompanyLoop(boolean enable) throws SMAudioException {
            checkInstance();
            // true is sent as 1.0 and false as 0.0.
            double[] params = new double[]{enable ? 1 : 0};
            // 9：伴奏循环开关的自定义参数 id
            int result = nativeSetCustomParam(instanceId, 9, params, params.length);
            if (result != 0) {
                throw new SMAudioException(result, "setAccompanyLoop error!");
            }
        }

        public void setGuideToneShift(AEToneShiftParam toneShiftParam) throws SMAudioException {
            checkInstance();
            long[] params = new long[2];
            // The effect type is looked up once and passed to both the create and the destroy
            // call, so the handles are built and released for the same effect.
            int effectType = SMAudioEffectUtils.getNativeEffect(AudioEffects.TONESHIFT);
            AudioServerCustomParamUtils.createAudioEffectParams(effectType, toneShiftParam, params);
            // 51：引导音升降调的自定义参数 id
            int result = nativeSetCustomParam2(instanceId, 51, params[0], params[1]);
            // Called before the result check, so the effect params are released even when the
            // native call fails.
            AudioServerCustomParamUtils.destroyAudioEffectParams(effectType, params);
            if (result != 0) {
                throw new SMAudioException(result, "setGuideToneShift failed!");
            }
        }
    }

    /**
     * 设置伴奏播放循环的起始点位置和结束点位置
     *
     * @param startPointMs 循环的起始点位置
     * @param endPointMs   循环的结束点位置
     */
    public void setAccompanyLoopTime(long startPointMs, long endPointMs) throws SMAudioException {
        // The loop times are captured by the lambda and applied inside the task that
        // executeSyncTask runs; this side does not check the range values.
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Boolean> result = new SMAudioResult<>();
            try {
                getAudioServer().setAccompanyLoopTime(startPointMs, endPointMs);
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        }));
    }

    /**
     * 打开伴奏循环播放功能
     *
     * @param enable 是否打开伴奏循环播放功能
     */
    public void setAccompanyLoop(boolean enable) throws SMAudioException {
        // Unlike the other wrappers, the task is a VoidBooleanCallable built with enable, whose
        // setEnable override forwards the value it receives to the native setAccompanyLoop.
        checkAndGetResult(executeSyncTask(new VoidBooleanCallable(enable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setAccompanyLoop(enable);
            }
        }));
    }

    /**
     * 设置引导音升降调参数
     */
    public void setGuideToneShift(AEToneShiftParam toneShiftParam) throws SMAudioException {
        // Same task shape as setAccompanyLoopTime: a native failure is caught into the
        // SMAudioResult and reaches checkAndGetResult.
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Boolean> result = new SMAudioResult<>();
            try {
                getAudioServer().setGuideToneShift(toneShiftParam);
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        }));
    }
}
