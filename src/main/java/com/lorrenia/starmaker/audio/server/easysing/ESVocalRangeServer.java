/*
 * Reports vocal-range updates from a native server of type MODE_TYPE_VOCAL_RANGE to up to two
 * listeners, one using ESVocalRangeInfo and one using VocalRangeInfoV2. Each public setter stores
 * its listener, creates a fresh info object and registers the same nativeVocalRangeInfoCallback
 * through NESVocalRangeServer, which packs it into two long handles for nativeSetCustomParam2. On
 * each native update, that callback maps the three MIDI numbers to table indices, then fills and
 * calls the info object of each listener that is not null. Either listener, or both, can be active
 * at once.
 */
package com.lorrenia.starmaker.audio.server.easysing;

import com.lorrenia.starmaker.audio.callback.IVocalRange;
import com.lorrenia.starmaker.audio.callback.IVocalRangeInfoCallback;
import com.lorrenia.starmaker.audio.callback.IVocalRangeV2Callback;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.ESVocalRangeInfo;
import com.lorrenia.starmaker.audio.parms.INativeVocalRangeInfoCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioResult;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.VocalRangeInfoV2;
import com.lorrenia.starmaker.audio.server.SMAudioServer;
import com.lorrenia.starmaker.audio.server.SMBasicAudioServer;

/**
 * 获取音域范围专用服务端
 * 服务端类型：SMAudioServerParam.AudioServerType.MODE_TYPE_VOCAL_RANGE
 */
public class ESVocalRangeServer extends SMBasicAudioServer {

    private IVocalRangeInfoCallback mVocalRangeInfoCallback;
    private IVocalRangeV2Callback mIVocalRangeV2Callback;
    private ESVocalRangeInfo mVocalRangeInfo;
    private VocalRangeInfoV2 mVocalRangeInfoV2;
    /**
     * The single native-facing callback shared by both setters; it reads the listener and info
     * fields at event time, so whichever setters have run decide who is notified.
     */
    private INativeVocalRangeInfoCallback nativeVocalRangeInfoCallback = new INativeVocalRangeInfoCallback() {
        @Override
        public void onNativeVocalRangeInfoUpdate(int midi, int midiMin, int midiMax) {
            // Each MIDI value is turned into one index that is used for both the string table and
            // the VocalRangeValue table, keeping a note's label and value consistent.
            int listMidiIdx = IVocalRange.getVocalRangeIndex(midi);
            int listMidiMinIdx = IVocalRange.getVocalRangeIndex(midiMin);
            int listMidiMaxIdx = IVocalRange.getVocalRangeIndex(midiMax);
            if (mVocalRangeInfoCallback != null) {
                //old callback
                mVocalRangeInfo.setMidi(midi);
                mVocalRangeInfo.setMidiMin(midiMin);
                mVocalRangeInfo.setMidiMax(midiMax);
                mVocalRangeInfo.setMidiStr(IVocalRange.VocalRangeStringValue[listMidiIdx]);
                mVocalRangeInfo.setMidiMinStr(IVocalRange.VocalRangeStringValue[listMidiMinIdx]);
                mVocalRangeInfo.setMidiMaxStr(IVocalRange.VocalRangeStringValue[listMidiMaxIdx]);
                // The same ESVocalRangeInfo instance is filled and passed on every update, so a
                // listener that keeps the reference sees it change on later updates.
                mVocalRangeInfoCallback.onVocalRangeInfoUpdate(mVocalRangeInfo);
            }
            if (mIVocalRangeV2Callback != null) {
                //new callback
                mVocalRangeInfoV2.setMidi(midi);
                mVocalRangeInfoV2.setMidiMin(midiMin);
                mVocalRangeInfoV2.setMidiMax(midiMax);
                mVocalRangeInfoV2.setMidiStr(IVocalRange.VocalRangeStringValue[listMidiIdx]);
                mVocalRangeInfoV2.setMidiMinStr(IVocalRange.VocalRangeStringValue[listMidiMinIdx]);
                mVocalRangeInfoV2.setMidiMaxStr(IVocalRange.VocalRangeStringValue[listMidiMaxIdx]);
                // Only the V2 info gets the VocalRangeValue entries for current, minimum and
                // maximum, in addition to the MIDI numbers and strings that the older info also
                // carries.
                mVocalRangeInfoV2.setCurVocalRange(IVocalRange.VocalRangeValue[listMidiIdx]);
                mVocalRangeInfoV2.setMinVocalRange(IVocalRange.VocalRangeValue[listMidiMinIdx]);
                mVocalRangeInfoV2.setMaxVocalRange(IVocalRange.VocalRangeValue[listMidiMaxIdx]);
                mIVocalRangeV2Callback.onVocalRangeInfoUpdate(mVocalRangeInfoV2);
            }
        }
    };

    public ESVocalRangeServer() throws SMAudioException {
        super(SMAudioServerParam.AudioServerType.MODE_TYPE_VOCAL_RANGE);
    }

    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        return new NESVocalRangeServer(type);
    }

    @Override
    public NESVocalRangeServer getAudioServer() {
        return (NESVocalRangeServer) mSMAudioServer;
    }

    public static class NESVocalRangeServer extends SMAudioServer {

        protected NESVocalRangeServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
            super(type);
        }

        public void setVocalRangeInfoCallback(INativeVocalRangeInfoCallback callback) throws SMAudioException {
            checkInstance();
            long[] params = new long[2];
            AudioServerCustomParamUtils.createSetVocalRangeInfoCallbackParam(callback, params);
            // 47：音域信息回调的自定义参数 id
            int result = nativeSetCustomParam2(instanceId, 47, params[0], params[1]);
            // Releases the two handles before checking result, so they are freed whether or not
            // the native call succeeded.
            AudioServerCustomParamUtils.destroySetVocalRangeInfoCallbackParam(params);
            if (result != 0) {
                throw new SMAudioException(result, "setVocalRangeInfoCallback error!");
            }
        }
    }

    /**
     * 设置获取音域范围信息回调
     */
    public void setVocalRangeInfoCallback(IVocalRangeInfoCallback vocalRangeInfoCallback) throws SMAudioException {
        mVocalRangeInfoCallback = vocalRangeInfoCallback;
        // A new info object is made on each call, so after re-registering, the listener receives a
        // different instance from before.
        mVocalRangeInfo = new ESVocalRangeInfo();
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Boolean> result = new SMAudioResult<>();
            try {
                // The internal dispatcher is registered, not the caller's listener; calling either
                // setter re-registers the same object.
                getAudioServer().setVocalRangeInfoCallback(nativeVocalRangeInfoCallback);
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        }));
    }

    /**
     * 设置获取新版音域范围信息回调
     */
    public void setVocalRangeInfoV2Callback(IVocalRangeV2Callback vocalRangeInfoCallback) throws SMAudioException {
        // Mirrors setVocalRangeInfoCallback for the V2 listener; an older listener, if set, stays
        // active because the shared dispatcher checks both fields.
        mIVocalRangeV2Callback = vocalRangeInfoCallback;
        mVocalRangeInfoV2 = new VocalRangeInfoV2();
        checkAndGetResult(executeSyncTask(() -> {
            SMAudioResult<Boolean> result = new SMAudioResult<>();
            try {
                getAudioServer().setVocalRangeInfoCallback(nativeVocalRangeInfoCallback);
                result.setSuccess(true);
            } catch (SMAudioException e) {
                result.setError(e);
            }
            return result;
        }));
    }
}
