/*
 * Exercises the ad plugin through its mc_sdk method channel and its ad view and native ad platform
 * views, with DartProbe standing in for Dart. setUp attaches a fresh engine and plugin to an
 * activity. Most tests first call initialize, which sets the global config and then initializes,
 * since ad units are resolved from the config's pl_setting groups. Events sent to Dart are read
 * from DartProbe's received lines by channel and method, and advance moves the main looper's clock
 * to drive auto-refresh.
 */
package com.velvatra.flutterbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lanvatec.milelin.ichat.DartProbe;
import com.velvatra.banner.api.MCAdView;
import com.velvatra.core.api.MCAdFormat;

import io.flutter.embedding.engine.FlutterEngine;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MCFlutterPluginTest {
    /**
     * init_params holds the keys that initialization uses. pl_setting maps each ad unit id to a
     * group whose one entry names a placement id, which load and display events report as
     * networkPlacementId; for example, mrec_1 gives max_mrec.
     */
    private static final String CONFIG = "{\"init_params\":{\"max\":{\"sdk_key\":\"k\"},\"topon\":{\"app_id\":\"a\",\"app_key\":\"b\"}},"
            + "\"pl_setting\":{\"banner_1\":{\"group\":[{\"max\":\"max_banner\"}]},\"mrec_1\":{\"group\":[{\"max\":\"max_mrec\"}]},"
            + "\"inter_1\":{\"group\":[{\"max\":\"max_inter\"}]},\"reward_1\":{\"group\":[{\"topon\":\"tp_reward\"}]},"
            + "\"splash_1\":{\"group\":[{\"topon_adx\":\"adx_splash\"}]},\"native_1\":{\"group\":[{\"max\":\"max_native\"}]}}}";

    private Activity activity;
    private FlutterEngine engine;
    private MCFlutterPlugin plugin;

    @Before
    public void setUp() {
        // The probe is set up before the engine is created, as in GameHarness.
        DartProbe.listen(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new FlutterEngine(activity);
        plugin = new MCFlutterPlugin();
        engine.getPlugins().add(plugin); // as GeneratedPluginRegistrant does
        engine.attachToActivity(activity);
    }

    private DartProbe.Reply call(String channel, String method, String json) {
        return DartProbe.call(engine.getDartExecutor(), channel, method, DartProbe.parse(json));
    }

    /**
     * Shorthand for calls on the main mc_sdk channel.
     */
    private DartProbe.Reply call(String method, String json) {
        return call("mc_sdk", method, json);
    }

    /**
     * Sets the config first and then initializes; JSONObject.quote escapes CONFIG so that it
     * travels as one string value.
     */
    private void initialize() {
        call("setGlobalConfig", "{\"value\":" + org.json.JSONObject.quote(CONFIG) + "}");
        call("initialize", "{\"plugin_version\":\"1.0\"}");
    }

    /** What was sent to Dart on the channel under the method, oldest first. */
    private List<String> sent(String channel, String method) {
        List<String> payloads = new ArrayList<>();
        // Lines have the form channel, space, method, space, payload. Cutting the prefix and its
        // two spaces leaves the payload, and the trailing space keeps mc_sdk from matching
        // mc_sdk/adview_7.
        for (String line : DartProbe.received()) {
            if (line.startsWith(channel + " " + method + " ")) payloads.add(line.substring(channel.length() + method.length() + 2));
        }
        return payloads;
    }

    private String last(String channel, String method) {
        List<String> payloads = sent(channel, method);
        // Fails with the method name when nothing was sent, instead of with an index error.
        assertFalse(method + " not sent", payloads.isEmpty());
        return payloads.get(payloads.size() - 1);
    }

    private void advance(int seconds) {
        // Runs the main-looper tasks due within the given seconds, so refresh timers fire without
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void configuresAndInitializes() {
        // Before any config the plugin reports that it is not initialized.
        assertEquals(false, call("isInitialized", null).value);
        call("setGlobalConfig", "{\"value\":" + org.json.JSONObject.quote(CONFIG) + "}");
        DartProbe.Reply init = call("initialize", "{\"plugin_version\":\"1.0\"}");
        assertEquals("success", init.kind);
        // The success reply is a map whose successMediationList must hold both 1 and 2;
        // getConfiguration later returns this same map.
        List<?> started = (List<?>) ((Map<?, ?>) init.value).get("successMediationList");
        assertTrue(started.contains(1) && started.contains(2));
        assertEquals(true, call("isInitialized", null).value);
        assertEquals(init.value, call("getConfiguration", null).value);

        call("setMuted", "{\"value\":true}");
        assertTrue(plugin.isMuted());
        assertEquals("success", call("setHasUserConsent", "{\"value\":true}").kind);
        assertEquals("success", call("setCustomRule", "{\"value\":{\"level\":3}}").kind);

        // updateConfig gives the ad unit new placements: the next load uses them.
        call("updateConfig", "{\"ad_unit_id\":\"inter_u\",\"config_json\":\"{\\\"group\\\":[{\\\"max\\\":\\\"max_u\\\"}]}\"}");
        // inter_u is absent from CONFIG's pl_setting, so the placement max_u can only come from
        // updateConfig.
        call("loadInterstitial", "{\"ad_unit_id\":\"inter_u\"}");
        assertTrue(last("mc_sdk", "OnInterstitialLoadedEvent").contains("\"networkPlacementId\":\"max_u\""));

        // A config without pl_setting is refused, as the app is told.
        call("setGlobalConfig", "{\"value\":\"{\\\"init_timeout\\\":100}\"}");
        // The refusal is compared word for word against the latest toast.
        assertEquals("The key 'pl_setting' cannot be found in the JSON file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mRecs() {
        initialize();
        // Creating the MREC loads it at once but leaves it hidden, with no displayed event until
        // showMRec.
        call("createMRec", "{\"ad_unit_id\":\"mrec_1\",\"position\":\"bottom_center\"}");
        assertTrue(last("mc_sdk", "OnMRecAdLoadedEvent").contains("\"networkPlacementId\":\"max_mrec\""));
        // With a null third argument, retrieveAdView looks up the view created for the unit.
        MCAdView mrec = plugin.retrieveAdView("mrec_1", MCAdFormat.MREC, null);
        assertEquals(View.GONE, mrec.getVisibility());
        assertTrue(sent("mc_sdk", "OnMrecAdDisplayedEvent").isEmpty());

        call("showMRec", "{\"ad_unit_id\":\"mrec_1\"}");
        assertEquals(View.VISIBLE, mrec.getVisibility());
        assertEquals(1, sent("mc_sdk", "OnMrecAdDisplayedEvent").size());
        // The MREC sits in a RelativeLayout whose gravity holds the position: bottom_center gives
        // BOTTOM|CENTER_HORIZONTAL, and top_left gives TOP|LEFT.
        RelativeLayout container = (RelativeLayout) mrec.getParent();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, container.getGravity());
        call("updateMRecPosition", "{\"ad_unit_id\":\"mrec_1\",\"position\":\"top_left\"}");
        assertEquals(Gravity.TOP | Gravity.LEFT, container.getGravity());

        // Shown with auto-refresh on, it reloads; stopped, it doesn't, and a manual load is allowed.
        advance(30);
        // Thirty seconds on screen bring one reload, so loaded events go from 1 to 2.
        assertEquals(2, sent("mc_sdk", "OnMRecAdLoadedEvent").size());
        call("stopMRecAutoRefresh", "{\"ad_unit_id\":\"mrec_1\"}");
        call("showMRec", "{\"ad_unit_id\":\"mrec_1\"}");
        advance(30);
        // With refresh stopped the count stays at 2 even when shown again, and the manual load
        // raises it to 3.
        assertEquals(2, sent("mc_sdk", "OnMRecAdLoadedEvent").size());
        call("loadMRec", "{\"ad_unit_id\":\"mrec_1\"}");
        assertEquals(3, sent("mc_sdk", "OnMRecAdLoadedEvent").size());
        // A manual load while auto-refresh runs is refused.
        call("startMRecAutoRefresh", "{\"ad_unit_id\":\"mrec_1\"}");
        call("loadMRec", "{\"ad_unit_id\":\"mrec_1\"}");
        assertEquals(3, sent("mc_sdk", "OnMRecAdLoadedEvent").size());

        call("hideMRec", "{\"ad_unit_id\":\"mrec_1\"}");
        assertEquals(View.GONE, mrec.getVisibility());
        // Destroying the MREC detaches its view and drops it from the plugin's lookup.
        call("destroyMRec", "{\"ad_unit_id\":\"mrec_1\"}");
        assertNull(mrec.getParent());
        assertNull(plugin.retrieveAdView("mrec_1", MCAdFormat.MREC, null));
    }

    @Test
    public void banners() {
        // Banners take their format (BANNER or LEADER) from the application context.
        initialize();
        call("createBanner", "{\"ad_unit_id\":\"banner_1\",\"position\":\"centered\"}");
        call("showBanner", "{\"ad_unit_id\":\"banner_1\"}");
        assertTrue(last("mc_sdk", "OnBannerAdDisplayedEvent").contains("\"networkPlacementId\":\"max_banner\""));
        // For a width of 640.0 the plugin answers a height of 100.0, as a double.
        assertEquals(100.0, call("getAdaptiveBannerHeightForWidth", "{\"width\":640.0}").value);
    }

    @Test
    public void adViewPlatformView() {
        initialize();
        // Platform view 7 gets its own channel, mc_sdk/adview_7. Its events carry the placement
        // from the creation params, and the view is loaded and displayed once on creation.
        call("flutter/platform_views", "create", "{\"id\":7,\"viewType\":\"mc_sdk/adview\",\"params\":{\"ad_unit_id\":\"mrec_1\",\"ad_format\":\"MREC\",\"placement\":\"home\"}}");
        assertTrue(last("mc_sdk/adview_7", "OnAdViewAdLoadedEvent").contains("\"placement\":\"home\""));
        assertEquals(1, sent("mc_sdk/adview_7", "OnAdViewAdDisplayedEvent").size());

        // stopAutoRefresh answers success; after 30 seconds no reload comes, but a direct loadAd
        // still adds one.
        assertEquals("success", call("mc_sdk/adview_7", "stopAutoRefresh", null).kind);
        advance(30);
        assertEquals(1, sent("mc_sdk/adview_7", "OnAdViewAdLoadedEvent").size());
        call("mc_sdk/adview_7", "loadAd", null);
        assertEquals(2, sent("mc_sdk/adview_7", "OnAdViewAdLoadedEvent").size());
        // Methods the view doesn't know get not implemented.
        assertEquals("not implemented", call("mc_sdk/adview_7", "nothing", null).toString());

        call("flutter/platform_views", "dispose", "{\"id\":7}");
        // After dispose the channel has no handler, so even loadAd is not implemented.
        assertEquals("not implemented", call("mc_sdk/adview_7", "loadAd", null).toString());
    }

    @Test
    public void interstitialRewardedAndAppOpenAds() {
        initialize();
        call("loadInterstitial", "{\"ad_unit_id\":\"inter_1\"}");
        // A single load sends both the loaded and the load-finished event.
        assertNotNull(last("mc_sdk", "OnInterstitialLoadedEvent"));
        assertNotNull(last("mc_sdk", "OnInterstitialAdLoadFinishedEvent"));
        assertEquals(true, call("isInterstitialReady", "{\"ad_unit_id\":\"inter_1\"}").value);
        assertEquals(true, ((Map<?, ?>) call("checkInterstitialAdStatus", "{\"ad_unit_id\":\"inter_1\"}").value).get("is_ready"));
        call("showInterstitial", "{\"ad_unit_id\":\"inter_1\",\"placement\":\"level_end\"}");
        assertTrue(last("mc_sdk", "OnInterstitialDisplayedEvent").contains("\"placement\":\"level_end\""));
        assertNotNull(last("mc_sdk", "OnInterstitialHiddenEvent"));
        // Showing uses up the ad: once it is hidden, it is no longer ready.
        assertEquals(false, call("isInterstitialReady", "{\"ad_unit_id\":\"inter_1\"}").value);
        // Shown again without a load: the display fails.
        call("showInterstitial", "{\"ad_unit_id\":\"inter_1\",\"placement\":\"level_end\"}");
        assertNotNull(last("mc_sdk", "OnInterstitialAdFailedToDisplayEvent"));
        // An ad unit the config doesn't name fails to load.
        call("loadInterstitial", "{\"ad_unit_id\":\"inter_unknown\"}");
        // The failure event names the unknown unit id.
        assertTrue(last("mc_sdk", "OnInterstitialLoadFailedEvent").contains("\"adUnitId\":\"inter_unknown\""));

        call("loadRewardedAd", "{\"ad_unit_id\":\"reward_1\"}");
        assertEquals(true, call("isRewardedAdReady", "{\"ad_unit_id\":\"reward_1\"}").value);
        call("showRewardedAd", "{\"ad_unit_id\":\"reward_1\",\"placement\":\"bonus\"}");
        String reward = last("mc_sdk", "OnRewardedAdReceivedRewardEvent");
        // The reward label equals the placement passed to show, and the amount is 1.
        assertTrue(reward.contains("\"rewardLabel\":\"bonus\"") && reward.contains("\"rewardAmount\":1"));
        assertNotNull(last("mc_sdk", "OnRewardedAdHiddenEvent"));

        call("loadAppOpenAd", "{\"ad_unit_id\":\"splash_1\"}");
        assertEquals(true, call("isAppOpenAdReady", "{\"ad_unit_id\":\"splash_1\"}").value);
        call("showAppOpenAd", "{\"ad_unit_id\":\"splash_1\",\"placement\":\"cold_start\"}");
        // The app-open ad resolves through splash_1's group entry, adx_splash.
        assertTrue(last("mc_sdk", "OnAppOpenAdDisplayedEvent").contains("\"networkPlacementId\":\"adx_splash\""));
        assertNotNull(last("mc_sdk", "OnAppOpenAdHiddenEvent"));
        // Hidden, the splash container has left the screen.
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void nativeAdView() {
        initialize();
        // Creation loads the ad at once; the loaded event echoes the placement as its title and
        // custom_data as its body.
        call("flutter/platform_views", "create", "{\"id\":9,\"viewType\":\"mc_sdk/nativeadview\",\"params\":{\"ad_unit_id\":\"native_1\",\"placement\":\"feed\",\"custom_data\":\"hello\"}}");
        String loaded = last("mc_sdk/nativeadview_9", "OnNativeAdLoadedEvent");
        assertTrue(loaded.contains("\"title\":\"feed\"") && loaded.contains("\"body\":\"hello\"") && loaded.contains("\"isMediaViewAvailable\":true"));
        // Still loading until rendered: another load is refused.
        call("mc_sdk/nativeadview_9", "loadAd", null);
        assertEquals(1, sent("mc_sdk/nativeadview_9", "OnNativeAdLoadedEvent").size());

        // The title view gets tag 1 and the media container gets id 2. Margins and size follow the
        // given x, y, width and height, as in leftMargin 10 and height 50.
        call("mc_sdk/nativeadview_9", "addTitleView", "{\"x\":10,\"y\":20,\"width\":100,\"height\":50}");
        call("mc_sdk/nativeadview_9", "addMediaView", "{\"x\":0,\"y\":80,\"width\":320,\"height\":180}");
        // The platform view wraps the ad view as its first child.
        ViewGroup adView = (ViewGroup) ((ViewGroup) engine.getPlatformViewsController().getView(9).getView()).getChildAt(0);
        View title = adView.findViewWithTag(1);
        assertEquals(10, ((FrameLayout.LayoutParams) title.getLayoutParams()).leftMargin);
        assertEquals(50, title.getLayoutParams().height);
        // The media container holds exactly one child view.
        assertEquals(1, ((ViewGroup) adView.findViewById(2)).getChildCount());

        call("mc_sdk/nativeadview_9", "renderAd", null);
        assertNotNull(last("mc_sdk/nativeadview_9", "OnNativeAdDisplayedEvent"));
        // Clicking the title after the render reports a click on the ad.
        title.performClick();
        assertNotNull(last("mc_sdk/nativeadview_9", "OnNativeAdClickedEvent"));

        // After renderAd the ad is no longer loading, so a new load is accepted and the count
        // reaches 2.
        call("mc_sdk/nativeadview_9", "loadAd", null);
        assertEquals(2, sent("mc_sdk/nativeadview_9", "OnNativeAdLoadedEvent").size());
    }

    @Test
    public void aSecondInitializeIsAnswered() {
        initialize();
        // A repeat initialize still succeeds and returns the stored configuration.
        DartProbe.Reply again = call("initialize", "{\"plugin_version\":\"1.0\"}");
        assertEquals("success", again.kind);
        assertEquals(call("getConfiguration", null).value, again.value);
    }

    @Test
    public void updateConfigTakesAShownMRecOffTheScreen() {
        initialize();
        ViewGroup content = activity.findViewById(android.R.id.content);
        call("createMRec", "{\"ad_unit_id\":\"mrec_1\",\"position\":\"bottom_center\"}");
        call("showMRec", "{\"ad_unit_id\":\"mrec_1\"}");
        MCAdView mrec = plugin.retrieveAdView("mrec_1", MCAdFormat.MREC, null);
        // The shown MREC is the one child added to the activity's content view.
        assertEquals(1, content.getChildCount());

        // Updating the config of a shown unit removes its view from its parent and from the
        // screen.
        call("updateConfig", "{\"ad_unit_id\":\"mrec_1\",\"config_json\":\"{\\\"group\\\":[{\\\"max\\\":\\\"max_u\\\"}]}\"}");
        assertNull(mrec.getParent());
        assertEquals(0, content.getChildCount());
    }
}
