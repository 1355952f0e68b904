// Stand-in for the VELVATRA ad SDK: what its interstitial, rewarded and app-open ads share (a load answers loaded, a show answers displayed and hidden, on the main looper).
package com.velvatra.core.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MCFullscreenAd {
    public static final int ERROR_NO_FILL = 204;
    public static final int ERROR_NOT_READY = -24;

    protected final Handler handler = new Handler(Looper.getMainLooper());
    private final MCAdFormat format;
    private final MCLoadConfig loadConfig;
    private final List<MCAdInfo> readyAds = new ArrayList<>();
    private boolean loading;
    protected MCAdListener listener;
    private MCAdRevenueListener revenueListener;
    private MCAdExListener adExListener;

    protected MCFullscreenAd(MCAdFormat format, MCLoadConfig loadConfig) {
        this.format = format;
        this.loadConfig = loadConfig;
    }

    public MCLoadConfig getLoadConfig() {
        return loadConfig;
    }

    public void setListener(MCAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MCAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setAdExListener(MCAdExListener listener) {
        adExListener = listener;
    }

    /**
     * Loads one ad from the first placement of the config into the cache (up to the cache count).
     * A config without placements fails with no fill.
     */
    public void loadAd() {
        if (loading) return;
        loading = true;
        handler.post(() -> {
            loading = false;
            List<MCLoadInfo> loadInfoList = loadConfig.getLoadInfoList();
            if (loadInfoList == null || loadInfoList.isEmpty()) {
                if (listener != null) {
                    listener.onAdLoadFailed(new MCError(ERROR_NO_FILL, "No placement configured for this " + format.getLabel() + " ad"));
                }
            } else {
                MCAdInfo ad = new MCAdInfo(format, loadInfoList.get(0), null, null);
                if (readyAds.size() < loadConfig.getCacheCount()) readyAds.add(ad);
                if (listener != null) listener.onAdLoaded(ad);
            }
            if (adExListener != null) adExListener.onAdLoadFinished();
        });
    }

    public boolean isReady() {
        return !readyAds.isEmpty();
    }

    public MCAdStatusInfo checkStatusInfo() {
        return new MCAdStatusInfo(loading, new ArrayList<>(readyAds));
    }

    /**
     * Shows the oldest cached ad under the placement given in extra_placement_scenario_id; without
     * a cached ad the display fails.
     */
    protected void show(Map<String, Object> placementData) {
        final String scenarioId = placementData == null ? null : (String) placementData.get("extra_placement_scenario_id");
        handler.post(() -> {
            if (listener == null) return;
            if (readyAds.isEmpty()) {
                List<MCLoadInfo> loadInfoList = loadConfig.getLoadInfoList();
                MCLoadInfo loadInfo = loadInfoList == null || loadInfoList.isEmpty() ? null : loadInfoList.get(0);
                listener.onAdDisplayFailed(new MCAdInfo(format, loadInfo, scenarioId, null),
                        new MCError(ERROR_NOT_READY, "No " + format.getLabel() + " ad is ready to show"));
                return;
            }
            MCAdInfo ad = readyAds.remove(0);
            ad.setScenarioId(scenarioId);
            onDisplay(ad);
            listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            onShown(ad);
            listener.onAdHidden(ad);
        });
    }

    protected void onDisplay(MCAdInfo ad) {
    }

    protected void onShown(MCAdInfo ad) {
    }
}
