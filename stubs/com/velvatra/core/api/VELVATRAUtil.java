// Stand-in for the VELVATRA ad SDK: device and view helpers.
package com.velvatra.core.api;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public class VELVATRAUtil {
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Local images (file:, content:, android.resource:) are shown; nothing is fetched over the network. */
    public static void setImageUrl(String url, ImageView imageView) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) return;
        imageView.setImageURI(uri);
    }
}
