/*
 * Preview-screen server that runs each public call as a task on the base class's executeSyncTask
 * and reports native failures as exceptions. The static nested NSongEditAudioServer does the
 * native work: most methods pack their arguments as a double array or a two-long pointer block and
 * call a native custom-parameter entry with a fixed or caller-chosen id, and any nonzero return
 * becomes SMAudioException. The outer class builds it through createAudioServer, reaches it via
 * getAudioServer and wraps each call in a Callable. That Callable stores success or the caught
 * SMAudioException in an SMAudioResult, which is then handed to checkAndGetResult. The add, update
 * and remove slice methods share one private helper and differ only in the id they pass.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;
import com.lorrenia.starmaker.audio.parms.VocalGainParams;
import com.lorrenia.starmaker.audio.parms.effect.AETimeSliceParam;
import com.lorrenia.starmaker.utils.AudioSpeedModel;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * 试听界面使用
 */
public class SMPreviewAudioServer extends SMBasicAudioServer {

    /**
     * Nonzero native return codes become SMAudioException carrying that same code, so callers see
     * the native error number unchanged.
     */
    public static class NSongEditAudioServer extends SMAudioServer {

        protected NSongEditAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
            super(type);
        }

        public SMNoteInfo setScoreParams(List<SMLyricSentBean> sents, List<SMMidiNote> midis) throws SMAudioException {
            // The argument check runs before checkInstance, so a null or empty sentence list fails
            // with code -1 even on an invalid instance; midis is passed on without a check.
            if (sents == null || sents.size() <= 0) {
                throw new SMIllegalArgumentException(-1, "sents list can't be null");
            }
            checkInstance();
            /** 创建传给C层的参数 */
            long[] params = new long[2];
            AudioServerCustomParamUtils.createScoreParams(sents, midis, params);
            /** 调用接口更新 "ScoreParams" 到 C 中，并获得返回结果 */
            int ret = nativeSetCustomParam2(instanceId, 1, params[0], params[1]);
            /** 销毁发送给C层临时指针相关的内存 */
            SMNoteInfo scoreresult = AudioServerCustomParamUtils.destroyScoreParamAndGetResult(params);
            // By now the block has been destroyed and the score result taken from it, so the block
            // is released on failure too, and the result is dropped when ret is nonzero.
            if (ret != 0) {
                throw new SMAudioException(ret, "setScoreParams failed!");
            }
            return scoreresult;
        }


        public void setCorrectionOutFile(SMSourceParam p) throws SMAudioException {
            checkInstance();
            // The audio info passed to the native call is local and is dropped once the call
            // returns.
            SMAudioInfo audioInfo = new SMAudioInfo();
            /** 调用接口设置矫正输出文件到 C 中，并获得返回结果 */
            int ret = nativeSetAudioSourceParam(instanceId, 3, p, audioInfo);
            if (ret != 0) {
                throw new SMAudioException(ret, "setCorrectionOutFile error!");
            }
        }

        public void setCorrectionConfig(int[] config, int len) throws SMAudioException {
            checkInstance();
            // Only the first len entries are copied and converted to double; a len above
            // config.length throws ArrayIndexOutOfBoundsException before any native call, and len
            // 0 sends an empty array. For example, config {3, 7} with len 2 sends {3.0, 7.0}.
            double[] d_config = new double[len];
            for(int i = 0; i < len; ++i) {
                d_config[i] = config[i];
            }
            int ret = nativeSetCustomParam(instanceId, 13, d_config, len);
            if (ret != 0) {
                throw new SMAudioException(ret, "setCorrectionConfig error!");
            }
        }

        public void setCorrectionEnable(boolean isEnable) throws SMAudioException {
            checkInstance();
            // The flag is sent as one double, 1 for enabled and 0 for disabled, under id 11.
            double[] param = new double[] {isEnable ? 1 : 0};
            int ret = nativeSetCustomParam(instanceId, 11, param, 1);
            if (ret != 0) {
                throw new SMAudioException(ret, "setCorrectionEnable error!");
            }
        }

