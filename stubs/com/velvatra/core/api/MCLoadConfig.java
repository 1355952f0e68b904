// Stand-in for the VELVATRA ad SDK: what an ad object loads (network placements, cache size).
package com.velvatra.core.api;

import java.util.ArrayList;
import java.util.List;

public class MCLoadConfig {
    private final int cacheCount;
    private final List<MCLoadInfo> loadInfoList;

    private MCLoadConfig(Builder builder) {
        cacheCount = builder.cacheCount;
        loadInfoList = builder.loadInfoList;
    }

    public int getCacheCount() {
        return cacheCount;
    }

    public List<MCLoadInfo> getLoadInfoList() {
        return loadInfoList;
    }

    public static class Builder {
        private int cacheCount = 1;
        private int requestCount = -1;
        private int nextAdInterval = 10000;
        private List<MCLoadInfo> loadInfoList = new ArrayList<>();

        public Builder setCacheCount(int count) {
            cacheCount = Math.max(1, count);
            return this;
        }

        public Builder setRequestCount(int count) {
            requestCount = count;
            return this;
        }

        public Builder setNextAdInterval(int interval) {
            nextAdInterval = interval;
            return this;
        }

        public Builder setLoadInfoList(List<MCLoadInfo> list) {
            loadInfoList = list;
            return this;
        }

        public MCLoadConfig build() {
            return new MCLoadConfig(this);
        }
    }
}
