package com.lorrenia.stvideosdk.core.utils;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Follows how the phone is held, rounded to 0, 90, 180 or 270 degrees, for the face detector.
 * Until a reading arrives, or after stop, the phone counts as upright (0).
 */
public class OrientationChangeManager {
    private static OrientationEventListener sListener;
    private static volatile int sCurOrientation = 0;

    public static synchronized void startDetectOrientation(Context context) {
        if (sListener != null || context == null) {
            return;
        }
        sListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                updateOrientation(orientation);
            }
        };
        if (sListener.canDetectOrientation()) {
            sListener.enable();
        }
    }

    public static synchronized void stopDetectOrientation() {
        if (sListener != null) {
            sListener.disable();
            sListener = null;
        }
        sCurOrientation = 0;
    }

    public static int getCurPhoneOrientation() {
        return sCurOrientation;
    }

    /**
     * A raw angle of 0..359 goes to the nearest quarter turn, e.g. 50 gives 90 and 320 gives 0.
     * ORIENTATION_UNKNOWN (phone lying flat) keeps the last value.
     */
    static void updateOrientation(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        sCurOrientation = ((orientation + 45) / 90 * 90) % 360;
    }
}
