// Stand-in for the native audio core's server handle under Robolectric: nativeCreateServer gives each server its own non-zero id.
package com.lorrenia.starmaker.shadows;

import com.lorrenia.starmaker.audio.server.SMAudioServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The other natives of {@link SMAudioServer} keep Robolectric's default answer (0, the native
 * success code).
 */
@Implements(value = SMAudioServer.class, isInAndroidSdk = false)
public class ShadowSMAudioServer {
    private static final AtomicLong lastServerId = new AtomicLong();

    @Implementation
    protected long nativeCreateServer() {
        return lastServerId.incrementAndGet();
    }
}
