// Stand-in for the VELVATRA ad SDK: init settings.
package com.velvatra.core.api;

import java.util.ArrayList;
import java.util.List;

public class MCMediationConfig {
    private final int initTimeout;
    private final List<MCMediationInfo> mediationInfoList;

    private MCMediationConfig(Builder builder) {
        initTimeout = builder.initTimeout;
        mediationInfoList = new ArrayList<>(builder.mediationInfoList);
    }

    public int getInitTimeout() {
        return initTimeout;
    }

    public List<MCMediationInfo> getMediationInfoList() {
        return mediationInfoList;
    }

    public static class Builder {
        private int initTimeout = 5000;
        private final List<MCMediationInfo> mediationInfoList = new ArrayList<>();

        public Builder initTimeout(int timeout) {
            initTimeout = timeout;
            return this;
        }

        public Builder addMediationInfo(MCMediationInfo info) {
            mediationInfoList.add(info);
            return this;
        }

        public MCMediationConfig build() {
            return new MCMediationConfig(this);
        }
    }
}
