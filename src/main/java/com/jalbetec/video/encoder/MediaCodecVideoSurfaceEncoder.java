/*
 * Wraps an Android MediaCodec H.264 encoder fed through an input Surface and registers itself with
 * the STVideoLiveScheduler as its custom live encoder. The scheduler drives setupEncoder and
 * hotConfigEncoder, and each onFrameAvailable drains encoded output. Draining saves the
 * codec-config buffer as SPS/PPS, detects IDR frames from the NAL header, and passes each buffer
 * to the VideoFrameEncodeCallback. Reconfiguration is deferred by default: hotConfigEncoder parks
 * the new config, and the drain loop applies it after a key-frame interval. It does so either in
 * place through a bitrate parameter or by setting mNeedConfig and asking the scheduler again,
 * which rebuilds the codec.
 */
package com.jalbetec.video.encoder;

import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.log.AMSLog;
import com.lorrenia.stvideosdk.core.STVideoLiveScheduler;
import com.lorrenia.stvideosdk.core.encoder.EncoderConfig;
import com.lorrenia.stvideosdk.core.encoder.IEncodeTimeCallback;
import com.lorrenia.stvideosdk.core.encoder.IVideoEncoder;
import com.lorrenia.stvideosdk.core.exception.STVideoException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class MediaCodecVideoSurfaceEncoder extends MediaCodecBaseEncoder implements LiveVideoEncoder, IVideoEncoder, IEncodeTimeCallback {
    private static final String TAG = "MediaCodecEncoder";

    public static final String AVC_MIME_TYPE = "video/avc";

    private STVideoLiveScheduler mVideoScheduler;

    private static final String KEY_BITRATE_MODE = "bitrate-mode";
    private static final int BITRATE_MODE_CBR = 2;
    private static final int BITRATE_MODE_VBR = 1;

    private EncoderConfig mEncoderConfig;
    private MediaCodec mEncoder;
    private IMediaEncoder.VideoFrameEncodeCallback mVideoFrameEncodeCallback;
    private MediaFormat mFormat;

    private Surface mInputSurface;

    /**
     * Only CBR changes the codec format; VBR leaves the codec's default bitrate mode untouched.
     */
    private int mEncBitratemode = BITRATE_MODE_VBR;
    private byte[] mSpsPps;
    /**
     * When set, the codec's own I-frame interval is stretched tenfold and key frames are instead
     * requested from the drain loop on the configured cadence.
     */
    private boolean mForceKeyFrame = false;
    private long mLastPresentationTimeUs = 0;
    /**
     * Holds wall-clock milliseconds when set by forceGenKeyFrame but presentation-time
     * milliseconds when set from an IDR or a rebuild.
     */
    private long mLastKeyFrameTimeMs = 0;

    // config param
    private boolean mDelayHotConfig = true;
    /**
     * Pending config parked by hotConfigEncoder while delayed hot config is on; doDrainEncoder
     * consumes it and clears it.
     */
    private EncoderConfig mHotConfigParam;
    private int mLastFrameRate;
    private boolean initBitrateModeLog;

    /**
     * One-shot pass that lets the next hotConfigEncoder call skip the delay gate and rebuild the
     * codec; it is reset as soon as that call proceeds.
     */
    private boolean mNeedConfig = false;
    private boolean mIsReleased = false;
    // 不支持动态调节码率的机型
    private static final String[] H264_CONTROL_BITRATE_EXCEPTION_MODELS = {"Redmi 4"};
    private boolean supportedControlBitrate = true;

    private int mTotalDataBufferSize = 0;
    private long mLastTime = 0;
    /**
     * Retry budget for trySetupEncoder; it lives in a field that nothing here resets, so retries
     * used by one setup call are not available to later ones.
     */
    int trySetupEncoderCount = 5;

    @Override
    public void setEncoderListener(IVideoEncoderListener listener) {

    }

    public MediaCodecVideoSurfaceEncoder(STVideoLiveScheduler videoScheduler, int width, int height, int videoBitrate, int fps, int interval, boolean enableForceKeyFrame, boolean isVbr) {
        super();
        mVideoScheduler = videoScheduler;
        mEncoderConfig = EncoderConfig.build();
        // An interval of -1 is turned into 1 second before it reaches EncoderConfig.
        if (interval == -1) {
            interval = 1;
        }
        mEncoderConfig.setWidth(width).setHeight(height).setFrameRate(fps).setBitRate(videoBitrate).setKeyFrameInterval(interval);
        mForceKeyFrame = enableForceKeyFrame;
        mEncBitratemode = isVbr ? BITRATE_MODE_VBR : BITRATE_MODE_CBR;
        // The encoder registers itself with the scheduler before setupLiveEncoder is called with
        // the initial config.
        mVideoScheduler.setCustomLiveEncoder(this);
        mVideoScheduler.setEncodeTimeCallback(this);
        mVideoScheduler.setupLiveEncoder(mEncoderConfig);
        mVideoScheduler.setMaxFrameRate(fps);
        mLastFrameRate = fps;
        initBitrateModeLog = true;

        AMSLog.i(TAG, "create MediaCodecVideoSurfaceEncoder Model:" + Build.MODEL);
        // Listed device models start with runtime bitrate changes disabled, so a pending bitrate
        // change on them always rebuilds the codec; setControlBitrate can later override this.
        if (Arrays.asList(H264_CONTROL_BITRATE_EXCEPTION_MODELS).contains(Build.MODEL)) {
            supportedControlBitrate = false;
            AMSLog.i(TAG, "Model: " + Build.MODEL + " supportedSetBitrate => " + false);
        }
    }

    /**
     * Sums output bytes and logs them as kilobits once at least 1000 ms have passed, then starts a
     * new window; for example 250000 bytes gives 250000*8/1000 = 2000.
     */
    private void printActualBr(int bufferSize){
        long now = System.currentTimeMillis();
        mTotalDataBufferSize += bufferSize;
        if (mLastTime == 0){
            mLastTime = now;
        }
        if ((now-mLastTime)>=1000){
            Log.i(TAG,"jdoe printActualBr mTotalDataBufferSize:" + (mTotalDataBufferSize * 8/1000));
            mLastTime = now;
            mTotalDataBufferSize = 0;
        }
    }

    @Override
    public void setControlBitrate(int controlBitrate){
        if(controlBitrate != ConfigManagerQueryEntry.INVALID_VALUE){
            // Any value other than INVALID_VALUE sets support, with only 1 meaning supported.
            supportedControlBitrate = controlBitrate == 1;
        }
        AMSLog.i(TAG,"setControlBitrate supported:" + supportedControlBitrate + " config:" + controlBitrate);
    }

    @Override
    public void start() {
        if (mVideoScheduler != null) {
            mVideoScheduler.startLive();
        }
    }

    @Override
    public void stop() {
        if (mVideoScheduler != null) {
            mVideoScheduler.stopLive();
            mVideoScheduler.setCustomLiveEncoder(null);
            mVideoScheduler.setEncodeTimeCallback(null);
        }
    }

    @Override
    public int getFaceNum() {
        return faceNum;
    }

    @Override
    public int getEncodeDataSource() {
        return 1;
    }

    @Override
    public int getEncoderManufacturer() {
        return 0;
    }

    @Override
    public void setVideoEncoderManufacturer(int amid) {
    }

    private static final boolean VERBOSE = false;

    private static final int TIMEOUT_USEC = 100000;

    @Override
    public void hotConfig(int brate, int fps, int interval) {
        boolean hotRequired = false;
        if (brate != -1 && brate != mEncoderConfig.getBitRate()) {
            mEncoderConfig.setBitRate(brate);
            hotRequired = true;
        }
        if (fps != -1 && fps != mEncoderConfig.getFrameRate()) {
            mEncoderConfig.setFrameRate(fps);
            hotRequired = true;
        }
        if (interval != -1 && interval != mEncoderConfig.getKeyFrameInterval()) {
            mEncoderConfig.setKeyFrameInterval(interval);
            hotRequired = true;
        }
        if (hotRequired) {
            EncoderConfig encoderConfig = EncoderConfig.build();
            encoderConfig.setWidth(mEncoderConfig.getWidth());
            encoderConfig.setHeight(mEncoderConfig.getHeight());
            encoderConfig.setFrameRate(mEncoderConfig.getFrameRate());
            encoderConfig.setBitRate(mEncoderConfig.getBitRate());
            encoderConfig.setKeyFrameInterval(mEncoderConfig.getKeyFrameInterval());
            if (mVideoScheduler != null) {
                mVideoScheduler.hotConfigEncoder(encoderConfig);
            }
        }
    }

    @Override
    public void forceKeyFrame() {
        if (mVideoScheduler != null) {
            mVideoScheduler.forceGenKeyFrame();
        }
    }

    public void DelayHotConfig(boolean enable) {
        mDelayHotConfig = enable;
    }

    /**
     * For example, an interval of 2 gives 20 with forced key frames and 2 without.
     */
    private int getIFrameInterval(int keyFrameInterval) {
        // 强制关键帧时，将I帧间隔设置为 keyFrameInterval 的10倍
        return keyFrameInterval * (mForceKeyFrame ? 10 : 1);
    }

    /**
     * Builds the Surface-input AVC format, creates the codec and configures it, trying the
     * recovery steps below for a CodecException. Any exception that escapes reaches
     * trySetupEncoder, which releases the codec and retries.
     */
    private void doSetupEncoder(EncoderConfig encoderConfig) throws Exception {
        mFormat = MediaFormat.createVideoFormat(AVC_MIME_TYPE, encoderConfig.getWidth(), encoderConfig.getHeight());

        // Set some properties. Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mFormat.setInteger(MediaFormat.KEY_BIT_RATE, encoderConfig.getBitRate());
        mFormat.setInteger(MediaFormat.KEY_FRAME_RATE, encoderConfig.getFrameRate());
        int iframeInterval = getIFrameInterval(encoderConfig.getKeyFrameInterval());
        mFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iframeInterval);
        MediaCodecProfile.inst().configKeyFrameRate(encoderConfig.getFrameRate(), encoderConfig.getKeyFrameInterval(), encoderConfig.getBitRate());
        try {
            mEncoder = MediaCodec.createEncoderByType(AVC_MIME_TYPE);
        }catch (Exception e){
            AMSLog.tracker(TAG,"publish","doSetupEncoder_null_MediaCodecVideoSurfaceEncoder","msg:"+e.getMessage());
            throw e;
        }

        // Capabilities are queried only for CBR, and the mode key is set only if the codec reports
        // CBR support. Otherwise the codec keeps its default mode.
        if (mEncBitratemode == BITRATE_MODE_CBR) {
            try {
                MediaCodecInfo.CodecCapabilities capabilities = mEncoder.getCodecInfo().getCapabilitiesForType(AVC_MIME_TYPE);
                if (capabilities != null) {
                    MediaCodecInfo.EncoderCapabilities encCapabilities = capabilities.getEncoderCapabilities();
                    boolean cbrModeSupported = encCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                    boolean vbrModeSupported = encCapabilities.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
                    if (cbrModeSupported) {
                        mFormat.setInteger(KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                    }
                    if (initBitrateModeLog) {
                        AMSLog.tracker(TAG, "publish", "doSetupEncoder_MediaCodecVideoSurfaceEncoder", "bitrateModeSupported cbr:" + cbrModeSupported + " vbr:" + vbrModeSupported);
                    }
                }
            } catch (Exception e) {
                if (initBitrateModeLog) {
                    AMSLog.tracker(TAG, "publish", "doSetupEncoder_exception_MediaCodecVideoSurfaceEncoder", "Cannot retrieve encoder capabilities");
                }
            } finally {
                // The capability log is written at most once, after the first CBR setup attempt.
                initBitrateModeLog = false;
            }
        }

        try {
            setupEncoder(mFormat);
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            if (e instanceof MediaCodec.CodecException) {
                MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
                Log.e(TAG, "isRecoverable = " + codecException.isRecoverable() + ", isTransient = " + codecException.isTransient());
                /*
                1. 如果isRecoverable为true，先调用stop，重新加载配置后，再调用start；
                2. 否则：如果isTransient为true，线程暂停0.5s，然后再次调用start；
                3. 否则：重新创建一个MediaCodec再操作。
                 */
                if (!codecException.isRecoverable()) {
                    if (codecException.isTransient()) {
                        Thread.sleep(500);
                        mEncoder.start();
                    } else {
                        if (mEncoder != null) {
                            mEncoder.release();
                        }
                        mEncoder = MediaCodec.createEncoderByType(AVC_MIME_TYPE);
                        setupEncoder(mFormat);
                    }
                } else {
                    if (mEncoder != null) {
                        mEncoder.stop();
                        setupEncoder(mFormat);
                    } else {
                        throw e;
                    }
                }
            } else {
                throw e;
            }
        }
    }

    @Override
    public void setupEncoder(EncoderConfig encoderConfig) throws STVideoException {
        mIsReleased = false;
        // Failure is not thrown; it is logged and reported through createEncoderSuccess(false).
        SetupEncoderStats setupEncoderStats = trySetupEncoder(encoderConfig);
        if(!setupEncoderStats.success){
            AMSLog.tracker(TAG, "publish", "setupEncoder_error_MediaCodecVideoSurfaceEncoder", "msg:" + setupEncoderStats.errMsg);
        }
        if (mVideoFrameEncodeCallback != null) {
            mVideoFrameEncodeCallback.createEncoderSuccess(setupEncoderStats.success);
        }
    }

    private static class SetupEncoderStats{
        public boolean success;
        public String errMsg;

        public SetupEncoderStats(){
            this.success = true;
            this.errMsg = "";
        }

        @Override
        public String toString() {
            return "SetupEncoderStats{" +
                    "success=" + success +
                    ", errMsg='" + errMsg + '\'' +
                    '}';
        }
    }

    /**
     * Retries doSetupEncoder with a 500 ms pause after each failure, releasing any half-built
     * codec first. With the initial budget of 5, that means up to six attempts before success is
     * false. errMsg keeps the last failure's message.
     */
    private SetupEncoderStats trySetupEncoder(EncoderConfig encoderConfig){
        SetupEncoderStats s = new SetupEncoderStats();
        while (true){
            try {
                doSetupEncoder(encoderConfig);
                break;
            }catch (Exception e){
                s.errMsg = e.getMessage();
                if (mEncoder != null) {
                    mEncoder.release();
                    mEncoder = null;
                }

                if(trySetupEncoderCount-- > 0){
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }else{
                    s.success = false;
                    break;
                }
            }
        }
        return s;
    }

    @Override
    public Surface getInputSurface() {
        return mInputSurface;
    }

    @Override
    public Surface hotConfigEncoder(EncoderConfig encoderConfig) throws STVideoException {
        if (mIsReleased) {
            return null;
        }

        // While delay is on, a newer request overwrites an older parked one, so only the latest
        // config is applied.
        if (mDelayHotConfig && !mNeedConfig) {
            mHotConfigParam = encoderConfig;
            return null;
        }

        mNeedConfig = false;
        // The scheduler's frame-rate cap is moved only when the rate actually changes;
        // mLastFrameRate also sets the per-frame time used in doDrainEncoder.
        if (encoderConfig.getFrameRate() != mLastFrameRate) {
            mLastFrameRate = encoderConfig.getFrameRate();
            if (mVideoScheduler != null) {
                mVideoScheduler.setMaxFrameRate(mLastFrameRate);
            }
        }

        try {
            // The old codec must be stopped and released and its surface released before setup,
            // because setup replaces both fields.
            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            }
            if (mInputSurface != null) {
                mInputSurface.release();
                mInputSurface = null;
            }
            SetupEncoderStats setupEncoderStats = trySetupEncoder(encoderConfig);
            Log.i(TAG, String.format("hotConfig release and setup success bitRate:%d, frameRate:%d,iframe:%d", encoderConfig.getBitRate(), encoderConfig.getFrameRate(), encoderConfig.getKeyFrameInterval()));
            if(!setupEncoderStats.success){
                AMSLog.i(TAG, "hotConfigEncoder release trySetupEncoder_error:" + setupEncoderStats.errMsg);
            }
        } catch (Exception e) {
            throw new STVideoException(e.getMessage());
        }

        return mInputSurface;
    }

    @Override
    public void forceGenKeyFrame() {
        if (mIsReleased) {
            return;
        }

        // The request time is recorded so that forced key-frame and hot-config timing in
        // doDrainEncoder counts from this request.
        long nowMs = getTimestampMillis();
        try {
            // request a sync frame
            if (mEncoder != null) {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                mEncoder.setParameters(params);
                mLastKeyFrameTimeMs = nowMs;
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onFrameAvailable(boolean faceDetect, int rotate, int facingId, int face, Rect[] rects, long timestamp) {
        faceNum = face;
        for (int i = 0; i < 10; i++) {
            boolean output = doDrainEncoder();
            if (!output) {
                break;
            }
        }
    }

    @Override
    public void release() {
        // Marking released first makes hotConfigEncoder and forceGenKeyFrame no-ops; setupEncoder
        // clears the mark.
        mIsReleased = true;
        try {
            if (mEncoder != null) {
                try {
                    // A failing stop is caught so that release and surface cleanup still run.
                    mEncoder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mEncoder.release();
                mEncoder = null;
            }
            if (mInputSurface != null) {
                mInputSurface.release();
                mInputSurface = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getTimestampMillis() {
        return System.currentTimeMillis();
    }

    private void setupEncoder(MediaFormat format) {
        // Flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE. MediaCodec requires this order:
        // createInputSurface only after configure and before start.
        mEncoder.configure(format, null, null, 1);
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    /**
     * Changes the bitrate on the running codec; false on IllegalStateException tells
     * doDrainEncoder to rebuild instead.
     */
    public boolean configureBitRate(int bitRate) {
        try {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
            mEncoder.setParameters(params);
            return true;
        } catch (IllegalStateException e) {
            Log.i(TAG, "configure bitrate failed:" + e);
        }
        return false;
    }

    public void reConfigureFromNative(int bitRate) {
        Log.i("problem", "reConfigureFromNative : " + bitRate);
        configureBitRate(bitRate);
    }

    /**
     * Returns true only when a buffer carrying frame data was dequeued, which keeps
     * onFrameAvailable draining.
     */
    private boolean doDrainEncoder() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        ByteBuffer[] encoderOutputBuffers = null;
        boolean needNextFrame = false;
        int encoderStatus = -1;
        try {
            encoderOutputBuffers = mEncoder.getOutputBuffers();
            // If either call throws, encoderStatus stays -1, which equals INFO_TRY_AGAIN_LATER, so
            // the failure is handled as no output.
            encoderStatus = mEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
        } catch (Exception e) {
            Log.e(TAG, "MediaCodec.dequeueInputBuffer: " + e.getMessage());
        }

        if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            needNextFrame = false;
            Log.i(TAG, "no output available yet");
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.i(TAG, " not expected for an encoder");
            encoderOutputBuffers = mEncoder.getOutputBuffers();
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat newFormat = mEncoder.getOutputFormat();

            Log.d(TAG, "encoder output format changed: " + newFormat);
        } else if (encoderStatus < 0) {
            Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            // let's ignore it
        } else {
            ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
            if (encoderOutputBuffer == null) {
                throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                        " was null");
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // keep the codec config data as SPS/PPS
                if (bufferInfo.size != 0) {
                    encoderOutputBuffer.position(bufferInfo.offset);
                    encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    mSpsPps = new byte[bufferInfo.size];
                    encoderOutputBuffer.get(mSpsPps, 0, bufferInfo.size);
                } else {
                    Log.i(TAG, "why bufferInfo.size is equals 0");
                }
                // Zeroing the size keeps the config buffer out of the key-frame checks and stops
                // the drain loop after it.
                bufferInfo.size = 0;
            }

            needNextFrame = bufferInfo.size != 0;

            // 41: 普通帧, 42: 关键帧
            int frameType = 41;
            boolean forceIFrame = false;

            int frameTime = 1000 / mLastFrameRate;
            long presentationTimeMs = bufferInfo.presentationTimeUs / 1000;

            // A buffer whose timestamp is older than the last one skips NAL inspection and is
            // still sent with the previous timestamp.
            if (bufferInfo.size != 0 && bufferInfo.presentationTimeUs >= mLastPresentationTimeUs) {
                encoderOutputBuffer.position(bufferInfo.offset);
                encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                mLastPresentationTimeUs = bufferInfo.presentationTimeUs;

                // 检测 I 帧
                int nalType = encoderOutputBuffer.get(bufferInfo.offset + 4) & 0x1f;
                // Type 7 is an SPS leading the access unit, so the type is re-read after the start
                // code that H264ParseUtil reports.
                if (nalType == 7) {
                    H264ParseUtil.StartCodeInfo IDR_StartCodeInfo = H264ParseUtil.splitIDRFrameV2(encoderOutputBuffer);
                    nalType = encoderOutputBuffer.get(encoderOutputBuffer.position() + IDR_StartCodeInfo.startCodeLen) & 0x1f;
                }

                if (nalType == 5) {    // IDR
                    mLastKeyFrameTimeMs = presentationTimeMs;
                    frameType = 42;
                }

                // For example, a 2-second interval at 25 fps gives frameTime 40, so a key frame is
                // requested once 2000-40 = 1960 ms have passed.
                if (mForceKeyFrame && presentationTimeMs - mLastKeyFrameTimeMs >= mEncoderConfig.getKeyFrameInterval() * 1000 - frameTime) {
                    forceIFrame = true;
                }
            } else if (bufferInfo.size != 0) {
                Log.d(TAG, "presentationTimeUs:" + bufferInfo.presentationTimeUs + " < last");
            }

            if (mHotConfigParam != null) {
                long nowMs = System.currentTimeMillis();
                // A parked config waits until about one key-frame interval has passed since the
                // last key frame.
                if ((nowMs - mLastKeyFrameTimeMs) >= mEncoderConfig.getKeyFrameInterval() * 1000 - frameTime) {
                    // fps 不变时直接热配码率，否则重新创建编码器
                    if (mHotConfigParam.getFrameRate() == mLastFrameRate && getIFrameInterval(mHotConfigParam.getKeyFrameInterval()) == mFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) && supportedControlBitrate && configureBitRate(mHotConfigParam.getBitRate())) {
                        mHotConfigParam = null;
                    } else {
                        mLastKeyFrameTimeMs = presentationTimeMs;
                        // Setting mNeedConfig before calling the scheduler lets the resulting
                        // hotConfigEncoder pass the delay gate; the sync request is cancelled
                        // because the codec is about to be replaced.
                        mNeedConfig = true;
                        if (mVideoScheduler != null) {
                            mVideoScheduler.hotConfigEncoder(mHotConfigParam);
                        }
                        mHotConfigParam = null;
                        forceIFrame = false;
                    }
                }
            }

            if (forceIFrame) {
                forceGenKeyFrame();
                mLastKeyFrameTimeMs = presentationTimeMs;
            }

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // reached EOS
                Log.w(TAG, "reached end of stream unexpectedly");
            }

            if (mVideoFrameEncodeCallback != null) {
                if (frameType == 42) {
                    // The last stored SPS/PPS goes out as the sequence header before every IDR
                    // frame.
                    mVideoFrameEncodeCallback.setVideoSeqHeader(mSpsPps);
                }
                mVideoFrameEncodeCallback.sendVideoFrame(encoderOutputBuffer, frameType, mLastPresentationTimeUs * 10, -1, 0);
            }

            // The buffer goes back to the codec right after the callback returns, so the callback
            // must finish with the data before returning.
            mEncoder.releaseOutputBuffer(encoderStatus, false);
        }

        return needNextFrame;
    }

    @Override
    public void setVideoFrameEncodeCallback(IMediaEncoder.VideoFrameEncodeCallback videoFrameEncodeCallback) {
        mVideoFrameEncodeCallback = videoFrameEncodeCallback;
    }
}
