// Stand-in for the VELVATRA ad SDK: a template native ad's view (the stand-in loads no templates).
package com.velvatra.core.api;

import android.content.Context;
import android.widget.FrameLayout;

public class MCNativeAdView extends FrameLayout {
    public MCNativeAdView(Context context) {
        super(context);
    }
}
