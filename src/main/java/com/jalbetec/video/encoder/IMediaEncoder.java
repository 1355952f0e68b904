package com.jalbetec.video.encoder;

import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Output side of the live video encoders. SPS_PPS and I_FRAME are a fixed H.264 stream (baseline,
 * 16x16, one black I_PCM macroblock) that the streamer sends while it has no camera picture.
 */
public interface IMediaEncoder {
    byte[] SPS_PPS = {
            0x00, 0x00, 0x00, 0x01, 0x67, 0x42, (byte) 0xC0, 0x0A, (byte) 0xDA, 0x79,
            0x00, 0x00, 0x00, 0x01, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80,
    };

    byte[] I_FRAME = Frames.blackIdr();

    final class Frames {
        private Frames() {
        }

        /** Start code, IDR slice header, 256 luma and 128 chroma PCM samples, stop bit. */
        static byte[] blackIdr() {
            byte[] header = {0x00, 0x00, 0x00, 0x01, 0x65, (byte) 0x88, (byte) 0x84, (byte) 0xA0, (byte) 0xD0};
            byte[] frame = Arrays.copyOf(header, header.length + 256 + 128 + 1);
            Arrays.fill(frame, header.length, header.length + 256, (byte) 0x10);
            Arrays.fill(frame, header.length + 256, frame.length, (byte) 0x80);
            return frame;
        }
    }

    interface VideoFrameEncodeCallback {
        void setVideoSeqHeader(byte[] header);

        /**
         * type 41 is a P frame, 42 an I frame.
         */
        void sendVideoFrame(ByteBuffer buffer, int type, long pts, long dts, int flag);

        void createEncoderSuccess(boolean success);

        void onSetupEncoder(int type, int dataSource, MediaFormat format);
    }
}
