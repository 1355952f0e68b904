/*
 * Maps the device manufacturer to audio adaptation choices. The manufacturer string is trimmed and
 * lowercased and must then equal a list entry exactly, so "vivo" matches but "vivo mobile" does
 * not. DeviceAudioAdapterFactory matches by substring instead. getDeviceAudioAdaptationType gives
 * SPECIAL for listed makers; isEnableSystemEarBackFeature turns SPECIAL into true, and
 * getNativeAudioIO turns it into 0.
 */
package com.lorrenia.starmaker.audio.adaptation;

import android.content.Context;
import android.os.Build;

import com.lorrenia.starmaker.audio.basic.AudioAdaptationType;

import java.util.ArrayList;

public class AudioAdapterUtil {

    private static ArrayList<String> sSupportedDeviceList = new ArrayList<>();

    static {
        sSupportedDeviceList.add("vivo");
        sSupportedDeviceList.add("huawei");
    }

    public static boolean isAdaptationDevice() {
        String manufacturer = Build.MANUFACTURER.trim().toLowerCase();
        if (sSupportedDeviceList.contains(manufacturer)) {
            return true;
        }
        return false;
    }

    public static boolean isSupportSystemEarBack(Context context) {
        // A vivo device gets a new adapter on every call. A null adapter means no device-specific
        // adapter applies, and that case is reported as no support.
        IDeviceAudioAdapter adapter = DeviceAudioAdapterFactory.createInstance(context);
        if (adapter != null) {
            return adapter.isSupportSystemEarBack();
        }
        return false;
    }

    /**
     * 获取设备混音适配类型
     *
     * @return 支持适配的设备返回 3，否则返回 -2
     */
    public static int getDeviceAudioAdaptationType() {
        String manufacturer = Build.MANUFACTURER.trim().toLowerCase();
        if (sSupportedDeviceList.contains(manufacturer)) {
            return AudioAdaptationType.SPECIAL;
        }

        return AudioAdaptationType.UNSPECIFIED;
    }

    public static int getNativeAudioIO(int deviceAudioAdaptationType) {
        // Only these types pass through. Any other value, including SPECIAL and UNSPECIFIED, maps to 0.
        if (deviceAudioAdaptationType == AudioAdaptationType.OPENSL
                || deviceAudioAdaptationType == AudioAdaptationType.AAUDIO
                || deviceAudioAdaptationType == AudioAdaptationType.JAVA
                || deviceAudioAdaptationType == AudioAdaptationType.JAVA_MS
                || deviceAudioAdaptationType == AudioAdaptationType.MIXED) {
            return deviceAudioAdaptationType;
        }

        return 0;
    }

    public static boolean isEnableSystemEarBackFeature(int deviceAudioAdaptationType) {
        if (deviceAudioAdaptationType == AudioAdaptationType.SPECIAL) {
            return true;
        }
        return false;
    }


}
