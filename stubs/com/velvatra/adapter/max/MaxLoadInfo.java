// Stand-in for the VELVATRA SDK's AppLovin MAX adapter: a MAX ad unit to load.
package com.velvatra.adapter.max;

import com.velvatra.core.api.MCLoadInfo;

public class MaxLoadInfo extends MCLoadInfo {
    public MaxLoadInfo(String adUnitId) {
        super(MaxConst.MEDIATION_ID, "MAX", adUnitId);
    }
}