        /**
         * Overrides the base version with custom id 12, sending vocal volume first and music
         * volume second.
         */
        @Override
        public void setMixControl(double vocalVolume, double musicVolume) throws SMAudioException {
            checkInstance();
            double[] param = new double[] {vocalVolume, musicVolume};
            int ret = nativeSetCustomParam(instanceId, 12, param, 2);
            if (ret != 0) {
                throw new SMAudioException(ret, "SetMixControl error!");
            }
        }

        @Override
        public void setDenoiseType(int type) throws SMAudioException {
            checkInstance();
            double[] param = new double[]{(double)(type)};
            int ret = nativeSetCustomParam(instanceId, 17, param,1);
            if (ret != 0) {
                throw new SMAudioException(ret, "setDenoiseType error!");
            }
        }

        public void setAudioCropTime(long startTime, long endTime) throws SMAudioException {
            // Times are converted to double and sent in start, end order; long values up to 2^53
            // convert exactly.
            double[] param = new double[]{(double)(startTime),(double)(endTime)};
            int ret = nativeSetCustomParam(instanceId, 8, param,2);
            if (ret != 0) {
                throw new SMAudioException(ret, "setAudioCropTime error!");
            }
        }

        /**
         * 是否开启根据RMS音量能量大小自动调节增益
         */
        public void enableVoiceVolumeAutoAdjust(boolean enable) throws SMAudioException {
            checkInstance();
            double[] params = new double[]{enable? 1.0:0.0};
            int ret = nativeSetCustomParam(instanceId, 67, params, 1);
            if (ret != 0) {
                throw new SMAudioException(ret, "enableVoiceVolumeAutoAdjust error!");
            }
        }

        /**
         * 设置 SMAETimeSliceParam
         */
        public void setAETimeSliceParam(int paramId, AETimeSliceParam sliceParam) throws SMAudioException {
            checkInstance();
            // Create, call, destroy: the block built from sliceParam is released before ret is
            // checked, and the failure message names paramId, so add, update and remove failures
            // can be told apart.
            long[] params = new long[2];
            AudioServerCustomParamUtils.createAETimeSliceParam(sliceParam, params);
            int ret = nativeSetCustomParam2(instanceId, paramId, params[0], params[1]);
            AudioServerCustomParamUtils.destroyAETimeSliceParam(params);
            if (ret != 0) {
                throw new SMAudioException(ret, "nativeSetAETimeSliceParam error! paramType:" + paramId);
            }
        }

        /**
         * 清理所有外层设置的所有音效
         */
        public void clearAETimeSlice(int apiTypeId) throws SMAudioException {
            checkInstance();
            // The slice type id itself is the value sent, as one double under the fixed id 304.
            double[] params = new double[]{(double)(apiTypeId)};
            int ret = nativeSetCustomParam(instanceId, 304, params, 1);
            if (ret != 0) {
                throw new SMAudioException(ret, "clearAETimeSlice error!");
            }
        }

        public void setVocalGainParams(VocalGainParams vocalGainParams) throws SMAudioException {
            checkInstance();
            long[] params = new long[2];
            AudioServerCustomParamUtils.createVocalGainParams(vocalGainParams, params);
            int ret = nativeSetCustomParam2(instanceId, 75, params[0], params[1]);
            AudioServerCustomParamUtils.destroyVocalGainParams(params);
            if (ret != 0) {
                throw new SMAudioException(ret, "setVocalGainParams error!");
            }
        }

