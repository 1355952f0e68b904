/*
 * Callbacks the engine invokes on its GL thread for setup, release, errors, and window surface
 * creation or destruction.
 */
package com.lorrenia.stvideosdk.core.engine;

import com.lorrenia.stvideosdk.core.exception.STVideoException;

public interface IGLEngineCallback {

    void onEngineSetup();

    void onEngineRelease();

    void onEngineError(STVideoException ex);

    void onSurfaceUpdate(Object surface, int surfaceWidth, int surfaceHeight);

    void onSurfaceDestroyed();
}
