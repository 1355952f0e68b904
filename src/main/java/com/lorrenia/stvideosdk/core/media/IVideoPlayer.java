package com.lorrenia.stvideosdk.core.media;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.lorrenia.stvideosdk.core.common.OnPlayReadyListener;

/**
 * 播放接口
 *
 */
public interface IVideoPlayer {

    /**
     * Values accepted by setScaleType. The ScaleType annotation below only marks intent; nothing
     * checks that an argument is one of these.
     */
    int SCALE_TYPE_FIT_XY = 0;
    int SCALE_TYPE_CENTER_CROP = 1;

    @interface ScaleType {

    }

    /**
     * Values accepted by setRepeatMode. As with ScaleType, other ints are not rejected.
     */
    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_INFINITE = 1;

    @interface RepeatMode {

    }

    /**
     * 准备播放器
     *
     * @param path 视频文件路径
     */
    void preparePlayer(String path);

    /**
     * 开始播放
     */
    void startPlay();

    /**
     * seek到指定位置
     *
     * @param second 位置
     */
    void seekTo(long second);

    /**
     * 暂停播放
     */
    void pausePlay();

    /**
     * 恢复播放
     */
    void resumePlay();

    /**
     * 停止播放
     */
    void stopPlay();

    /**
     * 释放播放器
     */
    void releasePlayer();

    /**
     * 设置显示视频Surface
     *
     * @param surfaceHolder surfaceHolder
     */
    void setSurfaceHolder(SurfaceHolder surfaceHolder);

    /**
     * 设置显示视频Surface
     *
     * @param surface surface
     */
    void setSurface(Surface surface);


    /**
     * 设置SurfaceView
     */
    void setSurfaceView(SurfaceView surfaceView);


    /**
     * 设置TextureView
     */
    void setTextureView(TextureView textureView);


    /**
     * 设置纹理id
     *
     * @param textureId
     */
    void setSurfaceTextureId(int textureId, OnFrameAvailableListener listener);

    /**
     * 更新绑定的TextureId的图像
     */
    void updateTextImage();


    /**
     * 获取当前播放位置
     *
     * @return 播放位置
     */
    long getCurrentPosition();

    /**
     * 获取视频总时长
     *
     * @return 视频总时长
     */
    long getDuration();

    /**
     * 设置重复模式
     */
    void setRepeatMode(@IVideoPlayer.RepeatMode int mode);

    /**
     * 设置缩放模式
     *
     * @param scaleType
     */
    void setScaleType(@IVideoPlayer.ScaleType int scaleType);

    /**
     * 是否播放中
     *
     * @return
     */
    boolean isPlaying();

    /**
     * 设置seek完成监听
     *
     * @param listener
     */
    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    /**
     * 设置视频发生解码状态变化的监听
     *
     * @param listener
     */
    void setOnPlayReadyListener(OnPlayReadyListener listener);

    /**
     * 清除当前画面
     */
    void blockingClearSurface();


    /**
     * 当视频Texture有新的帧可用时的回调函数
     */
    interface OnFrameAvailableListener{
        /**
         * Only signals that a frame is pending. The receiver still has to call updateTextImage to
         * latch it into the bound texture.
         */
        void onFrameAvailable();
    }

    /**
     * SEEK完成监听
     */
    interface OnSeekCompleteListener {
        /**
         * Passes back the player whose seek finished, so one listener can serve several players.
         */
        void onSeekComplete(IVideoPlayer player);
    }
}
