/*
 * Accumulates size and count statistics for encoded video frames and, once more than five seconds
 * of wall-clock time have passed since a window began, computes the average bitrate and frame
 * rate. It logs them, passes them to an optional weakly held callback, and starts a new window. A
 * single shared instance is reached through inst(), so every caller feeds the same counters;
 * reset() clears them without touching configuration.
 */
package com.jalbetec.video.encoder;

import android.util.Log;

import com.jalbetec.utils.BitrateLogger;

import java.lang.ref.WeakReference;

public class MediaCodecProfile {
    public interface MediaCodecProfileCallback {
        void onMediaCodecProfileCallback(int bitrate,float framerate);
    }
    private static final String TAG = "MediaCodecProfile";
    protected static MediaCodecProfile g_inst;
    protected int _keyFrameRate;
    protected int _iFrameInterval;
    protected long _maxBitrate;
    protected long _minBitrate;
    protected int _minFrameRate;
    protected int _maxFrameRate;
    protected long _curBitrate;
    protected long _videoSizeTotal;
    protected long _videoFrameCount;
    protected long _keyVideoFrameCount;
    protected long _lastVideoHitTs;
    protected long _lastVideoTs;
    protected long _threhold = 100;
    protected long _threholdTotal = 0;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static MediaCodecProfile inst() {
        if (g_inst == null) {
            g_inst = new MediaCodecProfile();
        }
        return g_inst;
    }

    /**
     * Held weakly so registering a listener does not keep it alive; once it is collected, reports
     * are silently dropped.
     */
    private WeakReference<MediaCodecProfileCallback> callbackWeakReference;

    public void setMediaCodecProfileCallback(MediaCodecProfileCallback callback) {
        this.callbackWeakReference = new WeakReference<>(callback);
    }

    public void configKeyFrameRate(int keyFrameRate, int iFrameInterval, int bitrate) {
        _keyFrameRate = keyFrameRate;
        _iFrameInterval = iFrameInterval;
        // The total is the key-frame interval plus the fixed 100, so an interval of 2 gives 102.
        _threholdTotal = _iFrameInterval + _threhold;
        _curBitrate = bitrate;
        // The integer division needs a nonzero keyFrameRate: 30 logs 33ms, and 0 throws
        // ArithmeticException.
        Log.d(TAG, "config,framerate:" + keyFrameRate + ",iframeinterval:"+_iFrameInterval+",bitrate:" + _curBitrate + ",rate:" + 1000 / _keyFrameRate + "ms");
    }

    public void configBitrate(int max, int min) {
        _maxBitrate = max;
        _minBitrate = min;
    }

    public void configFrameRateRange(int min, int max) {
        _minFrameRate = min;
        _maxFrameRate = max;
    }

    public void reset() {
        _videoSizeTotal = 0;
        _lastVideoHitTs = 0;
        _keyVideoFrameCount = 0;
        _videoFrameCount = 0;
        _lastVideoTs = 0;
    }

    public void hitVideoFrame(long ts, boolean isKeyFrame, int length) {
        // A zero start time marks a fresh window, so the first frame after reset() anchors both
        // the wall clock and the frame timestamp.
        if (_lastVideoHitTs == 0) {
            _lastVideoHitTs = System.currentTimeMillis();
            _lastVideoTs = ts;
        }
        if (isKeyFrame)
            _keyVideoFrameCount++;
        _videoSizeTotal += length;
        _videoFrameCount++;
        long now = System.currentTimeMillis();
        long diffTime = now - _lastVideoHitTs;
        if (diffTime > 5000) {
            // Bytes times 8 times 1000 over milliseconds gives bits per second: 3,750,000 bytes
            // over 6000 ms gives 5,000,000.
            long bitrate = _videoSizeTotal * 1000 * 8 / diffTime;
            // Frames per second rounded to two decimals: 181 frames over 6000 ms is 30.1666, which
            // becomes 3017 and then 30.17.
            float frameRate = Math.round((float) _videoFrameCount * 1000 / diffTime * 100) / 100f;
            // The added 1 keeps the divisor nonzero when the first and current timestamps are
            // close or equal.
            long tsDiffTime = (ts - _lastVideoTs) / 10000 + 1;
            BitrateLogger.inst().i("MediaCodecProfile","bitRate="+((int)bitrate)/1000+" videoSizeTotal="+_videoSizeTotal+" lastVideoHitTs="+_lastVideoHitTs+" currentTimeMillis="+System.currentTimeMillis());
            Log.d(TAG, "bitrate:" + ((int)bitrate)/1000
                    + ",frameRate:" + frameRate
                    + ",frameCount:" + _videoFrameCount
                    + ",keyFrameCount:" +_keyVideoFrameCount
                    + ",datasize:" + _videoSizeTotal
                    + ",duration:" + diffTime
                    + ",ts1:" + _lastVideoTs
                    + ",ts2:" + ts
                    + ",ts_diff:" + tsDiffTime
                    + ",frameRate_ts:" + (int) (_videoFrameCount * 1000 / tsDiffTime));
            if (callbackWeakReference!=null) {
                MediaCodecProfileCallback callback = callbackWeakReference.get();
                if (callback!=null) {
                    callback.onMediaCodecProfileCallback((int) (bitrate / 1000)//这个是给日志的所以单位是kb
                            ,frameRate
                    );

                }
            }
            // Clearing after each report makes the next frame open a new five-second window.
            reset();
        }
    }
}
