package com.milelin.st_media_stream.video;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Builds the camera preview (st_camera_preview) platform view; each view gets its own channel on the messenger.
 */
public class CameraPreviewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public CameraPreviewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        return new StCameraPreview(context, viewId, args, messenger);
    }
}
