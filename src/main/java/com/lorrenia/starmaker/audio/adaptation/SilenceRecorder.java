/*
 * Keeps the microphone open through an AudioRecord and drains it on a background thread without
 * keeping or writing the audio. init builds the recorder and a frame-sized buffer, and start
 * launches the worker thread. pause, resume, stop and release only change the shared volatile
 * flags under mLock and notify the worker. Each time round its loop the worker applies any pending
 * state change, starting the recorder, or stopping it and waiting, and then reads one frame. Once
 * mIsStarted turns false the worker leaves its loop and itself stops and releases the AudioRecord,
 * so init must be called before start.
 */
package com.lorrenia.starmaker.audio.adaptation;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lorrenia.starmaker.audio.exception.SMAudioException;

import java.nio.ByteBuffer;

/**
 * 无声录音机，开启录音，但不写文件.
 */
public class SilenceRecorder {

    /** 实际数据缓冲区 */
    private ByteBuffer mDataBuffer;

    /**
     * Guards every flag change and is the monitor the worker waits on while paused; resume, stop
     * and release notify it.
     */
    private final Object mLock = new Object();
    private static final String TAG = "SilenceRecorder";

    private volatile boolean mIsStarted = false;
    private volatile boolean mIsRecording = false;
    /**
     * Set by every control call and cleared by the worker once it has applied the new recording
     * state to the AudioRecord.
     */
    private volatile boolean mIsStatusChanged = false;

    private AudioRecord mAudioRecord;
    private int mBufferSizePerFrame;
    private Thread mWorkThread;

    /**
     * 使用录音参数创建 AudioRecord
     *
     * @param sampleRateInHz 采样率
     * @param channelCount 声道
     * @param bufferSizePerFrame 每次读取的字节数
     * @throws SMAudioException 创建失败
     */
    public void init(int sampleRateInHz, int channelCount, int bufferSizePerFrame) throws SMAudioException {
        try {
            // This check sits inside the try, so its exception is caught below and rethrown with
            // the message "Init SilenceRecorder Failed!", the original as cause.
            if (bufferSizePerFrame <= 0) {
                throw new SMAudioException(-1,
                        "The buffer size must be greater than 0!", null);
            }

            // Android 默认使用单声道
            int channelConfig = channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int minAudioBufferSize =
                    AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // The recorder's internal buffer is the platform minimum; bufferSizePerFrame only
            // decides how much each read asks for.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz,
                    channelConfig, AudioFormat.ENCODING_PCM_16BIT, minAudioBufferSize);

            mBufferSizePerFrame = bufferSizePerFrame;
            mDataBuffer = ByteBuffer.allocateDirect(bufferSizePerFrame);

        } catch (Exception e) {
            throw new SMAudioException(-1,
                    "Init SilenceRecorder Failed!", e);

        }
    }

    public void start() {
        synchronized (mLock) {
            // While already started, a repeated call is ignored; each thread name carries the
            // current millisecond time.
            if (!mIsStarted) {
                mIsStarted = true;
                mIsRecording = true;
                mIsStatusChanged = true;
                mWorkThread = new Thread(null, new WorkRunnable(), TAG + "-" + System.currentTimeMillis());
                mWorkThread.start();
            }
        }
    }

    public void pause() {
        synchronized (mLock) {
            // Only flags change here; the worker sees them after its current frame read, then
            // stops the recorder and waits.
            if (mIsStarted && mIsRecording) {
                mIsRecording = false;
                mIsStatusChanged = true;
            }
        }
    }

    public void resume() {
        synchronized (mLock) {
            if (mIsStarted && !mIsRecording) {
                mIsRecording = true;
                mIsStatusChanged = true;
                // Wakes the worker parked in mLock.wait() so it calls startRecording again.
                mLock.notify();
            }
        }
    }

    public void stop() {
        synchronized (mLock) {
            if (mIsStarted) {
                mIsStarted = false;
                mIsRecording = false;
                mIsStatusChanged = true;
                // Wakes a paused worker so it can see mIsStarted false and exit; a running worker
                // exits on its next pass.
                mLock.notify();
            }
        }
    }

    public void release() {
        synchronized (mLock) {
            // If no worker was ever started, the recorder is freed here; otherwise the worker
            // frees it when it exits.
            if (mWorkThread == null) {
                if (mAudioRecord != null) {
                    mAudioRecord.release();
                }
            } else {
                mIsStarted = false;
                mIsRecording = false;
                mIsStatusChanged = true;
                mLock.notify();
            }
        }
    }

    private class WorkRunnable implements Runnable {

        @Override
        public void run() {
            // start sets mIsStatusChanged before launching, so clearing it here stops the loop
            // from calling startRecording again; if pause already ran, the flag stays set and the
            // loop stops the recorder and waits.
            synchronized (mLock) {
                mAudioRecord.startRecording();
                if (mIsRecording) {
                    mIsStatusChanged = false;
                }
            }

            while (true) {
                synchronized (mLock) {
                    if (!mIsStarted) {
                        break;
                    }

                    // 暂停或恢复
                    if (mIsStatusChanged) {
                        if (mIsRecording) {
                            mAudioRecord.startRecording();
                            mIsStatusChanged = false;
                        } else {
                            mAudioRecord.stop();
                            mIsStatusChanged = false;
                            try {
                                // wait gives up mLock so control calls can proceed; after waking,
                                // continue re-checks mIsStarted and the flags before any read.
                                mLock.wait();
                            } catch (InterruptedException e) {
                                // Ignore
                            }
                            continue;
                        }
                    }
                }

                int lengthRead;
                // Reads repeat until a whole frame is in: with a 4096-byte frame and two reads of
                // 2048, the loop ends after the second; a negative return ends the frame early.
                int lengthNeedRead = mBufferSizePerFrame;

                ByteBuffer inputBuffer = mDataBuffer;
                inputBuffer.position(0);

                int positionHasRead = 0;
                while (true) {
                    lengthRead = mAudioRecord.read(inputBuffer.array(),
                            inputBuffer.arrayOffset() + positionHasRead, lengthNeedRead);
                    if (lengthRead > 0) {
                        lengthNeedRead -= lengthRead;
                        positionHasRead += lengthRead;
                    }

                    if (lengthNeedRead <= 0 || lengthRead < 0) {
                        // 复位
                        inputBuffer.limit(positionHasRead);
                        inputBuffer.rewind();
                        break;
                    }
                }
            }

            // Each IllegalStateException is printed rather than thrown, so release still runs
            // after a failed stop.
            try {
                mAudioRecord.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            try {
                mAudioRecord.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
