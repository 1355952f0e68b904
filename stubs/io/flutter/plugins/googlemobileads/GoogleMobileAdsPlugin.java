// Stand-in for the google_mobile_ads Flutter plugin: keeps the native ad factories per engine and renders a native ad built from the call's own assets through the named factory (no ad network).
package io.flutter.plugins.googlemobileads;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class GoogleMobileAdsPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public interface NativeAdFactory {
        NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions);
    }

    private static final Map<FlutterEngine, Map<String, NativeAdFactory>> FACTORIES = new WeakHashMap<>();

    private final Map<Integer, NativeAdView> ads = new HashMap<>();
    private FlutterEngine engine;
    private MethodChannel channel;

    public static synchronized boolean registerNativeAdFactory(FlutterEngine engine, String factoryId, NativeAdFactory factory) {
        Map<String, NativeAdFactory> byId = FACTORIES.get(engine);
        if (byId == null) {
            byId = new HashMap<>();
            FACTORIES.put(engine, byId);
        }
        if (byId.containsKey(factoryId)) {
            return false;
        }
        byId.put(factoryId, factory);
        return true;
    }

    public static synchronized NativeAdFactory unregisterNativeAdFactory(FlutterEngine engine, String factoryId) {
        Map<String, NativeAdFactory> byId = FACTORIES.get(engine);
        return byId == null ? null : byId.remove(factoryId);
    }

    private static synchronized NativeAdFactory factoryFor(FlutterEngine engine, String factoryId) {
        Map<String, NativeAdFactory> byId = FACTORIES.get(engine);
        return byId == null ? null : byId.get(factoryId);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        engine = binding.getFlutterEngine();
        channel = new MethodChannel(binding.getBinaryMessenger(), "plugins.flutter.io/google_mobile_ads");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        ads.clear();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Number adId = call.argument("adId");
        switch (call.method) {
            case "loadNativeAd": {
                String factoryId = call.argument("factoryId");
                NativeAdFactory factory = factoryFor(engine, factoryId);
                if (adId == null || factory == null) {
                    result.error("NativeAdError", "No NativeAdFactory with id: " + factoryId, null);
                    return;
                }
                // The ad is built from the call's own headline, body and callToAction arguments,
                // with no request to an ad network. The plugin instead loads an ad for the ad unit
                // in the call and reports onAdLoaded only once the network answers.
                NativeAd ad = new NativeAd(call.argument("headline"), call.argument("body"),
                        call.argument("callToAction"), null, null);
                NativeAdView view = factory.createNativeAd(ad, (Map<String, Object>) call.argument("customOptions"));
                ads.put(adId.intValue(), view);
                Map<String, Object> event = new HashMap<>();
                event.put("adId", adId.intValue());
                event.put("eventName", "onAdLoaded");
                channel.invokeMethod("onAdEvent", event);
                // The reply carries a description of the rendered view. The plugin's own
                // loadNativeAd reply is empty.
                result.success(describe(view));
                return;
            }
            case "disposeAd":
                ads.remove(adId == null ? null : adId.intValue());
                result.success(null);
                return;
            default:
                result.notImplemented();
        }
    }

    /** What the rendered view shows: the text of each visible asset view, and whether the ad is bound. */
    private static Map<String, Object> describe(NativeAdView view) {
        Map<String, Object> shown = new HashMap<>();
        shown.put("headline", visibleText(view.getHeadlineView()));
        shown.put("body", visibleText(view.getBodyView()));
        shown.put("callToAction", visibleText(view.getCallToActionView()));
        shown.put("icon", view.getIconView() != null && view.getIconView().getVisibility() == View.VISIBLE);
        shown.put("bound", view.getNativeAd() != null);
        return shown;
    }

    private static String visibleText(View view) {
        return view instanceof TextView && view.getVisibility() == View.VISIBLE
                ? String.valueOf(((TextView) view).getText()) : null;
    }
}
