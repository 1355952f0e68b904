/*
 * Implements the ZSE API on top of ZSEBridge by wrapping one native handle per instance.
 * setAndroidContext must be called before createZSE; otherwise createZSE logs an error and returns
 * null, and it also returns null when native creation yields handle 0. Each instance registers
 * itself in a static map keyed by its handle, so that ZSEBridge callbacks arriving from native
 * code can find it. destroy unregisters the instance before freeing the native engine. The other
 * instance methods forward to ZSEBridge, unpacking parameter objects into primitives and turning
 * enums into ints through value().
 */
package im.zego.zse.internal;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import im.zego.zse.ZSE;
import im.zego.zse.callback.ZSEEventHandler;
import im.zego.zse.entity.ZSEAECParam;
import im.zego.zse.entity.ZSEAGCParam;
import im.zego.zse.entity.ZSEANSParam;
import im.zego.zse.entity.ZSEAudioFrameParam;
import im.zego.zse.entity.ZSELogConfig;
import im.zego.zse.entity.ZSEUploadLogParam;
import im.zego.zse.enums.ZSEAudioRouteType;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Internal class, implementation of ZSE
 */
public final class ZSEImpl extends ZSE {

    /**
     * Immutable key into zseHandleMap; it is passed as the first argument of every per-instance
     * bridge call.
     */
    private final long handle;
    /**
     * A concurrent map lets ZSEBridge callbacks look up instances without locking while other
     * threads create or destroy them.
     */
    private static final ConcurrentHashMap<Long, ZSEImpl> zseHandleMap = new ConcurrentHashMap<>();

    /**
     * Set only through setAndroidContext; while it is null, createZSE refuses to create an engine.
     */
    public static Context context = null;
    /**
     * Bound to the main looper; every ZSEBridge callback is posted through it.
     */
    public final static Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Read directly by ZSEBridge callbacks on the main thread; while it is null, events for this
     * instance are discarded.
     */
    public ZSEEventHandler eventHandler;

