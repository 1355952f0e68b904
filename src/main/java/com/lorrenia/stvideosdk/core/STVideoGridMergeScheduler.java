/*
 * Merges a grid video into an input video and encodes the result. The grid video is extracted and
 * decoded onto a texture surface, and its frames are copied into a frame buffer.
 * STVideoGridMergeProcessor, which is set up with both videos, combines them, and the result is
 * drawn onto the encoder's input surface. startProcess only posts an init message; everything
 * after that runs through render messages on STGLScheduler, whose post-render hook drains the
 * encoder and schedules the next output frame. The decoder callbacks and the render loop share a
 * timestamp queue and a semaphore that keep decoding close behind the output timeline, and a
 * finish message releases resources and reports success, cancel or error to the caller's listener.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;

import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.common.STVideoSavingInfo;
import com.lorrenia.stvideosdk.core.common.VideoTemplateInfo;
import com.lorrenia.stvideosdk.core.encoder.VideoRecordEncoder;
import com.lorrenia.stvideosdk.core.engine.IGLSchedulerCallback;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.media.IMediaDataListener;
import com.lorrenia.stvideosdk.core.media.IMediaProcessListener;
import com.lorrenia.stvideosdk.core.media.STVideoDecoder;
import com.lorrenia.stvideosdk.core.media.STVideoExtractor;
import com.lorrenia.stvideosdk.core.opengl.ClzPreviewTexture;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.opengl.STFrameBuffer;
import com.lorrenia.stvideosdk.core.opengl.SurfaceRender;
import com.lorrenia.stvideosdk.core.opengl.TextureDrawer;
import com.lorrenia.stvideosdk.core.processor.STVideoGridMergeProcessor;
import com.lorrenia.stvideosdk.core.utils.Logger;
import com.lorrenia.stvideosdk.core.utils.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

public class STVideoGridMergeScheduler {
    /**
     * Finish codes carried in msgArg1 of MSG_RENDER_FINISH; handleFinishCallback maps them to
     * onFinish(false), onFinish(true) and onError.
     */
    private static final int MSG_ARG_FINISH_SUCCESS = 0;
    private static final int MSG_ARG_FINISH_BECAUSE_OF_CANCEL = 1;
    private static final int MSG_ARG_FINISH_BECAUSE_OF_ERROR = 2;
    private static final int MSG_ARG_ENCODE_END = 101;
    // Render message codes handled by the GL scheduler
    private static final int MSG_RENDER_INIT = 1001;
    private static final int MSG_RENDER_FINISH = 1004;
    private static final int MSG_RENDER_FRAME = 1005;
    /**
     * Lets the first decoded frame pass without waiting on mSemaphore, since no render has
     * released a permit yet.
     */
    private boolean isFirstFrame = true;
    /**
     * Position on the output timeline in milliseconds; it is passed to the merge processor and
     * advanced by outputFrameTime after each rendered frame.
     */
    private float curFrameTime;
    /**
     * Millisecond time of the grid frame most recently drawn into mFrameBuffer; the render loop
     * keeps emitting output frames while curFrameTime is below it, then lets the decoder deliver
     * the next one.
     */
    private float decodeFrameTime;
    /**
     * Fallback time used when waiting on the timestamp queue is interrupted.
     */
    private long mLastDecodedFramePresentationTimeUs = 0;
    /**
     * Time of the last sample queued to the decoder, reused for the end-of-stream buffer.
     */
    private long mLastPresentationTimeUs;
    /**
     * Written by the decoder callback and read by the render loop; once true, the loop stops
     * waiting for decoded frames and runs until the processor reports completion.
     */
    private volatile boolean mIsDecodeFinish = false;
    private STGLScheduler mGLScheduler;
    private VideoRecordEncoder mVideoEncoder;
    private STVideoDecoder mVideoDecoder;
    private STVideoExtractor mVideoExtractor;
    /**
     * Set only at the end of handleInit and cleared by handleRelease; frame messages are ignored
     * while it is false, and startProcess refuses to start while it is true.
     */
    private boolean isProcessing;
    private STVideoGridMergeProcessor mVideoGridMergeProcessor;
    /**
     * Carries each decoded frame's presentation time from the decoder callback to
     * whenFrameAvailable in order; with capacity 5, put blocks the callback while five times are
     * waiting.
     */
    private LinkedBlockingQueue<Long> mDecodedFrameTimeUsQueue = new LinkedBlockingQueue<>(5);
    /**
     * Starts with no permits; the render loop releases one each time the output timeline catches
     * up with the latest decoded frame.
     */
    private Semaphore mSemaphore;
    private volatile boolean mIsSurfaceReady = false;
    private ClzPreviewTexture mPreviewTexture;
    /**
     * Receives the decoded texture at grid-video size; videoFrameBuffer holds the copy that is
     * handed to the merge processor.
     */
    private STFrameBuffer mFrameBuffer;
    private SurfaceRender mSurfaceRender;
    private STFrameBuffer videoFrameBuffer;
    private TextureDrawer videoTextureDrawer;
    private int mGridVideoWidth = 0;
    private int mGridVideoHeight = 0;
    private long mInputVideoDuration;
    private long mGridVideoDuration;
    /**
     * The longer of the input and grid durations; past it the processor gets no grid texture.
     */
    private float mOutputVideoDuration;
    /**
     * Milliseconds per output frame, for example 40 at 25 fps.
     */
    private float outputFrameTime;
    /**
     * Set once a success or error finish has begun, so later frame messages draw nothing.
     */
    private boolean isEncodeFinish = false;
    /**
     * Decode failure raised while feeding samples; it is reported when the extraction it cancels
     * finishes.
     */
    private volatile STVideoException mDecodeError;
    private ClzPreviewTexture.WhenFrameAvailableListener mFrameAvailableListener = new ClzPreviewTexture.WhenFrameAvailableListener() {
        @Override
        public void whenFrameAvailable(ClzPreviewTexture surfaceTexture) {
            // Before the surface is ready or the grid size is known, the frame is still consumed
            // with updateTexImage but is not drawn.
            if (!mIsSurfaceReady || mFrameBuffer == null || mGridVideoWidth == 0 || mGridVideoHeight == 0) {
                Logger.e("whenFrameAvailable()--->Illegal Arguments : w = " + mGridVideoWidth + ", h = " + mGridVideoHeight);
                surfaceTexture.updateTexImage();
                return;
            }
            long timestampUs;
            try {
                // Blocks until the decoder callback has queued this frame's time, pairing each
                // texture update with its presentation time.
                timestampUs = mDecodedFrameTimeUsQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                timestampUs = mLastDecodedFramePresentationTimeUs;
            }
            // Microseconds times 1000 give nanoseconds, and dividing by 1e6 gives milliseconds: a
            // frame at 40000 becomes 40000000 and then 40.
            timestampUs *= 1000;
            int timestampMs = (int) (timestampUs / 1E06);
            decodeFrameTime = timestampMs;

            surfaceTexture.drawFrame(mFrameBuffer, mGridVideoWidth, mGridVideoHeight, false, false);
            // The 64-bit time travels as high and low 32-bit halves, plus the millisecond value.
            mGLScheduler.postRenderMsg(new STMessage(MSG_RENDER_FRAME, (int) (timestampUs >> 32), (int) timestampUs, timestampMs));
        }
    };

    private IGLSchedulerCallback schedulerCallback = new IGLSchedulerCallback() {
        @Override
        public void onSurfaceUpdate(Object surface, int width, int height) {
            Logger.e("onSurfaceUpdate()--->w = " + width + ", h = " + height);
            GLES20.glViewport(0, 0, width, height);
            GlUtil.clearColor();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            mSurfaceRender.updateViewSize(width, height);
            // The order matters here. The surface is marked ready and recording starts before the
            // extractor starts, so no decoded frame arrives before it can be drawn and encoded. A
            // failed startRecord ends the run with an error, and extraction does not start.
            mIsSurfaceReady = true;
            try {
                mVideoEncoder.startRecord(mVideoSavingInfo.getOutputVideoPath());
            } catch (IOException e) {
                e.printStackTrace();
                mGLScheduler.postRenderMsg(new STMessage(MSG_RENDER_FINISH, MSG_ARG_FINISH_BECAUSE_OF_ERROR,
                        new STVideoException("Video encoder start record error!", e)));
                return;
            }
            mVideoExtractor.start();
        }

        @Override
        public void onSurfaceDestroyed() {
            // Frames that arrive after this are consumed without drawing.
            mIsSurfaceReady = false;
        }

        @Override
        public boolean handleRenderMsg(STMessage renderMsg) {
            STMessage postMsg;
            // Init failures become an error finish message instead of being thrown, so the caller
            // learns of them through onError.
            if (renderMsg.msgWhat == MSG_RENDER_INIT) {
                Logger.e("handleRenderMsg()--->MSG_RENDER_INIT");
                try {
                    handleInit();
                } catch (STVideoException e) {
                    e.printStackTrace();
                    postMsg = new STMessage(MSG_RENDER_FINISH, MSG_ARG_FINISH_BECAUSE_OF_ERROR, e);
                    mGLScheduler.postRenderMsg(postMsg);
                }
            } else {
                // Frames render only after init succeeded and before any finish path started.
                if (renderMsg.msgWhat == MSG_RENDER_FRAME && isProcessing && !isEncodeFinish) {
                    try {
                        int textureId;
                        // Inside the output duration the current grid frame is copied from
                        // mFrameBuffer into videoFrameBuffer; beyond it the processor gets -1 in
                        // place of a texture id.
                        if (curFrameTime < mOutputVideoDuration) {
                            textureId = videoFrameBuffer.mOutputTextureId;
                            videoFrameBuffer.bindFrameBuffer();
                            videoTextureDrawer.drawFrame(mFrameBuffer.mOutputTextureId, mGridVideoWidth, mGridVideoHeight);
                            videoFrameBuffer.unbindFrameBuffer();
                        } else {
                            textureId = -1;
                        }
                        // The processor composes the merged frame for the given millisecond time;
                        // drawing it with mSurfaceRender onto the encoder's input surface is what
                        // feeds the encoder.
                        mVideoGridMergeProcessor.updateFrame((int) curFrameTime, textureId);
                        int videoMergeTextureId = mVideoGridMergeProcessor.getVideoMergeTextureId();
                        mSurfaceRender.drawFrame(videoMergeTextureId);
                        if (mMediaProcessListener != null) {
                            mMediaProcessListener.onProgress(mVideoGridMergeProcessor.getProgress());
                        }
                    } catch (STVideoException e) {
                        // Marks the run as ending so pending frame messages are ignored.
                        isEncodeFinish = true;
                        postMsg = new STMessage(MSG_RENDER_FINISH, MSG_ARG_FINISH_BECAUSE_OF_ERROR, e);
                        mGLScheduler.postRenderMsg(postMsg);
                    }
                } else if (renderMsg.msgWhat == MSG_RENDER_FINISH) {
                    // Resources are released before the listener hears the result.
                    handleRelease();
                    handleFinishCallback(renderMsg);
                }
            }
            return false;
        }
    };

    private STGLScheduler.IPostRenderListener postRenderListener = new STGLScheduler.IPostRenderListener() {
        @Override
        public void onHandlePostRenderMsg(STMessage renderMsg) {
            STMessage postMsg;
            // Runs after each frame render: drains encoder output without ending the stream, then
            // steps curFrameTime by one output frame.
            if (renderMsg.msgWhat == MSG_RENDER_FRAME && isProcessing && !isEncodeFinish) {
                mVideoEncoder.drainEncoder(false);
                curFrameTime += outputFrameTime;
                if (!mIsDecodeFinish) {
                    // Example at 25 fps with a grid frame at 100 ms: after rendering at 40,
                    // curFrameTime becomes 80, still below 100, so another frame is posted; after
                    // rendering at 80 it becomes 120, so it is clamped to 100 and one permit lets
                    // the decoder deliver the next frame.
                    if (curFrameTime < decodeFrameTime) {
                        updateFrame();
                    } else {
                        curFrameTime = decodeFrameTime;
                        mSemaphore.release();
                    }
                } else {
                    // Once decoding has ended, frames keep being posted until the processor
                    // reports completion, and then a single success finish is posted.
                    try {
                        if (!mVideoGridMergeProcessor.isProcessFinish()) {
                            updateFrame();
                        } else {
                            isEncodeFinish = true;
                            postMsg = new STMessage(MSG_RENDER_FINISH, MSG_ARG_FINISH_SUCCESS);
                            mGLScheduler.postRenderMsg(postMsg);
                        }
                    } catch (STVideoException e) {
                        postMsg = new STMessage(MSG_RENDER_FINISH, MSG_ARG_FINISH_BECAUSE_OF_ERROR, e);
                        mGLScheduler.postRenderMsg(postMsg);
                    }
                }
            }
        }

        private void updateFrame() {
            // The cast applies to the float sum, so the time is cut to whole milliseconds before
            // scaling: 80 plus 40 gives 120 and then 120000000. The message wakes the render loop,
            // which reads curFrameTime itself.
            long timestampUs = (long) (curFrameTime + outputFrameTime) * 1000000L;
            Integer timestampMs = (int) (timestampUs / 1E06);
            mGLScheduler.postRenderMsg(new STMessage(MSG_RENDER_FRAME, (int) (timestampUs >> 32), (int) timestampUs, timestampMs));
        }
    };
    private STVideoDecoder.OnFrameDecodeListener onFrameDecodeListener = new STVideoDecoder.OnFrameDecodeListener() {
        @Override
        public void onFrameDecode(long presentationTimeUs, boolean isFinish) {
            // Stored first so whenFrameAvailable has a fallback if its wait is interrupted.
            mLastDecodedFramePresentationTimeUs = presentationTimeUs;
            try {
                mDecodedFrameTimeUsQueue.put(presentationTimeUs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The final frame's flag switches the render loop into its finishing branch.
            mIsDecodeFinish = isFinish;
            // Every frame after the first, except the last, waits here for a permit from the
            // render loop. The semaphore starts at 0, so the decoder can run at most one frame
            // ahead of the encoded output.
            if (!isFirstFrame && !isFinish) {
                try {
                    mSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            isFirstFrame = false;
        }
    };
    private IMediaProcessListener mExtractorProcessListener = new IMediaProcessListener() {
        @Override
        public void onProgress(int percent) {
            Logger.d("onProgress()--->percent = " + percent);
        }

        @Override
        public void onFinish(boolean isSuccess) {
            Logger.e("onFinish()--->" + isSuccess);
            // A true flag ends the run with the cancel code, or with the decode error that stopped
            // the extraction. A false flag queues an empty end-of-stream buffer at the last input
            // timestamp. It then runs the decoder until the last frame is reported, and posts one
            // more frame so the render loop can reach completion. A decoder error ends the run
            // with an error.
            if (isSuccess) {
                if (mDecodeError != null) {
                    onError(mDecodeError);
                    return;
                }
                mGLScheduler.postRenderMsg(new STMessage(MSG_RENDER_FINISH, MSG_ARG_FINISH_BECAUSE_OF_CANCEL));
            } else {
                try {
                    // Drains decoder output until the decoder has a free input buffer.
                    while (true) {
                        int inputBufferIndex = mVideoDecoder.dequeueInputBuffer();
                        if (inputBufferIndex >= 0) {
                            mVideoDecoder.queueInputBuffer(inputBufferIndex, 0, mLastPresentationTimeUs, true);
                            break;
                        } else if (inputBufferIndex < 0) {
                            mVideoDecoder.decodeVideo();
                            continue;
                        }
                    }
                    // Spins on the volatile flag, which this same decoder callback sets when it
                    // reports the last frame.
                    while (!mIsDecodeFinish) {
                        mVideoDecoder.decodeVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onError(new STVideoException("Video decoder decode error!", e));
                    return;
                }

                // Uses the same whole-millisecond truncation as updateFrame.
                long timestampUs = (long) (curFrameTime + outputFrameTime) * 1000000L;
                Logger.e("onFinish()--->timestamp = " + timestampUs);
                mGLScheduler.postRenderMsg(new STMessage(MSG_RENDER_FRAME, (int) (timestampUs >> 32), (int) timestampUs, (int) (timestampUs / 1E06)));
            }
        }

        @Override
        public void onError(STVideoException exception) {
            // Every error path ends here or in an equivalent error finish, whose exception
            // handleFinishCallback passes to the caller's onError.
            Logger.e("onError()--->" + exception);
            mGLScheduler.postRenderMsg(new STMessage(MSG_RENDER_FINISH, MSG_ARG_FINISH_BECAUSE_OF_ERROR, exception));
        }
    };
    private IMediaDataListener mMediaDataListener = new IMediaDataListener() {
        @Override
        public void onDataAvailable(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            // With no free input buffer, the decoder is run once to release one, and then the same
            // sample is offered again by recursion. Each retry adds a stack frame. A decode error
            // stops the extraction, whose finish then ends the run with that error.
            int inputBufferIndex = mVideoDecoder.dequeueInputBuffer();
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = mVideoDecoder.getInputBuffer(inputBufferIndex);
                // Copies the extracted sample into the decoder's input buffer.
                inputBuffer.put(buffer);
                mLastPresentationTimeUs = bufferInfo.presentationTimeUs;
                // A time of -1 marks the sample as end of stream.
                mVideoDecoder.queueInputBuffer(inputBufferIndex, bufferInfo.size,
                        bufferInfo.presentationTimeUs, bufferInfo.presentationTimeUs == -1);
            } else {
                try {
                    mVideoDecoder.decodeVideo();
                } catch (Exception e) {
                    mDecodeError = new STVideoException("Video decoder decode error!", e);
                    mVideoExtractor.cancel();
                    return;
                }
                onDataAvailable(buffer, bufferInfo);
            }
        }
    };
    /**
     * Caller's listener, set by startProcess; it receives progress, finish and errors.
     */
    private IMediaProcessListener mMediaProcessListener;
    private VideoGridMergeConfig mVideoGridMergeConfig;
    private STVideoSavingInfo mVideoSavingInfo;

    /**
     * Wires the GL callbacks and the decoder listener; extractor listeners and all GL objects are
     * set up later in handleInit.
     */
    public STVideoGridMergeScheduler(Context context) {
        mGLScheduler = new STGLScheduler(context);
        mGLScheduler.setSchedulerCallback(schedulerCallback);
        mGLScheduler.setPostRenderListener(postRenderListener);
        mVideoExtractor = new STVideoExtractor();
        mVideoDecoder = new STVideoDecoder();
        mVideoDecoder.setOnFrameDecodeListener(onFrameDecodeListener);
        mSemaphore = new Semaphore(0);
        isProcessing = false;
    }

    /**
     * Inputs for one merge: isHasGridVideo chooses between a full merge and an init-only run,
     * gridVideoPath is the video that is decoded, and the two JSON paths go to the processor.
     */
    public static class VideoGridMergeConfig {
        public long uid;
        public boolean isHasGridVideo;
        public String gridVideoPath;
        public String gridVideoJsonPath;
        public String outputJsonPath;
    }

    /**
     * These checks run on the calling thread and throw at once; the setup itself happens later in
     * handleInit through MSG_RENDER_INIT, and its failures reach the listener's onError.
     */
    public void startProcess(STVideoSavingInfo videoSavingInfo, VideoGridMergeConfig config,
                             IMediaProcessListener listener) throws STVideoException {
        if (isProcessing) {
            throw new STVideoException("STVideoGridMergeScheduler is processing!");
        }
        if (mGLScheduler == null) {
            throw new STVideoException("STVideoGridMergeScheduler is released!");
        }
        if (videoSavingInfo == null || config == null) {
            throw new STVideoException(-1, String.format("VideoGridMergeConfig is null(videoSavingInfo:%s, config:%s)", videoSavingInfo, config));
        }
        if (listener == null) {
            throw new STVideoException(-1, "IMediaProcessListener is null");
        }
        mMediaProcessListener = listener;
        this.mVideoSavingInfo = videoSavingInfo;
        mVideoGridMergeConfig = config;
        mGLScheduler.postRenderMsg(new STMessage(MSG_RENDER_INIT));
    }

    /**
     * Reads sizes and durations, builds the processor, then sets up the extract, decode, draw and
     * encode chain, ending by handing the encoder's input surface to mGLScheduler; onSurfaceUpdate
     * then starts recording and extraction.
     */
    private void handleInit() throws STVideoException {
        MediaUtils.VideoDescription videoInfo = MediaUtils.getVideoInfo(mVideoSavingInfo.getInputVideoPath());
        int videoWidth = videoInfo.width;
        int videoHeight = videoInfo.height;

        mInputVideoDuration = videoInfo.duration;
        // A width-height product or duration of zero or less fails init; a width of 0, for
        // example, gives a product of 0.
        if (videoWidth * videoHeight <= 0 || mInputVideoDuration <= 0) {
            throw new STVideoException(String.format("Video decoder init error video(%d, %d), duration: %d", videoWidth, videoHeight, mInputVideoDuration));
        }
        VideoTemplateInfo.MaterialInfo addMaterialInfo = new VideoTemplateInfo.MaterialInfo();
        addMaterialInfo.path = mVideoSavingInfo.getInputVideoPath();
        addMaterialInfo.width = videoWidth;
        addMaterialInfo.height = videoHeight;

        VideoTemplateInfo.MaterialInfo mergeMaterialInfo = new VideoTemplateInfo.MaterialInfo();
        if (mVideoGridMergeConfig.isHasGridVideo) {
            videoInfo = MediaUtils.getVideoInfo(mVideoGridMergeConfig.gridVideoPath);
            mGridVideoWidth = videoInfo.width;
            mGridVideoHeight = videoInfo.height;
            mGridVideoDuration = videoInfo.duration;
            mergeMaterialInfo.path = mVideoGridMergeConfig.gridVideoPath;
            mergeMaterialInfo.isTextureInput = true;
            mergeMaterialInfo.width = mGridVideoWidth;
            mergeMaterialInfo.height = mGridVideoHeight;
            mergeMaterialInfo.startTime = 0;
            mergeMaterialInfo.endTime = videoInfo.duration;
        }

        mVideoGridMergeProcessor = new STVideoGridMergeProcessor();
        mVideoGridMergeProcessor.initWithGridVideo(addMaterialInfo, mVideoGridMergeConfig.isHasGridVideo,
                mergeMaterialInfo, mVideoGridMergeConfig.gridVideoJsonPath,
                mVideoGridMergeConfig.outputJsonPath);
        STMessage postMsg;
        // Without a grid video the processor is only initialised and the run finishes at once,
        // with no decoding or encoding; this finish message sets no explicit code.
        if (!mVideoGridMergeConfig.isHasGridVideo) {
            postMsg = new STMessage(MSG_RENDER_FINISH);
            mGLScheduler.postRenderMsg(postMsg);
            return;
        }
        mOutputVideoDuration = Math.max(mInputVideoDuration, mGridVideoDuration);
        mVideoExtractor.setExtractorListener(mMediaDataListener);
        mVideoExtractor.setProcessListener(mExtractorProcessListener);

        try {
            mVideoExtractor.setDataSource(mVideoGridMergeConfig.gridVideoPath);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STVideoException("Video extractor set data source error!", e);
        }

        mFrameBuffer = new STFrameBuffer();
        mPreviewTexture = new ClzPreviewTexture(mFrameAvailableListener);
        MediaFormat mediaFormat = mVideoExtractor.getMediaFormat();
        Logger.e("handleRenderMsg()--->MSG_RENDER_INIT-->>" + mediaFormat.toString());
        try {
            // Decoder output goes to the preview texture's surface, so frames arrive through
            // mFrameAvailableListener rather than as buffers.
            mVideoDecoder.initDecoder(mediaFormat, mPreviewTexture.getSurface());
        } catch (IOException e) {
            e.printStackTrace();
            throw new STVideoException("Video decoder init error!", e);
        }

        int outputVideoFps = mVideoSavingInfo.getFps();
        // A non-positive fps falls back to 25, which gives 40 ms per output frame.
        if (outputVideoFps <= 0) {
            outputVideoFps = 25;
        }
        outputFrameTime = 1000f / outputVideoFps;
        int outputVideoWidth = mVideoSavingInfo.getVideoWidth();
        int outputVideoHeight = mVideoSavingInfo.getVideoHeight();

        mSurfaceRender = new SurfaceRender();
        mSurfaceRender.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);

        videoFrameBuffer = new STFrameBuffer();
        videoTextureDrawer = new TextureDrawer();
        // The copy target is sized to the grid video, matching the size drawn into mFrameBuffer.
        videoFrameBuffer.init(mGridVideoWidth, mGridVideoHeight);

        mVideoEncoder = new VideoRecordEncoder(outputVideoWidth, outputVideoHeight, mVideoSavingInfo.getBitrate(), outputVideoFps);

        try {
            mVideoEncoder.setup();
            // From here on, rendered frames go to the encoder's input surface at output size.
            mGLScheduler.updateSurface(mVideoEncoder.getInputSurface(), outputVideoWidth, outputVideoHeight);
        } catch (IOException e) {
            e.printStackTrace();
            throw new STVideoException("Video encoder setup error!", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STVideoException("Video encoder setup error!", e);
        }

        // Set last, so a failed init leaves frame messages ignored.
        isProcessing = true;
    }

    /**
     * msgArg1 picks the callback: success reports 100% progress and then onFinish(false), cancel
     * reports onFinish(true), and an error passes msgObj to onError. Any other code reports
     * nothing.
     */
    private void handleFinishCallback(STMessage finishMessage) {
        int finishCode = finishMessage.msgArg1;
        if (finishCode == MSG_ARG_FINISH_SUCCESS) {
            mMediaProcessListener.onProgress(100);
            mMediaProcessListener.onFinish(false);
        } else if (finishCode == MSG_ARG_FINISH_BECAUSE_OF_CANCEL) {
            mMediaProcessListener.onFinish(true);
        } else if (finishCode == MSG_ARG_FINISH_BECAUSE_OF_ERROR) {
            STVideoException exception = (STVideoException) finishMessage.msgObj;
            mMediaProcessListener.onError(exception);
        }
    }

    /**
     * GL objects are released before mGLScheduler itself. mGLScheduler is nulled, so a later
     * cancel() does nothing and a later startProcess throws.
     */
    private void handleRelease() {
        if (mPreviewTexture != null) {
            mPreviewTexture.release();
            mPreviewTexture = null;
        }
        if (mFrameBuffer != null) {
            mFrameBuffer.releaseFrameBuffer(true);
            mFrameBuffer = null;
        }
        if (mSurfaceRender != null) {
            mSurfaceRender.release();
            mSurfaceRender = null;
        }
        if (videoFrameBuffer != null) {
            videoFrameBuffer.releaseFrameBuffer(true);
            videoFrameBuffer = null;
        }
        if (videoTextureDrawer != null) {
            videoTextureDrawer.release();
            videoTextureDrawer = null;
        }
        if (mGLScheduler != null) {
            mGLScheduler.release();
            mGLScheduler = null;
        }
        if (mVideoGridMergeProcessor != null) {
            mVideoGridMergeProcessor.release();
            mVideoGridMergeProcessor = null;
        }
        if (mVideoEncoder != null) {
            // Recording is stopped before the encoder is released.
            mVideoEncoder.stopRecord();
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        isProcessing = false;
    }

    /**
     * Posts a cancel finish, which the GL side handles by releasing everything and calling
     * onFinish(true).
     */
    public void cancel() {
        if (mGLScheduler != null) {
            STMessage finishMessage = new STMessage(MSG_RENDER_FINISH, MSG_ARG_FINISH_BECAUSE_OF_CANCEL);
            mGLScheduler.postRenderMsg(finishMessage);
        }
    }
}
