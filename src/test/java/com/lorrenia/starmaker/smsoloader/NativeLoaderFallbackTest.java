package com.lorrenia.starmaker.smsoloader;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrenia.starmaker.utils.AudioUtils;

import org.junit.Test;

/**
 * Runs on the plain JVM, where System.loadLibrary really fails (under Robolectric the package is
 * instrumented and loading does nothing).
 */
public class NativeLoaderFallbackTest {

    /**
     * When the system loader can't load the core, the loader falls back to ReLinker with the
     * engine's context; a failure there reaches the caller as UnsatisfiedLinkError, and the core
     * is not marked loaded, so the next call tries again.
     */
    @Test
    public void failedLoadFallsBackToReLinkerAndIsRetried() {
        App.INSTANCE = null;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                AudioUtils.loadMediaCoreLibraryOnce();
                fail();
            } catch (UnsatisfiedLinkError e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("ReLinker"));
            }
        }
    }
}