    static {
        // Loads the native library when the class is first initialized; a failure is only logged,
        // so any later native call throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("ZSE");
        } catch (UnsatisfiedLinkError e) {
            Log.e("ZEGO", "Load ZSE native library failed!", e);
        }
    }

    private ZSEImpl(long handle) {
        this.handle = handle;
        // Registration happens in the constructor, so an instance is reachable by its handle
        // before createZSE returns it.
        zseHandleMap.put(handle, this);
    }

    public static ZSEImpl getInstance(long handle) {
        return zseHandleMap.get(handle);
    }

    public static void setAndroidContext(Application context) {
        ZSEImpl.context = context;
        ZSEBridge.setAndroidContext(context);
    }

    public static void setLogConfig(ZSELogConfig logConfig) {
        ZSEBridge.setLogConfig(logConfig.logPath);
    }

    public static String getVersion() {
        return ZSEBridge.getVersion();
    }

    public static String generateAuthInfo(long appID, String appSign) {
        return ZSEBridge.generateAuthInfo(appID, appSign);
    }

    public static long getLicenseExpiredTimestamp(String license) {
        return ZSEBridge.getLicenseExpiredTimestamp(license);
    }

    public static ZSE createZSE(String license) {
        if (context == null) {
            // Logs with a RuntimeException only to record a stack trace; nothing is thrown, and
            // the caller sees just the null result.
            Log.e("ZEGO", "Android application context not set!", new RuntimeException("Android application context not set!"));
            return null;
        }
        long handle = ZSEBridge.create(license);
        // A zero handle means native creation failed, so no instance is built or registered.
        if (handle != 0) {
            return new ZSEImpl(handle);
        }
        return null;
    }

    public void destroy() {
        // Removing the entry first makes callbacks that run after this point drop their events
        // instead of reaching an instance whose native side has been freed.
        zseHandleMap.remove(this.handle);
        ZSEBridge.destroy(this.handle);
    }

    public void setEventHandler(ZSEEventHandler handler) {
        this.eventHandler = handler;
    }

    public void enableAEC(boolean enable) {
        ZSEBridge.enableAEC(this.handle, enable);
    }

    public void setAECParam(ZSEAECParam param) {
        // The mode enum is passed as its int value, and headphoneAdaptation is passed unchanged as
        // a boolean.
        ZSEBridge.setAECParam(this.handle, param.mode.value(), param.headphoneAdaptation);
    }

    public void setAECEchoFreeMode(int mode) {
        ZSEBridge.setAECEchoFreeMode(this.handle, mode);
    }

    public void enableAGC(boolean enable) {
        ZSEBridge.enableAGC(this.handle, enable);
    }

    public void setAGCParam(ZSEAGCParam param) {
        ZSEBridge.setAGCParam(this.handle, param.mode.value());
    }

    public void enableANS(boolean enable) {
        ZSEBridge.enableANS(this.handle, enable);
    }

    public void setANSParam(ZSEANSParam param) {
        ZSEBridge.setANSParam(this.handle, param.mode.value());
    }

    public void setAudioRouteType(ZSEAudioRouteType type) {
        ZSEBridge.setAudioRouteType(this.handle, type.value());
    }

    public void setAudioEqualizerGain(int bandIndex, float bandGain) {
        ZSEBridge.setAudioEqualizerGain(this.handle, bandIndex, bandGain);
    }

    public void enableVolumeDucking(boolean enable) {
        ZSEBridge.enableVolumeDucking(this.handle, enable);
    }

    public void setVolumeDuckingLevel(int level) {
        ZSEBridge.setVolumeDuckingLevel(this.handle, level);
    }

    public void enableMusicDetection(boolean enable) {
        ZSEBridge.enableMusicDetection(this.handle, enable);
    }

    public boolean getMusicDetectionStatus() {
        return ZSEBridge.getMusicDetectionStatus(this.handle);
    }

    public String startAudioDump() {
        return ZSEBridge.startAudioDump(this.handle);
    }

    public void stopAudioDump() {
        ZSEBridge.stopAudioDump(this.handle);
    }

    public void removeAudioDump() {
        ZSEBridge.removeAudioDump(this.handle);
    }

    public void uploadLog(ZSEUploadLogParam param) {
        // Only starts the upload; the result arrives later through ZSEBridge.onUploadLog on the
        // main thread.
        ZSEBridge.uploadLog(this.handle, param.appID, param.userID, param.dumpPath, param.removeDumpAfterUpload);
    }

    public void startProcessing() {
        ZSEBridge.startProcessing(this.handle);
    }

    public void stopProcessing() {
        ZSEBridge.stopProcessing(this.handle);
    }

    public void resetProcessing() {
        ZSEBridge.resetProcessing(this.handle);
    }

    public void processAudioFrame(ByteBuffer input_data, int input_data_len, ByteBuffer output_data, int output_data_len, ZSEAudioFrameParam memParam) {
        // Only the sample rate and channel count are taken from memParam; the buffers and lengths
        // are passed through untouched.
        ZSEBridge.processAudioFrame(this.handle, input_data, input_data_len, output_data, output_data_len, memParam.sampleRate, memParam.channel);
    }


    public void sendReferenceAudioFrame(ByteBuffer input_data, int input_data_len, ZSEAudioFrameParam memParam) {
        ZSEBridge.sendReferenceAudioFrame(this.handle, input_data, input_data_len, memParam.sampleRate, memParam.channel);
    }

    public void processVolumeDuckingFrame(ByteBuffer micInputData, int micInputDataLength, ZSEAudioFrameParam micMemParam,
                                          ByteBuffer appInputData, int appInputDataLength, ZSEAudioFrameParam appMemParam,
                                          ByteBuffer outputData, int outputDataLength) {
        // Uses the handle field directly, like this.handle elsewhere; the two input formats are
        // flattened in microphone-then-app order to match the native signature.
        ZSEBridge.processVolumeDuckingFrame(handle,
                micInputData, micInputDataLength, micMemParam.sampleRate, micMemParam.channel,
                appInputData, appInputDataLength, appMemParam.sampleRate, appMemParam.channel,
                outputData, outputDataLength);
    }
}
