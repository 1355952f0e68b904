/*
 * Lets a caller register a breath-detection callback on a native audio server of type
 * MODE_TYPE_ES_BREATH_DETECT. ESBreathDetectServer builds an NESBreathDetectServer in
 * createAudioServer and returns it, cast, from getAudioServer. Its public setter runs the native
 * call inside a task passed to executeSyncTask. The nested class packs the callback into two long
 * handles, passes them to nativeSetCustomParam2 and releases them afterwards.
 */
package com.lorrenia.starmaker.audio.server.easysing;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.IBreathDetectCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.server.SMAudioServer;
import com.lorrenia.starmaker.audio.server.SMBasicAudioServer;

/**
 * 换气检测服务端
 * 服务端类型：SMAudioServerParam.AudioServerType.MODE_TYPE_ES_BREATH_DETECT
 */
public class ESBreathDetectServer extends SMBasicAudioServer {

    public ESBreathDetectServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MODE_TYPE_ES_BREATH_DETECT);
    }

    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        return new NESBreathDetectServer(type);
    }

    @Override
    public NESBreathDetectServer getAudioServer() {
        return (NESBreathDetectServer) mSMAudioServer;
    }

    /**
     * 设置换气回调
     */
    public void setBreathDetectCallback(IBreathDetectCallback callback) throws SMAudioException {
        // The SMAudioException is caught inside the task and stored in the SMAudioResult, so the
        // failure reaches checkAndGetResult as a value instead of escaping the lambda.
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Boolean> result = new SMAudioResult<>();
            try {
                getAudioServer().setBreathDetectCallback(callback);
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        }));
    }

    public static class NESBreathDetectServer extends SMAudioServer {

        protected NESBreathDetectServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
            super(type);
        }

        /**
         * 设置换气检测回调
         */
        public void setBreathDetectCallback(IBreathDetectCallback callback) throws SMAudioException {
            checkInstance();
            long[] params = new long[2];
            // Fills params[0] and params[1] from the callback; nativeSetCustomParam2 takes exactly
            // these two longs.
            AudioServerCustomParamUtils.createSetBreathDetectCallbackParam(callback, params);
            // 50：换气检测回调的自定义参数 id
            int result = nativeSetCustomParam2(instanceId, 50, params[0], params[1]);
            // Runs before the result check, so the handles are released even when the native call
            // fails and an exception follows.
            AudioServerCustomParamUtils.destroySetBreathDetectCallbackParamAndGetResult(params);
            if (result != 0) {
                throw new SMAudioException(result, "setBreathDetectCallback error!");
            }
        }
    }
}
