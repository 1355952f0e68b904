package com.lanvatec.milelin.ichat

import android.view.LayoutInflater
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/**
 * Native ad factory "myDoubleAdFactory": the single ad's assets, bound into the two-column card
 * layout.
 */
class MyDoubleNativeAdFactory(
    layoutInflater: LayoutInflater
): GoogleMobileAdsPlugin.NativeAdFactory by MySingleNativeAdFactory(layoutInflater, R.layout.my_double_native_ad)
