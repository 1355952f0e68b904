/*
 * Callback that receives a success flag and the save path once a picture has been taken.
 */
package com.lorrenia.stvideosdk.core.common;

public interface ITakePictureCallback {
    void onComplete(boolean successed, String savePath);
}
