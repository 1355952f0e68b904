/*
 * Encodes video through VideoEncodeCore and writes the encoded samples into an MP4 file with
 * MediaMuxer. startRecord must come before the encoder reports its output format, because
 * outputFormatChanged adds the track and starts the muxer. stopRecord calls drainEncoder(true) and
 * stops the muxer only if a track was added. Failures are recorded through addEncodeException with
 * a numeric code, and a failure to set up the track is also reported to the error callback.
 */
package com.lorrenia.stvideosdk.core.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 本地录制的编码Core，编码后的数据写入MediaMuxer
 *
 */

public class VideoRecordEncoder extends VideoEncodeCore {

    private MediaMuxer mMediaMuxer;
    /**
     * A value of -1 means no track has been added yet; outputFormatChanged sets it and stopRecord
     * resets it.
     */
    private int mTrackIndex = -1;

    public VideoRecordEncoder(int width, int height, int bitRate, int frameRate) {
        super(width, height, bitRate, frameRate, 2);
    }

    public VideoRecordEncoder(int width, int height, int bitRate) {
        this(width, height, bitRate, 30);
    }

    public void startRecord(String outputFile) throws IOException {
        // Releases a muxer left over from an earlier recording first, logging any failure, so a
        // new file never shares the previous muxer.
        if (mMediaMuxer != null) {
            try {
                mMediaMuxer.release();
            } catch (Exception e) {
                Logger.e("release MediaMuxer error", e);
            }
            mMediaMuxer = null;
        }
        mMediaMuxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void stopRecord() {
        drainEncoder(true);
        if (mTrackIndex >= 0) {
            try {
                mMediaMuxer.stop();
            } catch (Exception e) {
                Logger.e("stop MediaMuxer error", e);
                addEncodeException(16385, e);
            }
            // Reset even if stop throws, so a later stopRecord does not try to stop the same muxer
            // again.
            mTrackIndex = -1;
        }
    }

    @Override
    public void release() {
        super.release();
        if (mMediaMuxer != null) {
            try {
                mMediaMuxer.release();
            } catch (Exception e) {
                e.printStackTrace();
                addEncodeException(16386, e);
            }
            mMediaMuxer = null;
        }
    }

    @Override
    protected void outputFormatChanged(MediaFormat newFormat) {
        try {
            mTrackIndex = mMediaMuxer.addTrack(newFormat);
            mMediaMuxer.start();
        }
        catch (Exception e) {
            addEncodeException(8197, e);
            if (mEncoderErrorCallback != null) {
                mEncoderErrorCallback.onVideoError(8197,
                        new STVideoException("outputFormatChanged exception.", e));
            }
        }
    }

    @Override
    protected void handleEncodedData(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        if (mMediaMuxer != null) {
            mMediaMuxer.writeSampleData(mTrackIndex, encodedData, bufferInfo);
        }
    }

}
