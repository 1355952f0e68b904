// Stand-in for the VELVATRA SDK's TopOn adapter: a TopOn placement to load.
package com.velvatra.adapter.topon;

import com.velvatra.core.api.MCLoadInfo;

public class TopOnLoadInfo extends MCLoadInfo {
    public TopOnLoadInfo(String placementId) {
        super(TopOnMediationInfo.MEDIATION_ID, "TopOn", placementId);
    }
}
