// Stand-in for the VELVATRA ad SDK: one mediation network to initialize.
package com.velvatra.core.api;

public class MCMediationInfo {
    private final int mediationId;
    private final String networkName;

    protected MCMediationInfo(int mediationId, String networkName) {
        this.mediationId = mediationId;
        this.networkName = networkName;
    }

    public int getMediationId() {
        return mediationId;
    }

    /** Whether the network's keys are all given. */
    public boolean isValid() {
        return true;
    }

    public String getNetworkName() {
        return networkName;
    }

    @Override
    public String toString() {
        return networkName + "(" + mediationId + ")";
    }
}
