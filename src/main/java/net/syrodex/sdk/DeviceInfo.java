package net.syrodex.sdk;

import android.os.Build;

/**
 * Identifies the device in reported events and game urls.
 */
public class DeviceInfo {

    /**
     * Maker and model, e.g. "Google Pixel 8"; needs no Context, so it is known before init.
     */
    public static String getDeviceId() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
