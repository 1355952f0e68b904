/*
 * Inflates the ad layout into a NativeAdView, registers its media, headline, body, call-to-action
 * and icon children as the ad's asset views, fills each one from the NativeAd, and binds the ad
 * last. A null ad still returns an inflated view. Its body and button are then hidden, its icon
 * collapsed, and no ad is bound. The class serves as the Google Mobile Ads Flutter plugin's
 * NativeAdFactory.
 */
package com.lanvatec.milelin.ichat

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/**
 * 自定义 Native 广告工厂：负责渲染 Native 广告 UI。
 */
class MySingleNativeAdFactory(
    private val layoutInflater: LayoutInflater,
    private val layoutId: Int = R.layout.my_single_native_ad
): GoogleMobileAdsPlugin.NativeAdFactory {

    override fun createNativeAd(
        nativeAd: NativeAd?,
        customOptions: MutableMap<String, Any>?
    ): NativeAdView {
        // 1. 填充自定义布局
        val nativeAdView = layoutInflater.inflate(layoutId, null) as NativeAdView

        // 2. 注册视图组件
        nativeAdView.mediaView = nativeAdView.findViewById<MediaView>(R.id.ad_media)
        // Each lookup depends on the inflated layout having these ids; the casts below fail if the
        // views have other types.
        nativeAdView.headlineView = nativeAdView.findViewById(R.id.ad_headline)
        nativeAdView.bodyView = nativeAdView.findViewById(R.id.ad_body)
        nativeAdView.callToActionView = nativeAdView.findViewById(R.id.ad_call_to_action)
        nativeAdView.iconView = nativeAdView.findViewById(R.id.ad_app_icon)

        // 3. 渲染标题
        (nativeAdView.headlineView as TextView).text = nativeAd?.headline

        // 4. 渲染主图
        nativeAdView.mediaView?.setMediaContent(nativeAd?.mediaContent)

        // 5. 记录宽高比
        val mc = nativeAd?.mediaContent
        // Null when there is no ad or no media content, so the log prints "null" in those cases.
        val aspectRatio = if (nativeAd != null && mc != null) {
            mc.aspectRatio
        } else null

        Log.e("ldd", "${aspectRatio}")

        // 6. 渲染正文
        /* Visibility 是 View/ViewGroup 的可见性状态：
         * 1. VISIBLE（0）：正常显示，参与布局和绘制
         * 2. INVISIBLE（4）：不显示但仍占位，布局位置和宽高保留
         * 3. GONE（8）：不显示且不占位，不参与布局测量/绘制
         * 这里没有正文时隐藏控件，采用 INVISIBLE。
         */
        if (nativeAd?.body == null) {
            nativeAdView.bodyView?.visibility = View.INVISIBLE
        } else {
            nativeAdView.bodyView?.visibility = View.VISIBLE
            (nativeAdView.bodyView as TextView).text = nativeAd.body
        }

        // 7. 渲染行动按钮
        if (nativeAd?.callToAction == null) {
            // Like the body, the button stays invisible but keeps its space, so the layout does
            // not shift.
            nativeAdView.callToActionView?.visibility = View.INVISIBLE
        } else {
            nativeAdView.callToActionView?.visibility = View.VISIBLE
            (nativeAdView.callToActionView as Button).text = nativeAd.callToAction
        }

        // 8. 渲染广告应用图标
        if (nativeAd?.icon == null) {
            // Unlike the body and button, the icon uses GONE, so its space collapses when there is
            // no icon.
            nativeAdView.iconView?.visibility = View.GONE
        } else {
            (nativeAdView.iconView as ImageView).setImageDrawable(
                nativeAd.icon!!.drawable
            )
            // The drawable is set before the view is shown, so a stale image never appears.
            nativeAdView.iconView?.visibility = View.VISIBLE
        }

        // 9. 将广告绑定到 NativeAdView
        if (nativeAd != null) {
            // Binding comes after every asset view is filled, and it is skipped for a null ad.
            nativeAdView.setNativeAd(nativeAd)
        }

        // The view is returned even when no ad was bound.
        return nativeAdView
    }
}
