/*
 * Callback that receives the captured Bitmap when a snapshot finishes.
 */
package com.jalbetec.listener;

import android.graphics.Bitmap;

public interface AMSSnapshotCompletionListener {
    void onSnapshotCompletion(Bitmap bitmap);
}
