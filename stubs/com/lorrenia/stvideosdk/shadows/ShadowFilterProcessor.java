// Stand-in for the native filter core under Robolectric: each processor gets its own non-zero handle and its filter chain passes the input texture through.
package com.lorrenia.stvideosdk.shadows;

import com.lorrenia.stvideosdk.core.processor.FilterProcessor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The other natives of {@link FilterProcessor} keep Robolectric's default answer.
 */
@Implements(value = FilterProcessor.class, isInAndroidSdk = false)
public class ShadowFilterProcessor {
    private static final AtomicLong lastInstance = new AtomicLong();

    @Implementation
    protected long nativeCreateProcessor(int mode, int extra) {
        return lastInstance.incrementAndGet();
    }

    @Implementation
    protected int nativePassFilterChain(long instance, int textureId, int width, int height, int rotateDegree) {
        return textureId;
    }
}
