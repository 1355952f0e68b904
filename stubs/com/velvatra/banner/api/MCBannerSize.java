// Stand-in for the VELVATRA ad SDK: banner sizes.
package com.velvatra.banner.api;

public enum MCBannerSize {
    BANNER, MREC, LEADER
}
