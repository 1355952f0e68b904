/*
 * Wraps one native audio server instance behind the IAudioServer interface, calling a native
 * method on the handle in instanceId for each operation and turning any non-zero native result
 * into an exception that carries that code. The constructor loads the media core library and
 * creates the handle. init then configures the server and registers one forwarding callback object
 * for play-end and error events, after which callers set sources, effects, volumes, custom numeric
 * params and playback status. Apart from the constructor and destroy, each method that reaches
 * native code first runs checkInstance. Once destroy zeroes the handle, those methods fail with
 * code 100003, and the two display-time getters return 0 instead.
 */
package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.adaptation.AudioAdapterUtil;
import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMIllegalArgumentException;
import com.lorrenia.starmaker.audio.exception.SMStatusException;
import com.lorrenia.starmaker.audio.parms.IErrorCallback;
import com.lorrenia.starmaker.audio.parms.IPlayEndCallback;
import com.lorrenia.starmaker.audio.parms.SMAudioEffectUtils;
import com.lorrenia.starmaker.audio.parms.SMAudioInfo;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.audio.parms.SMSourceParam;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;
import com.lorrenia.starmaker.utils.AudioUtils;

public class SMAudioServer implements IAudioServer {

    /**
     * Every int-returning native call is compared against this value; any other value is passed on
     * unchanged as the exception's error code.
     */
    protected static final int NATIVE_SUCCESS = 0;

    /**
     * Native handle returned by nativeCreateServer; 0 marks it invalid, both for checkInstance and
     * after destroy. It is protected so subclasses can pass it to their own native calls.
     */
    protected long instanceId;

    /**
     * Fixed at construction and written into the caller's param by init, so the caller's own
     * server type setting is overwritten.
     */
    private SMAudioServerParam.AudioServerType mServerType;

    /**
     * One object is registered with the native side for both event kinds. It forwards to whichever
     * user callbacks the setters have stored, so changing a callback never needs a new native
     * registration. Events that arrive while a field is null are dropped.
     */
    private AudioServerCallback mAudioServerCallback = new AudioServerCallback() {
        @Override
        public void onError(int errCode) {
            if (errorCallback != null) {
                errorCallback.onError(errCode);
            }
        }

        @Override
        public void onPlayEnd() {
            if (playEndCallback != null) {
                playEndCallback.onPlayEnd();
            }
        }
    };

    /**
     * The library must be loaded before nativeCreateServer can run, and a link failure becomes
     * SMAudioException 100001. The returned handle is not checked here; a 0 handle surfaces later
     * through checkInstance.
     */
    protected SMAudioServer(SMAudioServerParam.AudioServerType type) throws SMAudioException {
        try {
            AudioUtils.loadMediaCoreLibraryOnce();
        } catch (UnsatisfiedLinkError e) {
            throw new SMAudioException(100001,
                    "load so exception!<==>" + e.toString(), e);
        }
        mServerType = type;
        instanceId = nativeCreateServer();
    }


    /**
     * The adaptation type is swapped to its native value only for the nativeInit call and restored
     * before ret is checked, so the caller's param keeps its own value even on failure. For
     * example, a caller value X reaches native code as getNativeAudioIO(X), and the object holds X
     * again afterwards. The callbacks are registered only if nativeInit succeeds.
     */
    @Override
    public void init(SMAudioServerParam param) throws SMIllegalArgumentException {
        checkInstance();
        param.setServerType(mServerType);
        int audioAdaptationType = param.getAudioAdaptationType();
        param.setAudioAdaptationType(AudioAdapterUtil.getNativeAudioIO(audioAdaptationType));
        int ret = nativeInit(instanceId, param);
        param.setAudioAdaptationType(audioAdaptationType);
        if (ret != NATIVE_SUCCESS) {
            throw new SMIllegalArgumentException(ret, "Init AudioServer's params are illegal!");
        }
        ret = nativeSetPlayEndCallback(instanceId, mAudioServerCallback);
        if (ret != NATIVE_SUCCESS) {
            throw new SMIllegalArgumentException(ret, "setPlayEndCallback error!");
        }
        ret = nativeSetErrorCallback(instanceId, mAudioServerCallback);
        if (ret != NATIVE_SUCCESS) {
            throw new SMIllegalArgumentException(ret, "setErrorCallback error!");
        }
    }


