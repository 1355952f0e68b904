/*
 * Encodes raw YUV frames into H.264 with Android MediaCodec and passes each encoded buffer to a
 * frame callback. The constructor picks an AVC encoder and a chroma layout, registers this object
 * with the live scheduler and hands it the initial config. After that the object acts as the
 * scheduler's encoder through setupEncoder, onFrameAvailable and hotConfigEncoder. Each frame may
 * be repacked to the codec's stride and then pushed through doDrainEncoder, which queues one input
 * and pulls at most one output. Along the way it reads the NAL type, caches SPS/PPS, requests key
 * frames and applies deferred rate changes. mEncoder, the stride fields, the align buffers and the
 * key-frame timestamps are shared by all these paths, and release() flags the instance so later
 * hot configs and key-frame requests do nothing.
 */
package com.jalbetec.video.encoder;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.jalbetec.controller.ConfigManagerQueryEntry;
import com.jalbetec.log.AMSLog;
import com.lorrenia.stvideosdk.core.STVideoLiveScheduler;
import com.lorrenia.stvideosdk.core.common.VideoYUVFrame;
import com.lorrenia.stvideosdk.core.encoder.EncoderConfig;
import com.lorrenia.stvideosdk.core.encoder.IEncodeTimeCallback;
import com.lorrenia.stvideosdk.core.encoder.IVideoYUVEncoder;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Wraps one MediaCodec instance at a time and replaces it on setup retries and full hot
 * reconfigurations.
 */
public class MediaCodecVideoYuvEncoder extends MediaCodecBaseEncoder implements LiveVideoEncoder, IVideoYUVEncoder, IEncodeTimeCallback {

    private static final String TAG = "MediaCodecVideoYuv";
    private static final boolean VERBOSE = false;


    /**
     * These values match the platform's EncoderCapabilities CBR and VBR constants, and the key
     * matches MediaFormat's bitrate-mode key.
     */
    private static final int BITRATE_MODE_CBR = 2;
    private static final int BITRATE_MODE_VBR = 1;
    private static final String KEY_BITRATE_MODE = "bitrate-mode";

    /**
     * Each dequeue waits up to 10 ms, so one doDrainEncoder call can block for about 20 ms when
     * the codec is busy.
     */
    private static final int TIMEOUT_USEC = 10000;

    private MediaFormat mFormat;
    private MediaCodec mEncoder;
    /**
     * Direct buffer holding a frame repacked to the codec's row stride and slice height; it is
     * reallocated in setupEncoder(MediaFormat) each time the codec starts.
     */
    private ByteBuffer mYuvEncoderAlignBuff;
    /**
     * Scratch copy of the source frame, with the same size as the align buffer, used as the read
     * side of alignInputBuffer.
     */
    private byte mAlignYuvData[];
    /**
     * Pending config held back by hotConfigEncoder until doDrainEncoder reaches a key-frame
     * boundary; it is cleared once handled.
     */
    private EncoderConfig mHotConfigParam;
    private IMediaEncoder.VideoFrameEncodeCallback mVideoFrameEncodeCallback;
    /**
     * Most recent codec-config payload, sent as the sequence header ahead of every frame
     * classified as IDR.
     */
    private byte[] mSpsPps = null;
    private int mEncBitratemode = BITRATE_MODE_VBR;
    /**
     * Presentation time of the last output that was parsed; outputs with an earlier time skip
     * parsing and leave this value unchanged.
     */
    private long mLastPresentationTimeUs = 0;
    /**
     * Time of the last key frame in ms, set from output pts in doDrainEncoder and from the wall
     * clock in forceGenKeyFrame.
     */
    private long mLastKeyFrameTimeMs = 0;
    /**
     * This class never changes it, so a first hotConfigEncoder call only stores its config, and a
     * rebuild happens only after doDrainEncoder sets mNeedConfig.
     */
    private boolean mDelayHotConfig = true;
    private boolean mNeedConfig = false;
    private boolean mIsReleased = false;
    /**
     * When true, the codec's own I-frame interval is stretched tenfold and key frames are instead
     * requested manually at the configured interval.
     */
    private boolean mForceKeyFrame;
    /**
     * When false, any deferred config goes through a full encoder rebuild instead of an in-place
     * setParameters bitrate change.
     */
    private boolean supportedControlBitrate = true;
    private STVideoLiveScheduler mVideoScheduler;
    // 2: semi-planar (NV12), 1: planar
    private int yuvFormatType = 2;
    /**
     * Makes the bitrate-mode capability logging happen only on the first setup.
     */
    private boolean initBitrateModeLog;
    /**
     * Set after the first input buffer is used to check the codec's real chroma layout, so the
     * check runs once per instance.
     */
    private boolean checkColorFormat = false;
    /**
     * Retry budget for setupEncoder; this class only decrements it, so all setupEncoder calls on
     * this instance draw from the same budget.
     */
    int trySetupEncoderCount = 5;

