// Stand-in for the VELVATRA ad SDK: rewarded ad callbacks.
package com.velvatra.reward.api;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCReward;

public interface MCRewardedAdListener extends MCAdListener {
    void onRewardedVideoStarted(MCAdInfo adInfo);

    void onRewardedVideoCompleted(MCAdInfo adInfo);

    void onUserRewarded(MCAdInfo adInfo, MCReward reward);
}
