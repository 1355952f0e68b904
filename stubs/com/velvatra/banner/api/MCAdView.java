// Stand-in for the VELVATRA ad SDK: banner/MREC view; a load answers loaded on the main looper, a visible loaded ad counts as displayed, auto-refresh reloads every 30 s, a tap is a click.
package com.velvatra.banner.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCFullscreenAd;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCLoadInfo;

import java.util.List;

public class MCAdView extends FrameLayout {
    public static final long REFRESH_INTERVAL_MS = 30_000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MCLoadConfig loadConfig;
    private final Runnable refresh = this::loadAd;
    private MCBannerSize bannerSize = MCBannerSize.BANNER;
    private MCAdViewAdListener listener;
    private MCAdRevenueListener revenueListener;
    private MCAdExListener adExListener;
    private String placement;
    private String customData;
    private boolean autoRefresh = true;
    private boolean destroyed;
    private MCAdInfo loadedAd;
    private boolean displayed;

    public MCAdView(Activity activity, MCLoadConfig loadConfig) {
        super(activity);
        this.loadConfig = loadConfig;
        setOnClickListener(v -> {
            if (loadedAd != null && listener != null) listener.onAdClicked(loadedAd);
        });
    }

    public void setBannerSize(MCBannerSize size) {
        bannerSize = size;
    }

    public void setListener(MCAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MCAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setAdExListener(MCAdExListener listener) {
        adExListener = listener;
    }

    public MCLoadConfig getLoadConfig() {
        return loadConfig;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public void loadAd() {
        handler.removeCallbacks(refresh);
        handler.post(() -> {
            if (destroyed) return;
            List<MCLoadInfo> loadInfoList = loadConfig.getLoadInfoList();
            if (loadInfoList == null || loadInfoList.isEmpty()) {
                if (listener != null) {
                    listener.onAdLoadFailed(new MCError(MCFullscreenAd.ERROR_NO_FILL, "No placement configured for this ad view"));
                }
            } else {
                loadedAd = new MCAdInfo(getFormat(), loadInfoList.get(0), placement, null);
                displayed = false;
                if (listener != null) listener.onAdLoaded(loadedAd);
                if (getVisibility() == VISIBLE) display();
            }
            if (adExListener != null) adExListener.onAdLoadFinished();
            if (autoRefresh && !destroyed) handler.postDelayed(refresh, REFRESH_INTERVAL_MS);
        });
    }

    public void startAutoRefresh() {
        autoRefresh = true;
        handler.removeCallbacks(refresh);
        if (!destroyed) handler.postDelayed(refresh, REFRESH_INTERVAL_MS);
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        handler.removeCallbacks(refresh);
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(refresh);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) display();
    }

    private void display() {
        if (loadedAd == null || displayed || destroyed) return;
        displayed = true;
        if (listener != null) listener.onAdDisplayed(loadedAd);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(loadedAd);
    }

    private MCAdFormat getFormat() {
        if (bannerSize == MCBannerSize.MREC) return MCAdFormat.MREC;
        return bannerSize == MCBannerSize.LEADER ? MCAdFormat.LEADER : MCAdFormat.BANNER;
    }
}
