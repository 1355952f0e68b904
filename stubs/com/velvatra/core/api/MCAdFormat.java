// Stand-in for the VELVATRA ad SDK: ad formats (compared by identity).
package com.velvatra.core.api;

import android.content.Context;
import android.util.Size;

public final class MCAdFormat {
    public static final MCAdFormat BANNER = new MCAdFormat("BANNER", 320, 50, true);
    public static final MCAdFormat LEADER = new MCAdFormat("LEADER", 728, 90, true);
    public static final MCAdFormat MREC = new MCAdFormat("MREC", 300, 250, true);
    public static final MCAdFormat INTERSTITIAL = new MCAdFormat("INTERSTITIAL", 0, 0, false);
    public static final MCAdFormat REWARDED = new MCAdFormat("REWARDED", 0, 0, false);
    public static final MCAdFormat APP_OPEN = new MCAdFormat("APP_OPEN", 0, 0, false);
    public static final MCAdFormat NATIVE = new MCAdFormat("NATIVE", 0, 0, false);

    private final String label;
    private final int width;
    private final int height;
    private final boolean adView;

    private MCAdFormat(String label, int width, int height, boolean adView) {
        this.label = label;
        this.width = width;
        this.height = height;
        this.adView = adView;
    }

    public String getLabel() {
        return label;
    }

    public boolean isAdViewAd() {
        return adView;
    }

    public boolean isFullscreenAd() {
        return this == INTERSTITIAL || this == REWARDED || this == APP_OPEN;
    }

    /**
     * Keeps the format's aspect ratio for the given width (dp), never below the format's own
     * height.
     */
    public Size getAdaptiveSize(int widthDp, Context context) {
        if (!adView) return new Size(widthDp, 0);
        return new Size(widthDp, Math.max(height, Math.round(widthDp * (float) height / width)));
    }

    @Override
    public String toString() {
        return label;
    }
}
