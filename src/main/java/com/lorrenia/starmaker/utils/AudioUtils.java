/*
 * Static audio helpers. It loads the ffmpeg and audio_core native libraries once, under the class
 * lock, before any native call that needs them. It reads the device's output sample rate and
 * frames per buffer from AudioManager once and caches them. It picks a buffer size for the audio
 * server, taking it from native code and caching it per sample rate for AAudio with MMap, and
 * using the AudioManager value otherwise. It checks whether a file's format is supported by its
 * MIME type and then a native probe. It also reports MMap support and device and chip details,
 * caching the values that come from native code.
 */
package com.lorrenia.starmaker.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lorrenia.starmaker.audio.STAudioEngine;
import com.lorrenia.starmaker.audio.basic.AudioAdaptationType;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;
import com.lorrenia.starmaker.smsoloader.NativeLoader;

import java.util.HashMap;

public class AudioUtils {

    /**
     * Below this API level the MMap checks return without calling native code.
     */
    public static int MIN_ANDROID_API_OF_SUPPORT_AAUDIO = 28;
    private static boolean hasLoadMediaCoreLibrary = false;
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static String[] SUPPORT_FORMAT_LIST = {"audio/x-wav", "audio/mpeg", "audio/mp4", "audio/flac"};
    /**
     * Holds native buffer sizes by sample rate; a cached value ≤ 0 is still cached, and each later
     * call then falls back to AudioManager.
     */
    private static HashMap<Integer, Integer> sAAudioBufferSizeMap = new HashMap<>(2);

