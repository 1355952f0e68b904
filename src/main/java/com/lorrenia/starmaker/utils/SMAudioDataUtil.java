package com.lorrenia.starmaker.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorrenia.starmaker.audio.STAudioEngine;

/**
 * Small persistent key/value store of the audio engine (measured loudness, ear-back times), kept
 * in the shared preferences of the context given to {@link STAudioEngine#init}. Before that init
 * reads give their default and writes are dropped.
 */
public class SMAudioDataUtil {
    private static final String PREFS_NAME = "sm_audio_data";
    private static final SMAudioDataUtil INSTANCE = new SMAudioDataUtil();

    public static SMAudioDataUtil getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        Context context = STAudioEngine.getInstance().getApplicationContext();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defValue : prefs.getString(key, defValue);
    }

    public void saveString(String key, String value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    public long getLong(String key, long defValue) {
        SharedPreferences prefs = prefs();
        return prefs == null ? defValue : prefs.getLong(key, defValue);
    }

    public void saveLong(String key, long value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }
}
