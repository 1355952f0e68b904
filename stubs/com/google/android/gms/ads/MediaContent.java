// Stand-in for Play services ads' MediaContent: the ad's main media, known here by its aspect ratio.
package com.google.android.gms.ads;

public class MediaContent {
    private final float aspectRatio;

    public MediaContent(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }
}
