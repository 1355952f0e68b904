package com.lorrenia.stvideosdk.core.jni;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Asked by the native filter core for the images its effects name, and told of effect actions.
 */
public interface ITextureCallback {
    /**
     * A GL texture holding the image at the path, or -1 when it cannot be loaded.
     */
    int getImageTexture(String path);

    void recycleImageTexture(String path);

    Bitmap getBitmap(Context context, String path);

    void actionCallback(int action, int cookie);
}
