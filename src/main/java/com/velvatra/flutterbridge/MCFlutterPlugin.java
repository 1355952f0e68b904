/*
 * Bridges a Flutter method channel named "mc_sdk" to the VELVATRA ad SDK on Android and sends ad
 * lifecycle events back to Dart over the same channel. onAttachedToEngine creates the channel and
 * registers the two platform view factories, and onAttachedToActivity records the activity, its
 * content view and a FrameLayout used to host app open ads. onMethodCall dispatches each call by
 * name to a handler that looks up, or lazily creates, the ad object cached for the given ad unit
 * id, copies any stored extra parameters onto its load config, and then loads, shows or queries
 * it. Every cached ad object gets a WrapperListener that turns SDK callbacks into named events
 * with info maps built by getAdInfo and the error helpers, and fireCallback delivers them on the
 * main thread. Banner and MREC views sit in a full-screen RelativeLayout added over the activity
 * content, where positionAdView places them by gravity derived from a position string.
 */
package com.velvatra.flutterbridge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.velvatra.adapter.max.MaxConst;
import com.velvatra.banner.api.MCAdView;
import com.velvatra.banner.api.MCAdViewAdListener;
import com.velvatra.core.api.JsonUtils;
import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCAdStatusInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCInitListener;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.api.MCMediationInfo;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.api.VELVATRAUtil;
import com.velvatra.core.api.StringUtils;
import com.velvatra.interstitial.api.MCInterstitialAd;
import com.velvatra.reward.api.MCRewardedAd;
import com.velvatra.reward.api.MCRewardedAdListener;
import com.velvatra.splash.api.MCAppOpenAd;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * One object serves as the Flutter plugin, the handler of calls on the channel and the activity
 * observer, so all caches below live as long as this object and are shared by the Dart calls and
 * the SDK callbacks.
 */
