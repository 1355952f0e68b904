// Stand-in for the VELVATRA ad SDK: interstitial ad (see MCFullscreenAd).
package com.velvatra.interstitial.api;

import android.app.Activity;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCFullscreenAd;
import com.velvatra.core.api.MCLoadConfig;

import java.util.Map;

public class MCInterstitialAd extends MCFullscreenAd {
    public MCInterstitialAd(Activity activity, MCLoadConfig loadConfig) {
        super(MCAdFormat.INTERSTITIAL, loadConfig);
    }

    public void showAd(Activity activity, Map<String, Object> placementData) {
        show(placementData);
    }
}
