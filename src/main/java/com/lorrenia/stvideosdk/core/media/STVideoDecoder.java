/*
 * Drives a MediaCodec video decoder that renders its output to a Surface. The caller runs
 * initDecoder with a MediaFormat and a target Surface. It then repeatedly takes an input slot with
 * dequeueInputBuffer, fills it through getInputBuffer, hands it back with queueInputBuffer, and
 * calls decodeVideo to drain finished frames. Each drained frame is reported to
 * OnFrameDecodeListener with its timestamp and end-of-stream flag before it is rendered, and
 * release stops and frees the codec.
 */
package com.lorrenia.stvideosdk.core.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 视频解码
 */
public class STVideoDecoder {
    /**
     * Used as the wait for both input and output dequeues, in microseconds, so neither call blocks
     * the caller's loop for long.
     */
    private final static int DECODER_TIMEOUT_IN_US = 1000;  //1ms
    private MediaCodec mMediaDecoder;
    private ByteBuffer[] decodeInputBuffers;
    private MediaCodec.BufferInfo decodeBufferInfo;
    private OnFrameDecodeListener onFrameDecodeListener;

    public STVideoDecoder() {
    }

    public void setOnFrameDecodeListener(OnFrameDecodeListener onFrameDecodeListener) {
        this.onFrameDecodeListener = onFrameDecodeListener;
    }

    /**
     * 初始化视频解码器
     */
    public void initDecoder(MediaFormat format, Surface surface) throws IOException {
        // The codec is chosen from the format's MIME type; passing a Surface to configure makes
        // output buffers render to it rather than being read as bytes.
        mMediaDecoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        mMediaDecoder.configure(format, surface, null, 0);
        mMediaDecoder.start();
        decodeInputBuffers = mMediaDecoder.getInputBuffers();
        decodeBufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * 获取解码器InputBufferIndex
     */
    public int dequeueInputBuffer() {
        // Returns a negative value (MediaCodec.INFO_TRY_AGAIN_LATER) when no slot frees up within
        // 1ms; the caller must check for this before calling getInputBuffer.
        return mMediaDecoder.dequeueInputBuffer(DECODER_TIMEOUT_IN_US);
    }


    /**
     * 获取解码器InputBuffer
     *
     * @param inputBufferIndex InputBufferIndex
     */
    public ByteBuffer getInputBuffer(int inputBufferIndex) {
        ByteBuffer inputBuffer = mMediaDecoder.getInputBuffer(inputBufferIndex);
        ((Buffer) inputBuffer).clear();
        return inputBuffer;
    }


    /**
     * 将视频数据加入解码器
     *
     * @param inputBufferIndex inputBufferIndex
     * @param length           length
     * @param presentationTime presentationTime
     * @param EOF              EOF
     */
    public void queueInputBuffer(int inputBufferIndex, int length, long presentationTime, boolean EOF) {
        if (EOF) {
            // End of stream is queued as an empty buffer carrying only the EOS flag; length is
            // ignored in this case.
            mMediaDecoder.queueInputBuffer(inputBufferIndex, 0, 0, presentationTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            mMediaDecoder.queueInputBuffer(inputBufferIndex, 0, length, presentationTime, 0);
        }
    }


    public void decodeVideo() {
        int outputBufferIndex = 0;
        // Starting from 0 guarantees one dequeue. Negative info codes such as format or buffer
        // changes keep the loop going, and only a timeout with no output ends it.
        while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
            outputBufferIndex = mMediaDecoder.dequeueOutputBuffer(decodeBufferInfo, DECODER_TIMEOUT_IN_US);
            if (outputBufferIndex >= 0) {
                if (null != onFrameDecodeListener) {
                    onFrameDecodeListener.onFrameDecode(decodeBufferInfo.presentationTimeUs,
                            (decodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);
                }
                // render=true sends the frame to the configured Surface after the listener has
                // seen its timestamp.
                mMediaDecoder.releaseOutputBuffer(outputBufferIndex, true);
            }
        }
    }

    public void release() {
        try {
            if (mMediaDecoder != null) {
                // stop throws IllegalStateException when the codec is in a state that cannot be
                // stopped; it is caught here, and release is then skipped.
                mMediaDecoder.stop();
                mMediaDecoder.release();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * 解码一帧处理
     */
    public interface OnFrameDecodeListener {
        /**
         * @param pts   时间戳
         * @param isEos 是否结束
         */
        void onFrameDecode(long pts, boolean isEos);
    }
}
