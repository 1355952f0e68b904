/*
 * Holds network-type constants in two forms, integer codes from 0 for other to 4 for 4G, and
 * string labels, with no logic of its own.
 */
package com.jalbetec.utils;

public class NetworkType {
    public static final int NET_OTHER_INT = 0;
    public static final int NET_WIFI_INT = 1;
    public static final int NET_2G_INT = 2;
    public static final int NET_3G_INT = 3;
    public static final int NET_4G_INT = 4;
    /**
     * The string labels are separate values, not derived from the integer codes.
     */
    public static final String NET_2G = "2G";
    public static final String NET_3G = "3G";
    public static final String NET_4G = "4G";
    public static final String WIFI = "wifi";
    public static final String NET_2G_CMNET = "cmnet";
    public static final String NET_2G_CMWAP = "cmwap";
    public static final String UNKNOWN = "unknown";
}
