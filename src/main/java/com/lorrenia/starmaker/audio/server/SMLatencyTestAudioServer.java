/*
 * Latency-test audio server that pairs the wrapped server with an optional device audio adapter.
 * Its createAudioServer override installs an NLatencyTestAudioServer. init configures the adapter
 * from the server params and registers a listener so that each status the server accepts is
 * mirrored to the adapter, then runs the normal init. destroy tears down the server first and
 * releases the adapter afterwards.
 */
package com.lorrenia.starmaker.audio.server;

import android.content.Context;

import com.lorrenia.starmaker.audio.adaptation.AdaptationConfig;
import com.lorrenia.starmaker.audio.adaptation.AudioAdapterUtil;
import com.lorrenia.starmaker.audio.adaptation.DeviceAudioAdapterFactory;
import com.lorrenia.starmaker.audio.adaptation.IDeviceAudioAdapter;
import com.lorrenia.starmaker.audio.exception.SMAudioException;
import com.lorrenia.starmaker.audio.exception.SMStatusException;
import com.lorrenia.starmaker.audio.parms.IServerStatusChangeListener;
import com.lorrenia.starmaker.audio.parms.SMAudioServerParam;

public class SMLatencyTestAudioServer extends SMBasicAudioServer {

    /**
     * Null when the constructor received a null Context; every use below is guarded.
     */
    private IDeviceAudioAdapter mDeviceAudioAdapter;

    public SMLatencyTestAudioServer(Context context) throws SMAudioException {
        // super calls the createAudioServer override below, so mSMAudioServer is already an
        // NLatencyTestAudioServer here; the adapter is assigned only after that.
        super(SMAudioServerParam.AudioServerType.LATENCY_TEST);
        if (context != null) {
            mDeviceAudioAdapter = DeviceAudioAdapterFactory.createInstance(context);
        }
    }

    @Override
    protected SMAudioServer createAudioServer(SMAudioServerParam.AudioServerType type)
            throws SMAudioException {
        return new NLatencyTestAudioServer(type);
    }

    @Override
    public NLatencyTestAudioServer getAudioServer() {
        // The cast holds because createAudioServer in this class always builds an
        // NLatencyTestAudioServer.
        return (NLatencyTestAudioServer) mSMAudioServer;
    }

    @Override
    public void init(SMAudioServerParam param) throws SMAudioException {
        if (mDeviceAudioAdapter != null) {
            // Sample rate, channel counts and buffer size come from the same param that super.init
            // receives later, so the adapter and the server start from matching settings.
            boolean enable = AudioAdapterUtil
                    .isEnableSystemEarBackFeature(param.getAudioAdaptationType());

            mDeviceAudioAdapter.init(
                    AdaptationConfig.build().setSampleRate(param.getSamplerate())
                            .setRecordChannels(param.getRecorderChannelCount())
                            .setPlayChannels(param.getChannelCount())
                            .setBufferSize(param.getBufferSize())
                            .setEnableSystemEarBackFeature(enable)
            );

            // Installed before super.init, so status changes made after init reach the adapter;
            // statuses other than the four listed leave it untouched.
            getAudioServer().setServerStatusChangeListener(serverStatus -> {
                switch (serverStatus) {
                    case START:
                        mDeviceAudioAdapter.start();
                        break;
                    case PAUSE:
                        mDeviceAudioAdapter.pause();
                        break;
                    case RESUME:
                        mDeviceAudioAdapter.resume();
                        break;
                    case STOP:
                        mDeviceAudioAdapter.stop();
                        break;

                    default:
                        break;
                }
            });
        }

        // Runs whether or not an adapter exists.
        super.init(param);
    }

    @Override
    public void destroy() {
        // The server is destroyed before the adapter is released.
        super.destroy();
        if (mDeviceAudioAdapter != null) {
            mDeviceAudioAdapter.release();
        }
    }

    /**
     * SMAudioServer subclass whose only addition is a status listener, called after each status
     * change that succeeds.
     */
    public static class NLatencyTestAudioServer extends SMAudioServer {

        private IServerStatusChangeListener serverStatusChangeListener;

        protected NLatencyTestAudioServer(SMAudioServerParam.AudioServerType type)
                throws SMAudioException {
            super(type);
        }

        public void setServerStatusChangeListener(
                IServerStatusChangeListener serverStatusChangeListener) {
            // Holds a single listener, so setting another replaces it, and null turns the callback
            // off.
            this.serverStatusChangeListener = serverStatusChangeListener;
        }

        @Override
        public void setStatus(IAudioServer.ServerStatus status) throws SMStatusException {
            // The listener runs after super.setStatus, so if the server throws SMStatusException
            // the adapter keeps its state.
            super.setStatus(status);
            if (this.serverStatusChangeListener != null) {
                this.serverStatusChangeListener.onStatusChanged(status);
            }
        }
    }
}
