/*
 * Use order: setDataSource or setDataSourcePath, then optional setExtractTime and listeners, then
 * start, which runs extract on a new thread. The worker seeks, reads each sample into one reused
 * direct buffer, reports whole-percent progress only when it changes, and ends with onFinish or
 * onError. At the end of a run it releases the MediaExtractor it used, so another start needs a
 * new data source. cancel only sets a flag that the worker checks before each packet.
 */
package com.lorrenia.stvideosdk.core.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the video track of a file packet by packet on its own thread and hands each packet to
 * the data listener, with progress and the end (or cancel) to the process listener.
 */
public class STVideoExtractor {
    /**
     * 2 MiB, the capacity of the single buffer reused for every packet.
     */
    private static final int MAX_SAMPLE_SIZE = 2 * 1024 * 1024;

    private MediaExtractor mExtractor;
    private MediaFormat mMediaFormat;
    private long mStartTimeUs = 0;
    /**
     * -1 means no end limit; extract treats 0 the same way.
     */
    private long mEndTimeUs = -1;
    private IMediaDataListener mDataListener;
    private IMediaProcessListener mProcessListener;
    /**
     * Volatile because cancel writes it on the caller's thread and the worker reads it.
     */
    private volatile boolean mIsCancel = false;
    private Thread mThread;

    public void setExtractorListener(IMediaDataListener listener) {
        mDataListener = listener;
    }

    public void setProcessListener(IMediaProcessListener listener) {
        mProcessListener = listener;
    }

    /**
     * Opens the file and selects its first video track.
     */
    public void setDataSource(String path) throws IOException {
        release();
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    mExtractor = extractor;
                    mMediaFormat = format;
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            extractor.release();
            throw e;
        }
        extractor.release();
        throw new IOException("No video track in " + path);
    }

    public void setDataSourcePath(String path) throws STVideoException {
        try {
            setDataSource(path);
        } catch (IOException | RuntimeException e) {
            throw new STVideoException("Video extractor set data source error!", e);
        }
    }

    /**
     * Limits the extraction to [startTimeMs, endTimeMs]; an end below 0 reads to the end.
     */
    public void setExtractTime(long startTimeMs, long endTimeMs) {
        // A negative start clamps to 0 and ms become µs: setExtractTime(1500, 4000) gives 1 500
        // 000 to 4 000 000 µs, while an end of 0 gives 0, which extract reads as no limit.
        mStartTimeUs = Math.max(0, startTimeMs) * 1000;
        mEndTimeUs = endTimeMs < 0 ? -1 : endTimeMs * 1000;
    }

    public MediaFormat getMediaFormat() {
        return mMediaFormat;
    }

    public synchronized void start() {
        if (mExtractor == null) {
            if (mProcessListener != null) {
                // Without a data source no thread starts, and the listener gets an error with code
                // -1.
                mProcessListener.onError(new STVideoException(-1, "Video extractor has no data source"));
            }
            return;
        }
        // Cleared so that a cancel from an earlier run does not stop this one.
        mIsCancel = false;
        mThread = new Thread(this::extract, "STVideoExtractor");
        mThread.start();
    }

    public void cancel() {
        mIsCancel = true;
    }

    private void extract() {
        MediaExtractor extractor = mExtractor;
        long durationUs = mMediaFormat.containsKey(MediaFormat.KEY_DURATION)
                ? mMediaFormat.getLong(MediaFormat.KEY_DURATION) : 0;
        // Progress spans from the start to the trim end, or else to the track duration; when that
        // is not past the start (e.g. no duration and no end), no progress is sent.
        long endUs = mEndTimeUs > 0 ? mEndTimeUs : durationUs;
        ByteBuffer buffer = ByteBuffer.allocateDirect(MAX_SAMPLE_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int lastProgress = -1;
        try {
            // Seeks to the sync sample at or before the start, so the first packets may lie before
            // it.
            extractor.seekTo(mStartTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            while (!mIsCancel) {
                buffer.clear();
                int size = extractor.readSampleData(buffer, 0);
                long timeUs = extractor.getSampleTime();
                if (size < 0 || (mEndTimeUs > 0 && timeUs > mEndTimeUs)) {
                    break;
                }
                info.set(0, size, timeUs, extractor.getSampleFlags());
                buffer.position(0).limit(size);
                if (mDataListener != null) {
                    // The buffer is overwritten by the next read, so the listener must use or copy
                    // it before returning.
                    mDataListener.onDataAvailable(buffer, info);
                }
                if (endUs > mStartTimeUs && mProcessListener != null) {
                    // Multiplying before dividing keeps precision: start 0, end 10 000 000 µs and
                    // a sample at 2 500 000 µs give 25.
                    int progress = (int) Math.min(100, (timeUs - mStartTimeUs) * 100 / (endUs - mStartTimeUs));
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        mProcessListener.onProgress(progress);
                    }
                }
                extractor.advance();
            }
            if (mProcessListener != null) {
                // True when cancel stopped the loop, false at the end of the file or the end time.
                mProcessListener.onFinish(mIsCancel);
            }
        } catch (RuntimeException e) {
            Logger.e("STVideoExtractor extract error", e);
            if (mProcessListener != null) {
                mProcessListener.onError(new STVideoException("Video extractor extract error!", e));
            }
        } finally {
            // Frees the extractor only if it is still the current one, so an extractor opened by
            // setDataSource in the meantime is kept.
            synchronized (this) {
                if (mExtractor == extractor) {
                    release();
                }
            }
        }
    }

    private synchronized void release() {
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
    }
}
