// Stand-in for the VELVATRA SDK's AppLovin MAX adapter: constants.
package com.velvatra.adapter.max;

import java.util.Locale;

public class MaxConst {
    public static final int MEDIATION_ID = 1;

    /** The device's country, as no server tells one here. */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
