// Stand-in for the VELVATRA ad SDK: one network placement to load from, with its extras.
package com.velvatra.core.api;

import java.util.HashMap;
import java.util.Map;

public class MCLoadInfo {
    private final int mediationId;
    private final String networkName;
    private final String placementId;
    private final Map<String, String> extraParameter = new HashMap<>();
    private final Map<String, Object> loadExtraParameter = new HashMap<>();

    protected MCLoadInfo(int mediationId, String networkName, String placementId) {
        this.mediationId = mediationId;
        this.networkName = networkName;
        this.placementId = placementId;
    }

    public int getMediationId() {
        return mediationId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setExtraParameter(Map<String, String> params) {
        extraParameter.putAll(params);
    }

    public void setLoadExtraParameter(Map<String, Object> params) {
        loadExtraParameter.putAll(params);
    }

    @Override
    public String toString() {
        return networkName + ":" + placementId;
    }
}