        public void loadAudioSpeedModel(AudioSpeedModel audioSpeedModel) throws SMAudioException {
            checkInstance();
            long[] params = new long[2];
            // A failure while building the block throws with that error code before the native
            // load call and before the destroy step.
            int err = AudioServerCustomParamUtils.createLoadAudioSpeedModelParam(audioSpeedModel, params);
            if (err != 0) {
                throw new SMAudioException(err, "loadAudioSpeedModel createLoadAudioSpeedModelParam error!");
            }
            // The block is released right after the native call and before ret is checked, as in
            // the other pointer-block methods.
            int ret = nativeSetCustomParam2(instanceId, 79, params[0], params[1]);
            AudioServerCustomParamUtils.destroyLoadAudioSpeedModelParam(params);
            if (ret != 0) {
                throw new SMAudioException(ret, "loadAudioSpeedModel error!");
            }
        }
    }

    public SMPreviewAudioServer() throws SMAudioException {
        // Fixes the server type to PREVIEW for the base class.
        super(SMAudioServerParam.AudioServerType.PREVIEW);
    }

    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        // getAudioServer casts mSMAudioServer to NSongEditAudioServer, so this factory and that
        // cast must keep returning and expecting the same type.
        return new NSongEditAudioServer(type);
    }

    @Override
    public NSongEditAudioServer getAudioServer() {
        return  (NSongEditAudioServer)mSMAudioServer;
    }

    /**
     * 设置歌词相关的参数，如歌词列表、midi谱列表
     *
     * @param sents 歌词列表
     * @param midis Midi列表
     * @return result
     */
    public SMNoteInfo setScoreParams(final List<SMLyricSentBean> sents, final List<SMMidiNote> midis) throws SMAudioException {
        // The Callable catches SMAudioException and records it on the result instead of throwing
        // it, and the value returned here is whatever checkAndGetResult produces from that result.
        SMAudioResult<SMNoteInfo> result = executeSyncTask(new Callable<SMAudioResult<SMNoteInfo>>() {
            @Override
            public SMAudioResult<SMNoteInfo> call() throws Exception {
                SMAudioResult<SMNoteInfo> result = new SMAudioResult<>();
                try {
                    NSongEditAudioServer edit = getAudioServer();
                    SMNoteInfo scoreresult = edit.setScoreParams(sents, midis);
                    result.setResult(scoreresult);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    // Only SMAudioException is caught; any other exception leaves call() and is
                    // dealt with by executeSyncTask.
                    result.setError(e);
                }
                return result;
            }
        });
        return checkAndGetResult(result);
    }

    public void setCorrectionOutFile(final SMSourceParam p) throws SMAudioException {
        // Raw SMAudioResult type; checkAndGetResult is called only for its checks, since there is
        // no value to return.
        SMAudioResult checkResult = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                	// p is passed through unchecked to the nested server.
                	getAudioServer().setCorrectionOutFile(p);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(checkResult);
    }

    public void setCorrectionConfig(final int[] config, final int len) throws SMAudioException {
        SMAudioResult checkResult = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    // The array is captured by reference, not copied, so the task reads whatever
                    // the array holds when it runs.
                    getAudioServer().setCorrectionConfig(config, len);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(checkResult);
    }

    public void setCorrectionEnable(final boolean isEnable) throws SMAudioException {
        SMAudioResult checkResult = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    getAudioServer().setCorrectionEnable(isEnable);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(checkResult);
    }

    @Override
    public void setMixControl(final double vocalVolume, final double musicVolume) throws SMAudioException {
        // Goes to the nested server's override, which uses custom id 12, not the base server's
        // version.
        SMAudioResult<Void> result = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() throws Exception {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    NSongEditAudioServer edit = getAudioServer();
                    edit.setMixControl(vocalVolume, musicVolume);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(result);
    }

    @Override
    public void setDenoiseType(final int type) throws SMAudioException {
        SMAudioResult<Void> result = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    // Dispatches to the nested override, which sends the type as one double under
                    // id 17.
                    getAudioServer().setDenoiseType(type);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(result);
    }

    public void setAudioCropTime(final long startTime, final long endTime) throws SMAudioException {
        SMAudioResult<Void> result = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    // No ordering check between start and end is made in this layer; both values
                    // reach the native layer as given.
                    getAudioServer().setAudioCropTime(startTime, endTime);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(result);
    }

    /**
     * 添加音效跟滤镜
     */
    public void addAETimeSliceParam(AETimeSliceParam smaeTimeSliceParam) throws SMAudioException {
        // Add, update and remove all go through setAETimeSliceParam and differ only in the id
        // passed: 301 here, 302 for update, 303 for remove.
        setAETimeSliceParam(301, smaeTimeSliceParam);
    }

    /**
     * 更新音效跟滤镜
     */
    public void updateAETimeSliceParam(AETimeSliceParam smaeTimeSliceParam) throws SMAudioException {
        setAETimeSliceParam(302, smaeTimeSliceParam);
    }

    /**
     * 删除音效跟滤镜
     */
    public void removeAETimeSliceParam(AETimeSliceParam smaeTimeSliceParam) throws SMAudioException {
        setAETimeSliceParam(303, smaeTimeSliceParam);
    }

    /**
     * 清理所有外层设置的所有音效
     */
    public void clearAETimeSlice(final int apiTypeId) throws SMAudioException {
        SMAudioResult<Void> result = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    // Unlike the three methods above, this sends apiTypeId as a value under id 304
                    // rather than passing a slice object.
                    getAudioServer().clearAETimeSlice(apiTypeId);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(result);
    }

    public void setVocalGainParams(final VocalGainParams vocalGainParams) throws SMAudioException {
        SMAudioResult<Void> result = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    // The gain settings travel as a native pointer block under id 75, freed before
                    // the return code is checked.
                    getAudioServer().setVocalGainParams(vocalGainParams);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(result);
    }

    /**
     * 设置 SMAETimeSliceParam
     */
    private void setAETimeSliceParam(final int paramId, final AETimeSliceParam sliceParam) throws SMAudioException {
        SMAudioResult<Void> result = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    // paramId goes straight through to nativeSetCustomParam2 as the id, so the
                    // caller chooses the native operation.
                    getAudioServer().setAETimeSliceParam(paramId, sliceParam);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(result);
    }

    /**
     * 是否开启根据RMS音量能量大小自动调节增益
     */
    public void enableVoiceVolumeAutoAdjust(final boolean enable) throws SMAudioException {
        // Same wrapping as the other setters: the success flag is set on completion, and an
        // SMAudioException is stored otherwise.
        SMAudioResult<Void> result = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    // enable reaches the native layer as 1.0 or 0.0 under id 67.
                    getAudioServer().enableVoiceVolumeAutoAdjust(enable);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(result);
    }

    /**
     * 设置自动变速时用到的模型
     */
    public void loadAudioSpeedModel(final AudioSpeedModel audioSpeedModel) throws SMAudioException {
        SMAudioResult<Void> result = executeSyncTask(new Callable<SMAudioResult<Void>>() {
            @Override
            public SMAudioResult<Void> call() {
                SMAudioResult<Void> result = new SMAudioResult<>();
                try {
                    // A failure building the model's parameter block and a failed native load both
                    // arrive here as SMAudioException and are stored on the result.
                    getAudioServer().loadAudioSpeedModel(audioSpeedModel);
                    result.setSuccess(true);
                } catch (SMAudioException e) {
                    result.setError(e);
                }
                return result;
            }
        });
        checkAndGetResult(result);
    }

    /**
     * 获取Server层算好的歌词对应的显示时间
     * @return 显示时间，没有结果时返回0
     */
    public long getSpeedDisplayTimeMs() {
        //指定返回Long类型的SMAudioResult
        SMAudioResult<Long> result = executeSyncTask(new Callable<SMAudioResult<Long>>() {
            // Calls mSMAudioServer directly rather than through getAudioServer, so no cast is
            // involved; with no try block, any exception from it leaves call().
            @Override
            public SMAudioResult<Long> call() throws Exception {
                SMAudioResult<Long> result = new SMAudioResult<>();
                //线程调用getSpeedDisplayTimeMs
                long displayTimeMs = mSMAudioServer.getSpeedDisplayTimeMs();
                //获取结果成功
                result.setSuccess(true);
                //保存结果返回
                result.setResult(displayTimeMs);
                return result;
            }
        });
        //获取执行结果
        if (result != null){
            // The stored Long is unboxed into the return value.
            return result.getResult();
        }
        // A null result object from executeSyncTask gives 0, the no-result value the doc comment
        // promises.
        return 0L;
    }
}
