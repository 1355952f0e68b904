/*
 * Runs a SilencePlayer and a SilenceRecorder side by side, forwarding each lifecycle call to the
 * player first and then to the recorder. Both are created together with the instance. If the
 * player's init throws, the recorder is never initialized.
 */
package com.lorrenia.starmaker.audio.adaptation;

import com.lorrenia.starmaker.audio.exception.SMAudioException;

public class SilenceAudioIO {

    private SilencePlayer mSilencePlayer;

    private SilenceRecorder mSilenceRecorder;

    {
        mSilencePlayer = new SilencePlayer();
        mSilenceRecorder = new SilenceRecorder();
    }

    public void init(int sampleRate, int inputChannelCount, int outputChannelCount, int bufferSize) throws SMAudioException {
        // Both get the same bufferSize; the output channel count goes to the player and the input
        // channel count to the recorder.
        mSilencePlayer.init(sampleRate, outputChannelCount, bufferSize);
        mSilenceRecorder.init(sampleRate, inputChannelCount, bufferSize);
    }

    public void start() {
        mSilencePlayer.start();
        mSilenceRecorder.start();
    }

    public void pause() {
        mSilencePlayer.pause();
        mSilenceRecorder.pause();
    }

    public void resume() {
        mSilencePlayer.resume();
        mSilenceRecorder.resume();
    }

    public void stop() {
        mSilencePlayer.stop();
        mSilenceRecorder.stop();
    }

    public void release() {
        mSilencePlayer.release();
        mSilenceRecorder.release();
    }

}
