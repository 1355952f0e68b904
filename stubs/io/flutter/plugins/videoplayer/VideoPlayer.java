// Stand-in for the video_player plugin's player (a renderer): holds the soft-decode switch the app sets.
package io.flutter.plugins.videoplayer;

public final class VideoPlayer {
    private static volatile boolean softDecodeEnabled;

    private VideoPlayer() { }

    public static void setSoftDecodeEnabled(boolean enabled) {
        softDecodeEnabled = enabled;
    }
}
