/*
 * Holds a native audio observer instance under the id returned by nativeCreateInstance and
 * controls which audio sources are dumped to file. Callers set dump paths through the chainable
 * setters. startDumpAudio then adds a source bit, recomputes the combined flag, rebuilds the dump
 * from the given network time and starts the observer. stopDumpAudio removes the bit and rebuilds
 * with INVALID_TIMESTAMP. An id of 0 means there is no instance, and every later native call is
 * skipped in that case, so the object does nothing after deleteObserver.
 */
package com.jalbetec.peer.zego;

import android.text.TextUtils;

import com.jalbetec.utils.MediaStreamAudioUtils;
import com.zego.zegoavkit2.audioobserver.ZegoAudioObserverSource;

import java.util.HashMap;
import java.util.Map;

public class ZegoAudioProcessObserver {

    /**
     * Passed as the base time when a source stops dumping.
     */
    public static final int INVALID_TIMESTAMP = -1;

    private long instanceId;

    private final int sampleRate;
    private final int numOfChannels;

    /**
     * The observer always starts with capture, playback and mix combined, whichever sources are
     * being dumped.
     */
    private static final int AUDIO_OBSERVER_SOURCE = ZegoAudioObserverSource.CAPTURE.value() | ZegoAudioObserverSource.PLAYBACK.value()
            | ZegoAudioObserverSource.MIX.value();

    /**
     * Used as a set: key and value are always the same source value, and only the keys are read
     * when building the dump flag.
     */
    private final Map<Integer, Integer> observerSourceMap = new HashMap<>();

    public ZegoAudioProcessObserver(int sampleRate, int numberOfChannels) {
        this.sampleRate = sampleRate;
        numOfChannels = numberOfChannels;
        // The library loads before nativeCreateInstance, the first native call.
        MediaStreamAudioUtils.loadMediaCoreLibraryOnce();
        instanceId = nativeCreateInstance();
    }

    private boolean startAudioObserver() {
        if (instanceId != 0) {
            // Success means the native call returned exactly 1; with no instance this returns
            // false.
            return nativeStartAudioObserver(instanceId, AUDIO_OBSERVER_SOURCE, sampleRate, numOfChannels) == 1;
        }
        return false;
    }

    public void stopAudioObserver() {
        if (instanceId != 0) {
            nativeStopAudioObserver(instanceId);
        }
    }

    public void initObserver() {
        if (instanceId != 0) {
            nativeInitObserver(instanceId);
        }
    }

    public void deleteObserver() {
        // The source set is cleared even when the instance is already gone, and resetting the id
        // to 0 makes a second call skip the native delete.
        observerSourceMap.clear();
        if (instanceId != 0) {
            nativeDeleteObserver(instanceId);
            instanceId = 0;
        }
    }

    private void setDumpAudioFlag(int sources){
        if (instanceId != 0) {
            nativeSetDumpAudioFlag(instanceId, sources);
        }
    }

    private void buildDumpAudio(long diff) {
        if (instanceId != 0) {
            nativeBuildDumpAudio(instanceId, diff);
        }
    }

    public ZegoAudioProcessObserver setAudioCaptureDumpPath(String path) {
        // A null or empty path is ignored; every setter returns this so the calls can be chained.
        if (instanceId != 0 && !TextUtils.isEmpty(path)) {
            nativeSetAudioCaptureDumpPath(instanceId, path);
        }
        return this;
    }

    public ZegoAudioProcessObserver setAudioPlaybackDumpPath(String path) {
        if (instanceId != 0 && !TextUtils.isEmpty(path)) {
            nativeSetAudioPlaybackDumpPath(instanceId, path);
        }
        return this;
    }

    public ZegoAudioProcessObserver setAudioMixWavDumpPath(String path) {
        if (instanceId != 0 && !TextUtils.isEmpty(path)) {
            nativeSetAudioMixWavDumpPath(instanceId, path);
        }
        return this;
    }

    public void startDumpAudio(long networkTime, int audioObserverSource) {
        if (instanceId != 0) {
            // The flag is rebuilt from the whole set each time: starting sources 1 then 2 gives 3,
            // and starting 1 again leaves it at 3.
            observerSourceMap.put(audioObserverSource, audioObserverSource);
            int observerSources = 0;
            for (Map.Entry<Integer, Integer> observerSourceEntry : observerSourceMap.entrySet()) {
                observerSources |= observerSourceEntry.getKey();
            }
            setDumpAudioFlag(observerSources);
            buildDumpAudio(networkTime);
            // The observer is started on every call, after the flag and base time are set, and its
            // result is not used here.
            startAudioObserver();
        }
    }

    public void stopDumpAudio(int audioObserverSource) {
        if (instanceId != 0) {
            // Removing a source that is not in the set changes nothing; with 1 and 2 active,
            // stopping 1 leaves flag 2. The observer keeps running, because only stopAudioObserver
            // stops it.
            observerSourceMap.remove(audioObserverSource);
            int observerSources = 0;
            for (Map.Entry<Integer, Integer> observerSourceEntry : observerSourceMap.entrySet()) {
                observerSources |= observerSourceEntry.getKey();
            }
            setDumpAudioFlag(observerSources);
            buildDumpAudio(INVALID_TIMESTAMP);
        }
    }

    private native long nativeCreateInstance();

    private native void nativeDeleteObserver(long instanceId);

    private native int nativeStartAudioObserver(long instanceId, int source, int sampleRate, int channel);

    private native void nativeInitObserver(long instanceId);

    private native void nativeStopAudioObserver(long instanceId);

    private native void nativeSetDumpAudioFlag(long instanceId, int flag);

    private native void nativeBuildDumpAudio(long instanceId, long baseTimestamp);

    private native void nativeSetAudioCaptureDumpPath(long instanceId, String path);

    private native void nativeSetAudioPlaybackDumpPath(long instanceId, String path);

    private native void nativeSetAudioMixWavDumpPath(long instanceId, String path);
}