    /**
     * Source type index 0 is the same index setAacVolume uses. The native side fills the freshly
     * created SMAudioInfo, which is returned only on success.
     */
    @Override
    public SMAudioInfo setAacParam(SMSourceParam audioSourceParam) throws SMIllegalArgumentException {
        checkInstance();
        SMAudioInfo audioInfo = new SMAudioInfo();
        int ret = nativeSetAudioSourceParam(instanceId, 0, audioSourceParam, audioInfo);
        if (ret != NATIVE_SUCCESS) {
            throw new SMIllegalArgumentException(ret, "Set accompaniment's params are illegal!");
        }
        return audioInfo;
    }


    /**
     * Uses source type index 2, the same index as setGuideVolume.
     */
    @Override
    public SMAudioInfo setGuideParam(SMSourceParam audioSourceParam) throws SMIllegalArgumentException {
        checkInstance();
        SMAudioInfo audioInfo = new SMAudioInfo();
        int ret = nativeSetAudioSourceParam(instanceId, 2, audioSourceParam, audioInfo);
        if (ret != NATIVE_SUCCESS) {
            throw new SMIllegalArgumentException(ret, "Set guide's params are illegal!");
        }
        return audioInfo;
    }

    /**
     * Uses source type index 1, the same index as setVocalVolume.
     */
    @Override
    public SMAudioInfo setVocalParam(SMSourceParam audioSourceParam) throws SMIllegalArgumentException {
        checkInstance();
        SMAudioInfo audioInfo = new SMAudioInfo();
        int ret = nativeSetAudioSourceParam(instanceId, 1, audioSourceParam, audioInfo);
        if (ret != NATIVE_SUCCESS) {
            throw new SMIllegalArgumentException(ret, "Set vocal's params are illegal!");
        }
        return audioInfo;
    }

    @Override
    public void setStatus(ServerStatus status) throws SMStatusException {
        // checkInstance's exception is rethrown as SMStatusException with the same code and
        // message, so callers only catch the status type.
        try {
            checkInstance();
        } catch (SMIllegalArgumentException e) {
            throw new SMStatusException(e.getErrCode(), e.getErrMsg());
        }
        // Starts at success so STOP, whose native call returns nothing, and any status not listed
        // leave ret at 0 and never throw.
        int ret = 0;
        switch (status) {
            case START:
                ret = nativeStart(instanceId);
                break;
            case PAUSE:
                ret = nativePause(instanceId);
                break;
            case RESUME:
                ret = nativeResume(instanceId);
                break;
            case STOP:
                nativeStop(instanceId);
            default:
                break;
        }
        if (ret != NATIVE_SUCCESS) {
            throw new SMStatusException(ret, "setStatus error!");
        }
    }

    @Override
    public void seek(long time, long timeOut) throws SMAudioException {
        checkInstance();
        int ret = nativeSeek(instanceId, time, timeOut);
        if (ret != NATIVE_SUCCESS) {
            throw new SMAudioException(ret, "nativeSeek error!");
        }
    }

    @Override
    public void seekPrelude(long time, long preStart, long preEnd, long timeOut) throws SMAudioException {
        checkInstance();
        int ret = nativeSeekPrelude(instanceId, time, preStart, preEnd, timeOut);
        if (ret != NATIVE_SUCCESS) {
            throw new SMAudioException(ret, "nativeSeek error!");
        }
    }


    @Override
    public void setAudioEffect(AudioEffects aeType, AEParam aeParam) throws SMAudioException {
        checkInstance();
        // The AudioEffects value is mapped to the native integer id before the call;
        // getAudioEffectParams uses the same mapping.
        int effectType = SMAudioEffectUtils.getNativeEffect(aeType);
        int ret = nativeSetAudioEffect(instanceId, effectType, aeParam);
        if (ret != NATIVE_SUCCESS) {
            throw new SMAudioException(ret, "nativeSetAudioEffect error!");
        }
    }