    /**
     * 加载媒体引擎的SO
     *
     * @throws UnsatisfiedLinkError
     */
    public static void loadMediaCoreLibraryOnce() throws UnsatisfiedLinkError {
        // Locks on the class object, the same monitor used by the static synchronized
        // isAudioFormatSupported. The flag is set only after both loads succeed, so a failed load
        // leaves it false and the next call tries again.
        synchronized (AudioUtils.class) {
            if (!hasLoadMediaCoreLibrary) {
                NativeLoader.loadLibrary("ffmpeg");
                NativeLoader.loadLibrary("audio_core");
                hasLoadMediaCoreLibrary = true;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static int sSystemSampleRate = -1;
    /**
     * -1 means not read yet; getSystemInfo sets both cached values together.
     */
    private static int sSystemBufferSize = -1;

    public static int getSystemSampleRate(Context context) {
        getSystemInfo(context);
        return sSystemSampleRate;
    }

    private static int getSystemBufferSizeByAM(Context context) {
        getSystemInfo(context);
        return sSystemBufferSize;
    }

    //Audio采集或播放数据帧数
    @Deprecated
    public static int getSystemBufferSize(Context context) {
        // The value is frames per buffer from AudioManager, not bytes.
        getSystemBufferSizeByAM(context);
        return sSystemBufferSize;
    }

    /**
     * 获取audioServer工作所需的buffer大小，开启MMap的AAudio适配时由native层计算，否则取系统值
     *
     * @param context
     * @param params
     * @return
     */
    public static int getSystemBufferSize(Context context, SMAudioServerParam params) {
        // 0 means not determined; every path that fails to set a positive value falls back to the
        // AudioManager value below.
        int bufferSize = 0;
        // Only the AAudio adaptation type with MMap enabled asks the native layer. Every other case
        // uses the AudioManager value.
        if (params != null && params.getAudioAdaptationType() == AudioAdaptationType.AAUDIO && params.isEnableMMap()) {
            try {
                // A cache hit skips both the library load and the native call.
                if (sAAudioBufferSizeMap.containsKey(params.getSamplerate())) {
                    bufferSize = sAAudioBufferSizeMap.get(params.getSamplerate());
                } else {
                    loadMediaCoreLibraryOnce();
                    bufferSize = nativeGetBufferSize(params);
                    sAAudioBufferSizeMap.put(params.getSamplerate(), bufferSize);
                }

            } catch (Exception | UnsatisfiedLinkError e) {
                // Load or native failures are only logged; bufferSize stays 0 and the fallback
                // applies.
                e.printStackTrace();
            }
        }

        // Covers the non-AAudio and non-MMap cases, failures, and native results ≤ 0.
        if (bufferSize <= 0) {
            bufferSize = getSystemBufferSizeByAM(context);
        }
        return bufferSize;
    }

    private static native int nativeGetBufferSize(SMAudioServerParam params);


    /**
     * Queries AudioManager only while the sample rate is still -1; a missing or non-numeric
     * property becomes 256 frames or 44100 Hz.
     */
    private static void getSystemInfo(Context context) {
        if (sSystemSampleRate == -1) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            String sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String framesPerBufferString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

            int audioSize;
            try {
                audioSize = (framesPerBufferString != null) ? Integer.parseInt(framesPerBufferString) : 256;
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                audioSize = 256;
            }

            int audioSampleRate;
            try {
                audioSampleRate = (sampleRateString != null) ? Integer.parseInt(sampleRateString) : 44100;
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                audioSampleRate = 44100;
            }
            sSystemSampleRate = audioSampleRate;
            sSystemBufferSize = audioSize;
        }
    }

    public static boolean isContentUriPath(String path) {
        return path != null && path.startsWith("content://");
    }

    public static String getAudioFormat(String audioPath) {
        String format = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Removes every occurrence of the "stmedia:" marker before the path is opened.
        audioPath = audioPath.replace("stmedia:", "");
        try {
            // Content URIs need a Context, which comes from the STAudioEngine singleton; other
            // paths are opened as file paths.
            if (isContentUriPath(audioPath)) {
                retriever.setDataSource(STAudioEngine.getInstance().getApplicationContext(), Uri.parse(audioPath));
            } else {
                retriever.setDataSource(audioPath);
            }
            // The result is the MIME type, or null if anything above threw.
            format = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Release runs in finally so the retriever is freed on both success and failure, and
            // an error from release is only logged.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return format;
    }

    public static synchronized boolean isAudioFormatSupported(String audioPath) {
        if (TextUtils.isEmpty(audioPath)) {
            return false;
        }
        String format = getAudioFormat(audioPath);
        LogUtil.e("AudioUtils", String.format("isAudioFormatSupported()---> format: %s, path: %s", format, audioPath));
        if (TextUtils.isEmpty(format)) {
            return false;
        }
        // The MIME type must exactly match one of the four listed types; only then is the library
        // loaded and the file probed natively, where 0 means supported. A load failure returns
        // false.
        for (String formatItem : SUPPORT_FORMAT_LIST) {
            if (TextUtils.equals(formatItem, format)) {
                try {
                    loadMediaCoreLibraryOnce();
                } catch (Exception | UnsatisfiedLinkError e) {
                    return false;
                }
                int errorCode = nativeIsAudioFormatSupported(audioPath);
                LogUtil.e("AudioUtils", "isAudioFormatSupported()---> " +
                    " errorCode = " + errorCode + ", audioPath = " + audioPath);
                return errorCode == 0 ? true : false;
            }
        }
        return false;
    }

    private static native boolean nativeIsMMapSupported();

    private static native boolean nativeIsMMapExclusiveSupported();

    private static native int nativeIsAudioFormatSupported(String audioPath);

    /**
     * Returns false when the API level is too low or the library fails to load.
     */
    public static boolean isMMapSupported() {
        if (Build.VERSION.SDK_INT < MIN_ANDROID_API_OF_SUPPORT_AAUDIO) {
            return false;
        }

        try {
            loadMediaCoreLibraryOnce();
        } catch (Exception | UnsatisfiedLinkError e) {
            return false;
        }

        return nativeIsMMapSupported();
    }

    /**
     * Unlike isMMapSupported, the early exits return true.
     */
    public static boolean isMMapExclusiveSupported() {
        if (Build.VERSION.SDK_INT < MIN_ANDROID_API_OF_SUPPORT_AAUDIO) {
            return true;//保持不变
        }

        try {
            loadMediaCoreLibraryOnce();
        } catch (Exception | UnsatisfiedLinkError e) {
            return true;//保持不变
        }

        return nativeIsMMapExclusiveSupported();
    }

    private static String sDeviceChipName = null;
    private static String sDeviceSocManufacturer = null;
    private static String sDeviceSocModel = null;

    /******     获取设备相关信息 { ******/

    /**
     * @return 设备厂商
     */
    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * @return 设备型号
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * @return 设备芯片名称
     */
    public static String getDeviceChipName() {
        // Computed once: if the native name is empty or the load or call fails, Build.HARDWARE is
        // cached instead.
        if (sDeviceChipName == null) {
            String chipName = "";
            try {
                loadMediaCoreLibraryOnce();
                chipName = nativeGetChipName();
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }

            sDeviceChipName = TextUtils.isEmpty(chipName) ? Build.HARDWARE : chipName;
        }

        return sDeviceChipName;
    }

    /**
     * @return 设备SOC生产商
     */
    public static String getDeviceSocManufacturer() {
        // A failure caches "" so later calls do not retry, while a null from native code stays
        // uncached and is queried again next time.
        if (sDeviceSocManufacturer == null) {
            try {
                loadMediaCoreLibraryOnce();
                sDeviceSocManufacturer = nativeGetSocManufacturer();
            } catch (Exception | UnsatisfiedLinkError e) {
                sDeviceSocManufacturer = "";
                e.printStackTrace();
            }
        }

        return sDeviceSocManufacturer;
    }

    /**
     * @return 设备SOC生产型号
     */
    public static String getDeviceSocModel() {
        // Same caching as the SOC manufacturer: "" on failure, and a new query whenever the value
        // is still null.
        if (sDeviceSocModel == null) {
            try {
                loadMediaCoreLibraryOnce();
                sDeviceSocModel = nativeGetSocModel();
            } catch (Exception | UnsatisfiedLinkError e) {
                sDeviceSocModel = "";
                e.printStackTrace();
            }
        }

        return sDeviceSocModel;
    }

    /**
     * @return 获取设备的操作系统版本
     */
    public static String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * @return 获取设备的操作系统API
     */
    public static int getDeviceSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * @return 获取设备的编译版本
     */
    public static int getDeviceBuildChangelist() {
        // Unlike the other native getters, this does not load the library first, so one of the
        // loaders must have run before it is called.
        return nativeGetBuildChangelist();
    }

    private static native String nativeGetChipName();

    private static native String nativeGetSocManufacturer();

    private static native String nativeGetSocModel();

    private static native int nativeGetBuildChangelist();

    /******    获取设备相关信息 } ******/

}
