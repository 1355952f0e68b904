package com.milelin.st_media_stream.video;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Builds the remote user's view (st_remote_view) platform view; each view gets its own channel on the messenger.
 */
public class RemoteViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public RemoteViewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        return new StRemoteView(context, viewId, args, messenger);
    }
}
