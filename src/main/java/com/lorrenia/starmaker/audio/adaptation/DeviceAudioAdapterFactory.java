/*
 * Picks a device-specific audio adapter by manufacturer. A name containing "vivo" gets a new
 * VivoAudioAdapter, and one containing "huawei" gets HuaWeiAudioAdapter.getInstance, but only on
 * Android Q (API 29) or later. Every other case returns null, so callers must check for null.
 */
package com.lorrenia.starmaker.audio.adaptation;

import android.content.Context;
import android.os.Build;

import com.lorrenia.starmaker.audio.adaptation.huawei.HuaWeiAudioAdapter;
import com.lorrenia.starmaker.audio.adaptation.vivo.VivoAudioAdapter;

public class DeviceAudioAdapterFactory {

    public static IDeviceAudioAdapter createInstance(Context context) {
        String deviceName = android.os.Build.MANUFACTURER.trim().toLowerCase();
        int sdkVersion = Build.VERSION.SDK_INT;
        if (deviceName.contains("vivo")) {
            return new VivoAudioAdapter(context);
        } else if (deviceName.contains("huawei") && sdkVersion >= Build.VERSION_CODES.Q) {
            return HuaWeiAudioAdapter.getInstance(context);
        }

        return null;
    }

}
