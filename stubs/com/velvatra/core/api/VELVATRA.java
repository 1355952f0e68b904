// Stand-in for the VELVATRA ad SDK entry point: init answers on the main looper, settings are kept in memory.
package com.velvatra.core.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VELVATRA {
    private static final String TAG = "VELVATRA";
    private static boolean muted;

    /**
     * Each network named in the config is started; one without a key fails, with its name as the
     * reason. The answer is posted on the main looper.
     */
    public static void init(Context context, MCMediationConfig config, final MCInitListener listener) {
        final List<Integer> success = new ArrayList<>();
        final Map<Integer, String> failure = new HashMap<>();
        for (MCMediationInfo info : config.getMediationInfoList()) {
            if (info.isValid()) {
                success.add(info.getMediationId());
            } else {
                failure.put(info.getMediationId(), info.getNetworkName() + ": missing key");
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onMediationInitFinished(success, failure);
            }
        });
    }

    public static void showMediationDebugger(int mediationId) {
        Log.i(TAG, "mediation debugger for " + mediationId);
    }

    public static void setHasUserConsent(boolean hasUserConsent) {
        Log.i(TAG, "hasUserConsent=" + hasUserConsent);
    }

    public static void setIsAgeRestrictedUser(boolean ageRestricted) {
        Log.i(TAG, "ageRestricted=" + ageRestricted);
    }

    public static void setDoNotSell(boolean doNotSell) {
        Log.i(TAG, "doNotSell=" + doNotSell);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "userId=" + userId);
    }

    public static void setCustomRule(Map<String, Object> rule) {
        Log.i(TAG, "customRule=" + rule);
    }

    public static void setMuted(boolean value) {
        muted = value;
    }

    public static boolean isMuted() {
        return muted;
    }

    public static void setLogDebug(boolean enabled) {
        Log.i(TAG, "logDebug=" + enabled);
    }
}