    /**
     * Device models matched exactly against Build.MODEL; for them bitrate control starts out
     * disabled, and setControlBitrate can still change that.
     */
    private static final String[] H264_CONTROL_BITRATE_EXCEPTION_MODELS = new String[]{"Redmi 4"};
    private EncoderConfig mEncoderConfig;
    private int mLastFrameRate;
    /**
     * Row stride and slice height read from the codec's input format; both stay 0 until the first
     * successful setup.
     */
    private int videoStride = 0;
    private int videoVStride = 0;

    /**
     * 实例化编码器
     * @param scheduler             视频调度器
     * @param width                 宽
     * @param height                高
     * @param videoBitRate          视频码率
     * @param videoFrameRate        帧率
     * @param videoIFrameInterval   关键帧间隔
     * @param forceKeyFrame         强制关键帧间隔
     * @param encBitrateMode        编码码率控制模式 true-vbr false-cbr
     */
    public MediaCodecVideoYuvEncoder(STVideoLiveScheduler scheduler, int width, int height, int videoBitRate, int videoFrameRate,
                                     int videoIFrameInterval, boolean forceKeyFrame, boolean encBitrateMode) {

        // May leave encoderProperties null; in that case the semi-planar default stays and
        // doSetupEncoder falls back to the flexible color format and creation by MIME type.
        encoderProperties = findHwEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, supportedColorList);
        isEncoderStarted = false;
        mVideoScheduler = scheduler;
        mEncoderConfig = EncoderConfig.build();
        // -1 means unspecified and becomes a 1-second key-frame interval.
        if (videoIFrameInterval == -1) {
            videoIFrameInterval = 1;
        }
        mEncoderConfig.setWidth(width).setHeight(height)
                .setFrameRate(videoFrameRate)
                .setBitRate(videoBitRate)
                .setKeyFrameInterval(videoIFrameInterval);

        mForceKeyFrame = forceKeyFrame;
        if (encBitrateMode) {
            mEncBitratemode = BITRATE_MODE_VBR;
        } else {
            mEncBitratemode = BITRATE_MODE_CBR;
        }

        // The listed color formats map to interleaved chroma (type 2) and all others to planar
        // (type 1); flexible is treated as semi-planar here and verified later against the codec's
        // actual input image.
        if (encoderProperties != null) {
            if (encoderProperties.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    || encoderProperties.colorFormat == 2141391872
                    || encoderProperties.colorFormat == 2141391876
                    || encoderProperties.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                yuvFormatType = 2;
            } else {
                yuvFormatType = 1;
            }
        }
        // The scheduler learns the chroma layout before it receives the config, and
        // setMaxFrameRate and mLastFrameRate start from the constructor's frame rate.
        mVideoScheduler.setVideoYUVEncoder(this, yuvFormatType, 1);
        mVideoScheduler.setEncodeTimeCallback(this);
        mVideoScheduler.setupLiveEncoder(mEncoderConfig);
        mVideoScheduler.setMaxFrameRate(videoFrameRate);
        mLastFrameRate = videoFrameRate;
        initBitrateModeLog = true;

