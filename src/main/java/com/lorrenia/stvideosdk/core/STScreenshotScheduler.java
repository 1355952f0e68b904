package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.common.IVideoErrorCallback;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.encoder.DefaultEncodeTimeCallback;
import com.lorrenia.stvideosdk.core.encoder.IEncodeTimeCallback;
import com.lorrenia.stvideosdk.core.encoder.VideoRecordEncoder;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.opengl.EGLCoreWrapper;
import com.lorrenia.stvideosdk.core.opengl.STIOSurfaceProxy;
import com.lorrenia.stvideosdk.core.opengl.WatermarkRender;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.io.IOException;

@SuppressWarnings("unused")
public class STScreenshotScheduler {

    private static final String TAG = STScreenshotScheduler.class.getSimpleName();

    private static final int MSG_PREPARE_ENCODER = 1;

    private static final int MSG_START_RECORDING = 2;

    private static final int MSG_STOP_RECORDING = 3;

    private static final int MSG_RELEASE_ALL = 4;

    /**
     * Carries the three encode values as one message object for MSG_PREPARE_ENCODER.
     */
    private static class EncoderConfig {

        public EncoderConfig(int width, int height, int bitRate) {
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
        }

        int width;
        int height;
        int bitRate;
    }

    private IVideoErrorCallback mEncoderErrorCallback;

    private STIOSurfaceProxy mIOSurfaceProxy;

    private VirtualDisplay mVirtualDisplay;

    private VideoRecordEncoder mVideoEncoderCore;

    private WatermarkRender mWatermarkRender;

    /**
     * Volatile because pauseRecord and resumeRecord write it on the caller's thread while the
     * render thread reads it.
     */
    private volatile boolean isEnableEncode = false;

    private volatile boolean isEncoderInitSuccess = false;

    private int mOutputTextureWidth = 0;
    private int mOutputTextureHeight = 0;
    private int mBitrate;

    private IEncodeTimeCallback mEncodeTimeCallback;

    /**
     * The recording clock used while no encode time callback is set.
     */
    private final DefaultEncodeTimeCallback mDefaultEncodeTimeCallback = new DefaultEncodeTimeCallback();

    private long mLastEncodeTimeMs = -1L;

    public STScreenshotScheduler(Context context) {
        APP.INSTANCE.setContext(context);
        this.mIOSurfaceProxy = new STIOSurfaceProxy();
        // All handle* methods run from this callback on the render thread, so encoder and EGL work
        // stay on that one thread while the public methods only post messages.
        this.mIOSurfaceProxy.setCustomIGLMsgCallback((renderThread, message) -> {
            if(message.msgWhat == MSG_PREPARE_ENCODER) {
                EncoderConfig encoderConfig = (EncoderConfig)message.msgObj;
                handleSetupRecord(encoderConfig.width, encoderConfig.height, encoderConfig.bitRate);
            } else if(message.msgWhat == MSG_START_RECORDING) {
                handleStartRecord((String) message.msgObj);
            } else if(message.msgWhat == MSG_STOP_RECORDING) {
                handleStopRecord();
            } else if(message.msgWhat == MSG_RELEASE_ALL) {
                handleRelease();
            } else if(message.msgWhat == 1003) {
                // A new input frame is available
                handleEncodeOneFrame(renderThread);
            }
        });
    }

    /****************************Interface exposed to the outside world ****************************/

    public void setEncodeTimeCallback(IEncodeTimeCallback encodeTimeCallback) {
        this.mEncodeTimeCallback = encodeTimeCallback;
    }

    public void setVideoErrorCallback(IVideoErrorCallback encoderErrorCallback) {
        this.mEncoderErrorCallback = encoderErrorCallback;
    }

    /**
     * Set projection config
     *
     * @param mediaProjection: Instance of {@link MediaProjection}
     * @param displayWidth: The width of display config, cannot be less than or equal to 0
     * @param displayHeight: The height of display config, cannot be less than or equal to 0
     * @param dpi: The dpi of display config, cannot be less than or equal to 0
     * @param inputVideoFps: Input surface video frame rate config, cannot be less than or equal to 0
     */
    public void setProjectionConfig(MediaProjection mediaProjection, int displayWidth,
            int displayHeight, int dpi, int inputVideoFps) throws STVideoException {
        Logger.e("setProjectionConfig()--->width = " + displayWidth + ", height = " + displayHeight + ", screenDpi = " + dpi + ", fps = " + inputVideoFps);
        if (displayWidth <= 0 || displayHeight <= 0 || dpi <= 0 || inputVideoFps <= 0) {
            throw new STVideoException("The config params is invalid, must be greater than 0");
        }
        // Input and output textures both take the display size; setEncodeConfig later switches the
        // output surface to the encode size when recording starts.
        this.mIOSurfaceProxy.setInputTextureSize(displayWidth, displayHeight);
        this.mIOSurfaceProxy.setOutputTextureSize(displayWidth, displayHeight);
        this.mIOSurfaceProxy.setMaxInputFPS(inputVideoFps);

        try {
            // Sizes the input surface's buffers to match the virtual display that renders into it.
            mIOSurfaceProxy.getInputSurfaceTexture().getSurfaceTexture()
                    .setDefaultBufferSize(displayWidth, displayHeight);
            this.mVirtualDisplay = mediaProjection.createVirtualDisplay(TAG, displayWidth,
                    displayHeight, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    this.mIOSurfaceProxy.getInputSurface(), null, null);
        } catch (Exception e) {
            throw new STVideoException("Create virtual display failed", e);
        }
    }

