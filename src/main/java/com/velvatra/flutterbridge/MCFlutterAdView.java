/*
 * Wraps an ad view as a Flutter platform view. The constructor opens a method channel named from
 * the view id, builds the ad view, and attaches one listener for ad, revenue and extra callbacks.
 * It then copies any extra parameters into each load info of the load config, starts a load and
 * registers the view in a static map keyed by ad unit id. Dart calls on the channel control
 * refresh and loading, and listener events go back over the same channel through the plugin
 * singleton. dispose undoes the registration.
 */
package com.velvatra.flutterbridge;

import android.content.Context;
import android.view.View;

import com.velvatra.banner.api.MCAdView;
import com.velvatra.banner.api.MCAdViewAdListener;
import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCLoadInfo;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MCFlutterAdView implements PlatformView {
    private final MCAdView adView;
    private final String adUnitId;
    private final MethodChannel channel;
    /**
     * Shared by all instances and read through getInstance, this map holds one view per ad unit
     * id. A later view with the same id replaces the earlier entry.
     */
    private static final Map<String, MCAdView> adViewInstances = new HashMap<>(2);

    public static MCAdView getInstance(String adUnitId) {
        return adViewInstances.get(adUnitId);
    }

    public MCFlutterAdView(
            int id,
            String adUnitId,
            MCAdFormat mcAdFormat,
            boolean autoRefresh,
            String placement,
            String customData,
            Map<String, Object> extraParameters,
            Map<String, Object> loadExtraParameters,
            BinaryMessenger binaryMessenger,
            Context context) {
        // Each platform view id gets its own channel, so view 3 listens on mc_sdk/adview_3 and
        // Dart calls reach only that view.
        String channelName = "mc_sdk/adview_" + id;
        this.channel = new MethodChannel(binaryMessenger, channelName);
        this.channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
                // Known method names reply with success(null) after acting. Any other name answers
                // notImplemented, so the Dart side gets an error rather than no reply.
                if ("startAutoRefresh".equals(methodCall.method)) {
                    adView.startAutoRefresh();
                    result.success(null);
                } else if ("stopAutoRefresh".equals(methodCall.method)) {
                    adView.stopAutoRefresh();
                    result.success(null);
                } else if ("loadAd".equals(methodCall.method)) {
                    adView.loadAd();
                    result.success(null);
                } else {
                    result.notImplemented();
                }
            }
        });
        adView = WrapperUtil.createMCAdView(adUnitId, mcAdFormat);
        this.adUnitId = adUnitId;
        AdViewListener listener = new AdViewListener(adUnitId);
        adView.setListener(listener);
        adView.setRevenueListener(listener);
        adView.setAdExListener(listener);
        adView.setPlacement(placement);
        adView.setCustomData(customData);

        // This block is skipped when there are no extra parameters, no load config or no load info
        // list, and nothing is added in those cases.
        if (extraParameters != null) {
            MCLoadConfig loadConfig = adView.getLoadConfig();
            if (loadConfig != null) {
                List<MCLoadInfo> loadInfoList = loadConfig.getLoadInfoList();
                if (loadInfoList != null) {
                    Map<String, String> extraParameter = new HashMap<>();
                    // This entry is put first so a caller entry with the same key overrides it;
                    // passing that key as "false" leaves "false".
                    extraParameter.put("allow_pause_auto_refresh_immediately", "true");
                    for (Map.Entry<String, Object> entry : extraParameters.entrySet()) {
                        // Each value is cast to String outside the try, so a non-string value
                        // throws out of the constructor.
                        extraParameter.put(entry.getKey(), (String) entry.getValue());
                    }
                    // The same map is given to every load info, and a failure on one is printed
                    // while the loop moves on to the next.
                    for (MCLoadInfo info : loadInfoList) {
                        try {
                            info.setExtraParameter(extraParameter);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }
            }
        }
        
        if (loadExtraParameters != null) {
            MCLoadConfig loadConfig = adView.getLoadConfig();
            if (loadConfig != null) {
                List<MCLoadInfo> loadInfoList = loadConfig.getLoadInfoList();
                if (loadInfoList != null) {
                    for (MCLoadInfo info : loadInfoList) {
                        try {
                            // The caller's map is passed as given, with no cast and no default
                            // entries.
                            info.setLoadExtraParameter(loadExtraParameters);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }
            }
        }        
        // Loading always starts. With autoRefresh false, refresh is stopped right after the load
        // call instead of being prevented.
        adView.loadAd();
        if (!autoRefresh) {
            adView.stopAutoRefresh();
        }
        adViewInstances.put(adUnitId, adView);
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void dispose() {
        // This removes the registry entry before destroying the view, then clears the ad and
        // revenue listeners. The extra listener set in the constructor is left attached.
        if (adView != null) {
            adViewInstances.remove(adUnitId);
            adView.destroy();
            adView.setListener(null);
            adView.setRevenueListener(null);
        }
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        
    }

    @Override
    public void onFlutterViewAttached(View flutterView) {

    }

    @Override
    public void onFlutterViewDetached() {

    }

    class AdViewListener implements MCAdViewAdListener, MCAdRevenueListener, MCAdExListener {
        String adUnitId;

        public AdViewListener(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public void onAdLoaded(MCAdInfo adInfo) {
            sendEvent("OnAdViewAdLoadedEvent", adInfo);
        }

        @Override
        public void onAdLoadFailed(MCError error) {
            // Load failures carry no ad info, so the plugin builds a map from the unit id and
            // error and sends it with a different fireCallback overload.
            Map<String, Object> retMap = MCFlutterPlugin.getInstance().getAdLoadFailedInfo(adUnitId, error);
            MCFlutterPlugin.getInstance().fireCallback("OnAdViewAdLoadFailedEvent", retMap, channel);
        }

        @Override
        public void onAdClicked(MCAdInfo adInfo) {
            sendEvent("OnAdViewAdClickedEvent", adInfo);
        }

        @Override
        public void onAdExpanded(MCAdInfo adInfo) {
            sendEvent("OnAdViewAdExpandedEvent", adInfo);
        }

        @Override
        public void onAdCollapsed(MCAdInfo adInfo) {
            sendEvent("OnAdViewAdCollapsedEvent", adInfo);
        }

        @Override
        public void onAdDisplayed(MCAdInfo adInfo) {
            sendEvent("OnAdViewAdDisplayedEvent", adInfo);
        }

        /**
         * Hidden and display-failed callbacks send no event to Dart.
         */
        @Override
        public void onAdHidden(MCAdInfo adInfo) {

        }

        @Override
        public void onAdDisplayFailed(MCAdInfo adInfo, MCError error) {

        }

        @Override
        public void onAdRevenuePaid(MCAdInfo adInfo) {
            sendEvent("OnAdViewAdRevenuePaidEvent", adInfo);
        }

        @Override
        public void onAdLoadFinished() {
            // No ad info exists for this callback, so null is passed along with the unit id and
            // event name.
            sendEvent("OnAdViewAdLoadFinishedEvent", null);
        }

        private void sendEvent(String event, MCAdInfo adInfo) {
            MCFlutterPlugin.getInstance().fireCallback(adUnitId, event, adInfo, channel);
        }
    }
}
