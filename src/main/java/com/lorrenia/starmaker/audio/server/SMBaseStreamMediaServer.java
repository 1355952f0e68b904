/*
 * Exposes streaming-media operations on top of SMBasicAudioServer, with the inner
 * NBaseStreamMediaServer doing the native work. The outer methods never touch the native layer
 * directly. Each builds a task that calls the same-named inner method and records either success
 * or the caught SMAudioException in an SMAudioResult. It then passes that task through the
 * inherited executeSyncTask and checkAndGetResult. The inner class sends each operation as a
 * numbered custom param on the handle it inherits, throwing SMAudioException on any non-zero
 * native result.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;

public class SMBaseStreamMediaServer extends SMBasicAudioServer {
    public SMBaseStreamMediaServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        super(type);
    }

    @Override
    public void setMixControl(double volumeRate1, double volumeRate2) throws SMAudioException {
        super.setMixControl(volumeRate1, volumeRate2);
    }

    /**
     * Supplies the server that the inherited code keeps in mSMAudioServer, which getAudioServer
     * casts back to this type.
     */
    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        return new NBaseStreamMediaServer(type);
    }

    /**
     * The cast holds only while mSMAudioServer is the object built by createAudioServer; any other
     * type would raise ClassCastException.
     */
    @Override
    public NBaseStreamMediaServer getAudioServer() {
        return (NBaseStreamMediaServer) mSMAudioServer;
    }

    public void enableRecorder(final boolean enable) throws SMAudioException {
        // The lambda captures enable, and the error travels inside the result rather than being
        // thrown out of the task.
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Integer> audioResult = new SMAudioResult<>();
            try {
                getAudioServer().enableRecorder(enable);
                audioResult.setSuccess(true);
            } catch (SMAudioException e) {
                audioResult.setError(e);
            }
            return audioResult;
        }));
    }

    public void waitForResetIO(final long timeout) throws SMAudioException {
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Integer> audioResult = new SMAudioResult<>();
            try {
                getAudioServer().waitForResetIO(timeout);
                audioResult.setSuccess(true);
            } catch (SMAudioException e) {
                audioResult.setError(e);
            }
            return audioResult;
        }));
    }

    public void setPullStreamDataCallback(final long handle) throws SMAudioException {
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Integer> audioResult = new SMAudioResult<>();
            try {
                getAudioServer().setPullStreamDataCallback(handle);
                audioResult.setSuccess(true);
            } catch (SMAudioException e) {
                audioResult.setError(e);
            }
            return audioResult;
        }));
    }

    public void setPlayerDataCallback(final long handle) throws SMAudioException {
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Integer> audioResult = new SMAudioResult<>();
            try {
                getAudioServer().setPlayerDataCallback(handle);
                audioResult.setSuccess(true);
            } catch (SMAudioException e) {
                audioResult.setError(e);
            }
            return audioResult;
        }));
    }

    public void setAudioStreamMediaQosCallback(final long handle) throws SMAudioException {
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Integer> audioResult = new SMAudioResult<>();
            try {
                getAudioServer().setAudioStreamMediaQosCallback(handle);
                audioResult.setSuccess(true);
            } catch (SMAudioException e) {
                audioResult.setError(e);
            }
            return audioResult;
        }));
    }

    public void setLocalVocalMute(final boolean mute) throws SMAudioException {
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Integer> audioResult = new SMAudioResult<>();
            try {
                getAudioServer().setLocalVocalMute(mute);
                audioResult.setSuccess(true);
            } catch (SMAudioException e) {
                audioResult.setError(e);
            }
            return audioResult;
        }));
    }

    /**
     * Defaults forceSaving to false.
     */
    public void changeServerParamToResetIO(SMAudioServerParam audioServerParam) throws SMAudioException {
        changeServerParamToResetIO(audioServerParam, false);
    }

    public void changeServerParamToResetIO(final SMAudioServerParam audioServerParam, final boolean forceSaving) throws SMAudioException {
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Integer> audioResult = new SMAudioResult<>();
            try {
                getAudioServer().changeServerParamToResetIO(audioServerParam, forceSaving);
                audioResult.setSuccess(true);
            } catch (SMAudioException e) {
                audioResult.setError(e);
            }
            return audioResult;
        }));
    }


    /**
     * Inherits instanceId, checkInstance and the custom-param natives through SMNScoreAudioServer.
     * Each method checks the handle, packs its arguments into custom-param values and converts a
     * non-zero return into SMAudioException.
     */
    public static class NBaseStreamMediaServer extends SMNScoreAudioServer {

        protected NBaseStreamMediaServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
            super(type);
        }

        /**
         * The first slot carries enable as 1 or 0; the second slot is 1 on every call, whatever
         * enable is.
         */
        public void enableRecorder(final boolean enable) throws SMAudioException {
            checkInstance();
            double param[] = new double[2];
            param[0] = enable ? 1d : 0d;
            param[1] = 1;
            int ret = nativeSetCustomParam(instanceId, 10, param, param.length);
            if (ret != NATIVE_SUCCESS) {
                throw new SMAudioException(ret, "enableRecorderPlayer error!");
            }
        }

        public void waitForResetIO(final long timeout) throws SMAudioException {
            checkInstance();
            double param[] = new double[1];
            // negative timeouts are passed on as 0
            param[0] = timeout > 0 ? timeout : 0;
            // For example, a timeout of -5 is sent as 0, and 300 as 300.0.
            int ret = nativeSetCustomParam(instanceId, 41, param, param.length);
            if (ret != NATIVE_SUCCESS) {
                throw new SMAudioException(ret, "resetIOForWait error!");
            }
        }

        /**
         * The handle goes in the first long and the second long is 0; the player-data and QoS
         * setters follow the same shape with their own ids.
         */
        public void setPullStreamDataCallback(final long callback) throws SMAudioException {
            checkInstance();
            int ret = nativeSetCustomParam2(instanceId, 104, callback, 0);
            if (ret != NATIVE_SUCCESS) {
                throw new SMAudioException(ret, "setPullStreamDataCallback error!");
            }
        }

        public void setPlayerDataCallback(final long callback) throws SMAudioException {
            checkInstance();
            int ret = nativeSetCustomParam2(instanceId, 105, callback, 0);
            if (ret != NATIVE_SUCCESS) {
                throw new SMAudioException(ret, "setPlayerDataCallback error!");
            }
        }

        public void setAudioStreamMediaQosCallback(final long callback) throws SMAudioException {
            checkInstance();
            int ret = nativeSetCustomParam2(instanceId, 106, callback, 0);
            if (ret != NATIVE_SUCCESS) {
                throw new SMAudioException(ret, "setAudioStreamMediaQosCallback error!");
            }
        }


        /**
         * mute travels as 1 or 0.
         */
        public void setLocalVocalMute(final boolean mute) throws SMAudioException {
            checkInstance();
            double param[] = new double[1];
            param[0] = mute ? 1 : 0;
            int ret = nativeSetCustomParam(instanceId, 115, param, param.length);
            if (ret != NATIVE_SUCCESS) {
                throw new SMAudioException(ret, "setVocalMute error!");
            }
        }

        /**
         * The native server param built from audioServerParam is released right after the native
         * call and before ret is checked, so it is freed on failure too. Moving the destroy call
         * below the throw would leak it whenever ret is non-zero.
         */
        public void changeServerParamToResetIO(final SMAudioServerParam audioServerParam, final boolean forceSaving) throws SMAudioException {
            checkInstance();
            // param[0] receives the native server param, param[1] the force-saving flag
            long[] param = new long[2];
            AudioServerCustomParamUtils.createMediaServerParamParam(audioServerParam, param);
            param[1] = forceSaving ? 1 : 0;
            int ret = nativeSetCustomParam2(instanceId, 116, param[0], param[1]);
            AudioServerCustomParamUtils.destroyMediaServerParam(param);
            if (ret != NATIVE_SUCCESS) {
                throw new SMAudioException(ret, "setStartSaveAudioCallback error!");
            }
        }
    }


}