    /**
     * Set encode config
     *
     * @param encodeVideoWidth: The width of encoder config, cannot be less than or equal to 0, must be a multiple of 2
     * @param encodeVideoHeight:The height of encoder config, cannot be less than or equal to 0, must be a multiple of 2
     * @param encodeBitRate: The bit rate of encoder config, cannot be less than or equal to 0
     */
    public void setEncodeConfig(int encodeVideoWidth, int encodeVideoHeight, int encodeBitRate)
            throws STVideoException {
        Logger.e("setEncodeConfig()--->encodeWidth = " + encodeVideoWidth + ", encodeHeight = " + encodeVideoHeight + ", bitRate = " + encodeBitRate);
        if (encodeVideoWidth <= 0 || encodeVideoHeight <= 0 || encodeBitRate <= 0) {
            throw new STVideoException("The config params is invalid, must be greater than 0");
        }
        // Odd sizes are rejected here, e.g. 721x1280 throws before anything is posted.
        if (encodeVideoWidth % 2 != 0 || encodeVideoHeight % 2 != 0) {
            throw new STVideoException(
                    "The config params is invalid, width and height must be multiples of 2");
        }

        // Posted instead of set directly so the sizes are written on the render thread that reads
        // them in handleStartRecord.
        this.mIOSurfaceProxy.postGLMessage(new STMessage(MSG_PREPARE_ENCODER,
                new EncoderConfig(encodeVideoWidth, encodeVideoHeight, encodeBitRate)));
    }

    /**
     * Set watermark to video
     *
     * @param watermark: Watermark, ignored if null or recycled
     * @param position: The rect position of watermark in video, ignored if null
     */
    public void setWatermark(Bitmap watermark, Rect position) {
        if (watermark == null || watermark.isRecycled()) {
            return;
        } else if (position == null) {
            return;
        }

        // Created on first use and reused; later calls only replace the bitmap and position.
        if (this.mWatermarkRender == null) {
            this.mWatermarkRender = new WatermarkRender();
        }

        this.mWatermarkRender.setWatermark(watermark, position);
    }

    /**
     * Set scale type
     *
     * @param scaleType: Video scale type
     */
    public void setScaleType(int scaleType) {
        this.mIOSurfaceProxy.setScaleType(scaleType);
    }

    /**
     * Start to record
     *
     * @param videoOutputPath: Video out put path, cannot be null
     */
    public void startRecord(String videoOutputPath) {
        this.mIOSurfaceProxy.postGLMessage(new STMessage(MSG_START_RECORDING, videoOutputPath));
    }

    /**
     * Pause to record
     */
    public void pauseRecord() {
        this.isEnableEncode = false;
        this.mDefaultEncodeTimeCallback.pauseRecord();
    }

    /**
     * Resume to record
     */
    public void resumeRecord() {
        this.mDefaultEncodeTimeCallback.resumeRecord();
        this.isEnableEncode = true;
    }

    /**
     * Stop to record
     */
    public void stopRecord() {
        this.mIOSurfaceProxy.postGLMessage(new STMessage(MSG_STOP_RECORDING));
    }

    /**
     * Release the surface proxy and the virtual display
     */
    public void release() {
        // The release message is posted before the proxy itself is released; the watermark is
        // freed inside that message's handler.
        this.mIOSurfaceProxy.postGLMessage(new STMessage(MSG_RELEASE_ALL));
        this.mIOSurfaceProxy.release();

        if (mVirtualDisplay != null) {
            this.mVirtualDisplay.release();
        }
    }

    /****************************Interface exposed to the outside world ****************************/

    private void handleSetupRecord(int width, int height, int bitrate) {
        this.mOutputTextureWidth = width;
        this.mOutputTextureHeight = height;
        this.mBitrate = bitrate;
    }

