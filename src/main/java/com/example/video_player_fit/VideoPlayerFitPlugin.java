/*
 * Answers the Flutter method call "getDeviceVideoSupportDimensions" with "WIDTHxHEIGHT" strings,
 * one per distinct maximum size reported by the device's video decoders. The codec scan runs on a
 * single-thread executor created at attach time, and its result is cached in a static field, so
 * later calls reply at once with a copy. Each request races the scan against a 2-second
 * main-thread timeout; an AtomicBoolean lets only the first reply through. A generation counter,
 * bumped on attach and detach, makes callbacks from a detached engine do nothing.
 */
package com.example.video_player_fit;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Range;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoPlayerFitPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Static, so it outlives detach and re-attach and is shared by every instance; it is written
     * only after a scan that did not throw, so a failed scan is retried on the next call.
     */
    private static volatile List<String> cachedSupportedResolutions;
    private static final long CODEC_QUERY_TIMEOUT_MS = 2000L;
    private MethodChannel channel;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService codecExecutor;
    /**
     * Each request captures this value, and its timeout, scan and reply act only while it is
     * unchanged.
     */
    private volatile int generation = 0;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "video_player_fit");
        channel.setMethodCallHandler(this);
        codecExecutor = Executors.newSingleThreadExecutor();
        generation++;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("getDeviceVideoSupportDimensions")) {
            getDeviceVideoSupportDimensions(result);
        } else {
            result.notImplemented();
        }
    }

    private void getDeviceVideoSupportDimensions(final MethodChannel.Result result) {
        final int requestGeneration = generation;
        final List<String> cachedResolutions = cachedSupportedResolutions;
        if (cachedResolutions != null) {
            // Replies with a copy of the cache, not the shared list itself.
            replySuccess(result, new ArrayList<>(cachedResolutions));
            return;
        }

        // Whichever of the timeout or the codec query finishes first replies; the other is ignored
        final AtomicBoolean replied = new AtomicBoolean(false);
        // Timeout path: replies with an empty list after 2000 ms unless the scan's reply got there
        // first.
        mainHandler.postDelayed(() -> {
            if (generation == requestGeneration && replied.compareAndSet(false, true)) {
                replySuccess(result, new ArrayList<String>());
            }
        }, CODEC_QUERY_TIMEOUT_MS);

        try {
            codecExecutor.execute(() -> {
                // Skips the scan when the engine detached while the task waited in the queue.
                if (generation != requestGeneration) return;

                List<String> lists = new ArrayList<>();
                try {
                    lists = dissensionValue();
                    // Cached only when the scan returned normally; if it threw, an empty list is
                    // replied and nothing is cached.
                    cachedSupportedResolutions = new ArrayList<>(lists);
                } catch (Exception exception) {
                    Log.e("VideoPlayerFit", "Unable to query supported video dimensions", exception);
                }

                final List<String> replyValue = new ArrayList<>(lists);
                // The reply is posted to the main thread, where Flutter expects MethodChannel
                // results to be delivered.
                mainHandler.post(() -> {
                    if (generation == requestGeneration && replied.compareAndSet(false, true)) {
                        replySuccess(result, replyValue);
                    }
                });
            });
        } catch (RejectedExecutionException e) {
            // When the executor refuses the task, an empty list is replied at once, subject to the
            // same generation and replied checks.
            if (generation == requestGeneration && replied.compareAndSet(false, true)) {
                replySuccess(result, new ArrayList<String>());
            }
        }
    }

    /**
     * An IllegalStateException from success is logged as a stale reply rather than propagated.
     */
    private void replySuccess(MethodChannel.Result result, Object value) {
        try {
            result.success(value);
        } catch (IllegalStateException e) {
            Log.w("VideoPlayerFit", "Ignoring stale MethodChannel reply", e);
        }
    }

    /**
     * Only decoders are scanned; a decoder without video capabilities gives an empty string and is
     * skipped, and a size already listed, such as two decoders both at 1920x1088, is added once.
     */
    public List<String> dissensionValue() {
        MediaCodecInfo[] infos = (new MediaCodecList(MediaCodecList.REGULAR_CODECS)).getCodecInfos();
        List<String> lists = new ArrayList<>();

        for (MediaCodecInfo info : infos) {
            if (!info.isEncoder()) {
                String resolution = getSupportVideoDimension(getVideoCapabilities(info));
                if (!resolution.isEmpty() && !lists.contains(resolution)) {
                    lists.add(resolution);
                }
                Log.d("d1", "Supported Resolution - " + resolution);
            }
        }
        return lists;
    }

    /**
     * Only the upper bounds are used: widths 2 to 1920 and heights 2 to 1088 give "1920x1088";
     * null capabilities give "", which the caller skips.
     */
    private static String getSupportVideoDimension(MediaCodecInfo.VideoCapabilities caps) {
        if (caps != null) {
            Range<Integer> widthRange = caps.getSupportedWidths();
            int minWidth = widthRange.getLower();
            int maxWidth = widthRange.getUpper();
            Range<Integer> heightRange = caps.getSupportedHeights();
            int minHeight = heightRange.getLower();
            int maxHeight = heightRange.getUpper();
            return maxWidth + "x" + maxHeight;
        } else {
            return "";
        }
    }

    /**
     * Returns the capabilities of the first "video/" type that does not throw; if one throws, the
     * next video type is tried, and null is returned when none work.
     */
    private MediaCodecInfo.VideoCapabilities getVideoCapabilities(MediaCodecInfo info) {
        for (String type : info.getSupportedTypes()) {
            if (type.startsWith("video/")) {
                try {
                    MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                    return capabilities.getVideoCapabilities();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Bumping the generation first makes pending timeouts and scan replies discard themselves;
        // pending main-thread callbacks are removed and shutdownNow attempts to stop a running
        // scan.
        generation++;
        mainHandler.removeCallbacksAndMessages(null);
        channel.setMethodCallHandler(null);
        if (codecExecutor != null) {
            codecExecutor.shutdownNow();
            codecExecutor = null;
        }
    }
}
