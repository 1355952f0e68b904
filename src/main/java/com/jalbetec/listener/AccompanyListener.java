/*
 * Accompaniment playback callbacks; implementers must handle error and finish, while progress is
 * optional.
 */
package com.jalbetec.listener;

public interface AccompanyListener {

    void onAccompanyError(int errorCode);

    void onAccompanyFinish();

    /**
     * 伴奏播放进度回调
     * @param position 播放进度
     */
    default void onAccompanyProgress(long position) {}
}
