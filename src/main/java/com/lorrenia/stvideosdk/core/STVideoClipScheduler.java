/*
 * Re-encodes a time range of a video file. Packets from an extractor feed a decoder whose frames
 * land in a preview texture, and each frame is composed on the GL scheduler with an optional image
 * layer, lyrics, fill filter and overlay, then drawn for the encoder. startProcess prepares the
 * inputs and posts the init message 1001, whose handler builds the GL objects, decoder and
 * encoder; onSurfaceUpdate then starts recording and extraction. Decoded timestamps pass through a
 * bounded queue to the frame-available listener, which posts a render message 1005; after each
 * render the encoder is drained and a semaphore permit released, which the decoder callback waits
 * on. Success, cancel and errors are all posted as message 1004, which releases resources and then
 * reports to the listener set by setProcessListener.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;

import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.common.STVideoSavingInfo;
import com.lorrenia.stvideosdk.core.encoder.VideoRecordEncoder;
import com.lorrenia.stvideosdk.core.engine.IGLSchedulerCallback;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.jni.STTextureCallback;
import com.lorrenia.stvideosdk.core.media.IMediaDataListener;
import com.lorrenia.stvideosdk.core.media.IMediaProcessListener;
import com.lorrenia.stvideosdk.core.media.STVideoDecoder;
import com.lorrenia.stvideosdk.core.media.STVideoExtractor;
import com.lorrenia.stvideosdk.core.opengl.ClzPreviewTexture;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.opengl.STFrameBuffer;
import com.lorrenia.stvideosdk.core.opengl.STVideoLyricTextRender;
import com.lorrenia.stvideosdk.core.opengl.SurfaceRender;
import com.lorrenia.stvideosdk.core.opengl.TextureDrawer;
import com.lorrenia.stvideosdk.core.opengl.TextureLayerXDrawer;
import com.lorrenia.stvideosdk.core.processor.VideoEditFilterProcessor;
import com.lorrenia.stvideosdk.core.utils.Logger;
import com.lorrenia.stvideosdk.core.view.text.STVideoLyricInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

public class STVideoClipScheduler {
    //完成与取消对应的arg消息代号
    private final static int MSG_ARG_FINISH_BECAUSE_OF_CANCEL = 1;
    private final static int MSG_ARG_FINISH_SUCCESS = 0;
    private final static int MSG_ARG_FINISH_BECAUSE_OF_ERROR = 2;
    /**
     * Cleared after the first decoded frame, which alone skips the semaphore wait in
     * onFrameDecode.
     */
    private boolean isFirstFrame = true;
    /**
     * Fallback timestamp used by the frame listener when taking from the queue is interrupted.
     */
    private long mLastDecodedFramePresentationTimeUs = 0;
    /**
     * Set from the decoder callback's end-of-stream flag and polled by the drain loop in onFinish.
     */
    private volatile boolean mIsDecodeFinish = false;
    /**
     * Set by onSurfaceUpdate and cleared by onSurfaceDestroyed; frames that arrive while it is
     * false are consumed without rendering.
     */
    private volatile boolean mIsSurfaceReady = false;
    //输出SurfaceTexture
    private ClzPreviewTexture mPreviewTexture;
    //视频的输入输出信息
    private STVideoSavingInfo mVideoSavingInfo;
    //保存视频的宽高
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Clip range passed to the extractor; mStartTime also shifts frame timestamps so the output
     * begins at zero.
     */
    private long mStartTime = 0;
    private long mEndTime = 0;
    /**
     * Source frame size read from the decoder's media format in handleInit; the layer, lyric and
     * filter passes draw at this size.
     */
    private int mSrcVideoWidth = 0;
    private int mSrcVideoHeight = 0;
    //视频填充背景的方式
    private int mFillBgRenderType = -1;
    private SurfaceRender mSurfaceRender;
    // XY平面绘制渲染层
    private TextureLayerXDrawer mVideoLayerTextureDrawer;
    //水印与视频层的纹理ID
    private int mOverLayerTextureId = -1;
    private int mVideoLayerTextureId = -1;
    /**
     * Holds the layer bitmap and position given to startProcess, for texture loading in
     * handleInit.
     */
    private VideoLayerConfigInfo mVideoLayerConfigInfo;
    private STTextureCallback mSTTextureCallback;
    //OpenGL帧缓存
    private STFrameBuffer mFrameBuffer;
    //视频的解码器
    private STVideoDecoder mVideoDecoder;
    //视频的编码器
    private VideoRecordEncoder mVideoEncoder;
    private IMediaProcessListener mOutProcessListener;
    //时间戳
    private long mCurTimestamp = 0;
    //已解码帧的时间戳队列
    private LinkedBlockingQueue<Long> mDecodedFrameTimeUsQueue = new LinkedBlockingQueue<Long>(5);
    /**
     * Time of the last packet queued to the decoder; it stamps the empty end-of-stream buffer in
     * onFinish.
     */
    private long mLastPresentationTimeUs;
    /**
     * Starts with no permits; one is released per rendered frame and one is acquired by the
     * decoder callback for every frame after the first, which paces decoding to rendering.
     */
    private Semaphore mSemaphore;
    private STGLScheduler mGLScheduler;
    /**
     * Receives surface and render-message events from the GL scheduler; its handler dispatches on
     * msgWhat 1001 (init), 1005 (render a frame) and 1004 (release and report).
     */
    private IGLSchedulerCallback schedulerCallback = new IGLSchedulerCallback() {
        @Override
        public void onSurfaceUpdate(Object surface, int viewWidth, int viewHeight) {
            Logger.e("onSurfaceUpdate()--->w = " + viewWidth + ", h = " + viewHeight);
            //配置视频显示视图的尺寸
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            GlUtil.clearColor();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            mSurfaceRender.updateViewSize(viewWidth, viewHeight);
            // Opens the gate in the frame-available listener.
            mIsSurfaceReady = true;
            // Recording and extraction start only after the output surface exists, so no frame
            // arrives before there is a target. A failed startRecord ends the job with an error,
            // and extraction does not start.
            try {
                mVideoEncoder.startRecord(mVideoSavingInfo.getOutputVideoPath());
            } catch (IOException e) {
                e.printStackTrace();
                mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_BECAUSE_OF_ERROR,
                        new STVideoException("Video encoder start record error!", e)));
                return;
            }
            mVideoExtractor.start();
        }

        @Override
        public void onSurfaceDestroyed() {
            Logger.e("onSurfaceDestroyed()---->>>>");
            mIsSurfaceReady = false;
        }

        @Override
        public boolean handleRenderMsg(STMessage message) {
            //处理渲染初始化
            if (message.msgWhat == 1001) {
                Logger.e("handleRenderMsg()--->MSG_RENDER_INIT");
                try {
                    // A setup failure becomes an error finish message rather than escaping the
                    // handler.
                    handleInit();
                } catch (STVideoException e) {
                    mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_BECAUSE_OF_ERROR, e));
                }
            }
            //处理渲染帧的逻辑
            else if (message.msgWhat == 1005) {
                // The 64-bit time arrives split into high and low int halves; masking the low half
                // stops sign extension. For 3,000,000,000 the halves are 0 and -1294967296, and
                // the mask restores 3,000,000,000.
                mCurTimestamp = (long) message.msgArg1 << 32 | (long) message.msgArg2 & 0xFFFFFFFFL;
                // The frame buffer is bound only when something is drawn over the video; otherwise
                // its output texture already holds the frame drawn by the frame-available
                // listener.
                boolean isBindFbo = mVideoLayerTextureDrawer != null || mLyricRender != null;
                if (isBindFbo) {
                    mFrameBuffer.bindFrameBuffer();
                }
                //先绘制视频底层
                if (mVideoLayerTextureDrawer != null) {
                    mVideoLayerTextureDrawer.drawFrame(mVideoLayerTextureId, mSrcVideoWidth, mSrcVideoHeight);
                }
                //再绘制歌词
                if (mLyricRender != null) {
                    // The timestamp is divided by 1,000,000 before the lyric renderer sees it;
                    // 2,500,000,000 gives 2500.
                    mLyricRender.updateTextTime(mCurTimestamp / 1000000L);
                    mLyricRender.draw(mSrcVideoWidth, mSrcVideoHeight);
                }
                if (isBindFbo) {
                    mFrameBuffer.unbindFrameBuffer();
                }
                //再绘制帧缓存
                int textureId = mFrameBuffer.mOutputTextureId;
                //执行播放滤镜，这里会将原始视频的textureId进行滤镜处理，获得新的输出纹理
                if (mFilterProcessor != null) {
                    textureId = mFilterProcessor.passFilterChain(0, textureId, mSrcVideoWidth, mSrcVideoHeight);
                }
                // Draws the composed or filtered texture at the view size set by onSurfaceUpdate.
                mSurfaceRender.drawFrame(textureId);
                if (overlayTextureDrawer != null) {
                    // GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the premultiplied-alpha blend;
                    // blending is switched off again after the overlay so the next frame's passes
                    // draw without it.
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    // The overlay uses the output size, while the layer and lyric passes use the
                    // source size.
                    overlayTextureDrawer.drawFrame(mOverLayerTextureId, mVideoWidth, mVideoHeight);
                    GLES20.glDisable(GLES20.GL_BLEND);
                }
            }
            //处理视频处理完成的逻辑
            else if (message.msgWhat == 1004) {
                // Resources are released before the caller is told, so a listener reacting to
                // finish or error finds the job already torn down.
                handleRelease();
                handleFinishCallback(message);
            }
            return false;
        }
    };
    /**
     * Runs after a render message is handled; for 1005 it pulls encoded output without ending the
     * stream and frees one permit for the decoder callback.
     */
    private STGLScheduler.IPostRenderListener postRenderListener = new STGLScheduler.IPostRenderListener() {
        @Override
        public void onHandlePostRenderMsg(STMessage message) {
            if (message.msgWhat == 1005) {
                mVideoEncoder.drainEncoder(false);
                mSemaphore.release();
            }
        }
    };
    /**
     * Called for each decoded output frame: records its time for the frame listener, records end
     * of stream, and then waits for a rendered frame to release a permit.
     */
    private STVideoDecoder.OnFrameDecodeListener onFrameDecodeListener = new STVideoDecoder.OnFrameDecodeListener() {
        @Override
        public void onFrameDecode(long presentationTimeUs, boolean isEndOfStream) {
            mLastDecodedFramePresentationTimeUs = presentationTimeUs;
            try {
                // Blocks when five timestamps are already queued, which also holds back decoding.
                mDecodedFrameTimeUsQueue.put(presentationTimeUs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mIsDecodeFinish = isEndOfStream;
            // The first frame has no earlier render to wait for, so it goes on without a permit;
            // each later frame waits for one render.
            if (!isFirstFrame) {
                try {
                    mSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            isFirstFrame = false;
        }
    };
    //视频帧回调
    private ClzPreviewTexture.WhenFrameAvailableListener mFrameAvailableListener = new ClzPreviewTexture.WhenFrameAvailableListener() {
        @Override
        public void whenFrameAvailable(ClzPreviewTexture surfaceTexture) {
            // Rendering needs a ready surface, the frame buffer from handleInit and a nonzero
            // output size; otherwise the frame is consumed with updateTexImage and not rendered.
            if (mIsSurfaceReady && mFrameBuffer != null && mVideoWidth != 0 && mVideoHeight != 0) {
                long presentationTimeUs ;
                try {
                    // Pairs this frame with the oldest queued decode timestamp, waiting if none is
                    // queued yet.
                    presentationTimeUs = mDecodedFrameTimeUsQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    presentationTimeUs = mLastDecodedFramePresentationTimeUs;
                }
                // The time is scaled by 1000, and then the start time times 1,000,000 is
                // subtracted, clamped at zero. For a frame at 2,500,000 and a start time of 2:
                // 2,500,000,000 - 2,000,000,000 = 500,000,000; frames before the start give 0.
                presentationTimeUs = presentationTimeUs * 1000L;
                // Copies the decoded frame into the frame buffer at output size before the render
                // message is posted.
                surfaceTexture.drawFrame(mFrameBuffer, mVideoWidth, mVideoHeight, false, false);
                presentationTimeUs = presentationTimeUs - mStartTime * 1000000L;
                if (presentationTimeUs <= 0) {
                    presentationTimeUs = 0;
                }
                // A long does not fit in one int argument, so its high and low 32 bits travel in
                // msgArg1 and msgArg2.
                mGLScheduler.postRenderMsg(new STMessage(1005, (int) (presentationTimeUs >> 32), (int) presentationTimeUs, null));
            } else {
                Logger.e("whenFrameAvailable()--->Illegal Arguments : w = " + mVideoWidth + ", h = " + mVideoHeight);
                surfaceTexture.updateTexImage();
            }
        }
    };
    private STVideoExtractor mVideoExtractor;
    private IMediaDataListener mMediaDataListener = new IMediaDataListener() {
        @Override
        public void onDataAvailable(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            // If no input buffer is free, one decode step drains output. The same packet is then
            // retried, recursing until a buffer frees up. A decode error ends the job with an
            // error and stops extraction.
            int index = mVideoDecoder.dequeueInputBuffer();
            if (index >= 0) {
                ByteBuffer inputBuffer = mVideoDecoder.getInputBuffer(index);
                inputBuffer.put(buffer);
                mLastPresentationTimeUs = bufferInfo.presentationTimeUs;
                // A presentation time of -1 marks the packet as end of stream.
                mVideoDecoder.queueInputBuffer(index, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.presentationTimeUs == -1);
            } else {
                try {
                    mVideoDecoder.decodeVideo();
                } catch (Exception e) {
                    mMediaProcessListener.onError(new STVideoException("Video decoder decode error!", e));
                    mVideoExtractor.cancel();
                    return;
                }
                onDataAvailable(buffer, bufferInfo);
            }
        }
    };
    /**
     * Gets progress, finish and error events from the extractor; progress goes straight to the
     * outside listener, while finish and error become message 1004 on the GL scheduler.
     */
    private IMediaProcessListener mMediaProcessListener = new IMediaProcessListener() {
        @Override
        public void onProgress(int percent) {
            Logger.d("onProgress()--->percent = " + percent);
            if (mOutProcessListener != null) {
                mOutProcessListener.onProgress(percent);
            }
        }

        @Override
        public void onFinish(boolean isCancel) {
            Logger.e("onFinish()--->" + isCancel);
            if (!isCancel) {
                try {
                    // This drains decoder output until an input buffer is free, then queues an empty
                    // end-of-stream buffer stamped with the last packet's time.
                    while (true) {
                        // 发送解码数据到解码器
                        int index = mVideoDecoder.dequeueInputBuffer();
                        if (index >= 0) {
                            mVideoDecoder.queueInputBuffer(index, 0, mLastPresentationTimeUs, true);
                            break;
                        } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            mVideoDecoder.decodeVideo();
                        }
                    }
                    // Decoding continues until the end-of-stream frame comes out, so all frames
                    // are rendered before the finish message. Errors end the job with an error.
                    while (!mIsDecodeFinish) {
                        mVideoDecoder.decodeVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(new STVideoException("Video decoder decode error!", e));
                    return;
                }
                mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_SUCCESS));
            } else {
                // A cancelled extraction skips draining and ends at once with the cancel code.
                mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_BECAUSE_OF_CANCEL));
            }
        }

        @Override
        public void onError(STVideoException exception) {
            Logger.e("onError()--->" + exception);
            mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_BECAUSE_OF_ERROR, exception));
        }
    };
    private STVideoLyricTextRender mLyricRender;
    private VideoEditFilterProcessor mFilterProcessor;
    private Bitmap mOverlayBitmap;
    //水印纹理绘制器
    private TextureDrawer overlayTextureDrawer;

    /**
     * Wires the GL scheduler, extractor and decoder listeners; the semaphore starts with zero
     * permits so decoding waits for rendering.
     */
    public STVideoClipScheduler(Context context) {
        mSTTextureCallback = new STTextureCallback();
        mGLScheduler = new STGLScheduler(context);
        mGLScheduler.setSchedulerCallback(schedulerCallback);
        mGLScheduler.setPostRenderListener(postRenderListener);
        mVideoExtractor = new STVideoExtractor();
        mVideoDecoder = new STVideoDecoder();
        mVideoDecoder.setOnFrameDecodeListener(onFrameDecodeListener);
        mSemaphore = new Semaphore(0);
    }

    /**
     * Only this listener hears progress, finish and errors; when it is null, results are dropped
     * after release.
     */
    public void setProcessListener(IMediaProcessListener mediaProcessListener) {
        mOutProcessListener = mediaProcessListener;
    }

    /**
     * Runs the clip with no layer, lyrics or overlay, and fill type -1 so no fill filter.
     */
    public void startProcess(STVideoSavingInfo videoSavingInfo,
                             long startTime, long endTime) {
        startProcess(videoSavingInfo, startTime, endTime, null, null, null, -1);
    }

    /**
     * Prepares inputs on the calling thread and posts the init message; each failure posts an
     * error finish message and returns, so no later step runs.
     */
    public void startProcess(STVideoSavingInfo videoSavingInfo, long startTime, long endTime,
                             VideoLayerConfigInfo videoLayerInfo, STVideoLyricInfo lyricInfo, Bitmap overlayBitmap,
                             int fillBgRenderType) {
        mVideoSavingInfo = videoSavingInfo;
        mStartTime = startTime;
        mEndTime = endTime;
        mFillBgRenderType = fillBgRenderType;
        //拷贝视频层的bitmap
        if (videoLayerInfo != null && videoLayerInfo.videoLayerBitmap != null
                && !videoLayerInfo.videoLayerBitmap.isRecycled()) {
            mVideoLayerConfigInfo = new VideoLayerConfigInfo();
            try {
                mVideoLayerConfigInfo.videoLayerBitmap = Bitmap.createBitmap(videoLayerInfo.videoLayerBitmap);
                mVideoLayerConfigInfo.renderPosition = videoLayerInfo.renderPosition;
            } catch (Exception e) {
                e.printStackTrace();
                STVideoException exception = new STVideoException("videoLayerBitmap create error!", e);
                mGLScheduler.postRenderMsg(new STMessage(1004,
                        MSG_ARG_FINISH_BECAUSE_OF_ERROR, exception));
                return;
            }
        }
        //区间参数合法性校验
        if (startTime < 0 || startTime > endTime) {
            STVideoException exception = new STVideoException(String.format("Video extractor set time(%d, %d) error!", startTime, endTime));
            mGLScheduler.postRenderMsg(new STMessage(1004,
                    MSG_ARG_FINISH_BECAUSE_OF_ERROR, exception));
            return;
        }
        //拷贝水印
        if (overlayBitmap != null && !overlayBitmap.isRecycled()) {
            try {
                mOverlayBitmap = Bitmap.createBitmap(overlayBitmap);
            } catch (Exception e) {
                e.printStackTrace();
                STVideoException exception = new STVideoException("overlayBitmap create error!", e);
                mGLScheduler.postRenderMsg(new STMessage(1004,
                        MSG_ARG_FINISH_BECAUSE_OF_ERROR, exception));
                return;
            }
        }
        //创建歌词渲染器
        if (lyricInfo != null && lyricInfo.lyricTextConfig != null) {
            mLyricRender = new STVideoLyricTextRender(lyricInfo);
        }
        mVideoExtractor.setExtractorListener(mMediaDataListener);
        mVideoExtractor.setProcessListener(mMediaProcessListener);
        //初始化提取器
        try {
            mVideoExtractor.setDataSource(mVideoSavingInfo.getInputVideoPath());
            mVideoExtractor.setExtractTime(startTime, endTime);
        } catch (Exception e) {
            e.printStackTrace();
            STVideoException exception = new STVideoException("Video extractor set data source error!", e);
            mGLScheduler.postRenderMsg(new STMessage(1004,
                    MSG_ARG_FINISH_BECAUSE_OF_ERROR, exception));
            return;
        }
        // Init is handled on the GL scheduler, where handleInit builds the GL objects and the
        // codecs.
        mGLScheduler.postRenderMsg(new STMessage(1001));
    }

    /**
     * Only stops the extractor; resources are released when a finish message 1004 arrives.
     */
    public void cancelProcess() {
        mVideoExtractor.cancel();
    }

    /**
     * Needs the data source set by startProcess. Builds the decode target, picks the output size
     * and bitrate, sets up the optional passes and the encoder, and ends by handing the encoder's
     * input surface to the scheduler; any failure is thrown as STVideoException.
     */
    private void handleInit() throws STVideoException {
        //OpenGL初始化与配置
        mFrameBuffer = new STFrameBuffer();
        mPreviewTexture = new ClzPreviewTexture(mFrameAvailableListener);
        mSurfaceRender = new SurfaceRender();
        mSurfaceRender.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);
        MediaFormat mediaFormat = mVideoExtractor.getMediaFormat();
        Logger.e("handleRenderMsg()--->MSG_RENDER_INIT-->>" + mediaFormat.toString());
        //初始化解码器
        try {
            // The decoder outputs to the preview texture's surface, whose frames reach
            // mFrameAvailableListener.
            mVideoDecoder.initDecoder(mediaFormat, mPreviewTexture.getSurface());
        } catch (IOException e) {
            e.printStackTrace();
            throw new STVideoException("Video decoder init error!", e);
        }
        //动态生成分辨率、码率
        mVideoWidth = mVideoSavingInfo.getVideoWidth();
        mVideoHeight = mVideoSavingInfo.getVideoHeight();
        int bitrate = mVideoSavingInfo.getBitrate();
        mSrcVideoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        mSrcVideoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // If either saved dimension is unset, both come from the source, keeping its shape.
        if (mVideoWidth <= 0 || mVideoHeight <= 0) {
            mVideoWidth = mSrcVideoWidth;
            mVideoHeight = mSrcVideoHeight;
        }
        // A missing bitrate is taken from the source format; if the format has none, the check
        // below rejects it.
        if (bitrate <= 0 && mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
            bitrate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);
        }
        Logger.e("handleRenderMsg()--->MSG_RENDER_INIT--->>>w = " + mVideoWidth +
                ", h = " + mVideoHeight + ", bitrate = " + bitrate);
        //参数合法性判断
        if (mVideoWidth <= 0 || mVideoHeight <= 0 || mVideoWidth > 4096 || mVideoHeight > 4096 || bitrate <= 0) {
            throw new STVideoException("The arguments are invalid! width:" + mVideoWidth + ", Height:" + mVideoHeight + ", bitrate" + bitrate);
        }
        //创建Filter，Filter的参数是源视频的宽高、后期保存视频的宽高和填充背景的方式
        if ((mFillBgRenderType == 0 || mFillBgRenderType == 1) &&
                Math.abs((1.0f * mSrcVideoWidth / mSrcVideoHeight) - (1.0f * mVideoWidth / mVideoHeight)) > 0.001) {
            mFilterProcessor = new VideoEditFilterProcessor();
            // Locale.US keeps the digits plain whatever the device locale is.
            String vSize = String.format(Locale.US, "%d,%d,%d,%d,%d", mSrcVideoWidth, mSrcVideoHeight, mVideoWidth,
                    mVideoHeight, mFillBgRenderType);
            mFilterProcessor.setFilterArgs(3001, 101, vSize);
            mFilterProcessor.setFilterEnable(3001, true);
        }
        //加载视频层纹理
        if (mVideoLayerConfigInfo != null && mVideoLayerConfigInfo.videoLayerBitmap != null && mVideoLayerConfigInfo.renderPosition != null) {
            mVideoLayerTextureId = GlUtil.loadImageTexture(mVideoLayerConfigInfo.videoLayerBitmap);
            // A texture id of 0 or less means loading failed, so no drawer is made and the layer
            // is skipped; the overlay below follows the same rule.
            if (mVideoLayerTextureId > 0) {
                //绘制视频层
                mVideoLayerTextureDrawer = new TextureLayerXDrawer();
                mVideoLayerTextureDrawer.setTextureLayer(GLES20.GL_TEXTURE1, mVideoLayerConfigInfo.renderPosition);
            }
        }
        //加载水印纹理
        if (mOverlayBitmap != null) {
            mOverLayerTextureId = GlUtil.loadImageTexture(mOverlayBitmap);
            if (mOverLayerTextureId > 0) {
                //绘制水印
                overlayTextureDrawer = new TextureDrawer();
            }
        }
        //初始化视频编码器
        mVideoEncoder = new VideoRecordEncoder(mVideoWidth, mVideoHeight, bitrate);
        try {
            mVideoEncoder.setup();
            mGLScheduler.updateSurface(mVideoEncoder.getInputSurface(), mVideoWidth, mVideoHeight);
        } catch (IOException e) {
            e.printStackTrace();
            throw new STVideoException("Video encoder setup error!", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STVideoException("Video encoder setup error!", e);
        }
    }

    /**
     * Without an outside listener the result is dropped; an unknown msgArg1 reports nothing.
     */
    private void handleFinishCallback(STMessage message) {
        if (mOutProcessListener == null) {
            return;
        }
        int resultValue = message.msgArg1;
        if (resultValue == MSG_ARG_FINISH_SUCCESS) {
            mOutProcessListener.onFinish(false);
        } else if (resultValue == MSG_ARG_FINISH_BECAUSE_OF_CANCEL) {
            mOutProcessListener.onFinish(true);
        } else if (resultValue == MSG_ARG_FINISH_BECAUSE_OF_ERROR) {
            // Every error post in this class supplies an STVideoException in msgObj, so the cast
            // matches.
            STVideoException exception = (STVideoException) message.msgObj;
            mOutProcessListener.onError(exception);
        }
    }

    /**
     * Releases the preview texture first, then the frame buffer, renderer and scheduler surface,
     * then decoder, encoder (stopping the recording first), filter, lyrics, textures and drawers.
     * Each part is null- or id-checked because a failure can end the job before handleInit created
     * it.
     */
    private void handleRelease() {
        //先释放输出纹理
        if (mPreviewTexture != null) {
            mPreviewTexture.release();
            mPreviewTexture = null;
        }
        mSTTextureCallback.releaseAll();
        if (mFrameBuffer != null) {
            mFrameBuffer.releaseFrameBuffer(true);
            mFrameBuffer = null;
        }
        //释放渲染器
        if (mSurfaceRender != null) {
            mSurfaceRender.release();
        }
        //释放Surface资源
        mGLScheduler.destroySurface();
        mGLScheduler.release();
        mGLScheduler.setSchedulerCallback(null);
        //释放解码器
        if (mVideoDecoder != null) {
            mVideoDecoder.release();
        }
        //释放编码器
        if (mVideoEncoder != null) {
            mVideoEncoder.stopRecord();
            mVideoEncoder.release();
        }
        //释放滤镜
        if (mFilterProcessor != null) {
            mFilterProcessor.release();
        }
        //释放歌词
        if (mLyricRender != null) {
            mLyricRender.release();
        }
        //删除视频层纹理
        if (mVideoLayerTextureId > 0) {
            // Ids reset to -1 so a second release does not delete the textures again.
            GLES20.glDeleteTextures(1, new int[]{mVideoLayerTextureId}, 0);
            mVideoLayerTextureId = -1;
        }
        //删除水印纹理
        if (mOverLayerTextureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{mOverLayerTextureId}, 0);
            mOverLayerTextureId = -1;
        }
        //释放视频层渲染器
        if (mVideoLayerTextureDrawer != null) {
            mVideoLayerTextureDrawer.release();
        }
        //释放水印渲染器
        if (overlayTextureDrawer != null) {
            overlayTextureDrawer.release();
        }
    }

    /**
     * Bitmap drawn into the frame buffer before the lyrics, placed at renderPosition; startProcess
     * needs a non-recycled bitmap, and handleInit also needs a position.
     */
    public static class VideoLayerConfigInfo {
        public Bitmap videoLayerBitmap;
        public Rect renderPosition;
    }
}
