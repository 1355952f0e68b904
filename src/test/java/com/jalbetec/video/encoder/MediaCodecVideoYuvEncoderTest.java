/*
 * Checks that MediaCodecVideoYuvEncoder survives a transient MediaCodec start error: the encoder
 * is still reported as set up and created, and a frame reaches the codec. A Robolectric shadow
 * throws a CodecException from the first native_start and counts queued input buffers in static
 * fields the test resets first. An idle scheduler keeps the encoder from being driven by another
 * thread, so setupEncoder and onFrameAvailable run synchronously on the test thread and the
 * results can be checked right after.
 */
package com.jalbetec.video.encoder;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.lorrenia.stvideosdk.core.STVideoLiveScheduler;
import com.lorrenia.stvideosdk.core.common.VideoYUVFrame;
import com.lorrenia.stvideosdk.core.encoder.EncoderConfig;
import com.lorrenia.stvideosdk.core.encoder.IVideoYUVEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaCodecVideoYuvEncoderTest.ShadowBusyOnceCodec.class)
public class MediaCodecVideoYuvEncoderTest {
    /** A codec whose first start fails with a transient, non-recoverable error; counts queued frames. */
    @Implements(MediaCodec.class)
    public static class ShadowBusyOnceCodec extends ShadowMediaCodec {
        /**
         * Static, so shared by every codec instance and kept across tests; the test resets both
         * before use.
         */
        static int startFailures;
        static int queuedFrames;

        @Implementation
        @Override
        protected void native_start() {
            // Post-decrement: with startFailures at 1 the first call sees 1 and throws, leaving 0,
            // so the next start falls through to the real shadow.
            if (startFailures-- > 0) {
                // action code 1: transient
                throw ReflectionHelpers.callConstructor(MediaCodec.CodecException.class,
                        ClassParameter.from(int.class, MediaCodec.CodecException.ERROR_INSUFFICIENT_RESOURCE),
                        ClassParameter.from(int.class, 1), ClassParameter.from(String.class, "busy"));
            }
            super.native_start();
        }

        @Implementation
        @Override
        protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            // Each queued input buffer counts as one frame handed to the codec.
            queuedFrames++;
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        }
    }

    /** A scheduler that leaves the encoder to the test instead of driving it from its own thread. */
    private static class IdleScheduler extends STVideoLiveScheduler {
        IdleScheduler() {
            // The base scheduler needs a Context; the overrides below do nothing so the encoder is
            // left unattached.
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void setVideoYUVEncoder(IVideoYUVEncoder encoder, int width, int height) {
        }

        @Override
        public void setupLiveEncoder(EncoderConfig config) {
        }
    }

    @Test
    public void aTransientStartErrorStillSetsUpTheEncoderAndFramesAreEncoded() {
        ShadowBusyOnceCodec.startFailures = 1;
        ShadowBusyOnceCodec.queuedFrames = 0;
        List<String> events = new CopyOnWriteArrayList<>();
        // Size, bit rate and frame rate match the EncoderConfig passed to setupEncoder.
        MediaCodecVideoYuvEncoder encoder = new MediaCodecVideoYuvEncoder(new IdleScheduler(), 16, 16, 100000, 15, 1, false, true);
        encoder.setVideoFrameEncodeCallback(new IMediaEncoder.VideoFrameEncodeCallback() {
            @Override
            public void setVideoSeqHeader(byte[] header) {
            }

            @Override
            public void sendVideoFrame(ByteBuffer buffer, int type, long pts, long dts, int flag) {
            }

            @Override
            public void createEncoderSuccess(boolean success) {
                events.add("created " + success);
            }

            @Override
            public void onSetupEncoder(int type, int dataSource, MediaFormat format) {
                events.add("setup");
            }
        });

        encoder.setupEncoder(EncoderConfig.build().setWidth(16).setHeight(16).setBitRate(100000).setFrameRate(15).setKeyFrameInterval(1));
        // 16*16*3/2 = 384 bytes, the size of one 16x16 YUV 4:2:0 frame (256 luma plus two 64-byte
        // chroma planes).
        encoder.onFrameAvailable(new VideoYUVFrame(ByteBuffer.allocate(16 * 16 * 3 / 2), 16, 16));

        // Exact list: setup comes before success, and no "created false" or second setup is
        // reported despite the failed start.
        assertEquals(List.of("setup", "created true"), events);
        // Exactly one frame, the one passed to onFrameAvailable, was queued after the retry.
        assertEquals(1, ShadowBusyOnceCodec.queuedFrames);
    }
}
