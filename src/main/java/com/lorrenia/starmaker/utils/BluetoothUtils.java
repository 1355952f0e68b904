package com.lorrenia.starmaker.utils;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.lorrenia.starmaker.audio.STAudioEngine;

/**
 * Routes the engine's audio through a Bluetooth headset: mode 1 plays only (A2DP), mode 2 plays
 * and records (SCO). Uses the context given to {@link STAudioEngine#init}.
 */
public class BluetoothUtils {
    public static final int MODE_PLAY = 1;
    public static final int MODE_PLAY_RECORD = 2;

    public static final int SUCCESS = 0;
    public static final int ERROR_NO_CONTEXT = -1;
    public static final int ERROR_NOT_CONNECTED = -2;
    public static final int ERROR_INVALID_MODE = -3;

    private static AudioManager audioManager() {
        Context context = STAudioEngine.getInstance().getApplicationContext();
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * True when a Bluetooth headset is an output device (SCO or A2DP).
     */
    public static boolean isBluetoothConnecting() {
        AudioManager audioManager = audioManager();
        if (audioManager == null) {
            return false;
        }
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as {@link #openBluetooth(int, int, boolean)} with the audio mode of the route: in
     * communication for mode 2, normal for mode 1.
     */
    public static int openBluetooth(int mode, boolean needConnected) {
        return openBluetooth(mode, mode == MODE_PLAY_RECORD ? AudioManager.MODE_IN_COMMUNICATION
                : AudioManager.MODE_NORMAL, needConnected);
    }

    /**
     * Opens the route of the given mode and sets the audio manager's mode to audioMode.
     *
     * @param needConnected when true, fails with {@link #ERROR_NOT_CONNECTED} unless a Bluetooth
     *                      headset is connected
     * @return {@link #SUCCESS} or a negative error
     */
    public static int openBluetooth(int mode, int audioMode, boolean needConnected) {
        if (mode != MODE_PLAY && mode != MODE_PLAY_RECORD) {
            return ERROR_INVALID_MODE;
        }
        AudioManager audioManager = audioManager();
        if (audioManager == null) {
            return ERROR_NO_CONTEXT;
        }
        if (needConnected && !isBluetoothConnecting()) {
            return ERROR_NOT_CONNECTED;
        }
        audioManager.setMode(audioMode);
        if (mode == MODE_PLAY_RECORD) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        return SUCCESS;
    }

    /**
     * Ends a Bluetooth route opened here: SCO off and the normal audio mode.
     */
    public static void closeBluetooth() {
        AudioManager audioManager = audioManager();
        if (audioManager == null) {
            return;
        }
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
