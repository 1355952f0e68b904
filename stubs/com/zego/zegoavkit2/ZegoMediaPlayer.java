// Stand-in for the Zego LiveRoom SDK: no media, no network.
// The player plays nothing: start, pause, resume, stop and seek answer with their callbacks on
// the main looper; the position advances with the wall clock while "playing".
package com.zego.zegoavkit2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

public class ZegoMediaPlayer {
    public static class PlaybackStatistics {
        public double audioRenderFps;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private IZegoMediaPlayerWithIndexCallback callback;
    private int index;
    private long startedAt = -1;
    private long position;

    public void init(int type, int index) { this.index = index; }

    public void setEventWithIndexCallback(IZegoMediaPlayerWithIndexCallback callback) { this.callback = callback; }

    private void post(java.util.function.Consumer<IZegoMediaPlayerWithIndexCallback> event) {
        IZegoMediaPlayerWithIndexCallback target = callback;
        if (target != null) {
            main.post(() -> event.accept(target));
        }
    }

    public void start(String path, boolean repeat) { start(path, repeat, 0); }

    public void start(String path, long startPosition) { start(path, false, startPosition); }

    public synchronized void start(String path, boolean repeat, long startPosition) {
        position = startPosition;
        startedAt = SystemClock.elapsedRealtime();
        post(c -> c.onLoadComplete(index));
        post(c -> c.onPlayStart(index));
    }

    public synchronized void pause() {
        position = getCurrentDuration();
        startedAt = -1;
        post(c -> c.onPlayPause(index));
    }

    public synchronized void resume() {
        startedAt = SystemClock.elapsedRealtime();
        post(c -> c.onPlayResume(index));
    }

    public synchronized void stop() {
        startedAt = -1;
        position = 0;
        post(c -> c.onPlayStop(index));
    }

    public synchronized void seekTo(long millisecond) {
        position = millisecond;
        if (startedAt >= 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
        post(c -> c.onSeekComplete(0, millisecond, index));
    }

    public synchronized long getCurrentDuration() {
        return startedAt < 0 ? position : position + SystemClock.elapsedRealtime() - startedAt;
    }

    /**
     * Returns a new object with every field left at zero, whereas the SDK's player reports figures
     * measured during playback.
     */
    public PlaybackStatistics getPlaybackStatistics() { return new PlaybackStatistics(); }

    /**
     * This setter and the ones below it do nothing in this stub, while the SDK's player applies
     * the loop count, the volumes, the progress callback interval and the render view and mode.
     */
    public void setLoopCount(int count) {}

    public void setPlayVolume(int volume) {}

    public void setPublishVolume(int volume) {}

    public void setVolume(int volume) {}

    public void setProcessInterval(long interval) {}

    public void setView(SurfaceView view) {}

    public void setViewMode(int mode) {}
}
