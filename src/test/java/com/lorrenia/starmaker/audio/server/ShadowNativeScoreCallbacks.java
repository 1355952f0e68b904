package com.lorrenia.starmaker.audio.server;

import com.lorrenia.starmaker.audio.parms.AudioServerCustomParamUtils;
import com.lorrenia.starmaker.audio.parms.IScoreCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the score listener that Java hands to the native scorer, so a test can raise its events.
 */
@Implements(value = AudioServerCustomParamUtils.class, isInAndroidSdk = false)
public class ShadowNativeScoreCallbacks {
    static IScoreCallback scoreCallback;

    @Implementation
    protected static int nativeCreateSetScoreCallbackParam(IScoreCallback callback, long[] nativeParam) {
        scoreCallback = callback;
        return 0;
    }
}
