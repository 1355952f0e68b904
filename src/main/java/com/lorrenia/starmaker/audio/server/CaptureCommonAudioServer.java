/*
 * Shared capture-side server for recording with accompaniment. It toggles the recorder and player,
 * noise reduction and accompaniment looping, aligns accompaniment time to vocal time, loads
 * several AAC accompaniments and reads back the finish result. Each public method wraps a call on
 * the native wrapper NCaptureCommonAudioServer in a task run by executeSyncTask, then passes the
 * outcome to checkAndGetResult. The wrapper packs arguments as a double array or as a two-long
 * payload, sends them under numbered custom-parameter ids, and throws SMAudioException on any
 * nonzero native code.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMFinishParam;
import com.lorrenia.starmaker.audio.parms.SMFinishResult;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;
import com.lorrenia.starmaker.audio.parms.task.SetMultiSourceParamCallable;
import com.lorrenia.starmaker.audio.parms.task.VoidBooleanCallable;

import java.util.List;

/**
 * Constructed with a type by its subclasses, for example BgmEditAudioServer and
 * BgmRecordAudioServer.
 */
public class CaptureCommonAudioServer extends SMBasicAudioServer {
    public CaptureCommonAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        super(type);
    }

    /**
     * Enable the recorder and player module to run or not.
     *
     * @param isRecord  is record enable
     * @param isPlayVoc is play vocal enable
     */
    public void enableRecorderPlayer(boolean isRecord, boolean isPlayVoc) throws SMAudioException {
        // Each lambda-based method follows one pattern: success is set only after the native call
        // returns, and a thrown SMAudioException is recorded with setError instead of escaping the
        // task.
        SMAudioResult<Void> result = executeSyncTask(() -> {
            SMAudioResult<Void> result1 = new SMAudioResult<>();
            try {
                getAudioServer().enableRecorderPlayer(isRecord, isPlayVoc);
                result1.setSuccess(true);
            } catch (SMAudioException e) {
                result1.setError(e);
            }
            return result1;
        });
        checkAndGetResult(result);
    }

    /**
     * Enable/Disable noise reduction func.
     *
     * @param enable whether enable noise reduction or not
     * @throws SMAudioException
     */
    @Override
    public void setNoiseReductionEnable(boolean enable) throws SMAudioException {
        // Overrides the inherited setter so the call reaches this server's native wrapper, which
        // uses its own parameter id.
        VoidBooleanCallable callable = new VoidBooleanCallable(enable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setNoiseReductionEnable(enable);
            }
        };
        SMAudioResult<Void> smAudioResult = executeSyncTask(callable);
        checkAndGetResult(smAudioResult);
    }

    /**
     * 改变掩饰时间和唱歌时间的关系，适配达到消除延迟
     *
     * @param accompanyTimeUs accompany time in the data stream
     * @param vocalTimeUs     vocal time in the data stream
     */
    public void setAccompanyTimeAtVocal(long accompanyTimeUs, long vocalTimeUs) throws SMAudioException {
        // Both times are in microseconds, as the native wrapper's parameter names show.
        SMAudioResult<Void> result = executeSyncTask(() -> {
            SMAudioResult<Void> result1 = new SMAudioResult<>();
            try {
                getAudioServer().setAccompanyTimeAtVocal(accompanyTimeUs, vocalTimeUs);
                result1.setSuccess(true);
            } catch (SMAudioException e) {
                result1.setError(e);
            }
            return result1;
        });
        checkAndGetResult(result);
    }

    /**
     * 设置伴奏循环的开始和结束时间
     *
     * @param startTime start time timestamp
     * @param endTime   end time timestamp
     */
    public void setAccompanyLoopTime(long startTime, long endTime) throws SMAudioException {
        SMAudioResult<Void> result = executeSyncTask(() -> {
            SMAudioResult<Void> result1 = new SMAudioResult<>();
            try {
                getAudioServer().setAccompanyLoopTime(startTime, endTime);
                result1.setSuccess(true);
            } catch (SMAudioException e) {
                result1.setError(e);
            }
            return result1;
        });
        checkAndGetResult(result);
    }

    /**
     * 是否循环伴奏
     * whether loop the accompany
     * @param isLoop is loop
     *
     * @throws SMAudioException
     */
    public void setAccompanyLoop(boolean isLoop) throws SMAudioException {
        VoidBooleanCallable callable = new VoidBooleanCallable(isLoop) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setAccompanyLoop(enable);
            }
        };
        SMAudioResult<Void> smAudioResult = executeSyncTask(callable);
        checkAndGetResult(smAudioResult);
    }

    /**
     * Set multiple aac accompaniment.
     *
     * @param sourceParamList source param list
     * @return Set multiple's info
     */
    public List<SMAudioInfo> setMultiAacParam(List<SMSourceParam> sourceParamList) throws SMAudioException {
        // The subclassed callable receives the source list and returns one SMAudioInfo list built
        // from the native results.
        SetMultiSourceParamCallable callable = new SetMultiSourceParamCallable(sourceParamList) {
            @Override
            protected List<SMAudioInfo> setSourceParam(List<SMSourceParam> sourceParamList) throws SMAudioException {
                return getAudioServer().setMultiAacParam(sourceParamList);
            }
        };
        SMAudioResult<List<SMAudioInfo>> smAudioResult = executeSyncTask(callable);
        return checkAndGetResult(smAudioResult);
    }

    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        // Supplies the capture-specific native wrapper, which getAudioServer narrows
        // mSMAudioServer to.
        return new NCaptureCommonAudioServer(type);
    }

    @Override
    public NCaptureCommonAudioServer getAudioServer() {
        return (NCaptureCommonAudioServer) mSMAudioServer;
    }

    /**
     * Passing null for finishParam is allowed; the native wrapper then leaves the sentence-count
     * and loudness inputs at SMFinishResult's defaults.
     */
    public SMFinishResult getFinishResult(SMFinishParam finishParam) throws SMAudioException {
        SMAudioResult<SMFinishResult> result = executeSyncTask(() -> {
            SMAudioResult<SMFinishResult> result1 = new SMAudioResult<>();
            try {
                SMFinishResult finishResult = getAudioServer().getFinishResult(finishParam);
                result1.setResult(finishResult);
                result1.setSuccess(true);
            } catch (SMAudioException e) {
                result1.setError(e);
            }
            return result1;
        });
        return checkAndGetResult(result);
    }

    /**
     * Native layer for the capture servers. Every method calls checkInstance first, then sends one
     * numbered custom parameter.
     */
    public static class NCaptureCommonAudioServer extends SMAudioServer {

        protected NCaptureCommonAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
            super(type);
        }

        public void enableRecorderPlayer(boolean isRecord, boolean isPlayVoc) throws SMAudioException {
            checkInstance();
            // Two flags are sent together as a two-element array with count 2, in the order record
            // then play-vocal.
            double[] param = {
                    isRecord ? 1 : 0,
                    isPlayVoc ? 1 : 0
            };
            int nativeResult = nativeSetCustomParam(instanceId, 10, param, 2);
            if (nativeResult != 0) {
                throw new SMAudioException(nativeResult, "enableRecorderPlayer error!");
            }
        }

        @Override
        public void setNoiseReductionEnable(boolean enable) throws SMAudioException {
            checkInstance();
            double[] param = {enable ? 1 : 0};
            int nativeResult = nativeSetCustomParam(instanceId, 2, param, 1);
            if (nativeResult != 0) {
                throw new SMAudioException(nativeResult, "setNoiseReductionEnable error!");
            }
        }

        public void setAccompanyTimeAtVocal(long accompanyTimeUs, long vocalTimeUs) throws SMAudioException {
            checkInstance();
            // The long microsecond values become doubles. This is exact up to 2^53, far beyond any
            // realistic timestamp.
            double[] param = {accompanyTimeUs, vocalTimeUs};
            int nativeResult = nativeSetCustomParam(instanceId, 7, param, 2);
            if (nativeResult != 0) {
                throw new SMAudioException(nativeResult, "setAccompanyTimeAtVocal error!");
            }
        }

        public void setAccompanyLoopTime(long startTimeUs, long endTimeUs) throws SMAudioException {
            checkInstance();
            double[] param = {startTimeUs, endTimeUs};
            int nativeResult = nativeSetCustomParam(instanceId, 8, param, 2);
            if (nativeResult != 0) {
                throw new SMAudioException(nativeResult, "setAccompanyLoopTime error!");
            }
        }

        public void setAccompanyLoop(boolean isLoop) throws SMAudioException {
            checkInstance();
            double[] param = {isLoop ? 1 : 0};
            int nativeResult = nativeSetCustomParam(instanceId, 9, param, 1);
            if (nativeResult != 0) {
                throw new SMAudioException(nativeResult, "setAccompanyLoop error!");
            }
        }

        public List<SMAudioInfo> setMultiAacParam(List<SMSourceParam> sourceParamList) throws SMAudioException {
            checkInstance();
            long[] param = new long[2];
            // The source list is packed into a two-long payload that the native call reads.
            AudioServerCustomParamUtils.createMultipleSourceParam(sourceParamList, param);
            int nativeResult = nativeSetCustomParam2(instanceId, 14, param[0], param[1]);
            // The payload is destroyed and the info list extracted before the return code is
            // checked, so resources are freed on both paths. The list is sized from the input
            // list.
            List<SMAudioInfo> smAudioInfos = AudioServerCustomParamUtils.destroyMultipleSourceParamAndGetResult(param, sourceParamList.size());
            if (nativeResult != 0) {
                throw new SMAudioException(nativeResult, "Set accompaniment's params are illegal!");
            }
            return smAudioInfos;
        }

        public SMFinishResult getFinishResult(SMFinishParam finishParam) throws SMAudioException {
            checkInstance();
            SMFinishResult smFinishResult = new SMFinishResult();
            // Copies the caller's sentence count and loudness into the result object, which also
            // serves as the input to createGetFinishResultParam.
            if (finishParam != null) {
                smFinishResult.setFirstFewValidSentNum(finishParam.getFirstFewValidSentNum());
                smFinishResult.setLoudness(finishParam.getLoudness());
            }
            long[] param = new long[2];
            // Throws before the native call if the payload cannot be built, so no destroy call is
            // needed in that case.
            int nativeResult = AudioServerCustomParamUtils.createGetFinishResultParam(smFinishResult, param);
            if (nativeResult != 0) {
                throw new SMAudioException(nativeResult, "getFinishResult error!");
            }
            nativeResult = nativeSetCustomParam2(instanceId, 16, param[0], param[1]);
            // Always runs after the native call, filling smFinishResult and freeing the payload
            // before any error is thrown.
            AudioServerCustomParamUtils.destroyGetFinishResultParamAndGetResult(param, smFinishResult);
            if (nativeResult != 0) {
                throw new SMAudioException(nativeResult, "getFinishResult error!");
            }
            return smFinishResult;
        }
    }
}
