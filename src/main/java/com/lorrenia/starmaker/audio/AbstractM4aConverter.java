/*
 * Encodes WAV audio to AAC through an Android MediaCodec encoder, treating samples as 2 bytes
 * each, optionally within a millisecond range, and passes each encoded buffer to subclass hooks.
 * run can be started on a new thread by start or called on the caller's thread by convertSync. It
 * opens the input and configures the encoder first, then alternates between feeding raw bytes and
 * draining encoded output until the encoder flags end of stream or stop clears mLoop. Progress,
 * errors and completion go to an optional ConvertListener, and the outcome is left in mState as
 * one of the STATE_ codes.
 */
package com.lorrenia.starmaker.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.lorrenia.starmaker.utils.LogUtil;
import com.lorrenia.starmaker.utils.WavFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class AbstractM4aConverter implements Runnable {

    private static final String TAG = AbstractM4aConverter.class.getSimpleName();

    /**
     * Size of tempBuffer, so each read from the WAV stream takes at most this many bytes, or fewer
     * if the codec input buffer's limit is smaller.
     */
    protected static final int BUFFER_SIZE = 48000;

    /**
     * A zero timeout makes each dequeue return at once, giving -1 when no buffer is ready; that -1
     * ends the feed or drain loop for the current pass.
     */
    private static final int CODEC_TIMEOUT_IN_US = 0;

    /**
     * Codes 101 to 107 come from initialisation and 201 to 205 from the encode loop or the
     * finishing step; run leaves the outcome in mState, which convertSync returns.
     */
    public static final int STATE_INIT_OK = 0;
    public static final int STATE_INIT_ERROR = 1; //未初始化，运行失败
    public static final int STATE_INIT_FILE_NULL = 101; //初始化失败，文件为空
    public static final int STATE_INIT_IO_EXCEPTION = 102;//初始化失败，IO异常
    public static final int STATE_INIT_WAVE_SIZE_ZERO = 103;//初始化失败，wave size为0
    public static final int STATE_INIT_WAVE_SKIP_EXCEPTION = 104;//跳转到wave某个进度异常
    public static final int STATE_INIT_WAVE_HEADER_NULL = 105;//wave头部为空
    public static final int STATE_INIT_MEDIA_CODEC_EXCEPTION = 106;//交换器初始化异常
    public static final int STATE_INIT_MEDIA_MUXER_EXCEPTION = 107;//封装器初始化异常
    public static final int STATE_RUNNING = 2; //开始运行
    public static final int STATE_RUNNING_ILLEGAL_ARGUMENT_EXCEPTION = 201; //运行异常，ILLEGAL_ARGUMENT_EXCEPTION
    public static final int STATE_RUNNING_ILLEGAL_STATE_EXCEPTION = 202; //运行异常，ILLEGAL_STATE_EXCEPTION
    public static final int STATE_RUNNING_FINISH_IO_EXCEPTION = 203; //运行结束，关闭IO异常
    public static final int STATE_RUNNING_FINISH_ILLEGAL_STATE_EXCEPTION = 204;
    public static final int STATE_RUNNING_FINISH_OTHER_EXCEPTION = 205;
    public static final int STATE_RUN_ERROR = 3; //运行中途出错停止
    public static final int STATE_RUN_SUCCESS = 4; //运行成功

    /**
     * Range in milliseconds. An end of zero or less, or one not after the start, means the
     * conversion runs to the end of the audio data.
     */
    private long mStartMs = 0;
    private long mEndMs = -1;
    /**
     * When set, initFiles moves the start forward by the duration of 2048 samples.
     */
    private boolean mEnableSystemEncodeOffsetTime = false;

    private ConvertListener mConvertListener;
    private Thread mConvertThread;
    /**
     * volatile because stop runs on another thread; once it is false, the feed, drain and main
     * loops all exit at their next check.
     */
    private volatile boolean mLoop = true;

    private String srcWavFilePath;
    protected String dstM4aFilePath;

    private int mBitrate;
    private FileInputStream fileInputStream = null;
    private MediaCodec mediaCodec = null;

    private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;

    private byte[] tempBuffer = new byte[BUFFER_SIZE];
    /**
     * Timestamp in microseconds for the next queued input buffer. It is recomputed from
     * totalBytesRead after each chunk.
     */
    private double presentationTimeUs = 0;
    protected WavFileUtils.WavHeaderInfo mWavHeaderInfo;
    private MediaCodec.BufferInfo outBuffInfo;

    /**
     * Stays STATE_INIT_ERROR until run starts, and is replaced by the init result, a running code
     * or a final code.
     */
    private int mState = STATE_INIT_ERROR;

    /**
     * Bytes to encode. It starts as the header's audio data length and may be lowered to the
     * requested range; it is also the divisor for progress.
     */
    private long totalBytesAvailable = 0;
    /**
     * Bytes queued to the encoder so far. It drives progress, the range cutoff and
     * presentationTimeUs.
     */
    private long totalBytesRead = 0;

    public AbstractM4aConverter(String srcWavFilePath, String dstM4aFilePath) {
        // Default bitrate of 65536 bits per second for the AAC encoder.
        this(srcWavFilePath, dstM4aFilePath, 65536);
    }

    public AbstractM4aConverter(String srcWavFilePath, String dstM4aFilePath, int bitrate) {
        this.srcWavFilePath = srcWavFilePath;
        this.dstM4aFilePath = dstM4aFilePath;
        this.mBitrate = bitrate;
    }

    public void setConvertListener(ConvertListener listener) {
        mConvertListener = listener;
    }



    /**
     * The range is read only when run initialises, so it must be set before start or convertSync
     * to take effect.
     */
    public void setConvertRange(long startMs, long endMs) {
        mStartMs = startMs;
        mEndMs = endMs;
    }

    public void enableFixSystemEncodeLatency(boolean enable) {
        mEnableSystemEncodeOffsetTime = enable;
    }

    /**
     * Only the first call creates and starts a thread. Later calls do nothing, even after that run
     * has finished, because mConvertThread is never cleared.
     */
    public void start() {
        synchronized (this) {
            if (mConvertThread == null) {
                mConvertThread = new Thread(this);
                mConvertThread.start();
            }
        }
    }

    /**
     * Clearing mLoop makes run leave its loop after the current pass; if the encoder had not yet
     * flagged end of stream, run ends with STATE_RUN_ERROR and reports it through onError.
     */
    public void stop() {
        synchronized (this) {
            mLoop = false;
            if (mConvertThread != null && mConvertThread.isAlive()) {
                mConvertThread.interrupt();
            }
        }
    }

    /**
     * Runs the whole conversion on the calling thread and returns the final mState. It returns
     * STATE_RUN_ERROR without converting once start has created a thread.
     */
    public int convertSync() {
        if (mConvertThread != null) {
            return STATE_RUN_ERROR;
        }

        run();

        return mState;
    }

    /**
     * Files are set up before the codec because initMediaCodec reads the sample rate and channel
     * count from mWavHeaderInfo.
     */
    protected int initConverter() {

        int result = initFiles(srcWavFilePath,dstM4aFilePath,mStartMs,mEndMs);

        if (result != STATE_INIT_OK) {
            return result;
        }

        result = initMediaCodec();

        if (result != STATE_INIT_OK) {
            return result;
        }

        return STATE_INIT_OK;
    }

    private int initFiles(String wavFilePath, String m4aFilePath, long startMs, long endMs) {
        try {
            File wavFile = new File(wavFilePath);

            if (!wavFile.exists()) {
                throw new FileNotFoundException("wav file not exists!!");
            }

            mWavHeaderInfo = WavFileUtils.getWavHeaderInfo(wavFile);
            fileInputStream = new FileInputStream(wavFile);

            // Skips the 44-byte canonical WAV header so reads begin at audio data; the header
            // fields come from WavFileUtils instead.
            fileInputStream.skip(44);

            File m4aFile = new File(m4aFilePath);

            // Any existing output file is deleted so the conversion writes a fresh file.
            if (m4aFile.exists()) {
                m4aFile.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return STATE_INIT_FILE_NULL;
        } catch (IOException e) {
            e.printStackTrace();
            return STATE_INIT_IO_EXCEPTION;
        }

        if (mWavHeaderInfo != null) {
            LogUtil.d(TAG, "WavHeaderInfo = " + mWavHeaderInfo);
        } else {
            LogUtil.e(TAG, "mWavHeaderInfo is null!");
            return STATE_INIT_WAVE_HEADER_NULL;
        }

        totalBytesAvailable = mWavHeaderInfo.getAudioDataLen();

        if (totalBytesAvailable <= 0) {
            LogUtil.i(TAG, wavFilePath + " size is " + totalBytesAvailable);
            return STATE_INIT_WAVE_SIZE_ZERO;
        }

        if (mEnableSystemEncodeOffsetTime && mWavHeaderInfo.getSamplerate() > 0) {
            // Example: at 44100 Hz, 1024 * 1000 * 2 / 44100 = 46 ms after integer division.
            final long frameMs = 1024 * 1000 * 2 / mWavHeaderInfo.getSamplerate();

            startMs += frameMs;
        }

        // Example: starting at 1000 ms in 44100 Hz stereo skips 2 * 2 * 44100 = 176400 bytes after
        // the header.
        if (startMs > 0) { //从wav文件哪个位置开始转换
            long bytesMs = getBytesByTime(mWavHeaderInfo.getSamplerate(),mWavHeaderInfo.getChannelCount(),startMs);
            try {
                fileInputStream.skip(bytesMs);
            } catch (IOException e) {
                e.printStackTrace();
                return STATE_INIT_WAVE_SKIP_EXCEPTION;
            }
        }

        // The range length uses the already shifted start. Example: start 1000 and end 3000 at
        // 44100 Hz stereo give 2000 ms, which is 352800 bytes, and this is kept only if it is
        // smaller than the data length.
        if (endMs > 0 && endMs > startMs) { //从wav文件哪个位置结束转换
            long bytesMs = getBytesByTime(mWavHeaderInfo.getSamplerate(),mWavHeaderInfo.getChannelCount(),endMs - startMs);

            if(bytesMs < totalBytesAvailable) {
                totalBytesAvailable = bytesMs;
            }
        }

        return STATE_INIT_OK;
    }

    private int initMediaCodec() {
        // AAC LC encoder using the WAV's sample rate and channel count and the bitrate from the
        // constructor; any failure in creating, configuring or starting it yields
        // STATE_INIT_MEDIA_CODEC_EXCEPTION.
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                mWavHeaderInfo.getSamplerate(), mWavHeaderInfo.getChannelCount());
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        try {
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();
        } catch (Exception e) {
            e.printStackTrace();
            return STATE_INIT_MEDIA_CODEC_EXCEPTION;
        }

        return STATE_INIT_OK;
    }

    /**
     * Used only when initialisation fails, to close whatever initFiles and initMediaCodec managed
     * to open.
     */
    private void releaseInitResources() {
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mediaCodec != null) {
            mediaCodec.release();
        }
    }

    //duration 单位为毫秒, 获取转码的大小
    private long getBytesByTime(int samplerate, int channelCount, long durationMs) {

        int bytesPerSample = 2;

        // Bytes = channels * 2 * frames, where frames = samplerate * durationMs / 1000 truncated
        // to int. Example: 48000 Hz mono over 500 ms gives 2 * 24000 = 48000 bytes.
        return channelCount * bytesPerSample * (int)(samplerate * durationMs / 1000);
    }

    @Override
    public void run() {
        // Last percent sent to the listener, so onProgress is called only when the value rises.
        int progress = 0;
        String muxerStopMessage = "";

        // On init failure the opened input and codec are released, the listener gets the code and run returns.
        mState = initConverter();

        if (mState != STATE_INIT_OK) {
            releaseInitResources();
            if (mConvertListener != null) {
                mConvertListener.onError(String.format("Converter init error, code: %d!!!", mState));
            }

            return;
        }

        mState = STATE_RUNNING;

        // Input buffers are indexed by the value dequeueInputBuffer returns in putRawDataToCodec.
        codecInputBuffers = mediaCodec.getInputBuffers();
        codecOutputBuffers = mediaCodec.getOutputBuffers();

        // Shared with takeEncodedDataFromCodec, which fills its flags; the loop condition below
        // reads them to detect end of stream.
        outBuffInfo = new MediaCodec.BufferInfo();

        // Each pass fills every free input buffer, then drains every ready output buffer, so
        // neither side of the codec is left to block the other.
        do {
            try {
                putRawDataToCodec();

                takeEncodedDataFromCodec();

                if (mConvertListener != null) {
                    // Initialisation rejects a data length of zero or less, so the divisor is
                    // positive. Example: 352800 of 705600 bytes gives 50.
                    int percent = (int)(totalBytesRead * 100 / totalBytesAvailable);
                    if (progress < percent) {
                        progress = percent;
                        mConvertListener.onProgress(percent);
                    }
                }
            } catch (IllegalArgumentException e) {
                // Exceptions thrown from the feed, drain or subclass hooks stop the loop; their
                // messages are gathered for the final onError text.
                muxerStopMessage += e.getMessage();
                mState = STATE_RUNNING_ILLEGAL_ARGUMENT_EXCEPTION;
                break;
            } catch (IllegalStateException e) {
                muxerStopMessage += e.getMessage();
                mState = STATE_RUNNING_ILLEGAL_STATE_EXCEPTION;
                break;
            }
        } while (mLoop && outBuffInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM);

        // The loop ended while still STATE_RUNNING but without end of stream, which happens when
        // stop cleared mLoop.
        if (mState == STATE_RUNNING && outBuffInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
            muxerStopMessage += "converter stopped before end of stream";
            mState = STATE_RUN_ERROR;
        }

        // Each finishing exception sets its own code only if the run was still STATE_RUNNING, so
        // an earlier loop error code is kept. convertFinish is skipped if closing the input
        // throws.
        try {
            fileInputStream.close();

            convertFinish();
        } catch (IOException e) {
            e.printStackTrace();
            muxerStopMessage += e;
            mState = mState == STATE_RUNNING? STATE_RUNNING_FINISH_IO_EXCEPTION : mState;
        } catch (IllegalStateException e) {
            LogUtil.e(TAG,e.toString());
            muxerStopMessage += e;
            mState = mState == STATE_RUNNING? STATE_RUNNING_FINISH_ILLEGAL_STATE_EXCEPTION : mState;
        } catch (Exception e) {
            e.printStackTrace();
            muxerStopMessage += e;
            mState = mState == STATE_RUNNING? STATE_RUNNING_FINISH_OTHER_EXCEPTION : mState;
        }

        // The codec is released after finishing and before the listener is told the result.
        mediaCodec.release();

        // Any state other than STATE_RUNNING here is a failure from the loop, an early stop or from finishing.
        if (mState != STATE_RUNNING) {
            if (mConvertListener != null) {
                mConvertListener.onError(String.format("media muxer stop failed, errorCode: %d, errorMessage: %s!!!", mState, muxerStopMessage));
            }

            return;
        }

        // Reached only when the loop hit end of stream and the finishing step threw nothing.
        mState = STATE_RUN_SUCCESS;
        if (mConvertListener != null) {
            mConvertListener.onFinish();
        }

        LogUtil.e(TAG, "convert finish!!!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * Fills free input buffers until none is ready, the file runs out, or the range limit is
     * reached; the last two cases queue a buffer flagged end of stream.
     */
    private void putRawDataToCodec() throws IllegalStateException {
        int index = 0;
        int len = 0;
        while (mLoop && index != -1) { //index是从0开始的

            index = mediaCodec.dequeueInputBuffer(CODEC_TIMEOUT_IN_US);
            if (index >= 0) {
                ByteBuffer buffer = codecInputBuffers[index];
                buffer.clear();

                try {
                    // Reads no more than the codec buffer's limit or 48000 bytes, whichever is
                    // smaller, so the chunk always fits the input buffer.
                    len = fileInputStream.read(tempBuffer, 0, Math.min(buffer.limit(), tempBuffer.length));
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IllegalStateException(" the fileInputStream read exception.");
                }

                // The file has ended, so an empty buffer carries the end-of-stream flag to the
                // encoder.
                if (len == -1) {
                    mediaCodec.queueInputBuffer(index, 0, 0, (long)presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                    break;
                } else {
                    int flag = 0;
                    // Trims the last chunk to the range. Example: 1000 bytes available, 900 read
                    // and a 4096-byte read leave len = 100, which is flagged end of stream.
                    if (totalBytesAvailable - totalBytesRead < len) {
                        len = (int)(totalBytesAvailable - totalBytesRead);
                        flag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    }
                    totalBytesRead += len;

                    buffer.put(tempBuffer, 0, len);
                    mediaCodec.queueInputBuffer(index, 0, len, (long)presentationTimeUs, flag);
                    // Frames read divided by the sample rate, in microseconds. Example: 176400
                    // bytes of 44100 Hz stereo give 176400 / 2 / 2 = 44100 frames, which is
                    // 1000000 µs.
                    presentationTimeUs = (totalBytesRead / 2 / mWavHeaderInfo.getChannelCount()) * 1.0 / mWavHeaderInfo.getSamplerate() * 1000 * 1000;

                    if (MediaCodec.BUFFER_FLAG_END_OF_STREAM == flag) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Drains output until none is ready (-1), passing data buffers to handleConvertedData and
     * forwarding format changes to the subclass.
     */
    private void takeEncodedDataFromCodec() throws IllegalArgumentException, IllegalStateException {
        int index = 0;
        while (mLoop && index != -1) {
            index = mediaCodec.dequeueOutputBuffer(outBuffInfo, CODEC_TIMEOUT_IN_US);

            if (index >= 0) {
                ByteBuffer outBuffer = mediaCodec.getOutputBuffer(index);

                // Limits the buffer to the valid payload that the codec reported in outBuffInfo.
                outBuffer.position(outBuffInfo.offset);
                outBuffer.limit(outBuffInfo.offset + outBuffInfo.size);

                // Codec-config buffers with data are released without reaching the subclass. A
                // zero-size buffer, such as a bare end-of-stream marker, is still passed on;
                // continue avoids releasing the same index twice.
                if ((outBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 || outBuffInfo.size == 0) {
                    handleConvertedData(outBuffer, outBuffInfo);
                } else {
                    mediaCodec.releaseOutputBuffer(index, false);
                    continue;
                }

                mediaCodec.releaseOutputBuffer(index, false);
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Lets the subclass see the encoder's output format when the codec reports a
                // change.
                outputFormatChanged(mediaCodec.getOutputFormat());
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = mediaCodec.getOutputBuffers();
            }
        }
    }

    /**
     * Receives each non-config output buffer with its position and limit set to the payload. The
     * buffer goes back to the codec right after this returns, so its bytes must be used or copied
     * first.
     */
    protected abstract void handleConvertedData(ByteBuffer buffer, MediaCodec.BufferInfo info) throws IllegalArgumentException, IllegalStateException;

    /**
     * Called when dequeueOutputBuffer reports INFO_OUTPUT_FORMAT_CHANGED, with the encoder's new
     * output format.
     */
    protected abstract void outputFormatChanged(MediaFormat outputFormat) throws IllegalArgumentException, IllegalStateException;

    /**
     * Called after the loop once the input stream is closed and before the codec is released;
     * anything it throws turns a run that was still STATE_RUNNING into a STATE_RUNNING_FINISH_
     * code.
     */
    protected abstract void convertFinish() throws Exception;

    /**
     * Callbacks run on the thread that runs run. onProgress gets rising percentages, onError gets
     * the failure code as text, and onFinish is called only on success.
     */
    public interface ConvertListener {
        void onError(String errorMsg);
        void onFinish();
        void onProgress(int progress);
    }
}
