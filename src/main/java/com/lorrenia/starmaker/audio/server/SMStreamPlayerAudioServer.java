/*
 * Wraps a native stream-player audio server so that each setting change runs through
 * executeSyncTask and any failure comes back as an SMAudioException. Each public setter hands a
 * callable to executeSyncTask. The callable's body calls the nested server returned by
 * getAudioServer. checkAndGetResult then turns a missing or failed result into a thrown exception.
 * The nested class sends each setting to native code as a one-element double array under a
 * custom-parameter id.
 */
package com.lorrenia.starmaker.audio.server;

import android.content.Context;

import com.lorrenia.starmaker.audio.STAudioEngine;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMStatusException;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.task.VoidBooleanCallable;
import com.lorrenia.starmaker.audio.parms.task.VoidIntCallable;

public class SMStreamPlayerAudioServer extends SMBaseStreamMediaServer {

    /**
     * Takes the application context from the STAudioEngine singleton, so the engine must already
     * be set up before this constructor runs.
     */
    public SMStreamPlayerAudioServer() throws SMAudioException {
        this(STAudioEngine.getInstance().getApplicationContext());
    }

    public SMStreamPlayerAudioServer(Context context) throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MODE_TYPE_STREAM_PLAYER);
    }

    /**
     * Factory hook for the native-side server; getAudioServer casts mSMAudioServer to this same
     * class, so the two must stay in step.
     */
    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        return new NStreamPlayerAudioServerr(type);
    }

    @Override
    public NStreamPlayerAudioServerr getAudioServer() {
        return (NStreamPlayerAudioServerr) mSMAudioServer;
    }

    public void setPhoneBlock(final boolean enable) throws SMAudioException {
        // The callable runs on the executor thread; if it times out or throws, result is null and
        // checkAndGetResult below reports error 100005.
        SMAudioResult<Void> result = executeSyncTask(new VoidBooleanCallable(enable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setPhoneBlock(enable);
            }
        });

        checkAndGetResult(result);
    }

    public void setMusicStatus(final int status) throws SMAudioException {
        final SMAudioResult<Void> result = executeSyncTask(new VoidIntCallable(status) {
            @Override
            protected void setIntParam(int param) throws SMAudioException {
                getAudioServer().setMusicStatus(param);
            }
        });

        checkAndGetResult(result);
    }

    /**
     * Native-facing half of the stream player; every method first calls checkInstance and then
     * passes a value to native code under a numeric parameter id.
     */
    public static class NStreamPlayerAudioServerr extends NBaseStreamMediaServer {
        protected NStreamPlayerAudioServerr(SMAudioServerParam.AudioServerType audioServerType) throws SMAudioException {
            super(audioServerType);
        }

        public void setPhoneBlock(final boolean enable) throws SMAudioException {
            checkInstance();
            double[] param = new double[1];
            // The boolean crosses the native boundary as 1.0 or 0.0 in a single-slot array.
            param[0] = enable? 1.0: 0.0;
            int status = nativeSetCustomParam(instanceId, 114, param, param.length);
            // Any non-zero status from native code counts as failure and is rethrown with that
            // status as the error code.
            if (status != 0) {
                throw new SMAudioException(status, "nativeSetPlugHeadphone error!");
            }
        }

        @Override
        public void setStatus(IAudioServer.ServerStatus targetStatus) throws SMStatusException {
            super.setStatus(targetStatus);
        }

        public void setMusicStatus(final int status) throws SMAudioException {
            checkInstance();
            double[] param = new double[1];
            param[0] = status;
            // The int status travels as a double, so values are passed unchanged only while they
            // fit a double exactly, which holds for every int.
            int res = nativeSetCustomParam(instanceId, 111, param, param.length);
            if(res != 0) {
                throw new SMAudioException(res, "setMusicStatus error!");
            }
        }
    }
}
