// Stand-in for the VELVATRA ad SDK: native ad loader; a load answers a native ad built from its placement (plain views, no template) on the main looper, rendering counts as displayed and a tap on a clickable view as a click.
package com.velvatra.nativead.api;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCFullscreenAd;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCNativeAd;

import java.util.List;

public class MCNativeAdLoader {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final MCLoadConfig loadConfig;
    private MCNativeAdListener nativeAdListener;
    private MCAdRevenueListener revenueListener;
    private MCAdExListener adExListener;
    private String placement;
    private String customData;
    private boolean destroyed;

    public MCNativeAdLoader(Activity activity, MCLoadConfig loadConfig) {
        this.activity = activity;
        this.loadConfig = loadConfig;
    }

    public void setNativeAdListener(MCNativeAdListener listener) {
        nativeAdListener = listener;
    }

    public void setRevenueListener(MCAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void setAdExListener(MCAdExListener listener) {
        adExListener = listener;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public MCLoadConfig getLoadConfig() {
        return loadConfig;
    }

    /**
     * The ad's title is its placement (else the network placement id), its advertiser the network,
     * its body the custom data.
     */
    public void loadAd() {
        handler.post(() -> {
            if (destroyed || nativeAdListener == null) return;
            List<MCLoadInfo> loadInfoList = loadConfig.getLoadInfoList();
            if (loadInfoList == null || loadInfoList.isEmpty()) {
                nativeAdListener.onAdLoadFailed(new MCError(MCFullscreenAd.ERROR_NO_FILL, "No placement configured for this native ad"));
            } else {
                MCLoadInfo loadInfo = loadInfoList.get(0);
                MCNativeAd nativeAd = new MCNativeAd(placement != null ? placement : loadInfo.getPlacementId(),
                        loadInfo.getNetworkName(), customData, "Open",
                        new MCNativeAd.MCNativeAdImage(null, new ColorDrawable(Color.GRAY)),
                        new View(activity), new View(activity));
                nativeAdListener.onAdLoaded(null, new MCAdInfo(MCAdFormat.NATIVE, loadInfo, placement, nativeAd));
            }
            if (adExListener != null) adExListener.onAdLoadFinished();
        });
    }

    /** Renders a loaded ad laid out in container: each clickable view reports clicks. */
    public void a(List<View> clickableViews, FrameLayout container, final MCAdInfo ad) {
        for (View view : clickableViews) {
            view.setOnClickListener(v -> {
                if (nativeAdListener != null) nativeAdListener.onAdClicked(ad);
            });
        }
        handler.post(() -> {
            if (destroyed || nativeAdListener == null) return;
            nativeAdListener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    public void destroy() {
        destroyed = true;
    }

    public void destroy(MCNativeAd nativeAd) {
        detach(nativeAd.getMediaView());
        detach(nativeAd.getOptionsView());
    }

    private static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }
}
