/*
 * Package-visible load settings for an ad group, with toString for logging. cacheCount defaults to
 * 1, requestCount to -1, and loadNextAdInterval to 10 * 1000 = 10000. loadInfoList stays null
 * until code in this package assigns it.
 */
package com.velvatra.flutterbridge;

import com.velvatra.core.api.MCLoadInfo;

import java.util.List;

public class GroupSetting {
    int cacheCount = 1;
    int requestCount = -1;
    int loadNextAdInterval = 10 * 1000;
    List<MCLoadInfo> loadInfoList;

    @Override
    public String toString() {
        return "GroupSetting{" +
                "cacheCount=" + cacheCount +
                ", requestCount=" + requestCount +
                ", loadNextAdInterval=" + loadNextAdInterval +
                ", loadInfoList=" + loadInfoList +
                '}';
    }
}
