/*
 * Expected call order: construct with size, bit rate, frame rate and key-frame interval, run
 * setup, render frames into the input surface, call drainEncoder(false) to collect whatever output
 * is ready, call drainEncoder(true) once when input ends, then release. Only setup lets codec
 * failures escape. drainEncoder and release catch theirs, log them and file them under a
 * VideoErrorCode, so a run can finish and report its errors afterwards. The two abstract hooks run
 * on whichever thread calls drainEncoder.
 */
package com.lorrenia.stvideosdk.core.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.SparseArray;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.common.IVideoErrorCallback;
import com.lorrenia.stvideosdk.core.common.VideoErrorCode;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 surface encoder: frames are drawn into getInputSurface, drainEncoder hands the encoded
 * data to the subclass. Errors on the way are kept per code and read back by exceptionMsg.
 */
public abstract class VideoEncodeCore {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Each dequeue waits at most 10 000 µs (10 ms) for output.
     */
    private static final int TIMEOUT_US = 10000;

    private final int mWidth;
    private final int mHeight;
    private final int mBitRate;
    private final int mFrameRate;
    private final int mIFrameInterval;

    private MediaCodec mEncoder;
    private Surface mInputSurface;
    /**
     * One BufferInfo reused for every dequeue; drainEncoder may zero its size for codec-config
     * buffers.
     */
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * One track per error code, touched only while holding its own lock, in addEncodeException and
     * exceptionMsg.
     */
    private final SparseArray<VideoEncoderExceptionTrack> mExceptionTracks = new SparseArray<>();

    protected IVideoErrorCallback mEncoderErrorCallback;

    public VideoEncodeCore(int width, int height, int bitRate, int frameRate, int iFrameInterval) {
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
        mFrameRate = frameRate;
        mIFrameInterval = iFrameInterval;
    }

    public void setVideoErrorCallback(IVideoErrorCallback callback) {
        mEncoderErrorCallback = callback;
    }

    /**
     * Creates, configures and starts the encoder and its input surface. Callers also handle an
     * interruption of the setup.
     */
    public void setup() throws IOException, InterruptedException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // The surface color format makes the encoder take its input from a Surface instead of byte
        // buffers, which createInputSurface requires.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameInterval);
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec allows createInputSurface only after configure and before start, hence this
        // order.
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * Hands all encoded output that is ready to handleEncodedData. With endOfStream the input is
     * closed first and the loop runs until the encoder reports the end of the stream.
     */
    public void drainEncoder(boolean endOfStream) {
        if (mEncoder == null) {
            return;
        }
        if (endOfStream) {
            try {
                // If this fails the method returns at once: without the end-of-stream flag the
                // loop below would keep polling forever.
                mEncoder.signalEndOfInputStream();
            } catch (Exception e) {
                addEncodeException(VideoErrorCode.EXCEPTION_ENCODE_SIGNAL_END_OF_INPUTSTREAM, e);
                return;
            }
        }
        while (true) {
            int index;
            try {
                index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
            } catch (Exception e) {
                addEncodeException(VideoErrorCode.EXCEPTION_ENCODE_DEQUEUE_OUTPUT_BUFFER, e);
                return;
            }
            // No output yet: a normal drain returns, while an end-of-stream drain keeps polling
            // until the final buffer arrives.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                try {
                    outputFormatChanged(mEncoder.getOutputFormat());
                } catch (Exception e) {
                    addEncodeException(VideoErrorCode.EXCEPTION_ENCODE_OUTPUT_FORMAT_CHANGED, e);
                }
            } else if (index >= 0) {
                ByteBuffer encodedData;
                try {
                    encodedData = mEncoder.getOutputBuffer(index);
                } catch (Exception e) {
                    addEncodeException(VideoErrorCode.EXCEPTION_ENCODE_GET_OUTPUT_BUFFERS, e);
                    return;
                }
                // Codec config (SPS/PPS) already went out with the output format.
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }
                // Limits the buffer to the valid bytes; for example offset 0 and size 4096 give
                // position 0 and limit 4096.
                if (encodedData != null && mBufferInfo.size != 0) {
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    try {
                        // A failure in the subclass is recorded, and the buffer is still released
                        // below so the codec gets it back.
                        handleEncodedData(encodedData, mBufferInfo);
                    } catch (Exception e) {
                        addEncodeException(VideoErrorCode.EXCEPTION_ENCODE_HANDLE_ENCODE_DATA, e);
                    }
                }
                // Released before the end check so that the last buffer is returned to the codec
                // too.
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Stops and then releases the codec, recording each failure on its own so release is still
     * tried after a failed stop; the null checks turn repeated calls into no-ops.
     */
    public void release() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (Exception e) {
                addEncodeException(VideoErrorCode.EXCEPTION_ENCODE_ENCODER_STOP, e);
            }
            try {
                mEncoder.release();
            } catch (Exception e) {
                addEncodeException(VideoErrorCode.EXCEPTION_ENCODE_ENCODER_RELEASE, e);
            }
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }

    /**
     * Logs the error, creates the track for this code on first use and appends the exception text;
     * a null exception adds a null message.
     */
    protected void addEncodeException(int code, Exception e) {
        Logger.e("VideoEncodeCore error " + code, e);
        synchronized (mExceptionTracks) {
            VideoEncoderExceptionTrack track = mExceptionTracks.get(code);
            if (track == null) {
                track = new VideoEncoderExceptionTrack(code);
                mExceptionTracks.put(code, track);
            }
            track.addMessage(e != null ? e.toString() : null);
        }
    }

    /**
     * The errors met so far, one track per code, or null when there were none.
     */
    public String exceptionMsg() {
        synchronized (mExceptionTracks) {
            if (mExceptionTracks.size() == 0) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            // SparseArray iterates in ascending key order, so tracks come out sorted by error
            // code, joined without separators.
            for (int i = 0; i < mExceptionTracks.size(); i++) {
                sb.append(mExceptionTracks.valueAt(i));
            }
            return sb.toString();
        }
    }

    /**
     * Called from drainEncoder with the encoder's new output format, on the draining thread.
     */
    protected abstract void outputFormatChanged(MediaFormat newFormat);

    /**
     * The buffer is limited to offset..offset+size and goes back to the codec right after this
     * call, so any data needed later must be copied.
     */
    protected abstract void handleEncodedData(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo);
}
