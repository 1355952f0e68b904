package com.lorrenia.stvideosdk.core.jni;

/**
 * An action (blink, open mouth ...) seen by the native detector.
 */
public interface IActionDetectCallback {
    void onActionDetect(int detectType, int action);
}
