// Stand-in for the VELVATRA SDK's AppLovin MAX adapter: MAX init settings.
package com.velvatra.adapter.max;

import android.text.TextUtils;

import com.velvatra.core.api.MCMediationInfo;

public class MaxMediationInfo extends MCMediationInfo {
    private final String sdkKey;

    public MaxMediationInfo(String sdkKey) {
        super(MaxConst.MEDIATION_ID, "MAX");
        this.sdkKey = sdkKey;
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(sdkKey);
    }
}
