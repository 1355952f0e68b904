/*
 * Reports each processed bitmap with its save path, or reports failure as an int error code; three
 * negative codes are declared here.
 */
package com.lorrenia.stvideosdk.core.common;

import android.graphics.Bitmap;

public interface IProcessPictureCallback {
    int HAVE_PARAM_IS_NULL = -1001;
    int OPENGL_TEXTURE_ID_INVALID = -1002;
    int OPENGL_TEXTURE_IMAGE_EXCEPTION = -1003;

    void onCompleteOne(Bitmap bmpDone, String savePath);

    void onError(int errorCode);
}