    /**
     * Encoding turns on only if encoder setup, startRecord and the surface switch all succeed; any
     * failure reports 4098 and leaves encoding off.
     */
    private void handleStartRecord(String videoOutputPath) {
        STVideoException videoException = null;
        // Sizes stay 0 until a setEncodeConfig message is handled, so startRecord without it
        // reports 4099.
        if (mOutputTextureWidth > 0 && mOutputTextureHeight > 0) {
            if (this.mVideoEncoderCore != null) {
                handleStopRecord();
            }
            this.mVideoEncoderCore = new VideoRecordEncoder(mOutputTextureWidth, mOutputTextureHeight,
                    mBitrate);
            try {
                this.mVideoEncoderCore.setup();
                this.mVideoEncoderCore.startRecord(videoOutputPath);
            } catch (IOException e) {
                videoException = new STVideoException("Video encoder setup error because of io exception!", e);
            } catch (InterruptedException e) {
                videoException = new STVideoException("Video encoder setup error because of interrupted exception!", e);
            } catch (IllegalArgumentException e) {
                videoException = new STVideoException("Video encoder setup error because of IllegalArgumentException!", e);
            } catch (Exception e) {
                videoException = new STVideoException("Video encoder setup error because of unknown exception!", e);
            }

            if(videoException == null) {
                try{
                    this.mIOSurfaceProxy.updateSurface(this.mVideoEncoderCore.getInputSurface(),
                            mOutputTextureWidth, mOutputTextureHeight);
                }catch (Exception e) {
                    videoException = new STVideoException("Video encoder setup error when create input surface!", e);
                }
            }

            if(videoException == null) {
                // Reset so the next frame counts as the first of this recording.
                this.mLastEncodeTimeMs = -1;
                this.mDefaultEncodeTimeCallback.reset();
                this.mDefaultEncodeTimeCallback.resumeRecord();
                this.isEnableEncode = true;
                this.isEncoderInitSuccess = true;
            } else {
                try {
                    this.mVideoEncoderCore.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.mVideoEncoderCore = null;
                if (this.mEncoderErrorCallback != null) {
                    this.mEncoderErrorCallback.onVideoError(4098, videoException);
                }
            }
        } else {
            if (this.mEncoderErrorCallback != null) {
                this.mEncoderErrorCallback.onVideoError(4099, new STVideoException(
                                "The width and height of encode video is invalid."));
            }
        }
    }

    /**
     * Flags are cleared first so the frame handler stops touching the encoder before it is
     * released and nulled. If stopRecord throws, the encoder is still released and the exception is
     * printed.
     */
    private void handleStopRecord() {
        this.isEnableEncode = false;
        this.isEncoderInitSuccess = false;
        try {
            if (this.mVideoEncoderCore != null) {
                try {
                    this.mVideoEncoderCore.stopRecord();
                } finally {
                    this.mVideoEncoderCore.release();
                    this.mVideoEncoderCore = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleRelease() {
        handleStopRecord();
        if(this.mWatermarkRender != null) {
            this.mWatermarkRender.release();
        }
    }

    /**
     * Runs on the render thread for each new input frame. Encoding needs both a successful start
     * and no pause; pauseRecord and resumeRecord only toggle isEnableEncode and the default clock,
     * so resuming before a successful start still encodes nothing.
     */
    private void handleEncodeOneFrame(EGLCoreWrapper eglCore) {
        if(!this.isEncoderInitSuccess || !this.isEnableEncode) {
            return;
        }

        long nowTimeMs;
        if(this.mEncodeTimeCallback != null) {
            nowTimeMs = this.mEncodeTimeCallback.getTimestampMillis();
        } else {
            nowTimeMs = this.mDefaultEncodeTimeCallback.getTimestampMillis();
        }

        // Frames are encoded only when the callback reports a time later than the last encoded
        // one. With no callback the default clock, running since the start and stopped while
        // paused, gives the time.
        if(nowTimeMs <= mLastEncodeTimeMs) {
            return;
        }

        // EGLContext丢失时不再进行OpenGL渲染操作
        if(eglCore.isEGLContextValid()) {
            this.mIOSurfaceProxy.drawFrame();

            // Drawn after drawFrame so the watermark sits on top of the frame, at the encode size.
            if(this.mWatermarkRender != null) {
                this.mWatermarkRender.draw(this.mOutputTextureWidth, this.mOutputTextureHeight);
            }

            // The first frame of a recording gets presentation time 1 ms instead of the callback
            // time. Later frames need a callback time above 1 ms, then use that time directly.
            if(mLastEncodeTimeMs < 0) {
                mLastEncodeTimeMs = 1;
            } else {
                mLastEncodeTimeMs = nowTimeMs;
            }
            // Milliseconds to nanoseconds: 40 ms becomes 40,000,000.
            eglCore.setPresentationTime(mLastEncodeTimeMs * 1000000);
            eglCore.swapBuffers();
            // False means this is not end of stream; only output already produced is drained.
            this.mVideoEncoderCore.drainEncoder(false);
        }
    }

}
