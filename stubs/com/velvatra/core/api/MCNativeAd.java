// Stand-in for the VELVATRA ad SDK: a native ad's assets, made from its load inputs.
package com.velvatra.core.api;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

public class MCNativeAd {
    private final String title;
    private final String advertiser;
    private final String body;
    private final String callToAction;
    private final MCNativeAdImage icon;
    private final View optionsView;
    private final View mediaView;

    public MCNativeAd(String title, String advertiser, String body, String callToAction,
                      MCNativeAdImage icon, View optionsView, View mediaView) {
        this.title = title;
        this.advertiser = advertiser;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon;
        this.optionsView = optionsView;
        this.mediaView = mediaView;
    }

    public String getTitle() {
        return title;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    /** No rating is known here. */
    public Double getStarRating() {
        return null;
    }

    public float getMediaContentAspectRatio() {
        return mediaView == null ? 0f : 16f / 9f;
    }

    public MCNativeAdImage getIcon() {
        return icon;
    }

    public View getOptionsView() {
        return optionsView;
    }

    public View getMediaView() {
        return mediaView;
    }

    public static class MCNativeAdImage {
        private final Uri uri;
        private final Drawable drawable;

        public MCNativeAdImage(Uri uri, Drawable drawable) {
            this.uri = uri;
            this.drawable = drawable;
        }

        public Uri getUri() {
            return uri;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
