/*
 * Answers device, app and audio-route questions for the SDK. Screen, memory, package,
 * audio-manager and permission lookups take their Context from StreamContext's singleton through
 * getContext, so they depend on that context being there; getSDKLogInfo takes its context as an
 * argument instead. Headphone detection looks for wired or USB output devices first and the
 * Bluetooth headset profile second, and getHeadphonesType turns that into the HEADPHONES_ codes.
 * Lookups that can fail fall back to values such as 0, an empty string, false or a disconnected
 * state.
 */
package com.jalbetec.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.jalbetec.log.AMSLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Device, app and audio-route facts for the SDK, read from the application that StreamContext
 * holds.
 */
public class SystemUtils {
    private static final String TAG = "SystemUtils";

    public static final int HEADPHONES_NONE = 0;
    public static final int HEADPHONES_WIRED = 1;
    public static final int HEADPHONES_BLUETOOTH = 2;

    /**
     * Where the SDK writes its log files, and the free space there.
     */
    public static class SDKLogInfo {
        public String appLogDirPath = "";
        public long freeSpaceByte = 0;
    }

    /**
     * The screen, memory, package, audio and permission helpers below all reach the system through
     * this context.
     */
    public static Context getContext() {
        return StreamContext.getInstance().getContext();
    }

    /**
     * The folder is "sdk" under the app's external files folder, or under its files folder when
     * there is no external storage; a null context gives an empty path.
     */
    public static SDKLogInfo getSDKLogInfo(Context context) {
        SDKLogInfo info = new SDKLogInfo();
        if (context == null) {
            return info;
        }
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "sdk");
        // When the folder is absent and cannot be created, the result keeps its empty path and 0
        // free bytes.
        if (!dir.exists() && !dir.mkdirs()) {
            return info;
        }
        info.appLogDirPath = dir.getAbsolutePath();
        // getUsableSpace gives the bytes this process can write on the folder's volume, and 0 if
        // that cannot be determined.
        info.freeSpaceByte = dir.getUsableSpace();
        return info;
    }

    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c". UTF-8 is a charset
            // every Java platform must support, so the branch returning the value unencoded is not
            // expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private static DisplayMetrics metrics() {
        return getContext().getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    /**
     * "widthxheight" in pixels.
     */
    public static String getScreenSize() {
        DisplayMetrics dm = metrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static long getTotalMemInMB() {
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Integer division truncates to whole megabytes, e.g. 3,900,000,000 bytes gives 3719 MB; 0
        // also stands for an absent service.
        return mi.totalMem / (1024 * 1024);
    }

    /**
     * Highest maximum frequency over the cores, in kHz; 0 when the kernel does not tell.
     */
    public static long getMaxCPU() {
        long max = 0;
        // The loop bound comes from availableProcessors and is re-read on each pass. A core whose
        // frequency file is missing, unreadable or not a number is skipped, and values stay in kHz
        // as the kernel writes them.
        for (int i = 0; i < getNumCores(); i++) {
            File f = new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
                String line = reader.readLine();
                if (line != null) {
                    max = Math.max(max, Long.parseLong(line.trim()));
                }
            } catch (Exception ignored) {
            }
        }
        return max;
    }

    public static int getNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static boolean isX86CPU() {
        // Checks every supported ABI, not just the first, so a device listing x86 or x86_64
        // anywhere counts.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi != null && abi.startsWith("x86")) {
                return true;
            }
        }
        return false;
    }

    private static PackageInfo packageInfo() {
        try {
            Context context = getContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            // Any failure, such as an unknown package, gives null, which getVersionName and
            // getVersionCode turn into "" and 0.
            return null;
        }
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static long getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.getLongVersionCode();
    }

    private static AudioManager audioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static boolean isWiredHeadsetOn() {
        AudioManager am = audioManager();
        if (am == null) {
            return false;
        }
        // Wired headsets, wired headphones and USB headsets all count as wired; Bluetooth outputs
        // are left to the headset-profile check.
        for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * The headset profile's connection state: 0 disconnected, 1 connecting, 2 connected,
     * 3 disconnecting; 0 without Bluetooth or its permission.
     */
    @SuppressWarnings("MissingPermission")
    public static int getBluetoothHeadphonesState() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                return BluetoothProfile.STATE_DISCONNECTED;
            }
            // Only the HEADSET profile is asked, so a device connected just for A2DP media
            // playback reads as disconnected here.
            return adapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        } catch (Exception e) {
            return BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    public static boolean isBluetoothHeadphonesConnected() {
        return getBluetoothHeadphonesState() == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * 0 none, 1 wired, 2 Bluetooth; a wired headset wins when both are there.
     */
    public static int getHeadphonesType() {
        if (isWiredHeadsetOn()) {
            return HEADPHONES_WIRED;
        }
        if (isBluetoothHeadphonesConnected()) {
            return HEADPHONES_BLUETOOTH;
        }
        return HEADPHONES_NONE;
    }

    public static boolean checkAudioPermission() {
        return getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts or stops Bluetooth SCO; returns whether SCO is on afterwards.
     */
    public static boolean enableBluetoothSco(boolean enable) {
        AudioManager am = audioManager();
        if (am == null) {
            return false;
        }
        if (enable) {
            // The start and stop requests complete asynchronously. The result read right after
            // reflects AudioManager's SCO setting at that moment, which may come before the link
            // actually comes up or goes down.
            am.startBluetoothSco();
        } else {
            am.stopBluetoothSco();
        }
        am.setBluetoothScoOn(enable);
        return am.isBluetoothScoOn();
    }

    @SuppressWarnings("MissingPermission")
    public static void logBluetoothName() {
        try {
            AudioManager am = audioManager();
            // Only A2DP and SCO outputs are logged, each with its product name and numeric type.
            // Any exception, a null AudioManager included, is logged as one line and otherwise
            // ignored.
            for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    AMSLog.i(TAG, "bluetooth device:" + device.getProductName() + " type:" + type);
                }
            }
        } catch (Exception e) {
            AMSLog.i(TAG, "logBluetoothName error:" + e.getMessage());
        }
    }
}
