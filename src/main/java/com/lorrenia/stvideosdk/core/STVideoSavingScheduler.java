/*
 * Re-encodes an input video into an output file through the GL filter chain. The extractor feeds
 * compressed samples to the decoder, and the decoder renders into a preview texture. Each frame is
 * drawn into a frame buffer, passed through the filters (with an optional lyric overlay) and drawn
 * onto the encoder's input surface. startProcess posts an init message that builds the renderers,
 * decoder and encoder on the GL scheduler; once the encoder surface is bound, recording and
 * extraction start. A bounded queue hands decoded timestamps to the frame-available callback, and
 * a semaphore keeps decoding paced with rendering. Success, cancel and error all end in a finish
 * message that releases everything and reports to the outside listener.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;

import com.lorrenia.stvideosdk.core.common.IGetLyricInfoCallback;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.common.STVideoSavingInfo;
import com.lorrenia.stvideosdk.core.encoder.VideoRecordEncoder;
import com.lorrenia.stvideosdk.core.engine.IGLSchedulerCallback;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.filter.FilterController;
import com.lorrenia.stvideosdk.core.filter.IFilterArgChangeListener;
import com.lorrenia.stvideosdk.core.jni.STTextureCallback;
import com.lorrenia.stvideosdk.core.media.IMediaDataListener;
import com.lorrenia.stvideosdk.core.media.IMediaProcessListener;
import com.lorrenia.stvideosdk.core.media.STVideoDecoder;
import com.lorrenia.stvideosdk.core.media.STVideoExtractor;
import com.lorrenia.stvideosdk.core.opengl.ClzPreviewTexture;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.opengl.STFrameBuffer;
import com.lorrenia.stvideosdk.core.opengl.SurfaceRender;
import com.lorrenia.stvideosdk.core.processor.IFilterProcessor;
import com.lorrenia.stvideosdk.core.processor.VideoEditFilterProcessor;
import com.lorrenia.stvideosdk.core.utils.Logger;
import com.lorrenia.stvideosdk.core.utils.LyricPictureHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * Per-run flags, the queue and the semaphore are never reset anywhere in this class, and
 * handleRelease releases the GL scheduler, so each instance drives a single saving run.
 */
public class STVideoSavingScheduler {

    /**
     * Set by startProcess; read during init and again when the encoder surface becomes ready, for
     * the output path, size, bitrate, filter and lyric settings.
     */
    private STVideoSavingInfo mVideoSavingInfo;

    /**
     * Receives forwarded progress and the single final onFinish or onError from
     * handleFinishCallback.
     */
    private IMediaProcessListener mOutProcessListener;

    private IGetLyricInfoCallback mGetLyricInfoCallback;

    //渲染相关
    private ClzPreviewTexture mPreviewTexture;
    private FilterController mFilterController;
    private IFilterProcessor mFilterProcessor;
    private STGLScheduler mGLScheduler;
    private SurfaceRender mSurfaceRender;
    private STFrameBuffer mFrameBuffer;
    private VideoRecordEncoder mVideoEncoder;

    /**
     * The first decoded frame skips the semaphore acquire, because no render has released a permit
     * yet; every later frame waits for one.
     */
    private boolean isFirstFrame = true;
    /**
     * Fallback frame time used when taking from the timestamp queue is interrupted.
     */
    private long mLastDecodedFramePresentationTimeUs = 0;

    /**
     * Written from the decode callback and polled in onFinish, which keeps calling decodeVideo
     * until it turns true; volatile so the write is seen across threads.
     */
    private volatile boolean mIsDecodeFinish = false;

    //控制解码器与预览同步解码量的信号量
    private Semaphore mSemaphore;

    //视频解码与解析抽取相关
    private STVideoExtractor mVideoExtractor;
    private STVideoDecoder mVideoDecoder;


    /**
     * Becomes true only after the encoder surface is bound; frames arriving earlier are consumed
     * and dropped.
     */
    private volatile boolean mIsSurfaceReady = false;

    /**
     * Output size, zero until handleInit; while either is zero, incoming frames are discarded.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    /**
     * Stays true until the first frame that survives the offset, which triggers one extra render
     * stamped at time zero.
     */
    private boolean isNeedFirstFrameRender = true;

    /**
     * Time of the last sample queued to the decoder, reused as the time of the empty end-of-stream
     * buffer in onFinish.
     */
    private long mLastPresentationTimeUs;

    /**
     * Offset in milliseconds (it is multiplied by 1,000,000 to get nanoseconds) added to every
     * frame time; a negative offset drops the leading frames.
     */
    private int mOffsetTime = 0;

