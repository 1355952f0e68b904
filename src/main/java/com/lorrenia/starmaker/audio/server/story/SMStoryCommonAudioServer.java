/*
 * Exposes story-mode audio controls by running each call to a native audio server as a synchronous
 * task. Each public method of SMStoryCommonAudioServer wraps one call on the inner
 * NStoryCommonAudioServer in a lambda or a VoidBooleanCallable. It passes that task to
 * executeSyncTask and hands the returned SMAudioResult to checkAndGetResult. The inner class packs
 * each setting into a double array, with booleans as 1 or 0, and sends it to nativeSetCustomParam
 * under a fixed integer id. It throws SMAudioException carrying the native status when that status
 * is non-zero. Finish results travel through native handles that AudioServerCustomParamUtils
 * builds and releases around one nativeSetCustomParam2 call.
 */
package com.lorrenia.starmaker.audio.server.story;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMFinishParam;
import com.lorrenia.starmaker.audio.parms.SMFinishResult;
import com.lorrenia.starmaker.audio.parms.task.VoidBooleanCallable;
import com.lorrenia.starmaker.audio.server.SMAudioServer;
import com.lorrenia.starmaker.audio.server.SMBasicAudioServer;

public class SMStoryCommonAudioServer extends SMBasicAudioServer {

    public SMStoryCommonAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        super(type);
    }

    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        return new NStoryCommonAudioServer(type);
    }

    @Override
    public NStoryCommonAudioServer getAudioServer() {
        return (NStoryCommonAudioServer) mSMAudioServer;
    }

    public void enableRecorderPlayer(boolean enableRecorder, boolean enablePlayer) throws SMAudioException {
        // The task catches SMAudioException and stores it in the result instead of throwing, so a
        // native failure travels back through the SMAudioResult to checkAndGetResult rather than
        // escaping the task.
        SMAudioResult<Void> smAudioResult = executeSyncTask(() -> {
            SMAudioResult<Void> result = new SMAudioResult<>();
            try {
                getAudioServer().enableRecorderPlayer(enableRecorder, enablePlayer);
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        });
        checkAndGetResult(smAudioResult);
    }

    @Override
    public void setNoiseReductionEnable(boolean enable) throws SMAudioException {
        // VoidBooleanCallable is built with enable and calls the overridden setEnable, which
        // delegates to the inner server's noise reduction switch.
        SMAudioResult<Void> smAudioResult = executeSyncTask(new VoidBooleanCallable(enable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setNoiseReductionEnable(enable);
            }
        });
        checkAndGetResult(smAudioResult);
    }

    public void setAccompanyTimeAtVocal(long accompanyTimeAtVocal, long vocalTimeAtAccompany) throws SMAudioException {
        SMAudioResult<Void> smAudioResult = executeSyncTask(() -> {
            SMAudioResult<Void> result = new SMAudioResult<>();
            try {
                // Both times are forwarded unchanged; the inner method converts them to doubles.
                getAudioServer().setAccompanyTimeAtVocal(accompanyTimeAtVocal, vocalTimeAtAccompany);
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        });
        checkAndGetResult(smAudioResult);
    }

    public void setAccompanyLoopTime(long accompanyLoopTimeStart, long accompanyLoopTimeEnd) throws SMAudioException {
        SMAudioResult<Void> smAudioResult = executeSyncTask(() -> {
            SMAudioResult<Void> result = new SMAudioResult<>();
            try {
                getAudioServer().setAccompanyLoopTime(accompanyLoopTimeStart, accompanyLoopTimeEnd);
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        });
        checkAndGetResult(smAudioResult);
    }

    public void setAccompanyLoop(boolean enable) throws SMAudioException {
        SMAudioResult<Void> smAudioResult = executeSyncTask(new VoidBooleanCallable(enable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setAccompanyLoop(enable);
            }
        });
        checkAndGetResult(smAudioResult);
    }

    /**
     * Unlike the setters, this task also stores the native finish result in the SMAudioResult, and
     * that value is what checkAndGetResult returns.
     */
    public SMFinishResult getFinishResult(SMFinishParam smFinishParam) throws SMAudioException {
        SMAudioResult<SMFinishResult> smAudioResult = executeSyncTask(() -> {
            SMAudioResult<SMFinishResult> result = new SMAudioResult<>();
            try {
                result.setResult(getAudioServer().getFinishResult(smFinishParam));
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        });
        return checkAndGetResult(smAudioResult);
    }

    /**
     * Talks to native code through instanceId: every method first calls checkInstance, then sends
     * its values under a fixed custom parameter id and throws SMAudioException carrying any
     * non-zero status.
     */
    public static class NStoryCommonAudioServer extends SMAudioServer {

        protected NStoryCommonAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
            super(type);
        }

        /**
         * 设置Record、Player开启状态
         *
         * @param enableRecorder 是否开启Recorder
         * @param enablePlayer   是否开启Player
         * @throws SMAudioException
         */
        public void enableRecorderPlayer(boolean enableRecorder, boolean enablePlayer) throws SMAudioException {
            checkInstance();
            // Values are packed as doubles, with true as 1 and false as 0; for example,
            // enableRecorder true and enablePlayer false sends [1, 0] with count 2.
            double[] values = new double[2];
            values[0] = enableRecorder ? 1 : 0;
            values[1] = enablePlayer ? 1 : 0;
            int result = nativeSetCustomParam(instanceId, 10, values, 2);
            if (result != 0) {
                throw new SMAudioException(result, "enableRecorderPlayer error!");
            }
        }

        @Override
        public void setNoiseReductionEnable(boolean enable) throws SMAudioException {
            checkInstance();
            double[] values = new double[1];
            // A single flag is sent, so the count passed with the array is 1.
            values[0] = enable ? 1 : 0;
            int result = nativeSetCustomParam(instanceId, 2, values, 1);
            if (result != 0) {
                throw new SMAudioException(result, "setNoiseReductionEnable error!");
            }
        }

        /**
         * 设置伴奏在人声的播放时间
         *
         * @param accompanyTimeAtVocal 伴奏在人声中的时间
         * @param vocalTimeAtAccompany 人声在伴奏中的时间
         * @throws SMAudioException
         */
        public void setAccompanyTimeAtVocal(long accompanyTimeAtVocal, long vocalTimeAtAccompany) throws SMAudioException {
            checkInstance();
            double[] values = new double[2];
            // The long times widen to double, which stays exact for magnitudes up to 2^53.
            values[0] = accompanyTimeAtVocal;
            values[1] = vocalTimeAtAccompany;

            int result = nativeSetCustomParam(instanceId, 7, values, 2);
            if (result != 0) {
                throw new SMAudioException(result, "setAccompanyTimeAtVocal error!");
            }
        }

        /**
         * 设置伴奏循环播放的起始时间
         *
         * @param accompanyLoopTimeStart 开始时间：毫秒
         * @param accompanyLoopTimeEnd   结束时间：毫秒
         * @throws SMAudioException
         */
        public void setAccompanyLoopTime(long accompanyLoopTimeStart, long accompanyLoopTimeEnd) throws SMAudioException {
            checkInstance();
            double[] values = new double[2];
            // Start and end go in that order, and no Java check compares them, so any ordering
            // reaches native code unchanged.
            values[0] = accompanyLoopTimeStart;
            values[1] = accompanyLoopTimeEnd;

            int result = nativeSetCustomParam(instanceId, 8, values, 2);
            if (result != 0) {
                throw new SMAudioException(result, "setAccompanyLoopTime error!");
            }
        }

        /**
         * 设置是否循环播放
         *
         * @param enable
         * @throws SMAudioException
         */
        public void setAccompanyLoop(boolean enable) throws SMAudioException {
            checkInstance();
            double[] values = new double[1];
            values[0] = enable ? 1 : 0;

            int result = nativeSetCustomParam(instanceId, 9, values, 1);
            if (result != 0) {
                throw new SMAudioException(result, "setAccompanyLoop error!");
            }
        }

        public SMFinishResult getFinishResult(SMFinishParam smFinishParam) throws SMAudioException {
            checkInstance();
            // A fresh result object is filled from the request first, so the native call receives
            // the caller's valid-sentence count and loudness inside it.
            SMFinishResult smFinishResult = new SMFinishResult();

            // With a null param, the result keeps its default field values and the native request
            // is still made.
            if(smFinishParam != null){
                smFinishResult.setFirstFewValidSentNum(smFinishParam.getFirstFewValidSentNum());
                smFinishResult.setLoudness(smFinishParam.getLoudness());
            }

            // native handles created for the request; the result is read back when they are destroyed
            long[] values = new long[2];
            // Fills values with two native handles describing smFinishResult; a non-zero status
            // throws before any native request is sent.
            int result = AudioServerCustomParamUtils.createGetFinishResultParam(smFinishResult, values);
            if (result != 0) {
                throw new SMAudioException(result, "getFinishResult error!");
            }

            // The native status is kept rather than checked at once, so the handles below are
            // destroyed on both success and failure.
            result = nativeSetCustomParam2(instanceId, 16, values[0], values[1]);

            // Copies what native code wrote back into smFinishResult and frees both handles; this
            // must follow the native call and come before the status check.
            AudioServerCustomParamUtils.destroyGetFinishResultParamAndGetResult(values, smFinishResult);

            // Only now does a failed native call throw, after the handles have been released.
            if (result != 0) {
                throw new SMAudioException(result, "getFinishResult error!");
            }

            return smFinishResult;
        }
    }
}
