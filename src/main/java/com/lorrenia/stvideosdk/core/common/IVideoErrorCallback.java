/*
 * Callback that receives an int error type together with the STVideoException behind it.
 */
package com.lorrenia.stvideosdk.core.common;

import com.lorrenia.stvideosdk.core.exception.STVideoException;

/**
 * Description : 视频错误回掉
 */
public interface IVideoErrorCallback {
    void onVideoError(int errorType, STVideoException exception);
}