    /**
     * Carried in arg1 of the finish message and mapped to the listener call in
     * handleFinishCallback.
     */
    private static final int MSG_ARG_FINISH_SUCCESS = 0;
    private static final int MSG_ARG_FINISH_BECAUSE_OF_CANCEL = 1;
    private static final int MSG_ARG_FINISH_BECAUSE_OF_ERROR = 2;
    /**
     * Nanosecond time of the frame currently being filtered; the lyric texture callback uses it to
     * look up sentences.
     */
    private long mCurTimestamp = 0;

    /**
     * Capacity 5: put in the decode callback blocks once five timestamps are waiting for their
     * frames to arrive on the texture.
     */
    private LinkedBlockingQueue<Long> mDecodedFrameTimeUsQueue = new LinkedBlockingQueue<>(5);

    private ClzPreviewTexture.WhenFrameAvailableListener mFrameAvailableListener =
            new ClzPreviewTexture.WhenFrameAvailableListener() {
                @Override
                public void whenFrameAvailable(ClzPreviewTexture curTexture) {
                    // The frame is still consumed with updateTexImage, so the texture can accept
                    // the next one, but no timestamp is taken and nothing is posted.
                    if (!mIsSurfaceReady || mFrameBuffer == null || mVideoWidth == 0 || mVideoHeight == 0) {
                        Logger.e("whenFrameAvailable()--->Illegal Arguments : w = " + mVideoWidth + ", h = " + mVideoHeight);
                        curTexture.updateTexImage();
                        return;
                    }

                    long curFrameTimeUs;
                    try {
                        // Blocks until the decoder has recorded the time of this frame; timestamps
                        // and texture frames are matched in order.
                        curFrameTimeUs = mDecodedFrameTimeUsQueue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        curFrameTimeUs = mLastDecodedFramePresentationTimeUs;
                    }

                    // Microseconds to nanoseconds, e.g. 40,000 us becomes 40,000,000 ns.
                    long curFrameTimeNanos = curFrameTimeUs * 1000;
                    curTexture.drawFrame(mFrameBuffer, mVideoWidth, mVideoHeight, false, false);
                    // Example: a 40,000,000 ns frame with an offset of -100 ms gives 40,000,000 -
                    // 100,000,000 = -60,000,000, so the frame is dropped below.
                    long finalTimestamp = curFrameTimeNanos + mOffsetTime * 1000000L;
                    if (finalTimestamp < 0) {
                        // A dropped frame releases its permit here, since no render message will
                        // release it in the post-render step.
                        mSemaphore.release();
                        return;
                    }
                    // A first kept frame at exactly 0 clears the flag without the extra render,
                    // because the output already starts at zero.
                    isNeedFirstFrameRender = finalTimestamp > 0L && isNeedFirstFrameRender;
                    if (isNeedFirstFrameRender) {
                        // An extra render is stamped at time zero so the encoded stream begins at
                        // 0 even when the first kept frame is later.
                        mGLScheduler.postRenderMsg(
                                new STMessage(1005, 0, 0, null));
                        isNeedFirstFrameRender = false;
                    }
                    // The 64-bit nanosecond time is split into high and low 32-bit halves to fit
                    // the two int message arguments.
                    mGLScheduler.postRenderMsg(
                            new STMessage(1005,
                                    (int) (finalTimestamp >> 32),
                                    (int) finalTimestamp, null));
                }
            };

    private STGLScheduler.IPostRenderListener postRenderListener = new STGLScheduler.IPostRenderListener() {
        @Override
        public void onHandlePostRenderMsg(STMessage msg) {
            // After each frame render message is handled, encoded output is drained and one permit
            // is returned, letting the decoder deliver its next frame.
            if (msg.msgWhat == 1005) {
                mVideoEncoder.drainEncoder(false);
                mSemaphore.release();
            }
        }
    };

