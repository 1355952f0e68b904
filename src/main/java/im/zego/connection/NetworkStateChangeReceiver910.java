/*
 * Watches Android connectivity broadcasts and reports the active network's type code, VPN flag and
 * description to native code through onNetTypeChanged, tagged with the handle stored by setThis.
 * init registers the receiver and sends one report at once. Each later broadcast or
 * checkCurrentNetType call runs the same CheckNotify path, until uninit unregisters and clears the
 * context, after which CheckNotify sends nothing. The Wi-Fi and cell getters poll signal strength
 * on demand, and the cell getters refresh two cached fields that keep their last values when a
 * refresh cannot run.
 */
package im.zego.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

public class NetworkStateChangeReceiver910 extends BroadcastReceiver {

    /**
     * Non-null only between a successful init and uninit, so it also serves as the registered flag
     * that uninit and CheckNotify test.
     */
    private Context mContext = null;
    private Intent mIntent = new Intent();

    /**
     * Opaque value handed back unchanged as the first argument of every onNetTypeChanged call; it
     * is 0 until setThis runs.
     */
    private long mThis = 0;
    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;

    private int mCellSignalDbm = 0; // get cell signal info cache
    private int mCellSignalLevel = 0;

    /**
     * netType is getNetTypeDetail's code, or 0 with no active network; isVpn is 1 or 0; statusInfo
     * is the NetworkInfo text or empty.
     */
    static native void onNetTypeChanged(long thiz, int netType, int isVpn, String statusInfo);

    public void setThis(long hookThis) {
        mThis = hookThis;
    }

    /**
     * Returns -1 for a null context without registering anything. Call setThis first, because the
     * report sent at the end of init already carries mThis.
     */
    public synchronized int init(Context context) {
        mContext = context;

        if (null == mContext) {
            return -1;
        }

        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(this, intentFilter);

        // Sends the current state right away, so native code does not wait for the first
        // broadcast.
        CheckNotify();
        return 0;
    }

    /**
     * Returns -1 when init never succeeded or uninit already ran, so unregisterReceiver is not
     * called for a receiver that is not registered.
     */
    public synchronized int uninit() {
        if (mContext == null) {
            return -1;
        }

        mContext.unregisterReceiver(this);
        mContext = null;

        return 0;
    }

    public void checkCurrentNetType() {
        CheckNotify();
    }

