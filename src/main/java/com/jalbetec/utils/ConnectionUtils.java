/*
 * Reports network state from ConnectivityManager and SIM details from TelephonyManager as booleans
 * or strings. getNetWorkTypeName sorts the active network into the string constants below, and
 * is4GConnected builds on it. The other methods query the services directly and fall back to
 * false, null or a constant when a service, context or network is missing.
 */
package com.jalbetec.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jalbetec.log.AMSLog;

public class ConnectionUtils {
    private static final String TAG = "ConnectionUtils";
    /**
     * Values returned by getNetWorkTypeName. NETWORK_TYPE_NA covers a missing service or an
     * unclassified network, and NETWORK_TYPE_NO_CONNECTION an absent or disconnected one.
     */
    public static final String NETWORK_TYPE_2G = "2G";
    public static final String NETWORK_TYPE_3G = "3G";
    public static final String NETWORK_TYPE_4G = "4G";
    public static final String NETWORK_TYPE_WIFI = "Wifi";
    public static final String NETWORK_TYPE_NO_CONNECTION = "NoConnection";
    public static final String NETWORK_TYPE_NA = "Unknown";

    /**
     * True only for a network in the CONNECTED state, not one that is merely connecting. The
     * active network is checked first, with the Wi-Fi network info as a fallback. Any exception,
     * including one from a null context, gives false.
     */
    public static boolean isConnectedToNetwork (Context context) {
        boolean isConnected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                // connected to the internet
                AMSLog.d(TAG, "activeNetwork.isConnectedOrConnecting(): "+activeNetwork.isConnectedOrConnecting() + "activeNetwork.getState: " + activeNetwork.getState());
                if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                    isConnected = true;
                } else {
                    isConnected = false;
                }

            }
            if (isConnected) {
                return isConnected;
            }
            // Reached when the active network is absent or not fully connected. The Wi-Fi info is
            // consulted separately and must also be in the CONNECTED state.
            NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetwork != null && wifiNetwork.isConnected() && wifiNetwork.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Unlike isConnectedToNetwork, a network that is still connecting counts here. Wi-Fi maps to
     * Wifi, and mobile subtypes map to 4G, 3G or 2G. An unmatched mobile subtype returns the
     * platform's subtype name as is, or Unknown if it is empty. Any other network type returns
     * Unknown.
     */
    public static String getNetWorkTypeName(Context context) {
        ConnectivityManager connectivity = null;
        try {
            if ( null != context ){
                connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (connectivity == null) {
            return NETWORK_TYPE_NA;
        }

        NetworkInfo ni = null;
        try {
            ni = connectivity.getActiveNetworkInfo();
        } catch (Exception ex) {
            // A failure while querying the active network is reported as no connection rather than
            // as unknown.
            return NETWORK_TYPE_NO_CONNECTION;
        }
        if (ni == null || !ni.isConnectedOrConnecting()) {
            return NETWORK_TYPE_NO_CONNECTION;
        }

        if(ni.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_TYPE_WIFI;
        } else if(ni.getType() == ConnectivityManager.TYPE_MOBILE) {
            final int _subType = ni.getSubtype();
            switch (_subType) {
                case TelephonyManager.NETWORK_TYPE_LTE:
                case 18:                                 // NETWORK_TYPE_IWLAN
                    return NETWORK_TYPE_4G;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case 16: // TelephonyManager.NETWORK_TYPE_GSM
                    return NETWORK_TYPE_2G;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case 17: // TelephonyManager.NETWORK_TYPE_TD_SCDMA
                case 15: // TelephonyManager.NETWORK_TYPE_HSPAP
                    return NETWORK_TYPE_3G;
                default:
                    if (TextUtils.isEmpty(ni.getSubtypeName())) {
                        return NETWORK_TYPE_NA;
                    }
                    return ni.getSubtypeName();
            }
        }
        return NETWORK_TYPE_NA;
    }

    /**
     * Returns the registered network operator's name as TelephonyManager reports it.
     */
    public static String getProvider(Context context) {
        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Counts a Wi-Fi network that is still connecting as connected. A null context gives false.
     */
    public static boolean isWifiConnected(Context context) {
        if ( null != context ){
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connectivity.getActiveNetworkInfo();
            if (ni != null && ni.isConnectedOrConnecting() && ni.getType() == ConnectivityManager.TYPE_WIFI ) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when getNetWorkTypeName yields 4G, which means the LTE or IWLAN subtype.
     */
    public static boolean is4GConnected(Context context) {
        if ( null != context ){
            String networktype = getNetWorkTypeName(context);
            if ( NETWORK_TYPE_4G.equals(networktype)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the SIM country ISO code, or null when the context or service is missing or the
     * query throws.
     */
    public static String getMCCCountryiso(Context context) {
        TelephonyManager telephonyManager;
        String mcc_country_iso = null;
        if ( null != context ){
            try {
                telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                if( null != telephonyManager ){
                    mcc_country_iso = telephonyManager.getSimCountryIso();
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return mcc_country_iso;
    }

    /**
     * Returns the SIM operator code, with null for a missing context or service or a thrown
     * exception.
     */
    public static String getSimOperator(Context context) {
        TelephonyManager telephonyManager;
        String sim_operator = null;

        if ( null != context ){
            try {
                telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
                if( null != telephonyManager ){
                    sim_operator = telephonyManager.getSimOperator();
                }
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return sim_operator;
    }

}