    /**
     * Callbacks run by the GL scheduler: surface binding, render messages and surface teardown.
     */
    private IGLSchedulerCallback schedulerCallback = new IGLSchedulerCallback() {
        @Override
        public void onSurfaceUpdate(Object newSurface, int width, int height) {
            Logger.e("onSurfaceUpdate()--->w = " + width + ", h = " + height);
            GLES20.glViewport(0, 0, width, height);
            //清理屏幕背景
            GlUtil.clearColor();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            mSurfaceRender.updateViewSize(width, height);
            // Marks the encoder surface as bound, so frame-available callbacks stop discarding
            // frames.
            mIsSurfaceReady = true;

            try {
                // Recording and extraction start only once the surface exists; if recording fails,
                // extraction never starts and an error finish is posted instead.
                mVideoEncoder.startRecord(mVideoSavingInfo.getOutputVideoPath());
            } catch (Exception e) {
                STVideoException exception = new STVideoException(e.getMessage(), e);
                mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_BECAUSE_OF_ERROR, exception));
                return;
            }
            mVideoExtractor.start();
            testStartTime = System.currentTimeMillis();
        }

        @Override
        public void onSurfaceDestroyed() {
            Logger.e("onSurfaceDestroyed()---->>>>");
            mIsSurfaceReady = false;
        }

        @Override
        public boolean handleRenderMsg(STMessage msg) {
            if (msg.msgWhat == 1001) {
                Logger.e("handleRenderMsg()--->MSG_RENDER_INIT");
                try {
                    // An init failure is turned into an error finish message, so resources are
                    // still released and the listener is told.
                    handleInit();
                } catch (STVideoException e) {
                    mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_BECAUSE_OF_ERROR, e));
                }
            } else if (msg.msgWhat == 1005) {
                // The high half is shifted up and the low half is masked to avoid sign extension;
                // e.g. 3,000,000,000 ns arrives as arg2 = -1,294,967,296, and the mask restores
                // it.
                mCurTimestamp = (long) msg.msgArg1 << 32 | msg.msgArg2 & 0xffffffffL;
                // The frame-buffer texture runs through the enabled filters (including the lyric
                // overlay), and the result is drawn onto the encoder surface.
                int textureId = mFilterProcessor.
                        passFilterChain(0,
                                mFrameBuffer.mOutputTextureId,
                                mVideoWidth,
                                mVideoHeight);
                mSurfaceRender.drawFrame(textureId);
            } else if (msg.msgWhat == 1004) {
                Logger.e("handleRenderMsg()--->MSG_RENDER_FINISH---->>" + (System.currentTimeMillis() - testStartTime));
                // Release happens before the callback, so the listener sees the outcome only after
                // the codecs and GL objects are freed.
                handleRelease();
                handleFinishCallback(msg);
            }

            return false;
        }
    };

    private long testStartTime;

    private IMediaProcessListener mMediaProcessListener = new IMediaProcessListener() {
        @Override
        public void onProgress(int progress) {
            Logger.d("onProgress()--->percent = " + progress);
            if (mOutProcessListener != null) {
                mOutProcessListener.onProgress(progress);
            }
        }

        @Override
        public void onFinish(boolean isCancel) {
            Logger.e("onFinish()--->" + isCancel);
            if (isCancel) {
                mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_BECAUSE_OF_CANCEL));
                return;
            }

            try {
                int inputBufferIndex;
                while (true) {
                    // Loops until an input buffer is free, decoding output to make room; it then
                    // queues an empty end-of-stream buffer at the last sample time.
                    inputBufferIndex = mVideoDecoder.dequeueInputBuffer();
                    if (inputBufferIndex >= 0) {
                        mVideoDecoder.queueInputBuffer(inputBufferIndex, 0, mLastPresentationTimeUs, true);
                    } else if (inputBufferIndex < 0) {
                        mVideoDecoder.decodeVideo();
                        continue;
                    }
                    // Keeps decoding until the decode callback reports the final frame, so every
                    // frame is rendered before success is posted.
                    while (!mIsDecodeFinish) {
                        mVideoDecoder.decodeVideo();
                    }
                    break;
                }

            } catch (Exception e) {
                e.printStackTrace();
                STVideoException exception = new STVideoException("Video decoder decode error!", e);
                mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_BECAUSE_OF_ERROR, exception));
                return;
            }

            mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_SUCCESS));
        }

        @Override
        public void onError(STVideoException exception) {
            Logger.e("onError()--->" + exception);
            mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_BECAUSE_OF_ERROR, exception));
        }
    };

    private STVideoDecoder.OnFrameDecodeListener onFrameDecodeListener = new STVideoDecoder.OnFrameDecodeListener() {
        @Override
        public void onFrameDecode(long curPresentationTimeUs, boolean isFinished) {
            mLastDecodedFramePresentationTimeUs = curPresentationTimeUs;
            try {
                // Blocks while the queue already holds five timestamps not yet taken by the
                // texture callback.
                mDecodedFrameTimeUsQueue.put(curPresentationTimeUs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mIsDecodeFinish = isFinished;

            //生产消费同步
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

    private IMediaDataListener mMediaDataListener = new IMediaDataListener() {
        @Override
        public void onDataAvailable(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            int inputIndex = mVideoDecoder.dequeueInputBuffer();
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = mVideoDecoder.getInputBuffer(inputIndex);
                inputBuffer.put(buffer);
                mLastPresentationTimeUs = bufferInfo.presentationTimeUs;
                // A presentation time of -1 is treated as end of stream and sets the end-of-stream
                // flag on this buffer.
                mVideoDecoder.queueInputBuffer(inputIndex, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.presentationTimeUs == -1L);
            } else {
                try {
                    mVideoDecoder.decodeVideo();
                } catch (Exception e) {
                    STVideoException exception = new STVideoException("Video decoder decode error!", e);
                    mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_BECAUSE_OF_ERROR, exception));
                    // A decode failure here also stops the extractor, so no more samples are
                    // delivered after the error finish.
                    mVideoExtractor.cancel();
                    return;
                }
                // The retry is recursive and repeats until decodeVideo frees an input buffer or
                // throws.
                onDataAvailable(buffer, bufferInfo);
            }
        }
    };

    private IFilterArgChangeListener mFilterArgChangeListener = new IFilterArgChangeListener() {
        @Override
        public void onFilterEnable(int filterId, boolean isEnabled) {
            mFilterProcessor.setFilterEnable(filterId, isEnabled);
        }

        @Override
        public void onFilterArgChange(int filterId, int typeId, String value) {
            mFilterProcessor.setFilterArgs(filterId, typeId, value);
        }
    };

    private LyricPictureHelper mLyricPictureHelper;
    private STTextureCallback mSTTextureCallback = new STTextureCallback();

    public STVideoSavingScheduler(Context context) {
        mGLScheduler = new STGLScheduler(context);
        mGLScheduler.setSchedulerCallback(schedulerCallback);
        mGLScheduler.setPostRenderListener(postRenderListener);
        // Wires the scheduler callbacks and the decoder listener; the extractor listeners are set
        // later in startProcess.
        mFilterController = new FilterController(new int[]{3, 4});

        mVideoExtractor = new STVideoExtractor();
        mVideoDecoder = new STVideoDecoder();
        mVideoDecoder.setOnFrameDecodeListener(onFrameDecodeListener);

        // Starts with zero permits, so a decoded frame after the first waits for a render or a
        // dropped frame to release one.
        mSemaphore = new Semaphore(0);
    }

    public void setProcessListener(IMediaProcessListener listener) {
        this.mOutProcessListener = listener;
    }

    public void setGetLyricInfoCallback(IGetLyricInfoCallback lyricInfoCallback) {
        this.mGetLyricInfoCallback = lyricInfoCallback;
    }

    /**
     * Prepares the extractor and the lyric callback, then posts the init message; the actual setup
     * and the start of decoding follow asynchronously on the GL scheduler.
     */
    public void startProcess(STVideoSavingInfo videoInfo) throws IOException {
        mVideoSavingInfo = videoInfo;
        mOffsetTime = videoInfo.getOffsetTime();
        mVideoExtractor.setExtractorListener(mMediaDataListener);
        mVideoExtractor.setProcessListener(mMediaProcessListener);

        try {
            mVideoExtractor.setDataSource(videoInfo.getInputVideoPath());
        } catch (Exception e) {
            e.printStackTrace();
            STVideoException exception = new STVideoException("Video extractor set data source error!", e);
            // A bad input path is reported through the finish message rather than thrown, and init
            // is never posted.
            mGLScheduler.postRenderMsg(new STMessage(1004, MSG_ARG_FINISH_BECAUSE_OF_ERROR, exception));
            return;
        }

        if (videoInfo.isNeedDrawLyric()) {
            if (mGetLyricInfoCallback == null) {
                // Lyric drawing needs the sentence lookup, so this case throws immediately instead
                // of failing later inside the texture callback.
                throw new IllegalArgumentException("GetLyricInfoCallback could not be null when need draw Lyric!");
            }
            mLyricPictureHelper = new LyricPictureHelper(videoInfo.getLyricConfigInfo());
            mSTTextureCallback.setPictureBlendCallback(new STTextureCallback.IPictureBlendCallback() {
                @Override
                public int getImageTexture(String params) {
                    return mLyricPictureHelper.
                            getLyricTexture(mGetLyricInfoCallback.getSentenceList(mCurTimestamp));
                }
            });
        }

        mGLScheduler.postRenderMsg(new STMessage(1001));
    }

    public void cancelProcess() {
        // Cancelling the extractor leads to onFinish(true), which posts the cancel finish message.
        mVideoExtractor.cancel();
    }

    /**
     * Builds the render objects, the filters, the decoder bound to the preview texture's surface,
     * and the encoder, then binds the encoder's input surface to the GL scheduler.
     */
    private void handleInit() throws STVideoException {

        mFrameBuffer = new STFrameBuffer();
        mPreviewTexture = new ClzPreviewTexture(mFrameAvailableListener);

        mFilterProcessor = new VideoEditFilterProcessor();
        mFilterProcessor.setImageTextureCallback(mSTTextureCallback);

        //绘制歌词水印
        if (mVideoSavingInfo.isNeedDrawLyric()) {
            // The lyric overlay filter is switched on with the configured area only when lyric
            // drawing is requested; otherwise it is explicitly disabled.
            mFilterProcessor.setFilterEnable(5200, true);
            mFilterProcessor.setFilterArgs(
                    5200,
                    101,
                    mVideoSavingInfo.getLyricConfigInfo().getAreaInfo());
        } else {
            mFilterProcessor.setFilterEnable(5200, false);
        }

        mSurfaceRender = new SurfaceRender();

        mSurfaceRender.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);

        mFilterController.setFilterArgChangeListener(mFilterArgChangeListener);
        mFilterController.switchFilter(mVideoSavingInfo.getFilterIntType());

        MediaFormat format = mVideoExtractor.getMediaFormat();
        Logger.e("handleRenderMsg()--->MSG_RENDER_INIT-->>" + format.toString());
        try {
            mVideoDecoder.initDecoder(format, mPreviewTexture.getSurface());
        } catch (IOException e) {
            e.printStackTrace();
            throw new STVideoException("Video decoder init error!", e);
        }

        //编码尺寸与码率
        mVideoWidth = mVideoSavingInfo.getVideoWidth();
        mVideoHeight = mVideoSavingInfo.getVideoHeight();
        // If either configured dimension is not positive, both come from the source format; e.g. a
        // 0x720 setting with a 1920x1080 source gives 1920x1080.
        if (mVideoWidth <= 0 || mVideoHeight <= 0) {
            mVideoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            mVideoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        }
        int bitRate = mVideoSavingInfo.getBitrate();
        Logger.e("handleRenderMsg()--->MSG_RENDER_INIT--->>>w = " + mVideoWidth + ", h = " + mVideoHeight + ", bitrate = " + bitRate);
        // Sizes must be between 1 and 4096 and the bitrate must be positive, or init fails with an
        // error finish.
        if (mVideoWidth <= 0 || mVideoHeight <= 0 || mVideoWidth > 4096 || mVideoHeight > 4096 || bitRate <= 0) {
            throw new STVideoException("The arguments are invalid! width:" + mVideoWidth + ", Height:" + mVideoHeight + ", bitrate" + bitRate);
        }

        mVideoEncoder = new VideoRecordEncoder(mVideoWidth, mVideoHeight, bitRate);
        try {
            mVideoEncoder.setup();
            // The encoder's input surface becomes the render target; onSurfaceUpdate then starts
            // recording and extraction.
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
     * Each object is null-checked so a run that failed before or during init can still be
     * released.
     */
    private void handleRelease() {
        if (mPreviewTexture != null) {
            mPreviewTexture.release();
            mPreviewTexture = null;
        }
        mSTTextureCallback.releaseAll();

        if (mFrameBuffer != null) {
            mFrameBuffer.releaseFrameBuffer(true);
            mFrameBuffer = null;
        }

        if (mFilterProcessor != null) {
            mFilterProcessor.release();
        }

        if (mSurfaceRender != null) {
            mSurfaceRender.release();
        }

        // The GL surface and scheduler go down before the decoder and the encoder are stopped and
        // released.
        mGLScheduler.destroySurface();
        mGLScheduler.release();
        mGLScheduler.setSchedulerCallback(null);

        if (mVideoDecoder != null) {
            mVideoDecoder.release();
        }

        if (mVideoEncoder != null) {
            mVideoEncoder.stopRecord();
            mVideoEncoder.release();
        }

        if (mLyricPictureHelper != null) {
            mLyricPictureHelper.release();
        }
    }

    /**
     * Maps the finish reason in arg1 to onFinish(false) for success, onFinish(true) for cancel, or
     * onError with the exception carried in msgObj.
     */
    private void handleFinishCallback(STMessage msg) {
        if (mOutProcessListener != null) {
            if (msg.msgArg1 == MSG_ARG_FINISH_SUCCESS) {
                mOutProcessListener.onFinish(false);
            } else if (msg.msgArg1 == MSG_ARG_FINISH_BECAUSE_OF_CANCEL) {
                mOutProcessListener.onFinish(true);
            } else if (msg.msgArg1 == MSG_ARG_FINISH_BECAUSE_OF_ERROR) {
                STVideoException exception = (STVideoException) msg.msgObj;
                mOutProcessListener.onError(exception);
            }
        }
    }
}
