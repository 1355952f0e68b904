/*
 * Registers the method channel, the event channel and the game platform view when attached to the
 * engine, then ties a new SyroDexGameImpl to each activity attach. The plugin's own stream handler
 * stays registered for the engine's lifetime and remembers the current sink and arguments, so an
 * impl created after Dart started listening gets that sink at once. Activity detach disposes the
 * impl and unbinds method calls; engine detach also tears down both channels.
 */
package com.milelin.third_game;

import android.app.Activity;

import com.milelin.third_game.view.GameViewFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public class ThirdGamePlugin implements FlutterPlugin, ActivityAware {

  private static final String METHOD_CHANNEL = "third_game";
  private static final String EVENT_CHANNEL = "third_game_events";
  private static final String VIEW_TYPE = "plugins.third_game/game_view";

  private MethodChannel methodChannel;
  private EventChannel eventChannel;
  private SyroDexGameImpl gameImpl;
  private EventChannel.EventSink eventSink;
  private Object eventArguments;

  /**
   * Registered per engine instead of the impl, because impls come and go with the activity while
   * the Dart stream can stay open.
   */
  private final EventChannel.StreamHandler streamHandler = new EventChannel.StreamHandler() {
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
      eventArguments = arguments;
      eventSink = events;
      if (gameImpl != null) {
        gameImpl.onListen(arguments, events);
      }
    }

    @Override
    public void onCancel(Object arguments) {
      eventArguments = null;
      eventSink = null;
      if (gameImpl != null) {
        gameImpl.onCancel(arguments);
      }
    }
  };

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    // Standard MethodChannel for method calls
    methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), METHOD_CHANNEL);

    // EventChannel for callbacks from Native to Dart
    eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), EVENT_CHANNEL);
    eventChannel.setStreamHandler(streamHandler);

    // Register platform view for game rendering
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
        VIEW_TYPE,
        new GameViewFactory(flutterPluginBinding.getBinaryMessenger())
    );
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    if (gameImpl != null) {
      gameImpl.dispose();
      gameImpl = null;
    }
    methodChannel.setMethodCallHandler(null);
    eventChannel.setStreamHandler(null);
    methodChannel = null;
    eventChannel = null;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    Activity activity = binding.getActivity();
    GameViewFactory.setActivity(activity);
    // Each attach, including reattach after a configuration change, builds a fresh impl, which
    // also becomes SyroDexGameImpl's static instance.
    gameImpl = new SyroDexGameImpl(activity);
    methodChannel.setMethodCallHandler(gameImpl);
    // Replays a sink that Dart opened earlier, e.g. while the previous activity was detached, so
    // events flow without Dart listening again.
    if (eventSink != null) {
      gameImpl.onListen(eventArguments, eventSink);
    }
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    detachActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    detachActivity();
  }

  private void detachActivity() {
    if (gameImpl != null) {
      gameImpl.dispose();
      gameImpl = null;
    }
    // Unbinding keeps method calls from reaching the disposed impl; the stream handler stays
    // bound and only forwards to a live impl.
    methodChannel.setMethodCallHandler(null);
    // Game views created while detached get a null activity and open no game.
    GameViewFactory.setActivity(null);
  }
}
