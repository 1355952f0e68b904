// Stand-in for the VELVATRA ad SDK: native ad callbacks.
package com.velvatra.nativead.api;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCNativeAdView;

public interface MCNativeAdListener {
    void onAdLoaded(MCNativeAdView view, MCAdInfo adInfo);

    void onAdLoadFailed(MCError error);

    void onAdClicked(MCAdInfo adInfo);

    void onAdDisplayed(MCAdInfo adInfo);
}
