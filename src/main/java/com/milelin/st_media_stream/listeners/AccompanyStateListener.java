/*
 * Callbacks an app receives for accompaniment start, stop, error and playback position.
 */
package com.milelin.st_media_stream.listeners;

/**
 * 伴奏状态
 */
public interface AccompanyStateListener {

    void onAccompanyStarted();

    void onAccompanyStopped();

    void onAccompanyError(int code);

    void onAccompanyProgress(int position);

}
