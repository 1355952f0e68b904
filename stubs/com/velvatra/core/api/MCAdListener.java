// Stand-in for the VELVATRA ad SDK: ad lifecycle callbacks.
package com.velvatra.core.api;

public interface MCAdListener {
    void onAdLoaded(MCAdInfo adInfo);

    void onAdLoadFailed(MCError error);

    void onAdClicked(MCAdInfo adInfo);

    void onAdDisplayed(MCAdInfo adInfo);

    void onAdDisplayFailed(MCAdInfo adInfo, MCError error);

    void onAdHidden(MCAdInfo adInfo);
}
