/*
 * Reads and writes string values in one private SharedPreferences file named SyroDexSDK.
 */
package net.syrodex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    private static final String prefsName = "SyroDexSDK";

    public static String getPref(Context context, String key, String defValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getString(key, defValue);
    }

    public static void putPref(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following getPref sees the new value.
        prefs.edit().putString(key, value).apply();
    }
}
