// Stand-in for the Zego LiveRoom SDK (zegoavkit2): no media, no network.
package com.zego.zegoavkit2;

import android.graphics.Bitmap;

public interface IZegoMediaPlayerWithIndexCallback {
    void onPlayStart(int index);
    void onPlayPause(int index);
    void onPlayStop(int index);
    void onPlayResume(int index);
    void onPlayError(int code, int index);
    void onPlayEnd(int index);
    void onBufferBegin(int index);
    void onBufferEnd(int index);
    void onSeekComplete(int code, long millisecond, int index);
    void onProcessInterval(long timestamp, int index);
    void onRenderingProcessInterval(long timestamp, int index);
    void onLoadComplete(int index);
    void onReadEOF(int index);
    void onMediaPlayerVideoSizeChanged(int width, int height, int index);
    void onSnapshot(Bitmap bitmap, int index);
    void onAudioBegin(int index);
    void onVideoBegin(int index);
}
