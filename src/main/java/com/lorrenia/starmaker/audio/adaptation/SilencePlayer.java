/*
 * Plays a zero-filled buffer in a loop through an AudioTrack on its own thread. start launches the
 * worker. pause and resume flip mIsRecording and raise mIsStatusChanged, and the worker applies
 * the change to the track under mLock, waiting on the lock while paused. stop and release end the
 * loop, after which the worker stops and releases the track itself.
 */
package com.lorrenia.starmaker.audio.adaptation;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lorrenia.starmaker.audio.exception.SMAudioException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SilencePlayer {

    private static final String TAG = SilencePlayer.class.getSimpleName();

    private final Object mLock = new Object();

    //播放器是否开始
    private volatile boolean mIsStarted = false;
    //播放器是否是播放状态，true是播放状态，false是暂停状态
    private volatile boolean mIsRecording = false;
    //播放器切换播放/暂停状态
    private volatile boolean mIsStatusChanged = false;

    private AudioTrack mAudioTrack;

    private Thread mWorkThread;

    private ByteBuffer mDataBuffer;

    /**
     * The AudioTrack gets the platform minimum buffer size, while bufferSize only sets how many
     * silent bytes each write sends: 4096 means 1024 stereo 16-bit frames per pass. Any
     * outputChannelCount other than 2 becomes front-centre mono. Every failure, including
     * bufferSize <= 0, is raised as SMAudioException.
     */
    public void init(int sampleRate, int outputChannelCount, int bufferSize) throws SMAudioException {
        try {
            if (bufferSize <= 0) {
                throw new SMAudioException(-1, "The buffer size must be greater than 0!", null);
            }
            int internalOutputChannels = outputChannelCount == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_FRONT_CENTER;//声道
            int internalAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int size = AudioTrack.getMinBufferSize(sampleRate, internalOutputChannels, internalAudioFormat);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, internalOutputChannels, internalAudioFormat, size, AudioTrack.MODE_STREAM);

            mDataBuffer = ByteBuffer.allocateDirect(bufferSize);
            for (int i = 0; i < bufferSize; i++) {
                mDataBuffer.put(i, (byte) 0);
            }
        } catch (Exception e) {
            throw new SMAudioException(-1, "Init SilenceRecorder Failed!", e);
        }
    }

    public void start() {
        synchronized (mLock) {
            if (mIsStarted) {
                return;
            }
            mIsStarted = true;
            mIsRecording = true;
            mIsStatusChanged = true;
            // The start time in milliseconds is part of the thread name, which tells successive
            // worker threads apart.
            mWorkThread = new Thread(null, new WorkRunnable(), TAG + "-" + System.currentTimeMillis());
            mWorkThread.start();
        }
    }

    public void pause() {
        synchronized (mLock) {
            // Acts only while started and playing, so a repeated pause does nothing; the worker
            // stops the track on its next pass.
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
                mLock.notify();
            }
        }
    }

    public void stop() {
        synchronized (mLock) {
            if (!mIsStarted) {
                return;
            }
            mIsStarted = false;
            mIsRecording = false;
            mIsStatusChanged = true;
            // notify wakes a paused worker so it sees mIsStarted is false and leaves the loop; a
            // running worker sees the change at its next lock check.
            mLock.notify();
        }
    }

    public void release() {
        synchronized (mLock) {
            // With no worker thread, the track is freed here. Otherwise the worker frees it after
            // its loop ends, so release returns before the track is actually released.
            if (mWorkThread == null) {
                //没有创建工作线程，手动释放mAudioTrack资源
                if (mAudioTrack != null) {
                    mAudioTrack.release();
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
            // Plays once before the loop and clears the flag set by start, so the loop does not
            // call play again.
            synchronized (mLock) {
                if (mIsRecording) {
                    mAudioTrack.play();
                    mIsStatusChanged = false;
                }
            }

            while (true) {
                synchronized (mLock) {
                    if (!mIsStarted) {
                        break;
                    }

                    //处理播放状态切换，相应切换播放器
                    if (mIsStatusChanged) {
                        if (!mIsRecording) {
                            mAudioTrack.stop();
                            mIsStatusChanged = false;
                            //暂停时等待恢复或停止的通知
                            try {
                                // wait gives up mLock so resume, stop or release can take it and
                                // notify; after waking, continue re-checks mIsStarted and the
                                // status flag.
                                mLock.wait();
                            } catch (InterruptedException e) {
                            }
                            continue;
                        } else {
                            mAudioTrack.play();
                            mIsStatusChanged = false;
                        }
                    }
                }

                // The write happens outside the lock, so pause and stop do not wait on a blocking
                // write; their effect comes on the next pass.
                ByteBuffer succeedData = mDataBuffer;
                ((Buffer) succeedData).position(0);
                mAudioTrack.write(succeedData.array(), succeedData.arrayOffset(), succeedData.limit());
            }

            // stop and release are guarded separately, so a failing stop does not skip release.
            try {
                mAudioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            try {
                mAudioTrack.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

}