    /**
     * The method returns nothing, so whatever the native side reads comes back only through the
     * caller-supplied aeParam.
     */
    @Override
    public void getAudioEffectParams(AudioEffects aeType, AEParam aeParam) throws SMAudioException {
        checkInstance();
        int effectType = SMAudioEffectUtils.getNativeEffect(aeType);
        int ret = nativeGetAudioEffectParams(instanceId, effectType, aeParam);
        if (ret != NATIVE_SUCCESS) {
            throw new SMAudioException(ret, "nativeGetAudioEffectParams error!");
        }
    }

    @Override
    public void setAacVolume(int volume) throws SMAudioException {
        checkInstance();
        int ret = nativeSetAudioSourceVolume(instanceId, 0, volume);
        if (ret != NATIVE_SUCCESS) {
            throw new SMAudioException(ret, "nativeSetAacVolume error!");
        }
    }

    @Override
    public void setVocalVolume(int volume) throws SMAudioException {
        checkInstance();
        int ret = nativeSetAudioSourceVolume(instanceId, 1, volume);
        if (ret != NATIVE_SUCCESS) {
            throw new SMAudioException(ret, "nativeSetVocalVolume error!");
        }
    }

    @Override
    public void setGuideVolume(int volume) throws SMAudioException {
        checkInstance();
        int ret = nativeSetAudioSourceVolume(instanceId, 2, volume);
        if (ret != NATIVE_SUCCESS) {
            throw new SMAudioException(ret, "nativeSetGuideVolume error!");
        }
    }

    @Override
    public void setLatency(int latencyTime) throws SMAudioException {
        checkInstance();
        int ret = nativeSetLatency(instanceId, latencyTime);
        if (ret != NATIVE_SUCCESS) {
            throw new SMAudioException(ret, "nativeSetLatency error!");
        }
    }

    /**
     * Never throws. On an invalid handle it logs and returns 0, so a result of 0 can mean either
     * position 0 or a destroyed or failed instance.
     */
    @Override
    public long getDisplayTimeMs() {
        long progress;
        try {
            checkInstance();
            progress = nativeGetDisplayTimeMs(instanceId);
        } catch (SMAudioException e) {
            progress = 0;
            e.printStackTrace();
        }
        return progress;
    }

