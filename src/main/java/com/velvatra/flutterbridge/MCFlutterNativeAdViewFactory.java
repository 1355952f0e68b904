/*
 * Builds one native-ad platform view per Flutter widget. It unpacks the creation arguments decoded
 * by the standard message codec and passes them, with the shared messenger, to
 * MCFlutterNativeAdView.
 */
package com.velvatra.flutterbridge;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class MCFlutterNativeAdViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public MCFlutterNativeAdViewFactory(final BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(final Context context, final int id, final Object args) {
        // Until the plugin reports that it is initialized, the error is logged and null is
        // returned instead of a view.
        if (!MCFlutterPlugin.getInstance().isInitialized()) {
            MCFlutterPlugin.e("Failed to create McNativeAdView widget - please ensure the VELVATRA plugin has been initialized by calling 'VelvaTra.initialize();'!");
            return null;
        }

        // args is the map sent from Dart; ad_unit_id is always read, while each optional key stays
        // null when absent, and the view skips null extra-parameter maps.
        final Map<String, Object> params = (Map<String, Object>) args;
        final String adUnitId = (String) params.get("ad_unit_id");
        MCFlutterPlugin.d("Creating McNativeAdView widget with Ad Unit ID: " + adUnitId);

        String placement = null;
        if (params.containsKey("placement"))
            placement = (String) params.get("placement");

        String customData = null;
        if (params.containsKey("custom_data"))
            customData = (String) params.get("custom_data");

        Map<String, Object> extraParameters = null;
        if (params.containsKey("extra_parameters"))
            extraParameters = (Map<String, Object>) params.get("extra_parameters");


        Map<String, Object> localExtraParameters = null;
        if (params.containsKey("local_extra_parameters"))
            localExtraParameters = (Map<String, Object>) params.get("local_extra_parameters");

        return new MCFlutterNativeAdView(id, adUnitId, placement, customData, extraParameters, localExtraParameters, messenger, context);
    }
}
