// Stand-in for the VELVATRA ad SDK: a loaded ad, described from the placement it was loaded for.
package com.velvatra.core.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class MCAdInfo {
    private static final AtomicInteger serial = new AtomicInteger();

    private final MCAdFormat format;
    private final MCLoadInfo loadInfo;
    private final String creativeId;
    private final MCNativeAd nativeAd;
    private String scenarioId;

    public MCAdInfo(MCAdFormat format, MCLoadInfo loadInfo, String scenarioId, MCNativeAd nativeAd) {
        this.format = format;
        this.loadInfo = loadInfo;
        this.scenarioId = scenarioId;
        this.nativeAd = nativeAd;
        this.creativeId = loadInfo == null ? "" : loadInfo.getPlacementId() + "-" + serial.incrementAndGet();
    }

    public void setScenarioId(String scenarioId) {
        this.scenarioId = scenarioId;
    }

    public MCAdFormat getFormat() {
        return format;
    }

    public int getMediationId() {
        return loadInfo == null ? 0 : loadInfo.getMediationId();
    }

    public String getMediationPlacementId() {
        return loadInfo == null ? null : loadInfo.getPlacementId();
    }

    public String getNetworkFirmName() {
        return loadInfo == null ? null : loadInfo.getNetworkName();
    }

    public String getNetworkPlacementId() {
        return loadInfo == null ? null : loadInfo.getPlacementId();
    }

    public String getScenarioId() {
        return scenarioId;
    }

    /** No ad is sold here: revenue is zero. */
    public double getRevenue() {
        return 0.0;
    }

    public String getRevenuePrecision() {
        return "exact";
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getCurrency() {
        return "USD";
    }

    public String getOriginJsonString() {
        if (loadInfo == null) return "";
        try {
            return new JSONObject()
                    .put("networkName", loadInfo.getNetworkName())
                    .put("placementId", loadInfo.getPlacementId())
                    .put("format", format.getLabel())
                    .put("creativeId", creativeId)
                    .put("dspName", loadInfo.getNetworkName())
                    .toString();
        } catch (JSONException e) {
            return "";
        }
    }

    public MCNativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public String toString() {
        return "MCAdInfo{" + format + ", " + loadInfo + ", scenario=" + scenarioId + "}";
    }
}
