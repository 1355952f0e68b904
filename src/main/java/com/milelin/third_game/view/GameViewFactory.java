/*
 * Builds a GameView for each platform view Flutter creates, decoding creation args with the
 * standard codec. The activity is a static field that the plugin sets on attach and clears on
 * detach, so all factories share it and views created while detached receive null.
 */
package com.milelin.third_game.view;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class GameViewFactory extends PlatformViewFactory {

    private static Activity activity;
    private final BinaryMessenger messenger;

    public GameViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    public static void setActivity(Activity activity) {
        GameViewFactory.activity = activity;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        return new GameView(context, activity, viewId, args, messenger);
    }
}