    public synchronized void CheckNotify() {
        // CheckNotify runs inside init, in onReceive and in direct calls; this null check makes it
        // a no-op after uninit.
        Context context = mContext;

        if (context == null) {
            return;
        }

        NetworkInfo info = null;
        int isVpn = 0;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            info = manager.getActiveNetworkInfo();

            // The VPN flag comes from the active Network's capabilities, not from NetworkInfo. A
            // missing network or missing capabilities leaves isVpn at 0.
            Network currentNetwork = manager.getActiveNetwork();
            if (currentNetwork != null) {
                NetworkCapabilities caps = manager.getNetworkCapabilities(currentNetwork);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    isVpn = 1;
                }
            }
        }

        String info_str = "";
        int type = 0;
        // With no active network, the report is type 0 with an empty string.
        if (info != null) {
            info_str = info.toString();
            type = getNetTypeDetail(info);
        }
        onNetTypeChanged(mThis, type, isVpn, info_str);
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        CheckNotify();
    }

    /**
     * Maps Ethernet to 1 and Wi-Fi to 2. Mobile subtypes fall into groups 3, 4, 5 or 6, and
     * anything unlisted returns 32. For example, mobile subtype 13 gives 5 and subtype 0 gives 32.
     */
    private int getNetTypeDetail(NetworkInfo activeNetworkInfo) {
        switch (activeNetworkInfo.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return 1;
            case ConnectivityManager.TYPE_WIFI:
                return 2;
            case ConnectivityManager.TYPE_MOBILE:
                switch (activeNetworkInfo.getSubtype()) {
                    case 7:
                    case 4:
                    case 2:
                    case 1:
                    case 11:
                    case 16:
                        return 3;
                    case 6:
                    case 5:
                    case 12:
                    case 14:
                    case 15:
                    case 17:
                    case 8:
                    case 9:
                    case 10:
                    case 3:
                        return 4;
                    case 18:
                    case 13:
                        return 5;
                    case 20:
                        return 6;
                    default:
                        return 32;
                }
            default:
                return 32;
        }
    }

    /**
     * Uses mContext without a null check, so call it only between init and uninit. Returns 0 when
     * Wi-Fi is off, the manager is missing or there is no connection info.
     */
    public int getWifiSignalDbm() {
        WifiInfo wifiInfo;
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        if (wm != null && wm.isWifiEnabled()) {
            wifiInfo = wm.getConnectionInfo();
        } else {
            return 0;
        }

        return (wifiInfo != null) ? wifiInfo.getRssi() : 0;
    }

    public int getWifiSignalLevel() {
        int level = 0;
        WifiInfo wifiInfo;
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        if (wm != null && wm.isWifiEnabled()) {
            wifiInfo = wm.getConnectionInfo();
        } else {
            return 0;
        }

        if (wifiInfo != null) {
            // With 5 levels the result is 0 to 4; a null wifiInfo leaves the level at 0.
            level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
        }

        return level;
    }

    // Return cached cell signal information
    public int getCellSignalDbm() {
        // Each read refreshes the cache first; where that cannot run, the last values (0 at first)
        // are returned.
        getCachedCellSignalInfo();
        return mCellSignalDbm;
    }

    public int getCellSignalLevel() {
        // The refresh runs first, so this returns the new level, or the previous cached value if
        // the refresh was skipped or failed.
        getCachedCellSignalInfo();
        return mCellSignalLevel;
    }

    private void getCachedCellSignalInfo() {
        // Runs only on API 28 and above with a telephony service; otherwise the cache stays as it
        // was. Any exception is printed and the old values are kept.
        if (Build.VERSION.SDK_INT >= 28 && mTelephonyManager != null) {
            try {
                SignalStrength ss = mTelephonyManager.getSignalStrength();
                if (ss != null) {
                    int[] cellInfo = getCellSignalDetail(ss);
                    mCellSignalDbm = cellInfo[0];
                    mCellSignalLevel = cellInfo[1];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns {dbm, level}, or {0, 0} when nothing is readable. If an exception is thrown part
     * way, the values already assigned are returned.
     */
    private int[] getCellSignalDetail(SignalStrength signalStrength) {
        if (signalStrength == null) {
            return new int[] { 0, 0 };
        }
        int dbm = 0;
        int level = 0;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Adapt to Android 29 API
                List<CellSignalStrength> cellStrengthList = signalStrength.getCellSignalStrengths();
                // Only the first entry of the list is used; an empty list leaves both values at 0.
                if (cellStrengthList.size() > 0) {
                    CellSignalStrength cellStrength = cellStrengthList.get(0);
                    dbm = cellStrength.getDbm();
                    level = cellStrength.getLevel();
                }
            } else {
                // The caller allows only API 28 and above, so in practice only API 28 reaches this
                // branch.
                if (signalStrength.isGsm()) {
                    int asu = signalStrength.getGsmSignalStrength();
                    // Signal strength 0: -113 or less
                    // Signal strength 1: -111
                    // Signal strength 2..30: -109... -53
                    // Signal strength 31: -51 or greater
                    // Signal strength 99: Not known or not detectable
                    if (asu < 0 || asu > 31) {
                        dbm = 0;
                        level = 0;
                    } else {
                        // ASU for dbm conversion dbm = 2 * asu - 113
                        dbm = asu * 2 - 113;
                        // Example: asu 20 gives 20*2-113 = -73 dBm and GSM level 4, since 20 >=
                        // 12.
                        level = calculateGsmSignalLevel(asu);
                    }
                } else {
                    // CDMA reports dBm directly, so the level comes from dBm thresholds instead of
                    // ASU.
                    dbm = signalStrength.getCdmaDbm();
                    level = calculateCdmaSignalLevel(dbm);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new int[] { dbm, level };
    }

    /**
     * Thresholds are 8 dB apart. For example, -100 fails the -89 and -97 tests and passes -105,
     * giving 2. Anything below -113 gives 0.
     */
    private int calculateCdmaSignalLevel(int rssi) {
        if (rssi >= -89) {
            return 4;
        } else if (rssi >= -97) {
            return 3;
        } else if (rssi >= -105) {
            return 2;
        } else if (rssi >= -113) {
            return 1;
        }
        return 0;
    }

    /**
     * The argument is an ASU value, as passed by the GSM branch. For example, 6 gives 2, while 2
     * or less, or 99, gives 0.
     */
    private int calculateGsmSignalLevel(int rssi) {
        if (rssi <= 2 || rssi == 99) {
            return 0;
        } else if (rssi >= 12) {
            return 4;
        } else if (rssi >= 8) {
            return 3;
        } else if (rssi >= 5) {
            return 2;
        } else {
            return 1;
        }
    }

    private void unregisterPhoneStateListener() {
    }

    private void registerPhoneStateListener() {
    }

}
