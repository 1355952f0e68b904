/*
 * A public static pass-through that forwards the soft-decode flag to
 * VideoPlayer.setSoftDecodeEnabled.
 */
package io.flutter.plugins.videoplayer;

public final class VideoPlayerCompat {

    private VideoPlayerCompat() { }

    public static void setSoftDecodeEnabled(boolean enabled) {
        VideoPlayer.setSoftDecodeEnabled(enabled);
    }
}
