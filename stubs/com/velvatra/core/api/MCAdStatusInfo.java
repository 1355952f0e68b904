// Stand-in for the VELVATRA ad SDK: an ad object's load state and cached ads.
package com.velvatra.core.api;

import java.util.List;

public class MCAdStatusInfo {
    private final boolean loading;
    private final List<MCAdInfo> adInfoList;

    public MCAdStatusInfo(boolean loading, List<MCAdInfo> adInfoList) {
        this.loading = loading;
        this.adInfoList = adInfoList;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isReady() {
        return !adInfoList.isEmpty();
    }

    public List<MCAdInfo> getAdInfoList() {
        return adInfoList;
    }
}
