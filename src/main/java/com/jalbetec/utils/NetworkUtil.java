/*
 * Maps the active connection to a NetworkType label. No connection, or one not connected, gives
 * UNKNOWN; Wi-Fi gives WIFI; any other non-mobile transport gives UNKNOWN; mobile links are graded
 * by radio subtype. Any exception thrown along the way also gives UNKNOWN.
 */
package com.jalbetec.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Names the active network with the NetworkType labels.
 */
public class NetworkUtil {

    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NetworkType.UNKNOWN;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            }
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.UNKNOWN;
            }
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    String extra = info.getExtraInfo();
                    // Extra info is lower-cased before matching, and the CMWAP label is tested
                    // before CMNET, so text containing both gives CMWAP; no extra info, or no
                    // match, gives plain 2G.
                    if (extra != null && extra.toLowerCase().contains(NetworkType.NET_2G_CMWAP)) {
                        return NetworkType.NET_2G_CMWAP;
                    }
                    if (extra != null && extra.toLowerCase().contains(NetworkType.NET_2G_CMNET)) {
                        return NetworkType.NET_2G_CMNET;
                    }
                    return NetworkType.NET_2G;
                // NR is reported as 4G too.
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_NR:
                    return NetworkType.NET_4G;
                // Every mobile subtype not listed above, including unknown ones, counts as 3G.
                default:
                    return NetworkType.NET_3G;
            }
        } catch (Exception e) {
            return NetworkType.UNKNOWN;
        }
    }
}
