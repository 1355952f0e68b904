// Stand-in for the VELVATRA ad SDK: app-open ad (see MCFullscreenAd); a shown ad puts a plain view into the given container.
package com.velvatra.splash.api;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCFullscreenAd;
import com.velvatra.core.api.MCLoadConfig;

import java.util.Map;

public class MCAppOpenAd extends MCFullscreenAd {
    private ViewGroup container;

    public MCAppOpenAd(Activity activity, MCLoadConfig loadConfig) {
        super(MCAdFormat.APP_OPEN, loadConfig);
    }

    public void showAd(Activity activity, ViewGroup container, Map<String, Object> placementData) {
        this.container = container;
        show(placementData);
    }

    @Override
    protected void onDisplay(MCAdInfo ad) {
        if (container != null) container.addView(new View(container.getContext()));
    }
}
