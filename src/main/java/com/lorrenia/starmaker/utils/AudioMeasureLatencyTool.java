/*
 * Estimates the delay between played audio and recorded audio by giving the native layer two PCM
 * streams, each stamped with a millisecond timeline built on the Java side. init sets up the
 * native side and converts each format into milliseconds per byte. putPlayData and putRecordData
 * then stamp every buffer with its running stream time. The first buffer of each stream is offset
 * by the wall-clock time since the first buffer of either stream, so both timelines share one
 * origin. getLatency reads the native result, and release frees it.
 */
package com.lorrenia.starmaker.utils;

import com.lorrenia.starmaker.audio.exception.SMAudioException;

import java.nio.ByteBuffer;

public class AudioMeasureLatencyTool {

    private static final int SUCCESS = 0;

    static {
        AudioUtils.loadMediaCoreLibraryOnce();
        native_setup();
    }

    /**
     * 在native层使用到的对象地址
     */
    private long mNativeContext;


    private native static int native_setup();

    private native int native_create();

    private native int native_init(int playSampleRate, int playChannelCount, int recordSampleRate, int recordChannelCount);

    private native int native_putPlayData(ByteBuffer audioData, int offsetInBytes, int sizeInBytes, float timeOffsetMs);

    private native int native_putRecordData(ByteBuffer audioData, int offsetInBytes, int sizeInBytes, float timeOffsetMs);

    private native int native_getLatencyMs();

    private native void native_release();

    private boolean mIsInitSuccess = false; // 是否初始化成功
    private boolean mIsFirstPlayData = true; // 第一次返回数据，用于处理时间偏移
    private boolean mIsFirstRecordData = true; // 第一次返回数据，用于处理时间偏移
    private float mPlayDataOffsetTimeMs = 0; // 第一次返回数据的偏移时间（回放数据）
    private float mRecordDataOffsetTimeMs = 0; // 第一次返回数据的偏移时间（录音数据）

    /**
     * -1 means no buffer has arrived yet; this field is shared by both streams so the later stream
     * can measure its delay against the earlier one.
     */
    private long mFirstDataTimeMs = -1; // 第一次返回数据的时间

    private float mByteToMsCoefficientOfPlay = 1; // 字节转换成毫秒的系数（回放数据）
    private float mByteToMsCoefficientOfRecord = 1; // 字节转换成毫秒的系数（录音数据）

    private float mCurPlayTimeMs = 0;
    private float mCurRecordTimeMs = 0;

    public AudioMeasureLatencyTool() {
        native_create();
    }

    /**
     * 初始化
     *
     * @param playSampleRate
     *            回放数据采样率
     * @param playChannelCount
     *            回放数据声道数
     * @param recordSampleRate
     *            录音数据采样率
     * @param recordChannelCount
     *            录音数据声道数
     */
    public void init(int playSampleRate, int playChannelCount, int recordSampleRate, int recordChannelCount) throws SMAudioException {
        int ret = native_init(playSampleRate, playChannelCount, recordSampleRate, recordChannelCount);
        if (ret != SUCCESS) {
            throw new SMAudioException(ret, "native init error!");
        }
        // Assumes 2 bytes per sample: at 44100 Hz stereo, 1000/2/44100/2 ≈ 0.00567 ms per byte, so
        // a 4096-byte buffer covers about 23.2 ms.
        mByteToMsCoefficientOfPlay = 1000f / 2 / playSampleRate / playChannelCount; // 1000f / 每采样字节数(2) / 采样率 / 声道数
        mByteToMsCoefficientOfRecord = 1000f / 2 / recordSampleRate / recordChannelCount;
        // Set only once native init has succeeded; when init throws, the put methods stay no-ops.
        mIsInitSuccess = true;
    }

    /**
     * 喂进回放数据
     *
     * @param audioData
     *            音频数据
     */
    public void putPlayData(ByteBuffer audioData) {
        // Data fed before a successful init is dropped without error.
        if (!mIsInitSuccess) {
            return;
        }
        if (mIsFirstPlayData) {
            // Whichever stream arrives first sets the shared origin and gets offset 0.
            if (mFirstDataTimeMs < 0) {
                mFirstDataTimeMs = System.currentTimeMillis();
                mPlayDataOffsetTimeMs = 0;
            } else {
                // For example, if the first play buffer came at T and the first record buffer
                // comes 120 ms later, the record timeline starts at 120 ms.
                mPlayDataOffsetTimeMs = System.currentTimeMillis() - mFirstDataTimeMs;
            }
            mCurPlayTimeMs += mPlayDataOffsetTimeMs;
            mIsFirstPlayData = false;
        }
        if (audioData.hasRemaining()) {
            // The timestamp passed is the stream time at the start of this buffer, taken before it
            // is advanced below.
            native_putPlayData(audioData, audioData.position(), audioData.remaining(), mCurPlayTimeMs);
            // The timeline grows by the buffer's byte count times the per-byte factor, so gaps in
            // delivery after the first buffer are not reflected.
            mCurPlayTimeMs += audioData.remaining() * mByteToMsCoefficientOfPlay;
        }
    }


    /**
     * 喂进录音数据
     *
     * @param audioData
     *            音频数据
     */
    public void putRecordData(ByteBuffer audioData) {
        // Mirrors putPlayData with the record stream's own flag, offset and conversion factor.
        if (!mIsInitSuccess) {
            return;
        }
        if (mIsFirstRecordData) {
            if (mFirstDataTimeMs < 0) {
                mFirstDataTimeMs = System.currentTimeMillis();
                mRecordDataOffsetTimeMs = 0;
            } else {
                mRecordDataOffsetTimeMs = System.currentTimeMillis() - mFirstDataTimeMs;
            }
            mCurRecordTimeMs += mRecordDataOffsetTimeMs;
            mIsFirstRecordData = false;
        }
        if (audioData.hasRemaining()) {
            native_putRecordData(audioData, audioData.position(), audioData.remaining(), mCurRecordTimeMs);
            mCurRecordTimeMs += audioData.remaining() * mByteToMsCoefficientOfRecord;
        }
    }

    /**
     * 获取延迟值
     *
     * @return 延迟（毫秒）
     */
    public int getLatency() {
        return native_getLatencyMs();
    }

    /**
     * 释放资源
     */
    public void release() {
        native_release();
    }
}
