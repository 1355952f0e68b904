package com.lorrenia.stvideosdk.core.engine;

import com.lorrenia.stvideosdk.core.common.STMessage;

/**
 * Scheduler-side hooks with the same surface events as IGLEngineCallback.
 */
public interface IGLSchedulerCallback {

    void onSurfaceUpdate(Object surface, int surfaceWidth, int surfaceHeight);

    void onSurfaceDestroyed();

    //return value indicate consume the msg or not
    boolean handleRenderMsg(STMessage msg);
}
