// Stand-in for the VELVATRA SDK's TopOn adapter: TopOn init settings.
package com.velvatra.adapter.topon;

import android.text.TextUtils;

import com.velvatra.core.api.MCMediationInfo;

public class TopOnMediationInfo extends MCMediationInfo {
    static final int MEDIATION_ID = 2;
    private final String appId;
    private final String appKey;

    public TopOnMediationInfo(String appId, String appKey) {
        super(MEDIATION_ID, "TopOn");
        this.appId = appId;
        this.appKey = appKey;
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey);
    }
}
