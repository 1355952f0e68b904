// Stand-in for the VELVATRA ad SDK: banner/MREC callbacks.
package com.velvatra.banner.api;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;

public interface MCAdViewAdListener extends MCAdListener {
    void onAdExpanded(MCAdInfo adInfo);

    void onAdCollapsed(MCAdInfo adInfo);
}
