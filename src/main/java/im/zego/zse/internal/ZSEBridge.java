/*
 * Declares the native entry points that ZSEImpl forwards to, and receives the callbacks that
 * native code makes back into Java. Every per-instance native method takes the long handle that
 * create returned, so a handle identifies one native engine across calls. Each callback posts a
 * Runnable to ZSEImpl.uiHandler, which runs on the main looper. When it runs, the Runnable looks
 * up the ZSEImpl for the handle and forwards to that instance's event handler. If the instance has
 * been destroyed or has no handler, the event is silently dropped.
 */
package im.zego.zse.internal;

import android.app.Application;

import im.zego.zse.callback.ZSEEventHandler;
import im.zego.zse.entity.ZSEError;
import im.zego.zse.enums.ZSEErrorCode;

import java.nio.ByteBuffer;

/**
 * Internal class, be called by JNI
 */
public final class ZSEBridge {

    public native static void setAndroidContext(Application context);

    public native static void setLogConfig(String logPath);

    public native static String getVersion();

    public native static String generateAuthInfo(long appID, String appSign);

    public native static long getLicenseExpiredTimestamp(String license);

    /**
     * Returns the native handle for a new engine; ZSEImpl.createZSE treats 0 as failure and builds
     * no instance for it.
     */
    public native static long create(String license);

    /**
     * ZSEImpl.destroy calls this only after it has removed the handle from its lookup map, so
     * later callbacks for this handle find no instance.
     */
    public native static void destroy(long handle);

    public native static void enableAEC(long handle, boolean enable);

    public native static void setAECParam(long handle, int mode, boolean headphoneAdaptation);

    public native static void setAECEchoFreeMode(long handle, int mode);

    public native static void enableAGC(long handle, boolean enable);

    public native static void setAGCParam(long handle, int mode);

    public native static void enableANS(long handle, boolean enable);

    public native static void setANSParam(long handle, int mode);

    public native static void setAudioRouteType(long handle, int type);

    public native static void setAudioEqualizerGain(long handle, int bandIndex, float bandGain);

    public native static void enableVolumeDucking(long handle, boolean enable);

    public native static void setVolumeDuckingLevel(long handle, int level);

    public native static void enableMusicDetection(long handle, boolean enable);

    public native static boolean getMusicDetectionStatus(long handle);

    public native static String startAudioDump(long handle);

    public native static void stopAudioDump(long handle);

    public native static void removeAudioDump(long handle);

    public native static void uploadLog(long handle, long appID, String userID, String dumpPath, boolean removeDumpAfterUpload);

    public native static void startProcessing(long handle);

    public native static void stopProcessing(long handle);

    public native static void resetProcessing(long handle);

    /**
     * Each buffer is paired with an explicit byte length, and sample_rate and channel describe the
     * input format; ZSEImpl fills the last two from a ZSEAudioFrameParam.
     */
    public native static void processAudioFrame(long handle, ByteBuffer input_data, int input_data_len, ByteBuffer output_data, int output_data_len, int sample_rate, int channel);

    public native static void sendReferenceAudioFrame(long handle, ByteBuffer input_data, int input_data_len, int sample_rate, int channel);

    /**
     * The microphone and app streams each carry their own length, sample rate and channel count,
     * while the single output buffer has only a length.
     */
    public native static void processVolumeDuckingFrame(long handle, ByteBuffer mic_input_data, int mic_input_data_len, int mic_sample_rate, int mic_channel, ByteBuffer app_input_data, int app_input_data_len, int app_sample_rate, int app_channel, ByteBuffer output_data, int output_data_len);

    /**
     * Handle error callback
     *
     * @param handle ZSE handle
     * @param errorCode error code
     * @param description error description
     */
    public static void onError(final long handle, final int errorCode, final String description) {
        // Posting defers delivery to the main thread, so the caller's thread returns at once and
        // the event handler always runs on the main looper.
        ZSEImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The instance is looked up when the Runnable runs, not when native code calls; if
                // destroy ran in between, this yields null and the error is dropped.
                ZSEImpl zse = ZSEImpl.getInstance(handle);
                if (zse != null) {
                    // The handler is read once into a local, so a concurrent setEventHandler
                    // cannot turn it null between the check and the call.
                    ZSEEventHandler eventHandler = zse.eventHandler;
                    if (eventHandler != null) {
                        ZSEError error = new ZSEError();
                        // The raw native integer is converted to the ZSEErrorCode enum before it
                        // reaches application code.
                        error.code = ZSEErrorCode.getZSEErrorCode(errorCode);
                        error.message = description;
                        eventHandler.onError(zse, error);
                    }
                }
            }
        });
    }

    /**
     * Handle processing started callback
     *
     * @param handle ZSE handle
     */
    public static void onProcessingStarted(final long handle) {
        // Uses the same deferred lookup as onError, but passes no payload beyond the instance
        // itself.
        ZSEImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZSEImpl zse = ZSEImpl.getInstance(handle);
                if (zse != null) {
                    ZSEEventHandler eventHandler = zse.eventHandler;
                    if (eventHandler != null) {
                        eventHandler.onProcessingStarted(zse);
                    }
                }
            }
        });
    }

    /**
     * Reports the outcome of a uploadLog request; it builds a ZSEError exactly as onError does but
     * delivers it to onUploadLog instead.
     */
    public static void onUploadLog(final long handle, final int errorCode, final String description) {
        ZSEImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZSEImpl zse = ZSEImpl.getInstance(handle);
                if (zse != null) {
                    ZSEEventHandler eventHandler = zse.eventHandler;
                    if (eventHandler != null) {
                        ZSEError error = new ZSEError();
                        error.code = ZSEErrorCode.getZSEErrorCode(errorCode);
                        error.message = description;
                        eventHandler.onUploadLog(zse, error);
                    }
                }
            }
        });
    }

}
