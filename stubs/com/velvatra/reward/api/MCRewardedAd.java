// Stand-in for the VELVATRA ad SDK: rewarded ad (see MCFullscreenAd); a shown ad plays through and rewards one unit, labelled with its placement.
package com.velvatra.reward.api;

import android.app.Activity;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCFullscreenAd;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCRewardImpl;

import java.util.Map;

public class MCRewardedAd extends MCFullscreenAd {
    public MCRewardedAd(Activity activity, MCLoadConfig loadConfig) {
        super(MCAdFormat.REWARDED, loadConfig);
    }

    public void showAd(Activity activity, Map<String, Object> placementData) {
        show(placementData);
    }

    @Override
    protected void onShown(MCAdInfo ad) {
        if (!(listener instanceof MCRewardedAdListener)) return;
        MCRewardedAdListener rewardedListener = (MCRewardedAdListener) listener;
        rewardedListener.onRewardedVideoStarted(ad);
        rewardedListener.onRewardedVideoCompleted(ad);
        String label = ad.getScenarioId();
        rewardedListener.onUserRewarded(ad, MCRewardImpl.create(1, label == null ? "" : label));
    }
}
