package com.lanvatec.milelin.ichat

import android.view.LayoutInflater
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/**
 * Native ad factory "myChatAdFactory": the single ad's assets, bound into a chat-list row layout.
 */
class MyChatNativeAdFactory(
    layoutInflater: LayoutInflater
): GoogleMobileAdsPlugin.NativeAdFactory by MySingleNativeAdFactory(layoutInflater, R.layout.my_chat_native_ad)
