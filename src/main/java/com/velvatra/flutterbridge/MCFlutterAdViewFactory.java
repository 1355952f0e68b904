/*
 * Builds an MCFlutterAdView for each platform view Flutter asks for, using the creation parameters
 * Dart sends. create first checks that the plugin has been initialized. It then reads the ad unit
 * id, format, auto-refresh flag, placement, custom data and both extra-parameter maps from the
 * argument map. These go to the new view together with the factory's messenger and the view's
 * context.
 */
package com.velvatra.flutterbridge;

import android.content.Context;

import com.velvatra.core.api.MCAdFormat;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Builds a banner or MREC platform view from the creation parameters sent by Dart.
 */
public class MCFlutterAdViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public MCFlutterAdViewFactory(final BinaryMessenger messenger) {
        // The codec decodes the creation arguments Dart encodes; create reads the result as a map.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(final Context context, final int id, final Object args) {
        if (!MCFlutterPlugin.getInstance().isInitialized()) {
            MCFlutterPlugin.e("Failed to create McAdView widget - please ensure the VELVATRA plugin has been initialized by calling 'VelvaTra.initialize();'!");
            // Before initialization no view is built, and null is handed back to Flutter.
            return null;
        }

        // Creation parameters must arrive as a map; an absent ad_unit_id leaves adUnitId null.
        final Map<String, Object> params = (Map<String, Object>) args;
        final String adUnitId = (String) params.get("ad_unit_id");
        // "ad_format" names MREC by its label; any other value is the device's banner format
        // (LEADER on tablets).
        final MCAdFormat adFormat = MCAdFormat.MREC.getLabel().equalsIgnoreCase((String) params.get("ad_format"))
                ? MCAdFormat.MREC : MCFlutterPlugin.getDeviceSpecificBannerAdViewAdFormat(context);
        MCFlutterPlugin.d("Creating McAdView widget with Ad Unit ID: " + adUnitId + " and format: " + adFormat.getLabel());

        // Auto-refresh is on unless Dart turns it off.
        final boolean autoRefresh = !Boolean.FALSE.equals(params.get("is_auto_refresh_enabled"));

        // Each optional key below stays null when Dart leaves it out of the map.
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

        // Every view this factory builds gets the same messenger.
        return new MCFlutterAdView(id, adUnitId, adFormat, autoRefresh, placement, customData, extraParameters, localExtraParameters, messenger, context);
    }
}
