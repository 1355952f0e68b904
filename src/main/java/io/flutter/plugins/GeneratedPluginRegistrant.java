/*
 * Adds the app's plugins to the engine's plugin registry in the order written below. Each add sits
 * in its own try block, so a plugin whose construction or attachment throws an Exception is logged
 * with its short name and class and then skipped, while the plugins after it still register.
 */
package io.flutter.plugins;

import io.flutter.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers each plugin of the app with the engine, as Flutter's generated registrant does.
 * FlutterActivity's default configureFlutterEngine calls it.
 */
public final class GeneratedPluginRegistrant {
  /**
   * Log tag shared by every registration failure message.
   */
  private static final String TAG = "GeneratedPluginRegistrant";

  /**
   * The method returns nothing, so a plugin that fails to register shows up only in the log.
   */
  public static void registerWith(FlutterEngine flutterEngine) {
    // Only Exception is caught. An Error thrown here, for example when a plugin class cannot be
    // loaded, leaves registerWith at once, and none of the later plugins are added.
    try {
      flutterEngine.getPlugins().add(new com.lanvatec.milelin.hardware.hardwareInfo.HardwareInfoPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin hardware_info, com.lanvatec.milelin.hardware.hardwareInfo.HardwareInfoPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.lanvatec.milelin.renderer_policy_bridge.RendererPolicyBridgePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin renderer_policy_bridge, com.lanvatec.milelin.renderer_policy_bridge.RendererPolicyBridgePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.example.custom_channel_event.CustomChannelEventPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin custom_channel_event, com.example.custom_channel_event.CustomChannelEventPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.example.google_play_age.GooglePlayAgePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin google_play_age, com.example.google_play_age.GooglePlayAgePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.example.video_player_fit.VideoPlayerFitPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin video_player_fit, com.example.video_player_fit.VideoPlayerFitPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.galtelor.tiktok_login_flutter.TiktokLoginFlutterPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin tiktok_login_flutter, com.galtelor.tiktok_login_flutter.TiktokLoginFlutterPlugin", e);
    }
    // Logged as better_player_plus although the class added is LazyBetterPlayerPlugin.
    try {
      flutterEngine.getPlugins().add(new uz.shs.better_player_plus.LazyBetterPlayerPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin better_player_plus, uz.shs.better_player_plus.LazyBetterPlayerPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin google_mobile_ads, io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.meedu.flutter_facebook_auth.FlutterFacebookAuthPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin flutter_facebook_auth, app.meedu.flutter_facebook_auth.FlutterFacebookAuthPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.example.flutter_pag_plugin.FlutterPagPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin flutter_pag_plugin, com.example.flutter_pag_plugin.FlutterPagPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.milelin.third_game.ThirdGamePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin third_game, com.milelin.third_game.ThirdGamePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new io.flutter.plugins.webviewflutter.WebViewFlutterPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin webview_flutter, io.flutter.plugins.webviewflutter.WebViewFlutterPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.milelin.st_media_stream.StMediaStreamPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin st_media_stream, com.milelin.st_media_stream.StMediaStreamPlugin", e);
    }
    try {
      // Adding this plugin does not on its own enable ad views. MCFlutterAdViewFactory returns no
      // view until MCFlutterPlugin.getInstance() reports it is initialized, which its error
      // message asks Dart to do through VelvaTra.initialize().
      flutterEngine.getPlugins().add(new com.velvatra.flutterbridge.MCFlutterPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin mc_sdk, com.velvatra.flutterbridge.MCFlutterPlugin", e);
    }
  }
}
