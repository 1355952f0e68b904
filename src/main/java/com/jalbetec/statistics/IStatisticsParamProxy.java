/*
 * Supplies room, user, anchor, RTC, country and stream-type values to statistics code.
 */
package com.jalbetec.statistics;

public interface IStatisticsParamProxy {
    long getRoomId();

    String getUserId();

    String getAnchorUid();

    int getEnableRtc();

    String getRtcType();

    String getCountryCode();

    String getStreamType();
}