    /**
     * Same fallback as getDisplayTimeMs: an invalid handle gives 0 rather than an exception.
     */
    public long getSpeedDisplayTimeMs() {
        try {
            checkInstance();
            return nativeGetSpeedDisplayTimeMs(instanceId);
        } catch (SMAudioException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void resetIO() throws SMAudioException {
        checkInstance();
        // The native custom-param call takes an array plus its length; this id is sent a single
        // value of 0.
        double param[] = new double[1];
        param[0] = 0;
        int ret = nativeSetCustomParam(instanceId, 4, param, param.length);
        if (ret != NATIVE_SUCCESS) {
            throw new SMAudioException(ret, "nativeSetPlugHeadphone error!");
        }
    }

    @Override
    public void setNoiseReductionEnable(boolean enable) throws SMAudioException {
        checkInstance();
        double param[] = new double[1];
        // The boolean is sent as 1 or 0 because custom params only carry doubles.
        param[0] = enable ? 1 : 0;
        int ret = nativeSetCustomParam(instanceId, 2, param, param.length);
        if (ret != NATIVE_SUCCESS) {
            throw new SMAudioException(ret, "setNoiseReductionEnable error!");
        }
    }

    /**
     * This only replaces the field the forwarder reads, with no native call or checkInstance, so
     * it works before init. After destroy has nulled the forwarder, it does nothing.
     */
    @Override
    public void setPlayEndCallback(IPlayEndCallback callback) throws SMAudioException {
        if (mAudioServerCallback != null) {
            mAudioServerCallback.playEndCallback = callback;
        }
    }

    @Override
    public void setErrorCallback(IErrorCallback errorCallback) throws SMAudioException {
        if (mAudioServerCallback != null) {
            mAudioServerCallback.errorCallback = errorCallback;
        }
    }

    @Override
    public void setMixControl(double volumeRate1, double volumeRate2) throws SMAudioException {
        checkInstance();
        // Both rates travel in one array, and their order, rate1 then rate2, is the order the
        // native side receives.
        double[] params = new double[2];
        params[0] = volumeRate1;
        params[1] = volumeRate2;
        int ret = nativeSetCustomParam(instanceId, 12, params, params.length);
        if (ret != NATIVE_SUCCESS) {
            throw new SMAudioException(ret, "SetMixControl error!");
        }
    }

    @Override
    public void setDenoiseType(final int denoiseType) throws SMAudioException {
        checkInstance();
        int ret;
        double[] params = new double[1];
        // The int is widened to double to fit the custom-param array.
        params[0] = denoiseType;
        ret = nativeSetCustomParam(instanceId, 17, params, params.length);
        if (ret != NATIVE_SUCCESS) {
            throw new SMAudioException(ret, "setDenoiseType error!");
        }
    }

    /**
     * No checkInstance here, so the native destroy gets whatever handle is stored, which is 0 on a
     * second call. Zeroing the handle makes later calls fail in checkInstance. Dropping the
     * forwarder also turns later callback setters into no-ops.
     */
    @Override
    public void destroy() {
        nativeDestroyServer(instanceId);
        instanceId = 0;
        if (mAudioServerCallback != null) {
            mAudioServerCallback.errorCallback = null;
            mAudioServerCallback.playEndCallback = null;
            mAudioServerCallback = null;
        }
    }

    /**
     * Shared guard for every native-backed method; 100003 is the code callers see after destroy or
     * when creation returned 0.
     */
    protected void checkInstance() throws SMIllegalArgumentException {
        if (instanceId == 0) {
            throw new SMIllegalArgumentException(100003,
                    "audio server instance is invalid!");
        }
    }



    /**
     * Abstract because the interface methods are supplied by the anonymous instance above; this
     * class only holds the two public target fields that the setters and destroy write.
     */
    private abstract static class AudioServerCallback implements IPlayEndCallback, IErrorCallback {
        public IPlayEndCallback playEndCallback;
        public IErrorCallback errorCallback;
    }


    private native long nativeCreateServer();

    private native void nativeDestroyServer(long serverId);

    private native int nativeInit(long serverId, SMAudioServerParam serverParam);

    protected native int nativeSetAudioSourceParam(long serverId, int type, SMSourceParam sourceParam, SMAudioInfo audioInfo);

    protected native int nativeSetAudioSourceVolume(long serverId, int type, int volume);

    private native int nativeStart(long serverId);

    private native int nativePause(long serverId);

    private native int nativeResume(long serverId);

    private native void nativeStop(long serverId);

    private native int nativeSeek(long serverId, long time, long timeOut);

    private native int nativeSeekPrelude(long serverId, long time, long preStart, long preEnd, long timeOut);

    private native long nativeGetDisplayTimeMs(long serverId);

    private native long nativeGetSpeedDisplayTimeMs(long serverId);

    private native int nativeSetLatency(long serverId, int latencyTime);

    private native int nativeSetAudioEffect(long serverId, int aeType, AEParam aeParam);

    private native int nativeGetAudioEffectParams(long serverId, int aeType, AEParam ae);

    private native int nativeSetPlayEndCallback(long serverId, IPlayEndCallback callback);

    private native int nativeSetErrorCallback(long serverId, IErrorCallback errCallback);

    /**
     * Generic setter keyed by paramId; len must match the number of values in param.
     */
    protected native int nativeSetCustomParam(long serverId, int paramId, double[] param, int len);

    /**
     * Variant carrying two long values instead of a double array; the subclass uses it for native
     * handles and flags.
     */
    protected native int nativeSetCustomParam2(long serverId, int paramId, long param, long param2);
}
