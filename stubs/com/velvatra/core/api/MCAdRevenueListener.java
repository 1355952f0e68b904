// Stand-in for the VELVATRA ad SDK: revenue callback.
package com.velvatra.core.api;

public interface MCAdRevenueListener {
    void onAdRevenuePaid(MCAdInfo adInfo);
}
