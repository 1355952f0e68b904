/*
 * Drives the song-challenge audio mode, in which the app plays music, toggles vocal push, applies
 * ear-back and headphone routing, plays a short extra music source, and scores singing against
 * lyric sentences and MIDI notes. Each public method packs its work into a callable for
 * executeSyncTask and unwraps the result with checkAndGetResult. The callable calls the nested
 * NSongChallengeAudioServer, which talks to native code through numbered custom parameters or the
 * audio-source calls. Scoring needs setup steps: startMidiScore supplies the reference sentences
 * and notes, and setScoreMode, setScoreMap and setScoreCallback configure scoring. getAllScore and
 * getAverageScore then read results back.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.SMLyricSentBean;
import com.lorrenia.starmaker.audio.SMMidiNote;
import com.lorrenia.starmaker.audio.SMNoteInfo;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.exception.SMStatusException;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.IScoreCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMScoreMap;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;
import com.lorrenia.starmaker.audio.parms.task.SetSourceParamCallable;
import com.lorrenia.starmaker.audio.parms.task.VoidBooleanCallable;
import com.lorrenia.starmaker.audio.parms.task.VoidIntCallable;

import java.util.List;

public class SongChallengeAudioServer extends SMBaseStreamMediaServer {

    public SongChallengeAudioServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MODE_TYPE_SONG_CHALLENGE);
    }


    /**
     * Factory hook; getAudioServer casts mSMAudioServer to this class, so both must name the same
     * type.
     */
    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        return new NSongChallengeAudioServer(type);
    }

    @Override
    public NSongChallengeAudioServer getAudioServer() {
        return (NSongChallengeAudioServer) mSMAudioServer;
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

    public void setPushStatus(final int status) throws SMAudioException {
        final SMAudioResult<Void> result = executeSyncTask(new VoidIntCallable(status) {
            @Override
            protected void setIntParam(int param) throws SMAudioException {
                getAudioServer().setPushStatus(param);
            }
        });

        checkAndGetResult(result);
    }

    /**
     * Muting sends push status 2 and unmuting sends 0 through setPushStatus, so the same executor
     * and error path apply.
     */
    public void setVocalMute(boolean isMute) throws SMAudioException {
        if(isMute) {
            setPushStatus(2);
        } else {
            setPushStatus(0);
        }
    }

    public void setEarBack(final boolean enable) throws SMAudioException {
        SMAudioResult<Void> result = executeSyncTask(new VoidBooleanCallable(enable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setEarBack(enable);
            }
        });

        checkAndGetResult(result);
    }

    public void setPhoneBlock(final boolean enable) throws SMAudioException {
        SMAudioResult<Void> result = executeSyncTask(new VoidBooleanCallable(enable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setPhoneBlock(enable);
            }
        });

        checkAndGetResult(result);
    }

    public SMNoteInfo startMidiScore(List<SMLyricSentBean> sents, List<SMMidiNote> midiNoteLists) throws SMAudioException {
        // Only SMIllegalArgumentException is caught, so it reaches the caller with its own code.
        // Any other SMAudioException, such as a non-zero native status, escapes the callable and
        // makes executeSyncTask return null, which checkAndGetResult reports as 100005.
        SMAudioResult<SMNoteInfo> result = executeSyncTask(() -> {
            SMAudioResult<SMNoteInfo> res = new SMAudioResult<>();
            try {
                SMNoteInfo noteInfo = getAudioServer().startMidiScore(sents, midiNoteLists);
                res.setResult(noteInfo);
                res.setSuccess(true);
            } catch (SMIllegalArgumentException e) {
                res.setError(e);
            }
            return res;
        });

        return checkAndGetResult(result);
    }

    public void setScoreMode(int scoreMode) throws SMAudioException {
        SMAudioResult<Void> result = executeSyncTask(new VoidIntCallable(scoreMode) {
            @Override
            protected void setIntParam(int scoreMode) throws SMAudioException {
                getAudioServer().setScoreMode(scoreMode);
            }
        });

        checkAndGetResult(result);
    }

    public void setScoreMap(final SMScoreMap scoreMap) throws SMAudioException {
        // Nothing is caught here, so an invalid map or a native failure becomes an
        // ExecutionException. The caller then sees 100005, and the original message reaches only
        // the listener.
        SMAudioResult<Void> result = executeSyncTask(() -> {
            SMAudioResult<Void> res = new SMAudioResult<>();
            getAudioServer().setScoreMap(scoreMap);
            res.setSuccess(true);
            return res;
        });

        checkAndGetResult(result);
    }

    public void setScoreCallback(final IScoreCallback callback) throws SMAudioException {
        // Catching SMAudioException here keeps the native status code intact for the caller,
        // rather than turning it into 100005.
        SMAudioResult<Void> result = executeSyncTask(() -> {
            SMAudioResult<Void> res = new SMAudioResult<>();
            try {
                getAudioServer().setScoreCallback(callback);
                res.setSuccess(true);
            } catch (SMAudioException e) {
                res.setError(e);
            }
            return res;
        });

        checkAndGetResult(result);
    }

    public int getAllScore() {
        // Unlike the setters, this read never throws: if the task fails or times out, result is
        // null and the method returns 0.
        SMAudioResult<Integer> result = executeSyncTask(() -> {
            SMAudioResult<Integer> res = new SMAudioResult<>();
            int score = getAudioServer().getAllScore();

            res.setSuccess(true);
            res.setResult(score);
            return res;
        });

        // When the callable completes, it always sets the Integer before returning, so unboxing
        // getResult is only reached with a value present.
        return result != null ? result.getResult() : 0;
    }

    public int getAverageScore() {
        SMAudioResult<Integer> result = executeSyncTask(() -> {
            SMAudioResult<Integer> res = new SMAudioResult<>();
            int score = getAudioServer().getAverageScore();

            res.setSuccess(true);
            res.setResult(score);
            return res;
        });

        return result != null ? result.getResult() : 0;
    }

    public void setPlugHeadphone(final boolean enable) throws SMAudioException {
        SMAudioResult<Void> result = executeSyncTask(new VoidBooleanCallable(enable) {
            @Override
            protected void setEnable(boolean enable) throws SMAudioException {
                getAudioServer().setPlugHeadphone(enable);
            }
        });

        checkAndGetResult(result);
    }

    public SMAudioInfo setShortMusicParam(SMSourceParam sourceParam) throws SMAudioException {
        // SetSourceParamCallable wraps the returned SMAudioInfo so that checkAndGetResult can hand
        // it back or rethrow its error.
        return checkAndGetResult(executeSyncTask(new SetSourceParamCallable(sourceParam) {
            @Override
            protected SMAudioInfo setSourceParam(SMSourceParam sourceParam) throws SMAudioException {
                return getAudioServer().setShortMusicParam(sourceParam);
            }
        }));
    }

    public void setShortMusicVolume(final int volume) throws SMAudioException {
        SMAudioResult<Void> result = executeSyncTask(new VoidIntCallable(volume) {
            @Override
            protected void setIntParam(int volume) throws SMAudioException {
                getAudioServer().setShortMusicVolume(volume);
            }
        });

        checkAndGetResult(result);
    }

    public void setAudioRecordDataCallback(long jniCallback) throws SMAudioException {
        // jniCallback is a native-side handle passed as a long; it is forwarded unchanged and
        // never dereferenced in Java.
        SMAudioResult<Void> result = executeSyncTask(() -> {
            SMAudioResult<Void> res = new SMAudioResult<>();
            try {
                getAudioServer().setAudioRecordDataCallback(jniCallback);
                res.setSuccess(true);
            } catch (SMAudioException e) {
                res.setError(e);
            }
            return res;
        });

        checkAndGetResult(result);
    }

    public void setAudioVocalAccompanyDataCallback(long jniCallback) throws SMAudioException {
        SMAudioResult<Void> result = executeSyncTask(() -> {
            SMAudioResult<Void> res = new SMAudioResult<>();
            try {
                getAudioServer().setAudioVocalAccompanyDataCallback(jniCallback);
                res.setSuccess(true);
            } catch (SMAudioException e) {
                res.setError(e);
            }
            return res;
        });

        checkAndGetResult(result);
    }

    /**
     * Native-facing half of song challenge. Each method calls checkInstance, passes its value to
     * native code by parameter id and treats any non-zero return as failure.
     */
    public static class NSongChallengeAudioServer extends NBaseStreamMediaServer {

        protected NSongChallengeAudioServer(SMAudioServerParam.AudioServerType audioServerType) throws SMAudioException {
            super(audioServerType);
        }

        public SMAudioInfo setShortMusicParam(final SMSourceParam sourceParam) throws SMIllegalArgumentException {
            checkInstance();
            SMAudioInfo audioInfo = new SMAudioInfo();
            // Source index 4 is also used by setShortMusicVolume, so both methods address the same
            // short-music source. Native code fills audioInfo on success.
            int res = nativeSetAudioSourceParam(instanceId, 4, sourceParam, audioInfo);
            if (res != 0) {
                throw new SMIllegalArgumentException(res, "Set short music's params are illegal!");
            }

            return audioInfo;
        }

        public void setShortMusicVolume(final int volume) throws SMAudioException {
            checkInstance();
            int res = nativeSetAudioSourceVolume(instanceId, 4, volume);
            if (res != 0) {
                throw new SMAudioException(res, "setShortMusicVolume error!");
            }
        }

        public void setMusicStatus(final int status) throws SMAudioException {
            checkInstance();
            double[] param = new double[1];
            param[0] = status;
            int res = nativeSetCustomParam(instanceId, 111, param, param.length);
            if(res != 0) {
                throw new SMAudioException(res, "setMusicStatus error!");
            }
        }

        public void setPushStatus(final int status) throws SMAudioException {
            checkInstance();
            double[] param = new double[1];
            param[0] = status;
            // Shares the encoding used by setMusicStatus but goes to parameter 121; a failure
            // reuses the setMusicStatus message text.
            int res = nativeSetCustomParam(instanceId, 121, param, param.length);
            if(res != 0) {
                throw new SMAudioException(res, "setMusicStatus error!");
            }
        }

        public void setPhoneBlock(final boolean enable) throws SMAudioException {
            checkInstance();
            double[] param = new double[1];
            param[0] = enable? 1.0: 0.0;
            int status = nativeSetCustomParam(instanceId, 114, param, param.length);
            if (status != 0) {
                throw new SMAudioException(status, "nativeSetPlugHeadphone error!");
            }
        }

        @Override
        public void setStatus(IAudioServer.ServerStatus targetStatus) throws SMStatusException {
            super.setStatus(targetStatus);
        }

        public void setAudioRecordDataCallback(long jniCallback) throws SMAudioException {
            checkInstance();
            // Two-long form of the custom call: the callback handle goes in the first slot and the
            // second is fixed at 0.
            int res = nativeSetCustomParam2(instanceId, 101, jniCallback, 0L);
            if (res != 0) {
                throw new SMAudioException(res, "setAudioRecordDataCallback error!");
            }
        }

        public void setAudioVocalAccompanyDataCallback(long jniCallback) throws SMAudioException {
            checkInstance();
            int res = nativeSetCustomParam2(instanceId, 103, jniCallback, 0L);
            if (res != 0) {
                throw new SMAudioException(res, "setAudioVocalAccompanyDataCallback error!");
            }
        }

        public void setEarBack(final boolean enable) throws SMAudioException {
            checkInstance();
            double[] param = new double[1];
            param[0] = enable ? 1 : 0;
            int status = nativeSetCustomParam(instanceId, 5, param, param.length);
            if (status != 0) {
                throw new SMAudioException(status, "nativeSetEarBack error!");
            }
        }

        public SMNoteInfo startMidiScore(List<SMLyricSentBean> sents, List<SMMidiNote> midiNotes) throws SMAudioException {
            // The sentence list is validated before checkInstance, so an empty or null list is
            // rejected even when no native instance exists. midiNotes is not checked in this
            // method.
            if (sents == null || sents.size() <= 0) {
                throw new SMIllegalArgumentException(-1, "sents list can't be null");
            }

            checkInstance();
            long[] scoreParams = new long[2];
            // Fills scoreParams with the two long values that the native call below takes as its
            // arguments.
            AudioServerCustomParamUtils.createScoreParams(sents, midiNotes, scoreParams);
            int status = nativeSetCustomParam2(instanceId, 1, scoreParams[0], scoreParams[1]);
            // Runs before the status check, so the score parameters are released and read back
            // whether or not the native call succeeded.
            SMNoteInfo noteInfo = AudioServerCustomParamUtils.destroyScoreParamAndGetResult(scoreParams);
            if (status != 0) {
                throw new SMAudioException(status, "setScoreParams failed!");
            }

            return noteInfo;
        }

        public void setScoreMode(int scoreMode) throws SMAudioException {
            checkInstance();
            double[] params = new double[1];
            params[0] = scoreMode;
            int status = nativeSetCustomParam(instanceId, 24, params, params.length);
            if (status != 0) {
                throw new SMAudioException(status, "setScoreMode error!");
            }
        }

        public void setScoreMap(SMScoreMap map) throws SMAudioException {
            // The error message reports size 0 when either the map or its inner score map is null;
            // otherwise it reports the inner map's actual size.
            if (map == null || !map.checkScoreMap()) {
                throw new SMIllegalArgumentException(-1, "map size err: size=" + (map == null || map.getScoreMap() == null? 0: map.getScoreMap().size()));
            }

            checkInstance();
            long[] mapParam = new long[2];
            AudioServerCustomParamUtils.createScoreMapParams(map, mapParam);
            int status = nativeSetCustomParam2(instanceId, 25, mapParam[0], mapParam[1]);
            // Released before the status check, so the map parameters are freed even when native
            // code rejects them.
            AudioServerCustomParamUtils.destoryScoreMapParams(mapParam);
            if (status != 0) {
                throw new SMAudioException(status, "setScoreMapParams failed!");
            }
        }

        public void setScoreCallback(IScoreCallback callback) throws SMAudioException {
            checkInstance();

            long[] callbackParam = new long[2];
            AudioServerCustomParamUtils.createSetScoreCallbackParam(callback, callbackParam);
            int status = nativeSetCustomParam2(instanceId, 18, callbackParam[0], callbackParam[1]);
            // Same order as setScoreMap: the callback parameters are released before any failure
            // is thrown.
            AudioServerCustomParamUtils.destroySetScoreCallbackParamAndGetResult(callbackParam);
            if (status != 0) {
                throw new SMAudioException(status, "setScoreCallback error!");
            }
        }

        /**
         * Returns 0 rather than throwing when no instance exists, and ignores the status of the
         * native call.
         */
        public int getAllScore() {
            try {
                checkInstance();
            } catch (SMAudioException e) {
                e.printStackTrace();
                return 0;
            }

            // the native side writes the score into params[0]
            double[] params = new double[1];
            nativeSetCustomParam(instanceId, 6, params, params.length);

            // The cast drops any fraction, so a native value of 87.9 comes back as 87.
            return (int) params[0];
        }

        public int getAverageScore() {
            try {
                checkInstance();
            } catch (SMAudioException e) {
                e.printStackTrace();
                return 0;
            }

            // the native side writes the score into params[0]
            double[] params = new double[1];
            // Same read pattern as getAllScore, using parameter 122.
            nativeSetCustomParam(instanceId, 122, params, params.length);

            return (int) params[0];
        }

        public void setPlugHeadphone(final boolean enable) throws SMAudioException {
            checkInstance();
            double[] param = new double[1];
            param[0] = enable? 1: 0;
            int status = nativeSetCustomParam(instanceId, 3, param, param.length);
            if (status != 0) {
                throw new SMAudioException(status, "nativeSetPlugHeadphone error!");
            }
        }
    }
}