public class MCFlutterPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Prefixes every log line written by d, w and e, and is used as the error code in
     * logUninitializedAccessError.
     */
    private static final String TAG = "mc_flutter";
    /**
     * Android log tag used by d, w and e and by the config setters.
     */
    static final String SDK_TAG = "VelvaTra";
    /**
     * Assigned in onAttachedToActivity, so getInstance returns null until an activity has been
     * attached and the most recently attached plugin after that.
     */
    public static MCFlutterPlugin instance = null;


    public static MCFlutterPlugin getInstance() {
        return instance;
    }

    /**
     * Set in onAttachedToEngine; used for SDK init, the tablet check and adaptive banner sizing,
     * none of which needs an activity.
     */
    private Context applicationContext;

    /**
     * Source of getCurrentActivity; replaced on every attach or reattach to an activity.
     */
    private ActivityPluginBinding lastActivityPluginBinding;

    /**
     * The plugin flag turns true at the start of the first initialize call, the SDK flag only when
     * the init callback runs; isInitialized reports true only when both are set.
     */
    private boolean isPluginInitialized;
    private boolean isSdkInitialized;

    /**
     * The activity's android.R.id.content view, into which the splash container is added when an
     * app open ad is shown.
     */
    private ViewGroup mContentContainer;
    /**
     * FrameLayout created per attached activity that hosts the app open ad; showAppOpenAd attaches
     * it and every onAdHidden callback detaches and empties it.
     */
    private ViewGroup mSplashContainer;

    /**
     * Carries both the incoming Dart calls and the outgoing events sent by fireCallback.
     */
    private MethodChannel sharedChannel;

    /**
     * Records one key and value under the ad unit id without touching any ad object; the values
     * reach the SDK only when setExtraForLoadInfo runs at the next load. A repeated key overwrites
     * the earlier value, and the map is keyed by ad unit id alone, so all formats using the same
     * id share it.
     */
    private void setExtraParameters(String adUnitId, String key, String value) {
        synchronized (mExtraParametersToSet) {
            Map<String, String> extraParameters = mExtraParametersToSet.get(adUnitId);

            // We may not have stored extra params yet.
            if (extraParameters == null) {
                extraParameters = new HashMap<>();
                mExtraParametersToSet.put(adUnitId, extraParameters);
            }

            extraParameters.put(key, value);
        }
    }

    /**
     * Copies the stored string parameters for this ad unit onto each MCLoadInfo in the ad's load
     * config. It returns early for a null config or when nothing was stored, and a failure on one
     * entry is printed and the loop moves on to the next. The same map instance is handed to every
     * entry.
     */
    private void setExtraForLoadInfo(String adUnitId, MCLoadConfig loadConfig) {
        if (loadConfig == null) {
            return;
        }
        Map<String, String> paramMap;


        synchronized (mExtraParametersToSet) {
            paramMap = mExtraParametersToSet.get(adUnitId);
        }

        if (paramMap == null || paramMap.size() == 0) {
            return;
        }

        // A config with no load info list gets nothing applied.
        List<MCLoadInfo> loadInfoList = loadConfig.getLoadInfoList();
        if (loadInfoList != null) {
            for (MCLoadInfo info : loadInfoList) {
                try {
                    info.setExtraParameter(paramMap);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Same per-unit storage as setExtraParameters but for object values, which
     * setLocalExtraForLoadInfo later passes as load extras.
     */
    private void setLocalExtraParameters(String adUnitId, String key, Object value) {
        synchronized (mLocalExtraParametersToSet) {
            Map<String, Object> extraParametersMap = mLocalExtraParametersToSet.get(adUnitId);

            // We may not have stored extra params yet.
            if (extraParametersMap == null) {
                extraParametersMap = new HashMap<>();
                mLocalExtraParametersToSet.put(adUnitId, extraParametersMap);
            }

            extraParametersMap.put(key, value);
        }
    }

    /**
     * Mirror of setExtraForLoadInfo for local extras: returns early on a null config or an empty
     * store, and each entry receives the map through setLoadExtraParameter with failures printed
     * and skipped.
     */
    private void setLocalExtraForLoadInfo(String adUnitId, MCLoadConfig loadConfig) {
        if (loadConfig == null) {
            return;
        }
        Map<String, Object> paramMap;


        synchronized (mLocalExtraParametersToSet) {
            paramMap = mLocalExtraParametersToSet.get(adUnitId);
        }

        if (paramMap == null || paramMap.size() == 0) {
            return;
        }

        List<MCLoadInfo> loadInfoList = loadConfig.getLoadInfoList();
        if (loadInfoList != null) {
            for (MCLoadInfo info : loadInfoList) {
                try {
                    info.setLoadExtraParameter(paramMap);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Base Map
    private final Map<String, MCInterstitialAd> mInterstitials = new HashMap<>(2);
    /**
     * Each map caches one full-screen ad object per ad unit id, created by the matching retrieve
     * method, so every load, ready check and show for a unit reuses the same object and listener.
     * onAdLoadFailed also uses membership in these maps to decide which event name to send.
     */
    private final Map<String, MCRewardedAd> mRewardedAds = new HashMap<>(2);
    private final Map<String, MCAppOpenAd> mAppOpenAds = new HashMap<>(2);

    // AdView Base Map
    private final Map<String, MCAdView> mAdViews = new HashMap<>(2);
    /**
     * Format each ad view was created with, or switched to by a force_banner extra; destroyAdView,
     * removeAdObject and onAdLoadFailed read it.
     */
    private final Map<String, MCAdFormat> mAdViewAdFormats = new HashMap<>(2);
    /**
     * Last position string per ad view; positionAdView reads it, and updateAdViewPosition compares
     * against it to skip unchanged positions.
     */
    private final Map<String, String> mAdViewPositions = new HashMap<>(2);
    /**
     * Ad units whose show was requested before the view existed; createAdView shows and removes
     * them, and hideAdView removes them so a later create stays hidden.
     */
    private final List<String> mAdUnitIdsToShowAfterCreate = new ArrayList<>(2);
    /**
     * Units whose auto-refresh was stopped from Dart. The set is updated even when no view exists
     * yet, so a stop issued before creation takes effect right after the first load, and
     * loadAdView only loads manually for units in this set.
     */
    private final Set<String> mDisabledAutoRefreshAdViewAdUnitIds = new HashSet<>(2);

    // Local Extra Parameters
    private final Map<String, Map<String, Object>> mLocalExtraParametersToSet = new HashMap<>(2);
    // Extra Parameters
    private final Map<String, Map<String, String>> mExtraParametersToSet = new HashMap<>(2);

    /**
     * Null until the SDK init callback runs; after that it holds the success list, the failure map
     * and the country code, each only when present.
     */
    private Map<String, Object> mSdkConfigurationMap;

    /**
     * Runs once per engine: the channel name and the two view type ids must match the strings used
     * on the Dart side.
     */
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        applicationContext = binding.getApplicationContext();

        sharedChannel = new MethodChannel(binding.getBinaryMessenger(), "mc_sdk");
        sharedChannel.setMethodCallHandler(this);

        // Register the platform view
        MCFlutterAdViewFactory adViewFactory = new MCFlutterAdViewFactory(binding.getBinaryMessenger());
        // Dart widgets that embed an ad view refer to this view type id, and the factory creates
        // the native view for each.
        binding.getPlatformViewRegistry().registerViewFactory("mc_sdk/adview", adViewFactory);

        // Separate view type for native ads, handled by its own factory.
        MCFlutterNativeAdViewFactory nativeAdViewFactory = new MCFlutterNativeAdViewFactory(binding.getBinaryMessenger());
        binding.getPlatformViewRegistry().registerViewFactory("mc_sdk/nativeadview", nativeAdViewFactory);
    }

    /**
     * Only stops call handling; cached ad objects and views are left as they are.
     */
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        sharedChannel.setMethodCallHandler(null);
    }

    /**
     * Variant for Java callers with no pending Dart result.
     */
    public boolean isInitialized() {
        return isInitialized(null);
    }

    // Initialization
    private boolean isInitialized(final MethodChannel.Result result) {
        // Between the first initialize call and the SDK callback the plugin flag alone is true, so
        // this still reports false.
        boolean isInitialized = isPluginInitialized && isSdkInitialized;
        if (result != null) result.success(isInitialized);
        return isInitialized;
    }

    /**
     * Only the first call does any work. Later calls answer result at once with the current
     * configuration, which is empty until the init callback has run. The plugin flag is set before the SDK
     * finishes, which lets isMuted query the SDK from then on.
     */
    private void initialize(String pluginVersion, final MethodChannel.Result result) {
        if (isPluginInitialized) {
            result.success(getInitializationMessage());
            return;
        }
        // Set before the SDK finishes so a second initialize call made while init is running takes
        // the early path and gets the configuration map, which is still empty at that point.
        isPluginInitialized = true;
        d("Initializing VELVATRA Flutter v" + pluginVersion + "...");
        MCMediationConfig.Builder builder = new MCMediationConfig.Builder();
        // A timeout is passed to the builder only when positive; zero or negative keeps the SDK
        // default.
        int timeout = WrapperUtil.getInitTimeout();
        if (timeout > 0) {
            builder.initTimeout(timeout);
        }
        // Mediation entries are added in the order WrapperUtil returns them.
        for (MCMediationInfo info : WrapperUtil.getMediationInfoList()) {
            builder.addMediationInfo(info);
        }
        // The Dart result is answered only from inside this callback, so the Dart future for the
        // first initialize stays pending until the SDK reports back.
        VELVATRA.init(applicationContext, builder.build(), new MCInitListener() {
            @Override
            public void onMediationInitFinished(List<Integer> success, Map<Integer, String> failure) {
                d("SDK initialized");
                isSdkInitialized = true;
                // A new map is built on each callback, and the list and map keys are added only
                // when non-empty, so Dart must treat missing keys as empty.
                mSdkConfigurationMap = new HashMap<>(4);
                if (success != null && success.size() > 0) {
                    mSdkConfigurationMap.put("successMediationList", success);
                }
                if (failure != null && failure.size() > 0) {
                    mSdkConfigurationMap.put("failedMediationMap", failure);
                }
                // Any error reading the country code is printed and the result is still sent
                // without that key.
                try {
                    mSdkConfigurationMap.put("countryCode", MaxConst.getCountryCode());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

                result.success(mSdkConfigurationMap);
            }
        });
    }

    /**
     * Answers with the same map as a repeated initialize call: the stored configuration, or an
     * empty map before init has finished.
     */
    private void getConfiguration(MethodChannel.Result result) {
        result.success(getInitializationMessage());
    }

    /**
     * After init this hands out the stored map itself, not a copy; before init it returns a fresh
     * empty map each time.
     */
    private Map<String, Object> getInitializationMessage() {
        if (null != mSdkConfigurationMap) {
            return mSdkConfigurationMap;
        } else {
            return new HashMap<>(4);
        }
    }

    /**
     * Answers true on devices the SDK classes as tablets, the same test that picks LEADER over
     * BANNER.
     */
    public void isTablet(final MethodChannel.Result result) {
        result.success(VELVATRAUtil.isTablet(applicationContext));
    }

    // Settings

    public void showMediationDebugger(int number) {
        // The number is passed to the SDK unchanged.
        VELVATRA.showMediationDebugger(number);
    }

    public void setHasUserConsent(boolean hasUserConsent) {
        VELVATRA.setHasUserConsent(hasUserConsent);
    }

    public void setIsAgeRestrictedUser(boolean ageRestricted) {
        VELVATRA.setIsAgeRestrictedUser(ageRestricted);
    }


    public void setDoNotSell(boolean doNotSell) {
        VELVATRA.setDoNotSell(doNotSell);
    }

    public void setUserId(String userId) {
        VELVATRA.setUserId(userId);
    }

    public void setCustomRule(Map<String, Object> params) {
        VELVATRA.setCustomRule(params);
    }

    public void setMuted(boolean muted) {
        VELVATRA.setMuted(muted);
    }

    /**
     * Before initialize has been called this answers false without querying the SDK.
     */
    public boolean isMuted() {
        if (!isPluginInitialized) return false;
        return VELVATRA.isMuted();
    }

    public void setVerboseLogging(final boolean enabled) {
        VELVATRA.setLogDebug(enabled);
    }

    /**
     * The value is logged at error level, and a null or empty string is ignored; otherwise
     * WrapperUtil parses the JSON together with the current activity.
     */
    public void setGlobalConfig(String value) {
        Log.e(SDK_TAG, "setGlobalConfig: " + value);
        if (TextUtils.isEmpty(value)) {
            return;
        }
        WrapperUtil.parseJsonConfig(getCurrentActivity(), value);
    }

    /**
     * A new config for one ad unit is stored and then every cached object for that unit is
     * dropped, so the next call for it builds a fresh ad object that uses the new config.
     */
    public void updateConfig(String adUnitId, String configJson) {
        Log.e(SDK_TAG, "updateConfig: " + adUnitId + ", " + configJson);
        if (TextUtils.isEmpty(configJson)) {
            return;
        }
        WrapperUtil.updateJsonConfig(adUnitId, configJson);
        removeAdObject(adUnitId);
    }

    /**
     * Full-screen objects are only removed from their maps, while an ad view is torn down through
     * destroyAdView, using its stored format or the device default when none was recorded.
     */
    public void removeAdObject(String adUnitId) {
        mRewardedAds.remove(adUnitId);
        mInterstitials.remove(adUnitId);
        mAppOpenAds.remove(adUnitId);
        if (mAdViews.containsKey(adUnitId)) {
            final MCAdFormat adViewFormat = mAdViewAdFormats.get(adUnitId);
            destroyAdView(adUnitId, adViewFormat != null ? adViewFormat : getDeviceSpecificBannerAdViewAdFormat());
        }
        mAdViews.remove(adUnitId);
    }

    // Api

    public void createBanner(final String adUnitId, final String position) {
        // Banner calls all use the device format, LEADER on tablets and BANNER otherwise, so every
        // size lookup and log label follows the device type.
        createAdView(adUnitId, getDeviceSpecificBannerAdViewAdFormat(), position);
    }

    public void setBannerBackgroundColor(final String adUnitId, final String hexColorCode) {
        // The color string is handed to setAdViewBackgroundColor, which parses it.
        setAdViewBackgroundColor(adUnitId, getDeviceSpecificBannerAdViewAdFormat(), hexColorCode);
    }

    public void setBannerPlacement(final String adUnitId, final String placement) {
        setAdViewPlacement(adUnitId, getDeviceSpecificBannerAdViewAdFormat(), placement);
    }

    public void updateBannerPosition(final String adUnitId, final String position) {
        updateAdViewPosition(adUnitId, position, getDeviceSpecificBannerAdViewAdFormat());
    }

    public void setBannerExtraParameter(final String adUnitId, final String key, final String value) {
        setAdViewExtraParameters(adUnitId, getDeviceSpecificBannerAdViewAdFormat(), key, value);
    }

    public void setBannerLocalExtraParameter(final String adUnitId, final String key, final String value) {
        setAdViewLocalExtraParameters(adUnitId, getDeviceSpecificBannerAdViewAdFormat(), key, value);
    }

    public void showBanner(final String adUnitId) {
        showAdView(adUnitId, getDeviceSpecificBannerAdViewAdFormat());
    }

    public void hideBanner(final String adUnitId) {
        hideAdView(adUnitId, getDeviceSpecificBannerAdViewAdFormat());
    }

    public void loadBanner(final String adUnitId) {
        loadAdView(adUnitId, getDeviceSpecificBannerAdViewAdFormat());
    }

    public void startBannerAutoRefresh(final String adUnitId) {
        startAdViewAutoRefresh(adUnitId, getDeviceSpecificBannerAdViewAdFormat());
    }

    public void stopBannerAutoRefresh(final String adUnitId) {
        stopAdViewAutoRefresh(adUnitId, getDeviceSpecificBannerAdViewAdFormat());
    }

    public void destroyBanner(final String adUnitId) {
        destroyAdView(adUnitId, getDeviceSpecificBannerAdViewAdFormat());
    }

    /**
     * The width is truncated to whole units before the SDK computes the height, e.g. 320.7 becomes
     * 320, and the integer height is sent back as a double for Dart.
     */
    public void getAdaptiveBannerHeightForWidth(final double width, final MethodChannel.Result result) {
        final MCAdFormat adFormat = getDeviceSpecificBannerAdViewAdFormat();
        final int height = adFormat.getAdaptiveSize(((int) width), applicationContext).getHeight();
        result.success((double) height);
    }

    public void createMRec(final String adUnitId, final String position) {
        // MREC calls pass a fixed format, so their size is always 300 by 250 dp in positionAdView.
        createAdView(adUnitId, MCAdFormat.MREC, position);
    }

    public void setMRecPlacement(final String adUnitId, final String placement) {
        setAdViewPlacement(adUnitId, MCAdFormat.MREC, placement);
    }

    public void updateMRecPosition(final String adUnitId, final String position) {
        updateAdViewPosition(adUnitId, position, MCAdFormat.MREC);
    }

    public void setMRecExtraParameter(final String adUnitId, final String key, final String value) {
        setAdViewExtraParameters(adUnitId, MCAdFormat.MREC, key, value);
    }

    public void setMRecLocalExtraParameter(final String adUnitId, final String key, final String value) {
        setAdViewLocalExtraParameters(adUnitId, MCAdFormat.MREC, key, value);
    }

    public void showMRec(final String adUnitId) {
        showAdView(adUnitId, MCAdFormat.MREC);
    }

    public void hideMRec(final String adUnitId) {
        hideAdView(adUnitId, MCAdFormat.MREC);
    }

    public void loadMRec(final String adUnitId) {
        loadAdView(adUnitId, MCAdFormat.MREC);
    }

    public void startMRecAutoRefresh(final String adUnitId) {
        startAdViewAutoRefresh(adUnitId, MCAdFormat.MREC);
    }

    public void stopMRecAutoRefresh(final String adUnitId) {
        stopAdViewAutoRefresh(adUnitId, MCAdFormat.MREC);
    }

    public void destroyMRec(final String adUnitId) {
        destroyAdView(adUnitId, MCAdFormat.MREC);
    }

    /**
     * The first call creates and caches the interstitial. Stored extras and local extras are
     * copied onto its load config before every load, so parameters set earlier from Dart apply to
     * this and each later load.
     */
    public void loadInterstitial(final String adUnitId) {
        final MCInterstitialAd interstitial = retrieveInterstitial(adUnitId);
        setExtraForLoadInfo(adUnitId, interstitial.getLoadConfig());
        setLocalExtraForLoadInfo(adUnitId, interstitial.getLoadConfig());
        interstitial.loadAd();
    }

    /**
     * Asking about an unknown unit creates and caches an interstitial for it, whose readiness is
     * then reported.
     */
    public void isInterstitialReady(final String adUnitId, final MethodChannel.Result result) {
        final MCInterstitialAd interstitial = retrieveInterstitial(adUnitId);
        result.success(interstitial.isReady());
    }

    public void checkInterstitialAdStatus(final String adUnitId, final MethodChannel.Result result) {
        final MCInterstitialAd interstitial = retrieveInterstitial(adUnitId);
        // The status object is flattened by getStatusInfoMap into keys Dart can read.
        MCAdStatusInfo statusInfo = interstitial.checkStatusInfo();
        result.success(getStatusInfoMap(statusInfo, adUnitId));
    }

    public void showInterstitial(final String adUnitId, final String placement, String customData) {
        final MCInterstitialAd interstitial = retrieveInterstitial(adUnitId);
        // The placement and custom data go to the SDK under these fixed keys; null arguments are
        // stored as null values.
        Map<String, Object> placementData = new HashMap<>();
        placementData.put("extra_placement_scenario_id", placement);
        placementData.put("extra_custom_data", customData);
        interstitial.showAd(getCurrentActivity(), placementData);
    }

    public void setInterstitialExtraParameter(final String adUnitId, final String key, final String value) {
        // Stored per ad unit only, shared with any other format using the same id, and applied at
        // the next loadInterstitial.
        setExtraParameters(adUnitId, key, value);
    }

    public void setInterstitialLocalExtraParameter(final String adUnitId, final String key, final String value) {
        setLocalExtraParameters(adUnitId, key, value);
    }

    public void loadRewardedAd(final String adUnitId) {
        // Same flow as loadInterstitial: create on first use, apply stored extras, then load.
        final MCRewardedAd rewarded = retrieveRewardedAd(adUnitId);
        setExtraForLoadInfo(adUnitId, rewarded.getLoadConfig());
        setLocalExtraForLoadInfo(adUnitId, rewarded.getLoadConfig());
        rewarded.loadAd();
    }

    public void isRewardedAdReady(final String adUnitId, final MethodChannel.Result result) {
        // An unknown unit gets a new cached rewarded ad whose readiness is reported.
        final MCRewardedAd rewarded = retrieveRewardedAd(adUnitId);
        result.success(rewarded.isReady());
    }

    public void checkRewardedAdStatus(final String adUnitId, final MethodChannel.Result result) {
        final MCRewardedAd rewarded = retrieveRewardedAd(adUnitId);
        MCAdStatusInfo statusInfo = rewarded.checkStatusInfo();
        result.success(getStatusInfoMap(statusInfo, adUnitId));
    }

    public void showRewardedAd(final String adUnitId, final String placement, String customData) {
        final MCRewardedAd rewarded = retrieveRewardedAd(adUnitId);
        // Same placement keys as interstitials, passed with the current activity to showAd.
        Map<String, Object> placementData = new HashMap<>();
        placementData.put("extra_placement_scenario_id", placement);
        placementData.put("extra_custom_data", customData);
        rewarded.showAd(getCurrentActivity(), placementData);
    }

    public void setRewardedAdExtraParameter(final String adUnitId, String key, String value) {
        // Goes into the same per-unit store as every other format's extras.
        setExtraParameters(adUnitId, key, value);
    }

    public void setRewardedAdLocalExtraParameter(final String adUnitId, String key, String value) {
        setLocalExtraParameters(adUnitId, key, value);
    }

    public void loadAppOpenAd(final String adUnitId) {
        // Same flow as the other full-screen formats: create on first use, apply stored extras,
        // then load.
        final MCAppOpenAd appOpenAd = retrieveAppOpenAd(adUnitId);
        setExtraForLoadInfo(adUnitId, appOpenAd.getLoadConfig());
        setLocalExtraForLoadInfo(adUnitId, appOpenAd.getLoadConfig());
        appOpenAd.loadAd();
    }

    public void isAppOpenAdReady(final String adUnitId, final MethodChannel.Result result) {
        // An unknown unit gets a new cached app open ad whose readiness is reported.
        final MCAppOpenAd appOpenAd = retrieveAppOpenAd(adUnitId);
        result.success(appOpenAd.isReady());
    }

    public void checkAppOpenAdStatus(final String adUnitId, final MethodChannel.Result result) {
        final MCAppOpenAd appOpenAd = retrieveAppOpenAd(adUnitId);
        MCAdStatusInfo statusInfo = appOpenAd.checkStatusInfo();
        result.success(getStatusInfoMap(statusInfo, adUnitId));
    }

    public void showAppOpenAd(final String adUnitId, final String placement, String customData) {
        final MCAppOpenAd appOpenAd = retrieveAppOpenAd(adUnitId);
        final Map<String, Object> placementData = new HashMap<>();
        placementData.put("extra_placement_scenario_id", placement);
        placementData.put("extra_custom_data", customData);

        // The app open ad is shown into mSplashContainer. The container is first detached from any
        // earlier parent and emptied, then added full-screen to the content container. Failures
        // while re-attaching are swallowed so showAd is still attempted.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSplashContainer.getParent() != null) {
                        ((ViewGroup) mSplashContainer.getParent()).removeView(mSplashContainer);
                    }
                    mSplashContainer.removeAllViews();
                    if (null != mContentContainer) {
                        mContentContainer.addView(mSplashContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    }
                } catch (Throwable th) {
                }
                // Runs even when re-attaching the container failed, and uses whatever activity is
                // current when the runnable executes.
                appOpenAd.showAd(getCurrentActivity(), mSplashContainer, placementData);
            }
        });

    }

    public void setAppOpenAdExtraParameter(final String adUnitId, String key, String value) {
        // Shared per-unit store, applied at the next loadAppOpenAd.
        setExtraParameters(adUnitId, key, value);
    }

    public void setAppOpenAdLocalExtraParameter(final String adUnitId, String key, String value) {
        setLocalExtraParameters(adUnitId, key, value);
    }

    // AdView
    private void createAdView(final String adUnitId, final MCAdFormat adFormat, final String position) {
        d("Creating " + adFormat.getLabel() + " with ad unit id \"" + adUnitId + "\" and position: \"" + position + "\"");
        // Passing the position makes retrieveAdView create, cache and record the view on the first
        // call; on later calls the cached view is returned and the position argument is not
        // stored.
        final MCAdView adView = retrieveAdView(adUnitId, adFormat, position);
        if (adView == null) {
            e(adFormat.getLabel() + " does not exist");
            return;
        }
        // Every create call leaves the view hidden; it becomes visible only through showAdView,
        // either queued earlier or called later.
        adView.setVisibility(View.GONE);
        // Set the ad view container, if attaching for the first time
        if (adView.getParent() == null) {
            // The wrapper must be a RelativeLayout filling the activity, because positionAdView
            // casts the parent to that type and uses its gravity. The format is recorded before
            // positioning so destroy and event naming can find it.
            final Activity activity = getCurrentActivity();
            final RelativeLayout container = new RelativeLayout(activity);
            activity.addContentView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            container.addView(adView);

            mAdViewAdFormats.put(adUnitId, adFormat);
            positionAdView(adUnitId, adFormat);
        }

        // These calls run on every create, so parameters stored since the last create, including
        // the auto-refresh flag added by retrieveAdView, reach the load.
        setExtraForLoadInfo(adUnitId, adView.getLoadConfig());
        setLocalExtraForLoadInfo(adUnitId, adView.getLoadConfig());
        adView.loadAd();

        // Honors a stop issued before the view existed or between creates.
        if (mDisabledAutoRefreshAdViewAdUnitIds.contains(adUnitId)) {
            adView.stopAutoRefresh();
        }

        // A show requested while the view did not exist is carried out now and then cleared.
        if (mAdUnitIdsToShowAfterCreate.contains(adUnitId)) {
            showAdView(adUnitId, adFormat);
            mAdUnitIdsToShowAfterCreate.remove(adUnitId);
        }
    }


    /**
     * A manual load is allowed only after auto-refresh has been stopped for this unit. Otherwise
     * the call logs one of two messages chosen by the view's visibility and returns without
     * loading.
     */
    private void loadAdView(final String adUnitId, final MCAdFormat adFormat) {
        final MCAdView adView = retrieveAdView(adUnitId, adFormat);
        if (adView == null) {
            e(adFormat.getLabel() + " does not exist");
            return;
        }
        if (!mDisabledAutoRefreshAdViewAdUnitIds.contains(adUnitId)) {
            if (adView.getVisibility() == View.VISIBLE) {
                e("You must stop auto-refresh if you want to manually load " + adFormat.getLabel() + " ads.");
            } else {
                e("Auto-refresh will resume when the " + adFormat.getLabel() + " ad is shown." +
                        " You should only call LoadBanner() or LoadMRec() if you explicitly pause auto-refresh and" +
                        " want to manually load an ad.");
            }

            return;
        }

        adView.loadAd();
    }

    private void startAdViewAutoRefresh(final String adUnitId, final MCAdFormat adFormat) {
        d("Starting " + adFormat.getLabel() + " auto refresh for ad unit identifier \"" + adUnitId + "\"");
        // The unit leaves the disabled set before the lookup, so the choice is recorded even when
        // the view does not exist yet.
        mDisabledAutoRefreshAdViewAdUnitIds.remove(adUnitId);
        final MCAdView adView = retrieveAdView(adUnitId, adFormat);
        if (adView == null) {
            e(adFormat.getLabel() + " does not exist for ad unit identifier \"" + adUnitId + "\"");
            return;
        }
        adView.startAutoRefresh();
    }

    private void stopAdViewAutoRefresh(final String adUnitId, final MCAdFormat adFormat) {
        d("Stopping " + adFormat.getLabel() + " auto refresh for ad unit identifier \"" + adUnitId + "\"");
        // Added before the lookup, so stopping refresh before createBanner or createMRec makes the
        // create path stop refresh right after its first load.
        mDisabledAutoRefreshAdViewAdUnitIds.add(adUnitId);
        final MCAdView adView = retrieveAdView(adUnitId, adFormat);
        if (adView == null) {
            e(adFormat.getLabel() + " does not exist for ad unit identifier \"" + adUnitId + "\"");
            return;
        }

        adView.stopAutoRefresh();
    }

    private void setAdViewPlacement(final String adUnitId, final MCAdFormat adFormat, final String placement) {
        d("Setting placement \"" + placement + "\" for " + adFormat.getLabel() + " with ad unit id \"" + adUnitId + "\"");
        final MCAdView adView = retrieveAdView(adUnitId, adFormat);
        if (adView == null) {
            e(adFormat.getLabel() + " does not exist");
            return;
        }
        // Only an existing view can take a placement; before creation the call is logged and
        // dropped.
        adView.setPlacement(placement);
    }

    private void updateAdViewPosition(final String adUnitId, final String position, final MCAdFormat adFormat) {
        d("Updating " + adFormat.getLabel() + " position to \"" + position + "\" for ad unit id \"" + adUnitId + "\"");
        final MCAdView adView = retrieveAdView(adUnitId, adFormat);
        if (adView == null) {
            e(adFormat.getLabel() + " does not exist");
            return;
        }

        // Retrieve last banner position to see if we should update anything
        final String lastPosition = mAdViewPositions.get(adUnitId);
        // A null position or the same string as last time leaves the layout untouched, e.g.
        // sending "top_center" twice positions once.
        if (position == null || position.equals(lastPosition)) {
            return;
        }

        // The new position is stored first because positionAdView reads it from the map rather
        // than taking it as an argument.
        mAdViewPositions.put(adUnitId, position);
        positionAdView(adUnitId, adFormat);
    }

    private void showAdView(final String adUnitId, final MCAdFormat adFormat) {
        d("Showing " + adFormat.getLabel() + " with ad unit id \"" + adUnitId + "\"");
        final MCAdView adView = retrieveAdView(adUnitId, adFormat);
        // With no view yet, the unit is queued so createAdView shows it once it is created.
        if (adView == null) {
            e(adFormat.getLabel() + " does not exist for ad unit id " + adUnitId);
            mAdUnitIdsToShowAfterCreate.add(adUnitId);
            return;
        }
        adView.setVisibility(View.VISIBLE);
        // Showing restarts refresh unless Dart stopped it, so a plain hide and show pair resumes
        // refreshing.
        if (!mDisabledAutoRefreshAdViewAdUnitIds.contains(adUnitId)) {
            adView.startAutoRefresh();
        }
    }

    private void hideAdView(final String adUnitId, final MCAdFormat adFormat) {
        d("Hiding " + adFormat.getLabel() + " with ad unit id \"" + adUnitId + "\"");
        // Prevent ad view from showing if it hasn't been created yet
        mAdUnitIdsToShowAfterCreate.remove(adUnitId);

        final MCAdView adView = retrieveAdView(adUnitId, adFormat);
        if (adView == null) {
            e(adFormat.getLabel() + " does not exist");
            return;
        }
        // Hiding always stops refresh but does not add the unit to the disabled set, which lets a
        // later show resume it.
        adView.setVisibility(View.GONE);
        adView.stopAutoRefresh();
    }

    private void destroyAdView(final String adUnitId, final MCAdFormat adFormat) {
        d("Destroying " + adFormat.getLabel() + " with ad unit id \"" + adUnitId + "\"");
        final MCAdView adView = retrieveAdView(adUnitId, adFormat);
        if (adView == null) {
            e(adFormat.getLabel() + " does not exist");
            return;
        }

        // Removes the view from its RelativeLayout wrapper and then removes the wrapper from the
        // activity, so a new create builds a fresh wrapper.
        final ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
            final ViewParent containerParent = parent.getParent();
            if (containerParent instanceof ViewGroup) {
                ((ViewGroup) containerParent).removeView((View) parent);
            }
        }
        // Listeners are detached before destroy so no further events are sent for this view.
        adView.setListener(null);
        adView.setRevenueListener(null);
        adView.setAdExListener(null);
        adView.destroy();

        // The position, format and view entries are cleared, while stored extras and the disabled
        // auto-refresh flag for the unit stay.
        mAdViews.remove(adUnitId);
        mAdViewAdFormats.remove(adUnitId);
        mAdViewPositions.remove(adUnitId);
    }

    private void setAdViewBackgroundColor(final String adUnitId, final MCAdFormat adFormat, final String hexColorCode) {
        d("Setting " + adFormat.getLabel() + " with ad unit id \"" + adUnitId + "\" to color: " + hexColorCode);
        final MCAdView adView = retrieveAdView(adUnitId, adFormat);
        if (adView == null) {
            e(adFormat.getLabel() + " does not exist");
            return;
        }
        // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB", e.g. "#FF0000" gives
        // opaque red, and throws IllegalArgumentException for anything it cannot parse.
        adView.setBackgroundColor(Color.parseColor(hexColorCode));
    }

    private void setAdViewExtraParameters(final String adUnitId, final MCAdFormat adFormat, final String key, final String value) {
        d("Setting " + adFormat.getLabel() + " extra with key: \"" + key + "\" value: " + value);
        // The value is stored for the next load whatever the key.
        setExtraParameters(adUnitId, key, value);

        // If force_banner is being set, then need to force a refresh on positioning.
        if ("force_banner".equalsIgnoreCase(key) && MCAdFormat.MREC != adFormat) {
            // Only a non-MREC view reacts: "true" in any letter case selects BANNER, any other
            // value selects the device format, e.g. on a tablet "true" resizes the view from 728
            // by 90 dp to 320 by 50 dp.
            final MCAdFormat updatedAdFormat = Boolean.parseBoolean(value) ? MCAdFormat.BANNER : getDeviceSpecificBannerAdViewAdFormat();
            mAdViewAdFormats.put(adUnitId, updatedAdFormat);
            positionAdView(adUnitId, updatedAdFormat);
        }
    }

    private void setAdViewLocalExtraParameters(final String adUnitId, final MCAdFormat adFormat, final String key, final String value) {
        d("Setting " + adFormat.getLabel() + " local extra with key: \"" + key + "\" value: " + value);
        // Stored for the next load only; unlike extras, no key triggers repositioning.
        setLocalExtraParameters(adUnitId, key, value);
    }

    // listener
    private class WrapperListener implements MCAdListener,
            MCAdViewAdListener,
            MCRewardedAdListener,
            MCAdRevenueListener,
            MCAdExListener {

        /**
         * One listener is created per cached ad object and fills every SDK listener role for it.
         * Events carry this ad unit id, and the stored format is read only by onAdLoadFinished;
         * the other callbacks use the format on the ad info.
         */
        String adUnitId;
        MCAdFormat adFormat;

        public WrapperListener(String adUnitId, MCAdFormat adFormat) {
            this.adUnitId = adUnitId;
            this.adFormat = adFormat;
        }

        @Override
        public void onAdLoaded(MCAdInfo adInfo) {
            // The event name follows the format reported by the SDK for this ad, not the format
            // the listener was created with.
            MCAdFormat adFormat = adInfo.getFormat();
            String eventName;
            if (adFormat.isAdViewAd()) {
                eventName = (MCAdFormat.MREC == adFormat) ? "OnMRecAdLoadedEvent" : "OnBannerAdLoadedEvent";

                // The ad is re-positioned only when a position is stored for this unit.
                final String lastPosition = mAdViewPositions.get(adUnitId);
                // Positioning happens only when a position string is stored for this unit.
                if (StringUtils.isValidString(lastPosition)) {
                    positionAdView(adUnitId, adInfo);
                }

                // Pause auto-refresh right after loading the ad, if we don't want to show the ad yet.
                final MCAdView adView = retrieveAdView(adUnitId, adFormat);
                // A view that has not been shown stops refreshing right after each load, so loads
                // are not repeated in the background until showAdView restarts refresh.
                if (adView != null && adView.getVisibility() != View.VISIBLE) {
                    adView.stopAutoRefresh();
                }
            } else if (MCAdFormat.INTERSTITIAL == adFormat) {
                eventName = "OnInterstitialLoadedEvent";
            } else if (MCAdFormat.REWARDED == adFormat) {
                eventName = "OnRewardedAdLoadedEvent";
            } else if (MCAdFormat.APP_OPEN == adFormat) {
                eventName = "OnAppOpenAdLoadedEvent";
            } else {
                // Unknown formats are logged with a stack trace and produce no event.
                logInvalidAdFormat(adFormat);
                return;
            }

            fireCallback(eventName, getAdInfo(adUnitId, adInfo));
        }

        @Override
        public void onAdLoadFailed(MCError error) {
            // With no ad info on a failure, the ad unit id is all there is to decide which event
            // to send.
            if (TextUtils.isEmpty(adUnitId)) {
                logStackTrace(new IllegalArgumentException("adUnitId cannot be null"));
                return;
            }

            String eventName;
            // Ad views are checked first, so an id cached as both an ad view and a full-screen ad
            // reports the banner or MREC event; an ad view with no recorded format gets the banner
            // name.
            if (mAdViews.containsKey(adUnitId)) {
                final MCAdFormat adFormat = mAdViewAdFormats.get(adUnitId);
                eventName = (MCAdFormat.MREC == adFormat) ? "OnMRecAdLoadFailedEvent" : "OnBannerAdLoadFailedEvent";
            } else if (mInterstitials.containsKey(adUnitId)) {
                eventName = "OnInterstitialLoadFailedEvent";
            } else if (mRewardedAds.containsKey(adUnitId)) {
                eventName = "OnRewardedAdLoadFailedEvent";
            } else if (mAppOpenAds.containsKey(adUnitId)) {
                eventName = "OnAppOpenAdLoadFailedEvent";
            } else {
                // An id found in no cache is logged and no event is sent.
                logStackTrace(new IllegalStateException("invalid adUnitId: " + adUnitId));
                return;
            }

            fireCallback(eventName, getAdLoadFailedInfo(adUnitId, error));
        }

        @Override
        public void onAdClicked(MCAdInfo adInfo) {
            final MCAdFormat format = adInfo.getFormat();
            String eventName;

            // LEADER reports under the banner event names, so Dart sees tablet banners as banners.
            if (MCAdFormat.BANNER == format || MCAdFormat.LEADER == format) {
                eventName = "OnBannerAdClickedEvent";
            } else if (MCAdFormat.MREC == format) {
                eventName = "OnMRecAdClickedEvent";
            } else if (MCAdFormat.INTERSTITIAL == format) {
                eventName = "OnInterstitialClickedEvent";
            } else if (MCAdFormat.REWARDED == format) {
                eventName = "OnRewardedAdClickedEvent";
            } else if (MCAdFormat.APP_OPEN == format) {
                eventName = "OnAppOpenAdClickedEvent";
            } else {
                logInvalidAdFormat(format);
                return;
            }

            fireCallback(eventName, getAdInfo(adUnitId, adInfo));
        }

        @Override
        public void onAdDisplayed(MCAdInfo adInfo) {
            MCAdFormat adFormat = adInfo.getFormat();
            String eventName;

            if (adFormat.isAdViewAd()) {
                // Any ad view format other than BANNER or LEADER is sent as the MREC display
                // event. Event names are sent verbatim, so the Dart side must listen for these
                // exact spellings.
                eventName = (MCAdFormat.BANNER == adFormat || MCAdFormat.LEADER == adFormat) ? "OnBannerAdDisplayedEvent" : "OnMrecAdDisplayedEvent";
                fireCallback(eventName, getAdInfo(adUnitId, adInfo));
            } else if (adFormat.isFullscreenAd()) {
                if (MCAdFormat.INTERSTITIAL == adFormat) {
                    eventName = "OnInterstitialDisplayedEvent";
                } else if (MCAdFormat.REWARDED == adFormat) {
                    eventName = "OnRewardedAdDisplayedEvent";
                } else {
                    eventName = "OnAppOpenAdDisplayedEvent";
                }

                // Formats that are neither ad view nor full-screen produce no event and no log
                // here.
                fireCallback(eventName, getAdInfo(adUnitId, adInfo));
            }
        }

        @Override
        public void onAdDisplayFailed(MCAdInfo adInfo, MCError error) {
            final MCAdFormat adFormat = adInfo.getFormat();
            // Display failures are reported only for the three full-screen formats; others are
            // ignored without logging.
            if (adFormat != MCAdFormat.INTERSTITIAL && adFormat != MCAdFormat.REWARDED && adFormat != MCAdFormat.APP_OPEN) {
                return;
            }

            String eventName;
            if (MCAdFormat.INTERSTITIAL == adFormat) {
                eventName = "OnInterstitialAdFailedToDisplayEvent";
            } else if (MCAdFormat.REWARDED == adFormat) {
                eventName = "OnRewardedAdFailedToDisplayEvent";
            } else {
                eventName = "OnAppOpenAdFailedToDisplayEvent";
            }

            fireCallback(eventName, getAdDisplayFailedInfo(adUnitId, adInfo, error));
        }

        @Override
        public void onAdHidden(MCAdInfo adInfo) {

            // The splash container is detached and emptied on the UI thread for every hidden
            // event, whatever the format, before the format check below.
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mSplashContainer.getParent() != null) {
                        ((ViewGroup) mSplashContainer.getParent()).removeView(mSplashContainer);
                    }
                    mSplashContainer.removeAllViews();
                }
            });

            final MCAdFormat adFormat = adInfo.getFormat();
            // After the cleanup, hidden events are reported only for full-screen formats.
            if (adFormat != MCAdFormat.INTERSTITIAL && adFormat != MCAdFormat.REWARDED && adFormat != MCAdFormat.APP_OPEN) {
                return;
            }

            String eventName;
            if (MCAdFormat.INTERSTITIAL == adFormat) {
                eventName = "OnInterstitialHiddenEvent";
            } else if (MCAdFormat.REWARDED == adFormat) {
                eventName = "OnRewardedAdHiddenEvent";
            } else {
                eventName = "OnAppOpenAdHiddenEvent";
            }

            fireCallback(eventName, getAdInfo(adUnitId, adInfo));
        }

        @Override
        public void onAdExpanded(MCAdInfo adInfo) {
            final MCAdFormat adFormat = adInfo.getFormat();
            String eventName;

            // Only ad view formats can expand; anything else is logged and sent nowhere.
            if (!adFormat.isAdViewAd()) {
                logInvalidAdFormat(adFormat);
                return;
            }

            // Any ad view format other than MREC reports under the banner name.
            eventName = MCAdFormat.MREC == adFormat ? "OnMrecAdExpandedEvent" : "OnBannerAdExpandedEvent";
            fireCallback(eventName, getAdInfo(adUnitId, adInfo));
        }

        @Override
        public void onAdCollapsed(MCAdInfo adInfo) {
            final MCAdFormat adFormat = adInfo.getFormat();
            String eventName;

            // Same rule as expansion: only ad view formats produce a collapsed event.
            if (!adFormat.isAdViewAd()) {
                logInvalidAdFormat(adFormat);
                return;
            }

            eventName = MCAdFormat.MREC == adFormat ? "OnMRecAdCollapsedEvent" : "OnBannerAdCollapsedEvent";
            fireCallback(eventName, getAdInfo(adUnitId, adInfo));
        }

        @Override
        public void onAdRevenuePaid(MCAdInfo adInfo) {
            final MCAdFormat adFormat = adInfo.getFormat();
            String eventName;
            // Revenue events follow the same format grouping as clicks, with LEADER counted as a
            // banner.
            if (MCAdFormat.BANNER == adFormat || MCAdFormat.LEADER == adFormat) {
                eventName = "OnBannerAdRevenuePaid";
            } else if (MCAdFormat.MREC == adFormat) {
                eventName = "OnMRecAdRevenuePaid";
            } else if (MCAdFormat.INTERSTITIAL == adFormat) {
                eventName = "OnInterstitialAdRevenuePaid";
            } else if (MCAdFormat.REWARDED == adFormat) {
                eventName = "OnRewardedAdRevenuePaid";
            } else if (MCAdFormat.APP_OPEN == adFormat) {
                eventName = "OnAppOpenAdRevenuePaid";
            } else {
                logInvalidAdFormat(adFormat);
                return;
            }

            fireCallback(eventName, getAdInfo(adUnitId, adInfo));
        }

        /**
         * Video start and completion are accepted but no event is sent to Dart.
         */
        @Override
        public void onRewardedVideoStarted(final MCAdInfo adInfo) {
        }

        @Override
        public void onRewardedVideoCompleted(final MCAdInfo adInfo) {
        }

        @Override
        public void onUserRewarded(final MCAdInfo adInfo, final MCReward reward) {
            MCAdFormat adFormat = adInfo.getFormat();
            if (adFormat != MCAdFormat.REWARDED) {
                logInvalidAdFormat(adFormat);
                return;
            }

            // A null reward is reported as an empty label and an amount of zero.
            String rewardLabel = null != reward ? reward.getLabel() : "";
            int rewardAmount = null != reward ? reward.getAmount() : 0;
            // Any failure while building the map is swallowed, in which case no reward event is
            // sent.
            try {
                Map<String, Object> adMap = getAdInfo(adUnitId, adInfo);
                adMap.put("rewardLabel", rewardLabel);
                adMap.put("rewardAmount", rewardAmount);
                fireCallback("OnRewardedAdReceivedRewardEvent", adMap);
            } catch (Throwable th) {
            }
        }

        @Override
        public void onAdLoadFinished() {
            // No ad info comes with this callback, so the format fixed at construction picks the
            // name. Any full-screen format other than the three listed gets the rewarded
            // interstitial name, and the map holds only the ad unit id.
            if (adFormat.isFullscreenAd()) {
                String eventName;
                if (MCAdFormat.INTERSTITIAL == adFormat) {
                    eventName = "OnInterstitialAdLoadFinishedEvent";
                } else if (MCAdFormat.APP_OPEN == adFormat) {
                    eventName = "OnAppOpenAdLoadFinishedEvent";
                } else if (MCAdFormat.REWARDED == adFormat) {
                    eventName = "OnRewardedAdLoadFinishedEvent";
                } else {
                    eventName = "OnRewardedInterstitialAdLoadFinishedEvent";
                }

                fireCallback(eventName, getDefaultInfo(adUnitId));
            } else if (adFormat.isAdViewAd()) {
                // For ad views, BANNER and LEADER share the banner name and any other ad view
                // format uses the MREC one.
                String eventName = (MCAdFormat.BANNER == adFormat || MCAdFormat.LEADER == adFormat) ? "OnBannerAdLoadFinishedEvent" : "OnMrecAdLoadFinishedEvent";

                fireCallback(eventName, getDefaultInfo(adUnitId));
            }
        }
    }

    /**
     * Minimal event payload for callbacks that have no ad info.
     */
    public Map<String, Object> getDefaultInfo(final String adUnitId) {
        Map<String, Object> adMap = new HashMap<>();
        adMap.put("adUnitId", adUnitId);
        return adMap;
    }

    /**
     * Always holds the ad unit id; with a null ad nothing else is added. Otherwise it copies the
     * SDK's ad fields and, when the origin JSON string is non-empty, the raw string plus a few
     * fields read from it.
     */
    public Map<String, Object> getAdInfo(final String adUnitId, MCAdInfo ad) {
        Map<String, Object> adMap = new HashMap<>(7);
        adMap.put("adUnitId", adUnitId);
        if (ad == null) return adMap;

        adMap.put("mediationId", ad.getMediationId());
        adMap.put("mediationPlacementId", ad.getMediationPlacementId());
        adMap.put("networkName", ad.getNetworkFirmName());
        adMap.put("networkPlacementId", ad.getNetworkPlacementId());
        // A scenario id that the utility rejects becomes an empty string, so Dart never sees a
        // null placement.
        adMap.put("placement", StringUtils.isValidString(ad.getScenarioId()) ? ad.getScenarioId() : "");
        adMap.put("revenue", ad.getRevenue());
        adMap.put("revenuePrecision", ad.getRevenuePrecision());
        adMap.put("country", ad.getCountry());
        adMap.put("currency", ad.getCurrency());
        try {
            String iLRDString = ad.getOriginJsonString();
            if (!TextUtils.isEmpty(iLRDString)) {
                adMap.put("originILRD", iLRDString);
                // A parse failure is swallowed after the raw string was stored, e.g. invalid JSON
                // leaves originILRD set but no creativeId, dspName or waterfallInfo.
                JSONObject iLardJSONObject = new JSONObject(iLRDString);
                // optString yields an empty string for a missing key, and the two puts below also
                // turn an empty value into "".
                String creativeId = iLardJSONObject.optString("creativeId");
                String dspName = iLardJSONObject.optString("dspName");
                adMap.put("creativeId", TextUtils.isEmpty(creativeId) ? "" : creativeId);
                adMap.put("dspName", !TextUtils.isEmpty(dspName) ? dspName : "");

                JSONObject waterfallInfo = iLardJSONObject.optJSONObject("waterfallInfo");
                if (waterfallInfo != null) {
                    // The nested waterfall object becomes a string-keyed map so it can cross the
                    // channel.
                    adMap.put("waterfallInfo", JsonUtils.toStringObjectMap(waterfallInfo));
                }
            } else {
                adMap.put("originILRD", "");
            }
        } catch (Throwable throwable) {
        }
        return adMap;
    }

    /**
     * A null error yields only the ad unit id and code -1. Otherwise code and message are sent,
     * and mediationError is null when the error has no adapter entries.
     */
    public Map<String, Object> getAdLoadFailedInfo(final String adUnitId, final MCError error) {
        Map<String, Object> errorMap = new HashMap<>(4);
        errorMap.put("adUnitId", adUnitId);

        if (null != error) {
            errorMap.put("code", error.getCode());
            errorMap.put("message", error.getMessage());
            errorMap.put("mediationError", createAdapterErrorMap(adUnitId, error.getAdapterErrorMap(), true));
        } else {
            errorMap.put("code", -1);
        }

        return errorMap;
    }

    /**
     * Nests the ad map and the error map under "ad" and "error", building the error part with the
     * same helper as load failures.
     */
    public Map<String, Object> getAdDisplayFailedInfo(final String adUnitId, final MCAdInfo ad, final MCError error) {
        Map<String, Object> errorMap = new HashMap<>(2);
        errorMap.put("ad", getAdInfo(adUnitId, ad));
        errorMap.put("error", getAdLoadFailedInfo(adUnitId, error));

        return errorMap;
    }

    /**
     * Returns null for a null or empty input, otherwise one map per adapter keyed by the adapter
     * name, which is also stored as mediationPlacementId. The mediation id is added only when
     * positive, e.g. zero is left out.
     */
    private Map<String, Map<String, Object>> createAdapterErrorMap(final String adUnitId, final Map<String, MCAdapterError> adapterErrorMap, final boolean isLoadFailedError) {
        if (null == adapterErrorMap || adapterErrorMap.size() == 0) {
            return null;
        }
        Map<String, Map<String, Object>> errorMapMap = new HashMap<>();
        for (Map.Entry<String, MCAdapterError> stringMCAdapterErrorEntry : adapterErrorMap.entrySet()) {
            try {
                String adapterName = stringMCAdapterErrorEntry.getKey();
                MCAdapterError adapterError = stringMCAdapterErrorEntry.getValue();
                int mediationId = adapterError.getMediationId();
                Map<String, Object> errorMap = new HashMap<>();
                if (mediationId > 0) {
                    errorMap.put("mediationId", mediationId);
                }
                errorMap.put("mediationPlacementId", adapterName);
                errorMap.put("errorCode", adapterError.getCode());
                errorMap.put("errorMessage", adapterError.getMessage());
                errorMap.put("mediatedNetworkErrorCode", adapterError.getMediatedNetworkErrorCode());
                errorMap.put("mediatedNetworkErrorMessage", adapterError.getMediatedNetworkErrorMessage());
                try {

                    Object err = adapterError.getOriginError();
                    // Only an origin error of the MAX type adds waterfall details, and only load
                    // failures add the failure text, with null or empty turned into "".
                    if (err instanceof MaxError) {
                        MaxError maxError = (MaxError) err;
                        errorMap.put("waterfallInfo", createAdWaterfallInfo(adUnitId, maxError.getWaterfall()));
                        if (isLoadFailedError) {
                            String adLoadFailureInfo = maxError.getAdLoadFailureInfo();
                            if (TextUtils.isEmpty(adLoadFailureInfo)) {
                                adLoadFailureInfo = "";
                            }
                            errorMap.put("adLoadFailureInfo", adLoadFailureInfo);
                        }
                    }
                } catch (Throwable th) {
                }
                errorMapMap.put(adapterName, errorMap);
            } catch (Throwable err) {
                err.printStackTrace();
            }
        }
        return errorMapMap;
    }

    /**
     * A null waterfall yields an empty map; otherwise each network response is converted in the
     * order the SDK lists them.
     */
    private Map<String, Object> createAdWaterfallInfo(final String adUnitId, MaxAdWaterfallInfo waterfall) {
        Map<String, Object> waterfallMap = new HashMap<>();
        if (null == waterfall) return waterfallMap;

        waterfallMap.put("name", waterfall.getName());
        waterfallMap.put("testName", waterfall.getTestName());
        List<Map<String, Object>> networkResponses = new ArrayList<>();
        for (MaxNetworkResponseInfo networkResponse : waterfall.getNetworkResponses()) {
            networkResponses.add(createNetworkResponseInfo(adUnitId, networkResponse));
        }
        waterfallMap.put("networkResponses", networkResponses);
        waterfallMap.put("latencyMillis", waterfall.getLatencyMillis());
        return waterfallMap;
    }

    private Map<String, Object> createNetworkResponseInfo(final String adUnitId, MaxNetworkResponseInfo networkResponse) {
        Map<String, Object> responseMap = new HashMap<>();
        // The load state is sent as its enum ordinal, so the Dart side depends on the constant
        // order of that enum.
        responseMap.put("adLoadState", networkResponse.getAdLoadState().ordinal());
        MaxMediatedNetworkInfo mediatedNetwork = networkResponse.getMediatedNetwork();
        if (null != mediatedNetwork) {
            Map<String, Object> mediatedNetworkMap = new HashMap<>(4);
            mediatedNetworkMap.put("name", mediatedNetwork.getName());
            mediatedNetworkMap.put("adapterClassName", mediatedNetwork.getAdapterClassName());
            mediatedNetworkMap.put("adapterVersion", mediatedNetwork.getAdapterVersion());
            mediatedNetworkMap.put("sdkVersion", mediatedNetwork.getSdkVersion());
            responseMap.put("mediatedNetwork", mediatedNetworkMap);
        }
        Bundle bundle = networkResponse.getCredentials();
        Map<String, Object> credentialsMap = new HashMap<>();
        // Only String values of the credentials bundle are copied; other value types are dropped.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                credentialsMap.put(key, (String) value);
            }
        }
        responseMap.put("credentials", credentialsMap);
        MaxError maxAdapterError = networkResponse.getError();
        if (null != maxAdapterError) {
            responseMap.put("errorMessage", maxAdapterError.getMessage());
            responseMap.put("adLoadFailureInfo", maxAdapterError.getAdLoadFailureInfo());
            // The numeric error code is sent as a string here, unlike the integer codes in the
            // other error maps.
            responseMap.put("errorCode", Integer.toString(maxAdapterError.getCode()));

        }

        responseMap.put("latencyMillis", networkResponse.getLatencyMillis());
        return responseMap;
    }



    /**
     * Lookup-only form; a unit that was never created returns null.
     */
    private MCAdView retrieveAdView(final String adUnitId, final MCAdFormat adFormat) {
        return retrieveAdView(adUnitId, adFormat, null);
    }

    /**
     * A view is created only when initialPosition is non-null. Since only createAdView passes
     * one, every other ad view call returns null until the unit has been created, and each such
     * call logs and returns.
     */
    public MCAdView retrieveAdView(final String adUnitId, final MCAdFormat adFormat, String initialPosition) {
        MCAdView adView = mAdViews.get(adUnitId);

        // Create and cache one if it doesn't exist yet
        if (adView == null && initialPosition != null) {
            // The new view gets one listener serving all three roles, keyed to this ad unit and
            // format.
            adView = WrapperUtil.createMCAdView(adUnitId, adFormat);
            WrapperListener listener = new WrapperListener(adUnitId, adFormat);
            adView.setListener(listener);
            adView.setRevenueListener(listener);
            adView.setAdExListener(listener);
            mAdViews.put(adUnitId, adView);
            // The initial position is recorded here, so updateAdViewPosition treats a later call
            // with the same string as a no-op.
            mAdViewPositions.put(adUnitId, initialPosition);

            // Extras for the unit are created here if none exist yet, so the flag below is sent
            // with the first load in createAdView.
            Map<String, String> extraParameters = mExtraParametersToSet.get(adUnitId);
            if (null == extraParameters) {
                extraParameters = new HashMap<>();
                mExtraParametersToSet.put(adUnitId, extraParameters);
            }
            extraParameters.put("allow_pause_auto_refresh_immediately", "true");
        }

        return adView;
    }


    // Helpers
    /**
     * Returns either a BANNER or LEADER ad view ad format according to device type.
     */
    public MCAdFormat getDeviceSpecificBannerAdViewAdFormat() {
        return getDeviceSpecificBannerAdViewAdFormat(applicationContext);
    }

    /**
     * Returns either a BANNER or LEADER ad view ad format according to device type.
     */
    public static MCAdFormat getDeviceSpecificBannerAdViewAdFormat(final Context context) {
        return VELVATRAUtil.isTablet(context) ? MCAdFormat.LEADER : MCAdFormat.BANNER;
    }

    /**
     * Fixed sizes in dp per ad view format: LEADER 728 by 90, BANNER 320 by 50, MREC 300 by 250;
     * any other format throws, which stops positionAdView for it.
     */
    public static AdViewSize getAdViewSize(final MCAdFormat adFormat) {
        if (MCAdFormat.LEADER == adFormat) {
            return new AdViewSize(728, 90);
        } else if (MCAdFormat.BANNER == adFormat) {
            return new AdViewSize(320, 50);
        } else if (MCAdFormat.MREC == adFormat) {
            return new AdViewSize(300, 250);
        } else {
            throw new IllegalArgumentException("Invalid ad format");
        }
    }

    /**
     * Immutable pair of sizes in dp, created only through getAdViewSize.
     */
    protected static class AdViewSize {
        public final int widthDp;
        public final int heightDp;

        private AdViewSize(final int widthDp, final int heightDp) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
        }
    }

    /**
     * Offsets are truncated to whole dp before conversion, e.g. 10.9 becomes 10 dp, and then
     * turned into pixels for the given context.
     */
    private static Point getOffsetPixels(final float offsetX, final float offsetY, final Context context) {
        final int offsetXDp = (int) offsetX;
        final int offsetYDp = (int) offsetY;
        return new Point(VELVATRAUtil.dpToPx(context, offsetXDp), VELVATRAUtil.dpToPx(context, offsetYDp));
    }

    /**
     * Logs with a stack trace at error level instead of throwing, so callers simply return after
     * it.
     */
    private void logInvalidAdFormat(final MCAdFormat adFormat) {
        logStackTrace(new IllegalStateException("invalid ad format: " + adFormat));
    }

    /**
     * Turns the exception into its stack trace text and logs it through e.
     */
    private void logStackTrace(final Exception e) {
        final String stackTrace = Log.getStackTraceString(e);
        e(stackTrace);
    }

    /**
     * Logs the message when there is no Dart result to answer.
     */
    private static void logUninitializedAccessError(final String callerMethod) {
        logUninitializedAccessError(callerMethod, null);
    }

    private static void logUninitializedAccessError(final String callerMethod, final MethodChannel.Result result) {
        // The message names the caller and tells the Dart side to run initialize first.
        final String message = "ERROR: Failed to execute " + callerMethod + "() - please ensure the VELVATRA Flutter plugin has been initialized by calling 'VelvaTra.initialize();'!";

        // With a result the error goes back to Dart using TAG as the code and is not logged;
        // without one it is only logged.
        if (result == null) {
            e(message);
        } else {
            result.error(TAG, message, null);
        }
    }

    /**
     * All three helpers write "[mc_flutter] message" under the SDK_TAG tag at their own log level.
     */
    public static void d(String message) {
        Log.d(SDK_TAG, "[" + TAG + "] " + message);
    }

    public static void w(String message) {
        Log.w(SDK_TAG, "[" + TAG + "] " + message);
    }

    public static void e(String message) {
        Log.e(SDK_TAG, "[" + TAG + "] " + message);
    }

    private MCInterstitialAd retrieveInterstitial(final String adUnitId) {
        // Created once per ad unit and cached; the listener is bound to this unit and the
        // INTERSTITIAL format for the object's lifetime.
        MCInterstitialAd interstitial = mInterstitials.get(adUnitId);
        if (null == interstitial) {
            interstitial = WrapperUtil.createMCInterstitialAd(adUnitId);
            WrapperListener listener = new WrapperListener(adUnitId, MCAdFormat.INTERSTITIAL);
            interstitial.setListener(listener);
            interstitial.setRevenueListener(listener);
            interstitial.setAdExListener(listener);
            mInterstitials.put(adUnitId, interstitial);
        }
        return interstitial;
    }

    private MCRewardedAd retrieveRewardedAd(final String adUnitId) {
        // Same create-once pattern, with the listener bound to the REWARDED format, which
        // onAdLoadFinished uses for its event name.
        MCRewardedAd rewardedAd = mRewardedAds.get(adUnitId);
        if (rewardedAd == null) {
            rewardedAd = WrapperUtil.createMCRewardedAd(adUnitId);
            WrapperListener listener = new WrapperListener(adUnitId, MCAdFormat.REWARDED);
            rewardedAd.setListener(listener);
            rewardedAd.setRevenueListener(listener);
            rewardedAd.setAdExListener(listener);
            mRewardedAds.put(adUnitId, rewardedAd);
        }
        return rewardedAd;
    }

    private MCAppOpenAd retrieveAppOpenAd(final String adUnitId) {
        // Same create-once pattern, with the listener bound to the APP_OPEN format.
        MCAppOpenAd appOpenAd = mAppOpenAds.get(adUnitId);
        if (null == appOpenAd) {
            appOpenAd = WrapperUtil.createMCAppOpenAd(adUnitId);

            WrapperListener listener = new WrapperListener(adUnitId, MCAdFormat.APP_OPEN);
            appOpenAd.setListener(listener);
            appOpenAd.setRevenueListener(listener);
            appOpenAd.setAdExListener(listener);
            mAppOpenAds.put(adUnitId, appOpenAd);
        }
        return appOpenAd;
    }

    /**
     * Positions using the format reported on the loaded ad rather than the stored one.
     */
    private void positionAdView(final String adUnitId, final MCAdInfo adInfo) {
        positionAdView(adUnitId, adInfo.getFormat());
    }

    /**
     * Lays the ad view out inside the full-screen RelativeLayout that createAdView wraps it in, so
     * the parent must be that RelativeLayout. The stored position "centered" centres on both
     * axes. Any other position is matched by substring: "top" or "bottom" sets the vertical
     * gravity, and "center", "left" or "right" sets the horizontal one. For example, "top_center"
     * gives TOP | CENTER_HORIZONTAL, and "bottom_left" gives BOTTOM | LEFT.
     */
    private void positionAdView(final String adUnitId, final MCAdFormat adFormat) {
        // A lookup only, so a unit with no view is logged and left alone.
        final MCAdView adView = retrieveAdView(adUnitId, adFormat);
        if (adView == null) {
            e(adFormat.getLabel() + " does not exist");
            return;
        }

        // The position comes from the stored map, so callers must record it before calling.
        final String position = mAdViewPositions.get(adUnitId);
        final RelativeLayout adViewParent = (RelativeLayout) adView.getParent();
        if (adViewParent == null) {
            e(adFormat.getLabel() + "'s parent does not exist");
            return;
        }

        final AdViewSize adViewSize = getAdViewSize(adFormat);
        // Sizes are converted to pixels with the current activity, so an activity must be
        // attached.
        final int widthPx = VELVATRAUtil.dpToPx(getCurrentActivity(), adViewSize.widthDp);
        final int heightPx = VELVATRAUtil.dpToPx(getCurrentActivity(), adViewSize.heightDp);

        RelativeLayout.LayoutParams adViewLayoutParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
        // Height is always the fixed format height; width is set only in the branches below, so
        // "centered" keeps whatever width the view had before.
        adViewLayoutParams.height = heightPx;
        adView.setLayoutParams(adViewLayoutParams);

        // Rotation, translation and margins are reset on every call, so a new position never
        // inherits offsets from the previous layout.
        adView.setRotation(0.0f);
        adView.setTranslationX(0.0f);
        int gravity = 0;
        adViewLayoutParams.setMargins(0, 0, 0, 0);

        if ("centered".equalsIgnoreCase(position)) {
            gravity = Gravity.CENTER;
        } else {
            // Top is tested before bottom, and a string containing neither leaves the vertical
            // gravity at zero.
            if (position.contains("top")) {
                gravity = Gravity.TOP;
            } else if (position.contains("bottom")) {
                gravity = Gravity.BOTTOM;
            }

            // "centered" was handled above, so this matches strings such as "top_center" or
            // "bottom_center".
            if (position.contains("center")) {
                gravity |= Gravity.CENTER_HORIZONTAL;

                // Banners span the full width when horizontally centered; MRECs keep their fixed width
                adViewLayoutParams.width = MCAdFormat.MREC != adFormat ? ViewGroup.LayoutParams.MATCH_PARENT : widthPx;
            } else {
                adViewLayoutParams.width = widthPx;

                // Left is tested before right; a string with neither keeps the fixed width with no
                // horizontal gravity.
                if (position.contains("left")) {
                    gravity |= Gravity.LEFT;
                } else if (position.contains("right")) {
                    gravity |= Gravity.RIGHT;
                }
            }
        }

        // The gravity is applied to the wrapper RelativeLayout, which places its single child, the
        // ad view.
        adViewParent.setGravity(gravity);
    }

    /**
     * A null status yields an empty map; otherwise the loading and ready flags are always set, and
     * ad_info_list appears only when at least one ad info was converted. The result is logged at
     * error level.
     */
    private Map<String, Object> getStatusInfoMap(MCAdStatusInfo statusInfo, String adUnitId) {
        Map<String, Object> map = new HashMap<>(4);
        if (null != statusInfo) {
            map.put("is_loading", statusInfo.isLoading());
            map.put("is_ready", statusInfo.isReady());
            List<MCAdInfo> list = statusInfo.getAdInfoList();
            if (null != list) {
                List<Map<String, Object>> adInfoList = new ArrayList<>();
                for (MCAdInfo info : list) {
                    adInfoList.add(getAdInfo(adUnitId, info));
                }
                if (adInfoList.size() > 0) {
                    map.put("ad_info_list", adInfoList);
                }
            }
        }

        Log.e(TAG, "getStatusInfoMap: " + map);
        return map;
    }

    // fire callback
    public void fireCallback(final String eventName, final Map<String, Object> infoMap) {
        // Sends on the shared channel; the three-argument form lets other channels reuse the same
        // delivery.
        fireCallback(eventName, infoMap, sharedChannel);
    }

    public void fireCallback(final String adUnitId, final String eventName, final MCAdInfo ad, MethodChannel channel) {
        // Builds the payload with getAdInfo, so a null ad sends just the ad unit id.
        fireCallback(eventName, getAdInfo(adUnitId, ad), channel);
    }

    public void fireCallback(final String eventName, final Map<String, Object> infoMap, final MethodChannel channel) {
        // Every event and its payload are logged at error level before delivery.
        Log.e(TAG, "fireCallback: " + eventName + ", params: " + infoMap);
        // invokeMethod on a Flutter channel must run on the main thread, so SDK callbacks from
        // other threads are moved there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                channel.invokeMethod(eventName, infoMap);
            }
        });
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {

        // Each branch answers the result once: either success(null) after the action, or by
        // passing the result to a handler that answers it, which for initialize happens only when
        // the SDK callback arrives.
        if ("setGlobalConfig".equals(call.method)) {
            // Argument keys such as "value", "ad_unit_id", "key" and "position" must match the
            // names the Dart side sends.
            String value = call.argument("value");
            setGlobalConfig(value);
            result.success(null);
        } else if ("updateConfig".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            String configJson = call.argument("config_json");
            updateConfig(adUnitId, configJson);
            result.success(null);
        } else if ("initialize".equals(call.method)) {
            // The plugin version only appears in the init log line.
            initialize(call.argument("plugin_version"), result);
        } else if ("isInitialized".equals(call.method)) {
            isInitialized(result);
        } else if ("getConfiguration".equals(call.method)) {
            getConfiguration(result);
        } else if ("isTablet".equals(call.method)) {
            isTablet(result);
        } else if ("showMediationDebugger".equals(call.method)) {
            showMediationDebugger(call.argument("value"));
            result.success(null);
        }


        // Settings
        else if ("setHasUserConsent".equals(call.method)) {
            setHasUserConsent(call.argument("value"));
            result.success(null);
        } else if ("setIsAgeRestrictedUser".equals(call.method)) {
            setIsAgeRestrictedUser(call.argument("value"));
            result.success(null);
        } else if ("setDoNotSell".equals(call.method)) {
            setDoNotSell(call.argument("value"));
            result.success(null);
        } else if ("setUserId".equals(call.method)) {
            setUserId(call.argument("value"));
            result.success(null);
        } else if ("setCustomRule".equals(call.method)) {
            // A failure in setCustomRule is logged and the call still answers success.
            try {
                setCustomRule(call.argument("value"));
            } catch (Throwable th) {
                Log.e(TAG, "onMethodCall: setCustomRule error", th);
            }
            result.success(null);
        } else if ("setMuted".equals(call.method)) {
            setMuted(call.argument("value"));
            result.success(null);
        } else if ("setVerboseLogging".equals(call.method)) {
            setVerboseLogging(call.argument("value"));
            result.success(null);
        }


        // AdView
        else if ("createBanner".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            String position = call.argument("position");
            createBanner(adUnitId, position);
            result.success(null);
        } else if ("setBannerBackgroundColor".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            String hexColorCode = call.argument("hex_color_code");
            setBannerBackgroundColor(adUnitId, hexColorCode);
            result.success(null);
        } else if ("setBannerPlacement".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            String placement = call.argument("placement");
            setBannerPlacement(adUnitId, placement);
            result.success(null);
        } else if ("updateBannerPosition".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            String position = call.argument("position");
            updateBannerPosition(adUnitId, position);
            result.success(null);
        } else if ("setBannerExtraParameter".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            String key = call.argument("key");
            String value = call.argument("value");
            setBannerExtraParameter(adUnitId, key, value);
            result.success(null);
        } else if ("setBannerLocalExtraParameter".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            String key = call.argument("key");
            String value = call.argument("value");
            setBannerLocalExtraParameter(adUnitId, key, value);
            result.success(null);
        } else if ("showBanner".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            showBanner(adUnitId);
            result.success(null);
        } else if ("hideBanner".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            hideBanner(adUnitId);
            result.success(null);
        } else if ("startBannerAutoRefresh".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            startBannerAutoRefresh(adUnitId);
            result.success(null);
        } else if ("stopBannerAutoRefresh".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            stopBannerAutoRefresh(adUnitId);
            result.success(null);
        } else if ("loadBanner".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            loadBanner(adUnitId);
            result.success(null);
        } else if ("destroyBanner".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            destroyBanner(adUnitId);
            result.success(null);
        } else if ("getAdaptiveBannerHeightForWidth".equals(call.method)) {
            final Double width = call.argument("width");
            // The width is unboxed to a double and the handler sends the height back itself.
            getAdaptiveBannerHeightForWidth(width, result);
        } else if ("createMRec".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");
            final String position = call.argument("position");
            createMRec(adUnitId, position);
            result.success(null);
        } else if ("setMRecPlacement".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            String placement = call.argument("placement");
            setMRecPlacement(adUnitId, placement);
            result.success(null);
        } else if ("updateMRecPosition".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            String position = call.argument("position");
            updateMRecPosition(adUnitId, position);
            result.success(null);
        } else if ("setMRecExtraParameter".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            String key = call.argument("key");
            String value = call.argument("value");
            setMRecExtraParameter(adUnitId, key, value);
            result.success(null);
        } else if ("setMRecLocalExtraParameter".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            String key = call.argument("key");
            String value = call.argument("value");
            setMRecLocalExtraParameter(adUnitId, key, value);
            result.success(null);
        } else if ("showMRec".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            showMRec(adUnitId);
            result.success(null);
        } else if ("hideMRec".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            hideMRec(adUnitId);
            result.success(null);
        } else if ("startMRecAutoRefresh".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            startMRecAutoRefresh(adUnitId);
            result.success(null);
        } else if ("stopMRecAutoRefresh".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            stopMRecAutoRefresh(adUnitId);
            result.success(null);
        } else if ("loadMRec".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            loadMRec(adUnitId);
            result.success(null);
        } else if ("destroyMRec".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            destroyMRec(adUnitId);
            result.success(null);
        }


        // Interstitial
        else if ("loadInterstitial".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            loadInterstitial(adUnitId);
            result.success(null);
        } else if ("isInterstitialReady".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            isInterstitialReady(adUnitId, result);
        } else if ("checkInterstitialAdStatus".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            checkInterstitialAdStatus(adUnitId, result);
        } else if ("showInterstitial".equals(call.method)) {
            String adUnitId = call.argument("ad_unit_id");
            String placement = call.argument("placement");
            String customData = call.argument("custom_data");
            showInterstitial(adUnitId, placement, customData);
            result.success(null);
        } else if ("setInterstitialExtraParameter".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");
            final String key = call.argument("key");
            final String value = call.argument("value");
            setInterstitialExtraParameter(adUnitId, key, value);
            result.success(null);
        } else if ("setInterstitialLocalExtraParameter".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");
            final String key = call.argument("key");
            final String value = call.argument("value");
            setInterstitialLocalExtraParameter(adUnitId, key, value);
            result.success(null);
        }


        // Rewarded Ad
        else if ("loadRewardedAd".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");
            loadRewardedAd(adUnitId);
            result.success(null);
        } else if ("isRewardedAdReady".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");
            isRewardedAdReady(adUnitId, result);
        } else if ("checkRewardedAdStatus".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");
            checkRewardedAdStatus(adUnitId, result);
        } else if ("showRewardedAd".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");
            final String placement = call.argument("placement");
            final String customData = call.argument("custom_data");
            showRewardedAd(adUnitId, placement, customData);
            result.success(null);
        } else if ("setRewardedAdExtraParameter".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");

            final String key = call.argument("key");
            final String value = call.argument("value");
            setRewardedAdExtraParameter(adUnitId, key, value);
            result.success(null);
        } else if ("setRewardedAdLocalExtraParameter".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");

            final String key = call.argument("key");
            final String value = call.argument("value");
            setRewardedAdLocalExtraParameter(adUnitId, key, value);
            result.success(null);
        }


        // AppOpen
        else if ("loadAppOpenAd".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");
            loadAppOpenAd(adUnitId);
            result.success(null);
        } else if ("isAppOpenAdReady".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");
            isAppOpenAdReady(adUnitId, result);
        } else if ("checkAppOpenAdStatus".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");
            checkAppOpenAdStatus(adUnitId, result);
        } else if ("showAppOpenAd".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");
            final String placement = call.argument("placement");
            final String customData = call.argument("custom_data");
            showAppOpenAd(adUnitId, placement, customData);
            result.success(null);
        } else if ("setAppOpenAdExtraParameter".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");
            final String key = call.argument("key");
            final String value = call.argument("value");
            setAppOpenAdExtraParameter(adUnitId, key, value);
            result.success(null);
        } else if ("setAppOpenAdLocalExtraParameter".equals(call.method)) {
            final String adUnitId = call.argument("ad_unit_id");
            final String key = call.argument("key");
            final String value = call.argument("value");
            setAppOpenAdLocalExtraParameter(adUnitId, key, value);
            result.success(null);
        } else {
            // Any unknown method name is reported as not implemented.
            result.notImplemented();
        }
    }


    /**
     * Each attach overwrites the static instance and the binding, looks up the new content view
     * and creates a new splash container, so the app open container always belongs to the latest
     * activity.
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        instance = this;
        lastActivityPluginBinding = binding;
        mContentContainer = getCurrentActivity().findViewById(android.R.id.content);
        mSplashContainer = new FrameLayout(getCurrentActivity());
    }

    /**
     * Nothing is released during a configuration change; the reattach call below rebuilds the
     * activity-bound fields.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    /**
     * Reattaching repeats the full attach, which also replaces the splash container.
     */
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {

    }

    /**
     * Null before any activity has been attached; otherwise the activity of the latest binding.
     */
    Activity getCurrentActivity() {
        return lastActivityPluginBinding != null ? lastActivityPluginBinding.getActivity() : null;
    }

    void runOnUiThread(Runnable runnable) {
        // Code already on the main looper runs at once, in order; from any other thread it is
        // posted through the current activity.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            getCurrentActivity().runOnUiThread(runnable);
        }
    }


}
