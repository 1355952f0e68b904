/*
 * Controls a barrage-record audio server through a native wrapper (NAudioBarrageRecordServer) that
 * sends each setting to the native instance as a numbered custom parameter. Every public setter
 * and query except putPlayData wraps the native call in a callable, runs it with executeSyncTask
 * and passes the outcome to checkAndGetResult. The native side turns a nonzero return code into an
 * SMAudioException. putPlayData calls the native wrapper straight from the caller's thread. Start
 * and stop go through setStatus.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMBarrageRecordResult;
import com.lorrenia.starmaker.audio.parms.task.VoidBooleanCallable;

import java.nio.ByteBuffer;

public class AudioBarrageRecordServer extends SMBasicAudioServer {

    public AudioBarrageRecordServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MODE_TYPE_BARRAGE_RECORD);
    }

    /**
     * 1:扬声器播放 0:耳机播放
     * set speaker mode play
     * 0:playing with headphone, 1:playing with speaker
     *
     * @param isSpeakerMode (true : enable, false : disable)
     */
    public void setSpeakerMode(boolean isSpeakerMode) throws SMAudioException {
        // Speaker mode turns on AEC and latency measurement and clears the headphone flag.
        // Headphone mode does the opposite. The three native calls run in order inside one task,
        // so if one throws, the later ones are skipped.
        VoidBooleanCallable callable = new VoidBooleanCallable(isSpeakerMode) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setPlugHeadphone(!enable);
                getAudioServer().enableAEC(enable);
                getAudioServer().enableMeasureLatency(enable);
            }
        };
        SMAudioResult<Void> smAudioResult = executeSyncTask(callable);
        checkAndGetResult(smAudioResult);
    }

    /**
     * 是否插有耳机
     * is headphone plugged
     * @param isHeadphone (true : enable, false : disable)
     */
    public void setPlugHeadphone(boolean isHeadphone) throws SMAudioException {
        VoidBooleanCallable callable = new VoidBooleanCallable(isHeadphone) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setPlugHeadphone(enable);
            }
        };
        SMAudioResult<Void> smAudioResult = executeSyncTask(callable);
        checkAndGetResult(smAudioResult);
    }

    /**
     * Enable/Disable noise reduction
     *
     * @param enable is enable nosie reduction, 0:false 1:true
     */
    public void enableNoiseReduction(boolean enable) throws SMAudioException {
        // Delegates to the inherited setNoiseReductionEnable; this class adds no barrage-specific
        // handling.
        setNoiseReductionEnable(enable);
    }

    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        // Supplies the barrage-specific native wrapper, so getAudioServer can narrow
        // mSMAudioServer to that type.
        return new NAudioBarrageRecordServer(type);
    }

    @Override
    public NAudioBarrageRecordServer getAudioServer() {
        return (NAudioBarrageRecordServer) mSMAudioServer;
    }

    /**
     * 1: 呼叫 AEC
     * 0: 不呼叫 AEC
     * call AEC
     * 0:not, 1:call
     *
     * @param enable enable
     */
    public void enableAEC(boolean enable) throws SMAudioException {
        VoidBooleanCallable callable = new VoidBooleanCallable(enable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().enableAEC(enable);
            }
        };
        SMAudioResult<Void> smAudioResult = executeSyncTask(callable);
        checkAndGetResult(smAudioResult);
    }

    /**
     * 是否计算时间差的数据
     * measure or not
     *
     * @param enable enable
     */
    public void enableMeasureLatency(boolean enable) throws SMAudioException {
        VoidBooleanCallable callable = new VoidBooleanCallable(enable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().enableMeasureLatency(enable);
            }
        };
        SMAudioResult<Void> smAudioResult = executeSyncTask(callable);
        checkAndGetResult(smAudioResult);
    }

    public void startRecord() throws SMAudioException {
        setStatus(IAudioServer.ServerStatus.START);
    }

    public void stopRecord() throws SMAudioException {
        setStatus(IAudioServer.ServerStatus.STOP);
    }

    /**
     * Bypasses executeSyncTask and forwards the buffer and timestamp directly on the calling
     * thread.
     */
    public void putPlayData(ByteBuffer buffer, long timestamp) {
        getAudioServer().putPlayData(buffer, timestamp);
    }

    /**
     * get barrage record's parameter needed
     *
     * @return SMBarrageRecordResult
     */
    public SMBarrageRecordResult getBarrageRecordResult() throws SMAudioException {
        // The result is marked successful only if the native query returns without throwing.
        // Otherwise the SMAudioException is stored in the result instead of propagating out of the
        // task.
        SMAudioResult<SMBarrageRecordResult> audioResult = executeSyncTask(() -> {
            SMAudioResult<SMBarrageRecordResult> result = new SMAudioResult<>();
            try {
                SMBarrageRecordResult barrageResult = getAudioServer().getBarrageRecordResult();
                result.setResult(barrageResult);
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        });
        return checkAndGetResult(audioResult);
    }

    /**
     * Thin native layer: each method checks the instance, builds the parameter payload and maps a
     * nonzero native code to SMAudioException.
     */
    public static class NAudioBarrageRecordServer extends SMAudioServer {

        protected NAudioBarrageRecordServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
            super(type);
        }

        public void setPlugHeadphone(boolean enable) throws SMAudioException {
            checkInstance();
            // A boolean is sent as a one-element double array, 1 for true and 0 for false, with a
            // count of 1.
            double[] param = {enable ? 1 : 0};
            int nativeResult = nativeSetCustomParam(instanceId, 3, param, 1);
            if (nativeResult != 0) {
                throw new SMAudioException(nativeResult, "nativeSetPlugHeadphone error!");
            }
        }

        public void enableAEC(boolean enable) throws SMAudioException {
            checkInstance();
            double[] param = {enable ? 1 : 0};
            int nativeResult = nativeSetCustomParam(instanceId, 31, param, 1);
            if (nativeResult != 0) {
                throw new SMAudioException(nativeResult, "nativeEnableAEC error!");
            }
        }

        public void enableMeasureLatency(boolean enable) throws SMAudioException {
            checkInstance();
            double[] param = {enable ? 1 : 0};
            int nativeResult = nativeSetCustomParam(instanceId, 30, param, 1);
            if (nativeResult != 0) {
                throw new SMAudioException(nativeResult, "nativeEnableMeasureLatency error!");
            }
        }

        public void putPlayData(ByteBuffer buffer, long timestamp) {
            // Silently does nothing when there is no native instance (id 0) or the buffer has no
            // remaining bytes; no exception is raised.
            if (instanceId != 0 && buffer.hasRemaining()) {
                long[] param = new long[2];
                // The helper fills the two longs that make up the native payload.
                // destroyPutPlayDataParams must follow every create call to release what create
                // produced.
                AudioServerCustomParamUtils.createPutPlayDataParams(buffer, timestamp, param);
                nativeSetCustomParam2(instanceId, 201, param[0], param[1]);
                AudioServerCustomParamUtils.destroyPutPlayDataParams(param);
            }
        }

        /**
         * regard param as SMBarrageRecordResult
         *
         * @return SMBarrageRecordResult
         */
        public SMBarrageRecordResult getBarrageRecordResult() throws SMAudioException {
            checkInstance();
            SMBarrageRecordResult smBarrageRecordResult = new SMBarrageRecordResult();
            long[] param = new long[2];
            // If the payload cannot be created, this throws before the native call, so nothing
            // needs destroying yet.
            int nativeResult = AudioServerCustomParamUtils.createGetBarrageRecordResultParam(param);
            if (nativeResult != 0) {
                throw new SMAudioException(nativeResult, "getBarrageRecordResult error!");
            }
            nativeResult = nativeSetCustomParam2(instanceId, 202, param[0], param[1]);
            // Runs before the return code is checked, so the payload is released, and results are
            // copied into smBarrageRecordResult, even when the native call failed.
            AudioServerCustomParamUtils.destroyGetBarrageRecordResultParamAndGetResult(param, smBarrageRecordResult);
            if (nativeResult != 0) {
                throw new SMAudioException(nativeResult, "getBarrageRecordResult error!");
            }
            return smBarrageRecordResult;
        }
    }
}
