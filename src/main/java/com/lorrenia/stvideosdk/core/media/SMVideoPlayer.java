/*
 * Plays a video file through Android MediaPlayer and sends frames either to a caller's Surface or
 * SurfaceHolder, or to an internal SurfaceTexture bound to a GL texture id. preparePlayer resets
 * the player, clears the readiness flags and starts asynchronous preparation. The onPrepared and
 * onVideoSizeChanged callbacks then meet through shared flags, so OnPlayReadyListener hears once,
 * with the video size, after both have arrived in either order. Playback controls forward to
 * MediaPlayer and do nothing once releasePlayer has nulled it, so an instance cannot be prepared
 * again after release. Repeat mode, scale type, SurfaceView and TextureView throw
 * UnsupportedOperationException.
 */
package com.lorrenia.stvideosdk.core.media;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.lorrenia.stvideosdk.core.common.OnPlayReadyListener;

public class SMVideoPlayer implements IVideoPlayer, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = "SMVideoPlayer";
    private static final boolean DEG = false;

    /**
     * Created in the constructor and nulled by releasePlayer; every method checks it, so calls
     * after release do nothing.
     */
    private MediaPlayer mediaPlayer;
    //seek完成监听
    private IVideoPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    //标记是否播放到了文件末尾
    private boolean isFinish;

    private OnPlayReadyListener mPlayReadyListener;
    /**
     * Set by onPrepared; together with mIsVideoSizeKnown it gates the one-time ready callback.
     */
    private boolean mIsVideoReadyToBePlayed = false;   //视频是否已准备好可以被播放
    private boolean mIsVideoSizeKnown = false;         //视频的尺寸是否已知
    /**
     * Becomes true only once onPlayReady has been delivered, so if no listener is set when both
     * conditions hold, a later nonzero size callback can still deliver it.
     */
    private boolean mHasReady = false;                 //视频解码状态是否准备就绪
    /**
     * Owned by this class together with mSurface: created in setSurfaceTextureId and released on
     * replacement or in releasePlayer.
     */
    private SurfaceTexture mSurfaceTexture;        //For OES texture
    private Surface mSurface;

    public SMVideoPlayer() {
        mediaPlayer = new MediaPlayer();
    }

    @Override
    public void preparePlayer(String path) {
        Log.e(TAG, "preparePlayer()--->>>videoPath = " + path);
        if (mediaPlayer == null) {
            return;
        }
        // reset returns the player to the idle state so a new data source can be set even after a
        // previous file was loaded; the flags below are cleared so the ready callback fires again
        // for the new file.
        mediaPlayer.reset();
        mediaPlayer.setScreenOnWhilePlaying(true);
        isFinish = false;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
        mHasReady = false;
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // prepareAsync returns at once and preparation finishes later in onPrepared; startPlay
            // is valid only after that point.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startPlay() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void seekTo(long position) {
        if (mediaPlayer != null) {
            // MediaPlayer.seekTo takes milliseconds as an int, and completion is reported later
            // through onSeekComplete.
            mediaPlayer.seekTo((int) position);
            isFinish = false;
        }
    }

    @Override
    public void pausePlay() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void resumePlay() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    @Override
    public void stopPlay() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    public void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                // stop throws IllegalStateException in states such as idle, for example when the
                // player was never prepared; it is caught so release still runs.
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // The player is released before its output Surface and SurfaceTexture, so it no longer
            // renders into them when they are freed.
            mediaPlayer.release();
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }
            if (mSurfaceTexture != null) {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnVideoSizeChangedListener(null);
            mediaPlayer.setOnPreparedListener(null);
            // From here on every method does nothing, getCurrentPosition returns 0 and getDuration
            // returns Integer.MAX_VALUE.
            mediaPlayer = null;
        }
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public long getDuration() {
        // Otherwise this is MediaPlayer's duration in milliseconds, which is -1 when no duration
        // is available.
        return mediaPlayer != null ? mediaPlayer.getDuration() : Integer.MAX_VALUE;
    }

    @Override
    public void setRepeatMode(@RepeatMode int repeatMode) {
        throw new UnsupportedOperationException("setRepeatMode not impl in this class");
    }

    @Override
    public void setScaleType(@ScaleType int scaleType) {
        throw new UnsupportedOperationException("setScaleType not impl in this class");
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        throw new UnsupportedOperationException("Not Support");
    }

    @Override
    public void setTextureView(TextureView textureView) {
        throw new UnsupportedOperationException("setTextureView not impl in this class");
    }

    @Override
    public void setSurfaceTextureId(int textureId, OnFrameAvailableListener listener) {
        if (mediaPlayer != null) {
            final SurfaceTexture oldTexture = mSurfaceTexture;
            final Surface oldSurface = mSurface;
            // The new SurfaceTexture streams decoded frames into the given GL texture id (an OES
            // texture, per the field comment). The player is switched to the new Surface before
            // the old pair is released, so it never targets a freed surface.
            mSurfaceTexture = new SurfaceTexture(textureId);
            final Surface surface = new Surface(mSurfaceTexture);
            mediaPlayer.setSurface(surface);
            mSurface = surface;
            if (oldSurface != null) {
                oldSurface.release();
            }
            if (oldTexture != null) {
                oldTexture.release();
            }
            // The listener only learns that a frame is pending; the texture content changes only
            // when updateTextImage is called.
            mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    if (listener != null) {
                        listener.onFrameAvailable();
                    }
                }
            });
        }
    }

    @Override
    public void updateTextImage() {
        if (mSurfaceTexture != null) {
            // updateTexImage latches the newest frame into the bound texture and must run on the
            // thread whose GL context owns that texture.
            mSurfaceTexture.updateTexImage();
        }
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public boolean isPlaying() {
        try {
            // MediaPlayer.isPlaying can throw IllegalStateException in some states; any exception
            // is reported as not playing.
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        this.mOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnPlayReadyListener(OnPlayReadyListener listener) {
        this.mPlayReadyListener = listener;
    }

    @Override
    public void blockingClearSurface() {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mOnSeekCompleteListener != null) {
            mOnSeekCompleteListener.onSeekComplete(this);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Marks the end of the file; seekTo and preparePlayer clear it again.
        isFinish = true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Size callbacks with a zero dimension, which MediaPlayer sends when the size is unknown,
        // are logged and skipped. Example: onPrepared arrives first and sets the ready flag. A
        // later call with 1280x720 finds the player ready and mHasReady false, so
        // onPlayReady(1280, 720) fires once, and later size changes do not fire it again.
        if (width != 0 && height != 0) {
            mIsVideoSizeKnown = true;
            if (!mHasReady && mIsVideoReadyToBePlayed) {//播放器第一次准备好的时候:尺寸和准备这两个状态
                //只设置一次ready
                if (mPlayReadyListener != null) {
                    mPlayReadyListener.onPlayReady(width, height);
                    mHasReady = true;
                }
            }
        } else {
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsVideoReadyToBePlayed = true;
        // Covers the opposite order: when the size arrived first, preparation is the second event,
        // so the width and height are read back from the player.
        if (!mHasReady && mIsVideoSizeKnown) {//播放器第一次准备好的时候:尺寸和准备这两个状态
            //只设置一次ready
            if (mPlayReadyListener != null) {
                mPlayReadyListener.onPlayReady(mp.getVideoWidth(), mp.getVideoHeight());
                mHasReady = true;
            }
        }
    }
}