        if(Arrays.asList(H264_CONTROL_BITRATE_EXCEPTION_MODELS).contains(android.os.Build.MODEL)){
            supportedControlBitrate = false;
            AMSLog.i(TAG,"Model: " + Build.MODEL + " supportedSetBitrate => " + supportedControlBitrate);
        }
    }

    @Override
    public void setVideoFrameEncodeCallback(IMediaEncoder.VideoFrameEncodeCallback videoFrameEncodeCallback) {
        mVideoFrameEncodeCallback = videoFrameEncodeCallback;
    }

    @Override
    public void forceKeyFrame() {
        // Goes through the scheduler, which may call back forceGenKeyFrame on this object.
        if (mVideoScheduler != null) {
            mVideoScheduler.forceGenKeyFrame();
        }
    }

    @Override
    public void start() {
        if (mVideoScheduler != null) {
            mVideoScheduler.startLive();
        }
    }

    @Override
    public void stop() {
        // Detaches this object from the scheduler after stopping, so the scheduler no longer holds
        // it as encoder or time callback.
        if (mVideoScheduler != null) {
            mVideoScheduler.stopLive();
            mVideoScheduler.setEncodeTimeCallback(null);
            mVideoScheduler.setVideoYUVEncoder(null, 2, 1);
        }
    }

    @Override
    public void hotConfig(int bitRate, int fps, int keyFrameInterval) {
        // -1 or an unchanged value leaves a field as it is. For example, hotConfig(800000, -1, -1)
        // with a current bitrate of 1000000 updates only the bitrate and pushes one copy of the
        // config.
        boolean needReConfig = false;
        if (bitRate != -1 && bitRate != mEncoderConfig.getBitRate()) {
            mEncoderConfig.setBitRate(bitRate);
            needReConfig = true;
        }

        if (fps != -1 && fps != mEncoderConfig.getFrameRate()) {
            mEncoderConfig.setFrameRate(fps);
            needReConfig = true;
        }

        if (keyFrameInterval != -1 && keyFrameInterval != mEncoderConfig.getKeyFrameInterval()) {
            mEncoderConfig.setKeyFrameInterval(keyFrameInterval);
            needReConfig = true;
        }

        // A fresh EncoderConfig is built so the scheduler receives an object separate from
        // mEncoderConfig, which keeps tracking the latest values used for key-frame timing.
        if (needReConfig) {
            EncoderConfig encoderConfig = EncoderConfig.build();
            encoderConfig.setWidth(mEncoderConfig.getWidth());
            encoderConfig.setHeight(mEncoderConfig.getHeight());
            encoderConfig.setFrameRate(mEncoderConfig.getFrameRate());
            encoderConfig.setBitRate(mEncoderConfig.getBitRate());
            encoderConfig.setKeyFrameInterval(mEncoderConfig.getKeyFrameInterval());
            if(mVideoScheduler != null)
                mVideoScheduler.hotConfigEncoder(encoderConfig);
        }
    }

    @Override
    public void setControlBitrate(int boolBackUpBitrate) {
        // INVALID_VALUE keeps the current setting; 1 enables in-place bitrate control and any
        // other value disables it.
        if(boolBackUpBitrate != ConfigManagerQueryEntry.INVALID_VALUE){
            supportedControlBitrate = boolBackUpBitrate == 1;
        }
        AMSLog.i(TAG, "setControlBitrate supported:" + supportedControlBitrate + " config:" + boolBackUpBitrate);
    }

    @Override
    public int getFaceNum() {
        return faceNum;
    }

    @Override
    public long getTimestampMillis() {
        // Wall-clock time, used as the key-frame timestamp when a sync frame is requested.
        return System.currentTimeMillis();
    }

    @Override
    public void setupEncoder(EncoderConfig encoderConfig) {
        // Tries doSetupEncoder until it succeeds or the retry budget runs out, releasing any
        // half-built codec and sleeping 500 ms between attempts. It then reports the outcome once
        // through createEncoderSuccess.
        boolean success = false;

        mIsReleased = false;
        String msg = "";

        while (true) {
            try {
                doSetupEncoder(encoderConfig);
                success = true;
            } catch (Exception e) {
                msg = e.getMessage();
                if (mEncoder != null) {
                    mEncoder.release();
                    mEncoder = null;
                }
                // The post-decrement allows retries while the count is 5 through 1, so a fresh
                // instance gets up to six attempts in total; an interrupted sleep still retries.
                if (trySetupEncoderCount-- > 0) {
                    try {
                        Thread.sleep(500);
                        continue;
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        continue;
                    }
                }

            }
            if (!success) {
                AMSLog.tracker(TAG, "publish", "setupEncoder_error_MediaCodecVideoYuvEncoder", "msg:" + msg);
            }

            if (mVideoFrameEncodeCallback != null) {
                mVideoFrameEncodeCallback.createEncoderSuccess(success);
            }
            return;
        }
    }

    @Override
    public void hotConfigEncoder(EncoderConfig encoderConfig) {
        // Released instances ignore rebuild requests, so a late scheduler call cannot recreate a
        // codec after release().
        if (mIsReleased) return;

        // The first request is only stored; doDrainEncoder later decides at a key-frame boundary
        // whether an in-place bitrate change is enough or a rebuild is needed.
        if (mDelayHotConfig && !mNeedConfig) {
            mHotConfigParam = encoderConfig;
            return;
        }

        mNeedConfig = false;

        // The scheduler's frame-rate cap is updated before the rebuild so the new rate applies
        // regardless of whether the rebuild succeeds.
        if (encoderConfig.getFrameRate() != mLastFrameRate) {
            mLastFrameRate = encoderConfig.getFrameRate();
            if (mVideoScheduler != null) mVideoScheduler.setMaxFrameRate(mLastFrameRate);
        }

        // On failure the error is only logged; while mEncoder is null, onFrameAvailable drops
        // every frame.
        try {
            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            }
            doSetupEncoder(encoderConfig);
            Log.i(TAG, String.format("hotConfig release and setup success bitRate:%d, frameRate:%d,iframe:%d", encoderConfig.getBitRate(),
                    encoderConfig.getFrameRate(), encoderConfig.getKeyFrameInterval()));
        } catch (Exception e) {
            AMSLog.tracker(TAG, "publish", "hotConfigEncoder_error", "msg:" + e.getMessage());

        }
    }

    @Override
    public void forceGenKeyFrame() {
        // The request is ignored after release and whenever no codec exists, and any setParameters
        // exception is swallowed.
        if (mIsReleased) return;
        long curTimeMs = getTimestampMillis();
        try {
            if (mEncoder != null) {
                Bundle bundle = new Bundle();
                // The sync-frame request key only needs to be present; its value 0 is not
                // significant.
                bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                mEncoder.setParameters(bundle);
                mLastKeyFrameTimeMs = curTimeMs;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Repacks a tightly packed frame into the codec layout. For example, a 1280x720 frame with a
     * stride of 1280 and a slice height of 736 places luma rows at 1280*row, and chroma then
     * starts at 942080 instead of 921600.
     */
    private void alignInputBuffer(VideoYUVFrame frame) {
        mYuvEncoderAlignBuff.clear();
        // Needs an array-backed source buffer whose limit fits in mAlignYuvData; the copy starts
        // at the array offset, not at the buffer's position.
        System.arraycopy(frame.getYUVDataBuffer().array(), frame.getYUVDataBuffer().arrayOffset(), mAlignYuvData, 0, frame.getYUVDataBuffer().limit());
        int first_copy = 0;
        for (int row = 0; row < frame.getHeight(); row++) {
            // Only the frame's width is written per row, and clear() does not zero memory, so
            // padding bytes keep whatever was left from earlier frames.
            mYuvEncoderAlignBuff.position(videoStride * row);
            mYuvEncoderAlignBuff.put(mAlignYuvData, first_copy, frame.getWidth());
            first_copy += frame.getWidth();
        }

        // Interleaved chroma has height/2 rows, each as wide as the luma row.
        if (yuvFormatType == 2) { // fill uv
            // dst_position = videoStride * videoVStride
            int second_copy = frame.getWidth() * frame.getHeight();
            for (int row = 0; row < frame.getHeight() / 2; row++) {
                mYuvEncoderAlignBuff.position(videoStride * videoVStride + videoStride * row);
                mYuvEncoderAlignBuff.put(mAlignYuvData, second_copy, frame.getWidth());
                second_copy += frame.getWidth();
            }
        } else {
            // Planar chroma has U and then V, each height/2 rows of width/2 bytes, packed back to
            // back in the source.
            int copy_u = frame.getWidth() * frame.getHeight();
            int copy_v = copy_u + frame.getWidth() / 2 * frame.getHeight() / 2;
            for (int row = 0; row < frame.getHeight() / 2; row++) {
                // U rows use half the luma stride; with a stride of 1280, row 3 lands 1920 bytes
                // past the start of the chroma area.
                mYuvEncoderAlignBuff.position(videoStride * videoVStride + videoStride * row / 2);
                mYuvEncoderAlignBuff.put(mAlignYuvData, copy_u, frame.getWidth() / 2);
                copy_u += frame.getWidth() / 2;
            }

            for (int row = 0; row < frame.getHeight() / 2; row++) {
                // V starts a quarter of the padded luma area after U begins, at
                // stride*sliceHeight*5/4.
                mYuvEncoderAlignBuff.position(videoStride * videoVStride * 5 / 4 + videoStride * row / 2);
                mYuvEncoderAlignBuff.put(mAlignYuvData, copy_v, frame.getWidth() / 2);
                copy_v += frame.getWidth() / 2;
            }
        }

        // flip() sets the limit to the end of the last chroma row written, which is how many bytes
        // doDrainEncoder will queue.
        mYuvEncoderAlignBuff.flip();
    }


    /**
     * Reused staging copy of the input, reallocated only when the input size changes.
     */
    byte[] inputYuvData;

    @Override
    public void onFrameAvailable(VideoYUVFrame intputYuvFrame) {
        // The face count is stored even for frames dropped by the checks that follow.
        faceNum = intputYuvFrame.getFaceNum();
        if (mEncoder == null) {
            Log.e(TAG, "mEncoder or mMediaMuxer is null");
            return;
        }

        if (intputYuvFrame.getWidth() == 0 || intputYuvFrame.getHeight() == 0) return;

        if (!isEncoderStarted) return;

        // Repacking is needed only when the codec pads rows or planes beyond the frame size; a
        // 1280x720 frame with a slice height of 736 is repacked, while equal dimensions go
        // straight to the codec.
        if (((videoStride > intputYuvFrame.getWidth() || videoVStride > intputYuvFrame.getHeight())
                && mYuvEncoderAlignBuff != null && mAlignYuvData != null)) {
            alignInputBuffer(intputYuvFrame);
            doDrainEncoder(mYuvEncoderAlignBuff, intputYuvFrame.getTimestampMs());
        } else {
            doDrainEncoder(intputYuvFrame.getYUVDataBuffer(), intputYuvFrame.getTimestampMs());
        }
    }

    private boolean isEncoderStarted = false;

    @Override
    public void release() {
        // Both flags are set before the codec is torn down, so later hot configs, key-frame
        // requests and frames are ignored.
        mIsReleased = true;
        isEncoderStarted = false;
        Log.d(TAG, "release: " + isEncoderStarted);
        try {
            if (mEncoder != null) {
                // A failed stop() must not skip release(), so its exception is caught separately.
                try {
                    mEncoder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mEncoder.release();
                mEncoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void doSetupEncoder(EncoderConfig encoderConfig) throws Exception {
        // Builds the format from the config, creates the codec by name or by MIME type, optionally
        // requests CBR, then configures and starts it through setupEncoder(MediaFormat) with
        // recovery based on the CodecException kind.
        mFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, encoderConfig.getWidth(), encoderConfig.getHeight());

        if (encoderProperties != null) {
            mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderProperties.colorFormat);
        } else {
            mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        }
        mFormat.setInteger(MediaFormat.KEY_BIT_RATE, encoderConfig.getBitRate());
        mFormat.setInteger(MediaFormat.KEY_FRAME_RATE, encoderConfig.getFrameRate());
        // With forceKeyFrame, an interval of 2 becomes 20 in the codec format, while
        // doDrainEncoder keeps requesting key frames about every 2 seconds.
        int iFrameInterval = getIFrameInterval(encoderConfig.getKeyFrameInterval());
        mFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

        MediaCodecProfile.inst().configKeyFrameRate(encoderConfig.getFrameRate(), encoderConfig.getKeyFrameInterval(), encoderConfig.getBitRate());

        // choose codec by codecName, fall back to the default encoder for video/avc
        try {
            // A null encoderProperties throws here too and is handled by the fallback.
            mEncoder = MediaCodec.createByCodecName(encoderProperties.codecName);
        } catch (Exception exception) {
            AMSLog.tracker(TAG, "publish", "doSetupEncoder_exception_createByCodecName", "createByCodecName:" + (encoderProperties != null ? encoderProperties.codecName + " colorFormat:" + encoderProperties.colorFormat : "null") + " error:" + exception);
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }

        // CBR is written only if the chosen codec reports support for it; otherwise, and in VBR
        // mode, no bitrate mode is set and the codec default applies.
        if (mEncBitratemode == BITRATE_MODE_CBR) {
            try {
                MediaCodecInfo codecInfo = mEncoder.getCodecInfo();
                MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType("video/avc");
                if (cap != null) {
                    MediaCodecInfo.EncoderCapabilities encCaps = cap.getEncoderCapabilities();
                    boolean isSupportCBR = encCaps.isBitrateModeSupported(BITRATE_MODE_CBR);
                    boolean isSupportVBR = encCaps.isBitrateModeSupported(BITRATE_MODE_VBR);

                    if (isSupportCBR) {
                        mFormat.setInteger(KEY_BITRATE_MODE, BITRATE_MODE_CBR);
                    }

                    if (initBitrateModeLog) {
                        AMSLog.tracker(TAG, "publish", "doSetupEncoder_MediaCodecVideoYuvEncoder", "bitrateModeSupported cbr:" + isSupportCBR + " vbr:" + isSupportVBR);
                    }
                }
            } catch (Exception e) {
                if (initBitrateModeLog) {
                    AMSLog.tracker(TAG, "publish", "doSetupEncoder_exception_MediaCodecVideoYuvEncoder", "Cannot retrieve encoder capabilities");
                }
            } finally {
                // Cleared in finally so the capability log is emitted at most once, whether or not
                // the query threw.
                initBitrateModeLog = false;
            }
        }

        try {
            setupEncoder(mFormat);
        } catch (Exception error) {
            Log.e(TAG, "" + error);
            // Recovery follows the CodecException kind. For transient errors the setup is retried
            // on the same instance after 500 ms. Non-recoverable errors recreate the codec and
            // configure it again.
            // Recoverable errors stop and reconfigure the same instance. Any other exception is
            // rethrown.
            if (error instanceof MediaCodec.CodecException) {
                MediaCodec.CodecException codecException = (MediaCodec.CodecException) error;
                Log.e(TAG, "isRecoverable = " + codecException.isRecoverable() + ", isTransient = " + codecException.isTransient());
                if (!codecException.isRecoverable()) {
                    if (codecException.isTransient()) {
                        Thread.sleep(500);
                        // stop() returns the codec to its unconfigured state whether configure or
                        // start failed, so setupEncoder(MediaFormat) can configure, start and set
                        // up the stride, buffers and callback again.
                        mEncoder.stop();
                        setupEncoder(mFormat);
                        return;
                    } else {
                        /** release the codec and create it again */
                        if (mEncoder != null) {
                            mEncoder.release();
                        }
                        try {
                            mEncoder = MediaCodec.createByCodecName(encoderProperties.codecName);
                        } catch (Exception exception) {
                            AMSLog.tracker(TAG, "publish", "doSetupEncoder_exception_createByCodecName", "createByCodecName:" + (encoderProperties != null ? encoderProperties.codecName + " colorFormat:" + encoderProperties.colorFormat : "null") + " error:" + exception);
                            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        }
                        setupEncoder(mFormat);
                    }
                } else {
                    /**
                     * The CodecException is recoverable: stop() followed by a new
                     * configure/start on the same instance of MediaCodec.
                     */
                    if (mEncoder != null) {
                        mEncoder.stop();
                        setupEncoder(mFormat);
                    } else {
                        throw error;
                    }
                }
            } else {
                throw error;
            }
        }
    }


    /**
     * For example, 3 returns 30 with forceKeyFrame and 3 without it.
     */
    private int getIFrameInterval(int videoIFrameInterval) {
        return videoIFrameInterval * (mForceKeyFrame ? 10 : 1);
    }

    private void setupEncoder(MediaFormat format) {
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mEncoder.start();
        MediaFormat inputFormat = mEncoder.getInputFormat();
        // Codecs that do not report stride or slice height are taken to use the plain width and
        // height with no padding.
        videoStride = inputFormat.containsKey(MediaFormat.KEY_STRIDE) ? inputFormat.getInteger(MediaFormat.KEY_STRIDE) : inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        videoVStride = inputFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT) ? inputFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // Sized for the larger of the padded and configured dimensions, plus 1024 spare bytes;
        // stride 1280 and slice height 736 for 1280x720 give 1414144 bytes.
        int aligned_size = Math.max(videoStride, mEncoderConfig.getWidth())
                * Math.max(videoVStride, mEncoderConfig.getHeight()) * 3 / 2 + 1024;
        mYuvEncoderAlignBuff = ByteBuffer.allocateDirect(aligned_size);
        mAlignYuvData = new byte[aligned_size];
        // mVideoFrameEncodeCallback must already be set here, before any frame is accepted.
        mVideoFrameEncodeCallback.onSetupEncoder(0, 0, inputFormat);
        // Set only after buffers and strides are ready, so onFrameAvailable ignores frames until
        // the codec is fully set up.
        isEncoderStarted = true;
        Log.d(TAG, "setupEncoder format:" + inputFormat);
        AMSLog.tracker(TAG, "publish", "setupEncoder", "videoStride:" + videoStride + " videoVStride:" + videoVStride);

    }

    /**
     * Queues one input frame and then handles at most one output buffer. Returns true only when
     * that output carried frame data rather than codec config.
     */
    private boolean doDrainEncoder(ByteBuffer buffer, long pts) {
        boolean hasData = false;
        int inputBufferIndex = mEncoder.dequeueInputBuffer(TIMEOUT_USEC);
        if (inputBufferIndex >= 0) {
            // On a flexible-format source, the first input buffer is used only to inspect the
            // codec's real layout; that frame is not queued and the call returns false.
            if (!checkColorFormat && isSrcFlexYUV()) {
                checkColorFormat = true;
                final Image image = mEncoder.getInputImage(inputBufferIndex);
                if (image.getFormat() == ImageFormat.YUV_420_888) {
                    Image.Plane[] planes = image.getPlanes();
                    // A U-plane pixel stride of 2 means interleaved chroma and 1 means planar, so
                    // a mismatch with the assumed type switches the layout.
                    if ((planes[1].getPixelStride() == 2 && yuvFormatType == 2) ||
                            (planes[1].getPixelStride() == 1 && yuvFormatType == 1)) {
                        // correct color format , do nothing
                        AMSLog.tracker(TAG, "publish", "doDrainEncoder_check_color_format", "PixelStride[1]:" + planes[1].getPixelStride() +
                                " PixelStride[2]:" + planes[2].getPixelStride() +
                                " yuvFormatType:" + yuvFormatType);
                    } else {
                        if (planes[1].getPixelStride() == 1) {
                            yuvFormatType = 1;
                        } else {
                            yuvFormatType = 2;
                        }
                        AMSLog.tracker(TAG, "publish", "doDrainEncoder_check_color_format", "BT.601 PixelStride[1]:" + planes[1].getPixelStride() +
                                " PixelStride[2]:" + planes[2].getPixelStride() +
                                " yuvFormatType:" + yuvFormatType);
                        // The scheduler is told the new layout so it can supply frames in that
                        // layout from then on.
                        mVideoScheduler.updateEncoderYUVFormatType(yuvFormatType, 1);
                    }

                }

                return false;
            }

            ByteBuffer inputBuffer = mEncoder.getInputBuffer(inputBufferIndex);
            if (inputBuffer == null) return hasData;

            if (inputYuvData == null || inputYuvData.length != buffer.limit()) {
                inputYuvData = new byte[buffer.limit()];
            }

            // Copies from the start of the backing array up to the buffer's limit, regardless of
            // the buffer's position.
            System.arraycopy(buffer.array(), buffer.arrayOffset(), inputYuvData, 0, inputYuvData.length);

            inputBuffer.clear();
            inputBuffer.put(inputYuvData);
            // Frame timestamps are in ms and the codec expects µs, hence the factor of 1000.
            mEncoder.queueInputBuffer(inputBufferIndex, 0, inputYuvData.length, pts * 1000, 0);
        } else {
            Log.d(TAG, "Encoder dequeueInputBuffer inputBufferIndex:" + inputBufferIndex);
        }

        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
        if (outputBufferIndex >= 0) {
            ByteBuffer encoderOutputBuffer = mEncoder.getOutputBuffer(outputBufferIndex);

            if (encoderOutputBuffer == null) {
                throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex + " was null");
            }

            // The config buffer holds SPS/PPS; setting its size to 0 skips NAL parsing below and
            // makes hasData false.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // bit 1: codec config
                if (mBufferInfo.size != 0) {
                    encoderOutputBuffer.position(mBufferInfo.offset);
                    encoderOutputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                    mSpsPps = new byte[mBufferInfo.size];
                    encoderOutputBuffer.get(mSpsPps, 0, mBufferInfo.size);
                } else {
                    Log.i(TAG, "why bufferInfo.size is equals 0");
                }

                mBufferInfo.size = 0;  //skip put onto bo in muxer
            }

            hasData = mBufferInfo.size != 0;

            boolean mustIFrame = false;
            int type = 41;
            // Integer ms per frame, for example 40 at 25 fps; mLastFrameRate must be non-zero.
            int mFrameInterval = 1000 / mLastFrameRate;
            long curMs = mBufferInfo.presentationTimeUs / 1000;
            if (mBufferInfo.size != 0 && mBufferInfo.presentationTimeUs >= mLastPresentationTimeUs) {
                // bit0: key_frame
                // bit1: codec config
                // bit2: end of stream
                encoderOutputBuffer.position(mBufferInfo.offset);
                encoderOutputBuffer.limit(mBufferInfo.offset + mBufferInfo.size);
                mLastPresentationTimeUs = mBufferInfo.presentationTimeUs;

                // as soon as splitIDRFrame v2, encoderOutputBuffer position/limit may change
                int offsetType = encoderOutputBuffer.get(mBufferInfo.offset + 4) & 0x1f;

                // Type 7 is an SPS, so the buffer holds parameter sets ahead of the slice; the
                // type is re-read after the start code found by splitIDRFrameV2 at the buffer's
                // position.
                if (offsetType == 7) {
                    H264ParseUtil.StartCodeInfo startCodeInfo = H264ParseUtil.splitIDRFrameV2(encoderOutputBuffer);
                    offsetType = encoderOutputBuffer.get(encoderOutputBuffer.position() + startCodeInfo.startCodeLen) & 0x1f;
                }

                // Type 5 is an IDR slice; such frames get tag 42, reset the key-frame timer and
                // are preceded by the sequence header when sent.
                if (offsetType == 5) {
                    type = 42;
                    mLastKeyFrameTimeMs = curMs;
                } else {
                    type = 41;
                }

                // The deadline is one frame early. With a 2 s interval at 25 fps, a key frame is
                // requested once 1960 ms of pts have passed since the last one.
                mustIFrame = mForceKeyFrame && ((curMs - mLastKeyFrameTimeMs) >= ((mEncoderConfig.getKeyFrameInterval() * 1000) - mFrameInterval));

            } else if (mBufferInfo.size != 0) {
                Log.d(TAG, "presentationTimeUs:" + mBufferInfo.presentationTimeUs + " < last");
            }

            // A deferred hot config is applied only near a key-frame boundary. A frame-rate or
            // key-frame interval change, disabled bitrate control, or a failed setParameters call
            // needs a full rebuild through the scheduler. Otherwise the bitrate has already been
            // changed in place.
            if (mHotConfigParam != null) {
                long curTimeMS = System.currentTimeMillis();
                // Uses the same one-frame-early threshold as the forced key-frame check, but
                // measured against the wall clock.
                if (curTimeMS - mLastKeyFrameTimeMs >= (mEncoderConfig.getKeyFrameInterval() * 1000) - mFrameInterval) {
                    // Because of short-circuiting, configureBitRate runs only when the frame rate
                    // and I-frame interval are unchanged and bitrate control is enabled, so an
                    // in-place change is tried last.
                    if (mHotConfigParam.getFrameRate() != mLastFrameRate || getIFrameInterval(mHotConfigParam.getKeyFrameInterval()) != mFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) || !supportedControlBitrate
                            || !configureBitRate(mHotConfigParam.getBitRate())) { // if configure failed, recreate the encoder
                        // mNeedConfig lets the scheduler's resulting hotConfigEncoder call rebuild
                        // instead of deferring again, and no sync frame is requested on this pass.
                        mLastKeyFrameTimeMs = curMs;
                        mNeedConfig = true;
                        if (mVideoScheduler != null) {
                            mVideoScheduler.hotConfigEncoder(mHotConfigParam);
                        }
                        mHotConfigParam = null;
                        mustIFrame = false;
                    } else {
                        mHotConfigParam = null;
                    }
                }
            }

            // The timer is reset to this output's pts so the next forced request waits a full
            // interval.
            if (mustIFrame) {
                forceGenKeyFrame();
                mLastKeyFrameTimeMs = curMs;
            }


            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // end of stream;
                Log.w(TAG, "reached end of stream unexpectedly");
            }
            if (mVideoFrameEncodeCallback != null) {

                // mSpsPps may still be null if no config buffer has been seen yet.
                if (type == 42) {
                    mVideoFrameEncodeCallback.setVideoSeqHeader(mSpsPps);
                }
                // The buffer's position and limit are set only for outputs parsed above, and the
                // timestamp passed is the last parsed pts scaled by 10.
                mVideoFrameEncodeCallback.sendVideoFrame(encoderOutputBuffer, type, mLastPresentationTimeUs * 10, -1, 0);
            }

            // The output buffer goes back to the codec only after the callback returns; after this
            // the buffer must not be used.
            mEncoder.releaseOutputBuffer(outputBufferIndex, false);

        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // should happen before receiving buffers, and should only happen once.
            Log.d(TAG, "encoder output format changed: " + mEncoder.getOutputFormat());
        } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no output available yet
            Log.i(TAG, "no output available yet");
        }
        return hasData;
    }

    /**
     * Changes the bitrate without restarting the codec. Only IllegalStateException is treated as
     * failure, and a false result makes doDrainEncoder fall back to a full rebuild.
     */
    public boolean configureBitRate(int bitRate) {
        try {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitRate);
            mEncoder.setParameters(params);
        } catch (IllegalStateException e) {
            Log.i(TAG, "configure bitrate failed:" + e);
            return false;
        }
        return true;
    }

    @Override
    public int getEncodeDataSource() {
        // Both getters return a fixed 0, and the two setters that follow ignore their arguments.
        return 0;
    }

    @Override
    public int getEncoderManufacturer() {
        return 0;
    }

    @Override
    public void setVideoEncoderManufacturer(int manufacturer) {
    }

    @Override
    public void setEncoderListener(IVideoEncoderListener listener) {
    }
}
