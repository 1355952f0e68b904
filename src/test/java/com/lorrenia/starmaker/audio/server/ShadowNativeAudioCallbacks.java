package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.parms.IErrorCallback;
import com.lorrenia.starmaker.audio.parms.IPlayEndCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the native core's side of a server: hands out a handle and keeps the listeners that Java
 * registers, so a test can raise the core's events.
 */
@Implements(value = SMAudioServer.class, isInAndroidSdk = false)
public class ShadowNativeAudioCallbacks {
    static IPlayEndCallback playEndCallback;
    static IErrorCallback errorCallback;

    @Implementation
    protected long nativeCreateServer() {
        return 1;
    }

    @Implementation
    protected int nativeSetPlayEndCallback(long serverId, IPlayEndCallback callback) {
        playEndCallback = callback;
        return 0;
    }

    @Implementation
    protected int nativeSetErrorCallback(long serverId, IErrorCallback callback) {
        errorCallback = callback;
        return 0;
    }
}
