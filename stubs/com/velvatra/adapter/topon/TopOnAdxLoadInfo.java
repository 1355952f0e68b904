// Stand-in for the VELVATRA SDK's TopOn adapter: a TopOn ADX placement to load.
package com.velvatra.adapter.topon;

import com.velvatra.core.api.MCLoadInfo;

public class TopOnAdxLoadInfo extends MCLoadInfo {
    public TopOnAdxLoadInfo(String placementId) {
        super(TopOnMediationInfo.MEDIATION_ID, "TopOn ADX", placementId);
    }
}
