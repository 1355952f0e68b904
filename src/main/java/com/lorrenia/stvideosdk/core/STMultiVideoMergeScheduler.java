/*
 * Composites up to nine video files onto one output canvas on a GL scheduler thread, then either
 * encodes the result as a video or saves the first composited frame as an image. The public start
 * methods validate input on the caller's thread and post init message 1001. The render callback
 * then reads each stream's metadata, binds a decoder and texture per stream, registers each
 * placement with a combine filter, and, for video, creates an encoder whose input surface becomes
 * the render target. Each frame is a 1005 message; after it is handled, the post-render listener
 * drains the encoder and, through a main-looper handler, schedules the next frame one interval
 * later. Message 1004 releases everything and reports the outcome to the listener; the fields are
 * read and written from the GL thread, the main looper and the save executor.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.common.STVideoSavingInfo;
import com.lorrenia.stvideosdk.core.common.VideoTemplateInfo;
import com.lorrenia.stvideosdk.core.encoder.VideoRecordEncoder;
import com.lorrenia.stvideosdk.core.engine.IGLSchedulerCallback;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.filter.MultiTextureCombineFilter;
import com.lorrenia.stvideosdk.core.media.IMediaProcessListener;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.opengl.SurfaceRender;
import com.lorrenia.stvideosdk.core.processor.VideoEditFilterProcessor;
import com.lorrenia.stvideosdk.core.utils.BitmapUtils;
import com.lorrenia.stvideosdk.core.utils.Logger;
import com.lorrenia.stvideosdk.core.utils.MediaUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 多段视频同屏合成调度器
 * 输出视频/图片可按照设定x、y、width、height控制某路素材在屏幕内的位置以及大小
 */
public class STMultiVideoMergeScheduler {

    /**
     * Caps both the list size and each stream's index, so valid indices run from 0 to 8.
     */
    private static final int MAX_MERGE_STREAMS = 9;

    private STGLScheduler mGLScheduler;
    private VideoEditFilterProcessor mFilterProcessor;

    /**
     * These per-stream lists are filled in merge-list order by handleInit, so position i in each
     * refers to the i-th merge entry; handleRelease clears all of them.
     */
    private final List<STVideoDecodeServer> mDecodeServers = new ArrayList<>();
    // per-stream resources
    private final List<Integer> mStreamTextureIds = new ArrayList<>();
    private final List<MediaUtils.VideoDescription> mStreamVideoDescriptions = new ArrayList<>();

    /**
     * Created only in video mode and null in image mode; onSurfaceUpdate and the post-render path
     * test it for null.
     */
    private VideoRecordEncoder mVideoEncoder;
    private SurfaceRender mSurfaceRender;

    /**
     * Null in first-frame image mode; only video mode reads its size, fps, bitrate, duration and
     * output path.
     */
    private STMultiVideoMergeSavingInfo mVideoSavingInfo;
    private List<STMergeVideoInfo> mMergeVideoInfoList;
    private IMediaProcessListener mOutProcessListener;

    /**
     * Output canvas in pixels, taken from the saving info or the image arguments; if either side
     * is ≤ 0, both are replaced by the first stream's size.
     */
    private int mOutputWidth;
    private int mOutputHeight;
    /**
     * Frames are produced until the frame time reaches this value; it stays 0 in image mode.
     */
    private int mOutputDurationMs;

    /**
     * Selects the mode and is set by whichever public start method ran last.
     */
    private boolean mExportFirstFrameOnly;
    private String mOutputImagePath;
    private int mOutputImageWidth;
    private int mOutputImageHeight;

    /**
     * Frame time of the frame being rendered, used for progress; the interval is 1000 / fps, e.g.
     * 40 ms at the default 25 fps.
     */
    private float mCurFrameTimeMs;
    private float mFrameIntervalMs;
    /**
     * The finish flag stops further 1005 frames once the duration is reached or a frame throws;
     * mIsProcessing is true from a successful init until release.
     */
    private boolean mIsEncodeFinish;
    private boolean mIsProcessing;

    /**
     * A single worker shared by all instances flips and writes the exported image, keeping file
     * I/O off the GL thread.
     */
    private static final ExecutorService sSaveBitmapExecutor =
            Executors.newSingleThreadExecutor();

    /**
     * These values travel in msgArg1 of a 1004 message and are decoded by handleFinishCallback.
     */
    private static final int MSG_ARG_FINISH_SUCCESS = 0;
    private static final int MSG_ARG_FINISH_BECAUSE_OF_CANCEL = 1;
    private static final int MSG_ARG_FINISH_BECAUSE_OF_ERROR = 2;

    private final IGLSchedulerCallback schedulerCallback = new IGLSchedulerCallback() {

        @Override
        public void onSurfaceUpdate(Object surface, int width, int height) {
            Logger.e("STMultiVideoMergeScheduler onSurfaceUpdate() w="
                    + width + ", h=" + height);
            // The viewport is sized to the new surface and cleared before recording starts, so the
            // encoder gets the full canvas; a start failure is turned into a 1004 error message
            // instead of an exception on the render thread.
            GLES20.glViewport(0, 0, width, height);
            GlUtil.clearColor();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            if (mSurfaceRender != null) {
                mSurfaceRender.updateViewSize(width, height);
            }

            if (mVideoEncoder != null) {
                try {
                    mVideoEncoder.startRecord(mVideoSavingInfo.getOutputVideoPath());
                } catch (IOException e) {
                    mGLScheduler.postRenderMsg(new STMessage(1004,
                            MSG_ARG_FINISH_BECAUSE_OF_ERROR,
                            new STVideoException("startRecord failed", e)));
                }
            }
        }

        @Override
        public void onSurfaceDestroyed() {
            Logger.e("STMultiVideoMergeScheduler onSurfaceDestroyed()");
        }

        @Override
        public boolean handleRenderMsg(STMessage msg) {
            // Init failure goes straight to an error finish and returns with mIsProcessing still
            // false, so no frame runs.
            if (msg.msgWhat == 1001) {
                try {
                    handleInit();
                } catch (STVideoException e) {
                    Logger.e("STMultiVideoMergeScheduler handleInit error", e);
                    mGLScheduler.postRenderMsg(new STMessage(1004,
                            MSG_ARG_FINISH_BECAUSE_OF_ERROR, e));
                    return true;
                }
                mIsProcessing = true;
                // Image mode posts a single 1005 whose zero arguments decode to timestamp 0; video
                // mode starts the frame chain at 0 ms.
                if (mExportFirstFrameOnly) {
                    // Directly send a frame save message
                    mCurFrameTimeMs = 0f;
                    mGLScheduler.postRenderMsg(
                            new STMessage(1005,
                                    0, 0, 0));
                } else {
                    postNextFrame(0f);
                }
                return true;
            } else if (msg.msgWhat == 1005 && mIsProcessing && !mIsEncodeFinish) {
                try {
                    handleSavingFrame(msg);
                } catch (Exception e) {
                    Logger.e("STMultiVideoMergeScheduler handleSavingFrame error", e);
                    mIsEncodeFinish = true;
                    mGLScheduler.postRenderMsg(new STMessage(1004,
                            MSG_ARG_FINISH_BECAUSE_OF_ERROR,
                            new STVideoException("merge frame error", e)));
                }
                return true;
            } else if (msg.msgWhat == 1004) {
                // Resources are released before the listener hears the outcome.
                handleRelease();
                handleFinishCallback(msg);
                return true;
            }
            return false;
        }
    };

    /**
     * Runs after the GL scheduler has handled a message; for video frames it pulls pending encoder
     * output without ending the stream, then schedules the next frame.
     */
    private final STGLScheduler.IPostRenderListener postRenderListener =
            new STGLScheduler.IPostRenderListener() {
                @Override
                public void onHandlePostRenderMsg(STMessage msg) {
                    if (msg.msgWhat == 1005 && mIsProcessing
                            && !mIsEncodeFinish && !mExportFirstFrameOnly) {
                        if (mVideoEncoder != null) {
                            mVideoEncoder.drainEncoder(false);
                        }
                        // The next time is computed before posting so the lambda keeps this step's
                        // value. The delay truncates the interval: at 30 fps it is 33 ms, while
                        // frame time still advances by 33.33 ms, so timestamps stay exact and only
                        // real-time pacing is approximate.
                        float nextFrameTimeMs = mCurFrameTimeMs + mFrameIntervalMs;
                        long delayMs = Math.max(0, (long) mFrameIntervalMs);
                        mThrottleHandler.postDelayed(() -> postNextFrame(nextFrameTimeMs), delayMs);
                    }
                }
            };

    /**
     * On the main looper, postNextFrame runs off the GL thread and only posts the next message
     * back to the scheduler.
     */
    private final Handler mThrottleHandler = new Handler(Looper.getMainLooper());

    /**
     * One scheduler per instance, with both callbacks registered before any message is posted;
     * handleRelease releases it.
     */
    public STMultiVideoMergeScheduler(Context context) {
        mGLScheduler = new STGLScheduler(context);
        mGLScheduler.setSchedulerCallback(schedulerCallback);
        mGLScheduler.setPostRenderListener(postRenderListener);
    }

    /**
     * Start merging multiple videos into one video
     *
     * @param videoSavingInfo  Encoding parameter information that can be set by caller
     * @param mergeVideoInfoList List of videos(Up to 9 channels)
     * @param listener         Process callback listener
     * @throws STVideoException When input data is invalid
     */
    public void startProcess(STMultiVideoMergeSavingInfo videoSavingInfo,
            List<STMergeVideoInfo> mergeVideoInfoList,
            IMediaProcessListener listener) throws STVideoException {

        // Invalid input throws here synchronously; failures during init or rendering instead reach
        // the listener's onError.
        if (videoSavingInfo == null || listener == null) {
            throw new STVideoException("videoSavingInfo and listener must be non-null");
        }
        validateMergeList(mergeVideoInfoList);
        mVideoSavingInfo = videoSavingInfo;
        mOutProcessListener = listener;
        mMergeVideoInfoList = mergeVideoInfoList;
        mExportFirstFrameOnly = false;
        mGLScheduler.postRenderMsg(new STMessage(1001));
    }

    /**
     * Export the first frame picture of the synthetic video
     *
     * @param outputImagePath Save path
     * @param outputWidth     output width, if ≤ 0 uses first video's width
     * @param outputHeight    output height, if ≤ 0 uses first video's height
     * @param mergeVideoInfoList List of videos(Up to 9 channels)
     * @param listener        Callback listener
     * @throws STVideoException When input data is invalid
     */
    public void exportFirstFrameAsImage(String outputImagePath,
            int outputWidth,
            int outputHeight,
            List<STMergeVideoInfo> mergeVideoInfoList,
            IMediaProcessListener listener) throws STVideoException {
        if (outputImagePath == null || outputImagePath.isEmpty()) {
            throw new STVideoException("outputImagePath must be non-null and non-empty");
        }
        if (listener == null) {
            throw new STVideoException("listener must be non-null");
        }
        validateMergeList(mergeVideoInfoList);

        mOutputImagePath = outputImagePath;
        mOutputImageWidth = outputWidth;
        mOutputImageHeight = outputHeight;
        mOutProcessListener = listener;
        mMergeVideoInfoList = mergeVideoInfoList;
        // A null saving info means no encoder is created; output sizes ≤ 0 are resolved to the
        // first video's size in handleInit.
        mVideoSavingInfo = null;
        mExportFirstFrameOnly = true;
        mGLScheduler.postRenderMsg(new STMessage(1001));
    }

    /**
     * Rejects a null or empty list, more than nine entries, indices outside 0..8 and repeated
     * indices; positions and sizes are not checked here because handleInit clips them.
     */
    private void validateMergeList(List<STMergeVideoInfo> list) throws STVideoException {
        if (list == null || list.isEmpty()) {
            throw new STVideoException("mergeVideoInfoList must be non-null and non-empty");
        }
        if (list.size() > MAX_MERGE_STREAMS) {
            throw new STVideoException(
                    "merge list size must be ≤ " + MAX_MERGE_STREAMS + ", got " + list.size());
        }
        Set<Integer> indices = new HashSet<>();
        for (STMergeVideoInfo info : list) {
            if (info.index < 0 || info.index >= MAX_MERGE_STREAMS) {
                throw new STVideoException(
                        "merge index must be in [0, " + (MAX_MERGE_STREAMS - 1) + "], got " + info.index);
            }
            if (!indices.add(info.index)) {
                throw new STVideoException("duplicate merge index: " + info.index);
            }
        }
    }

    /**
     * Runs on the GL thread for message 1001. Stream metadata is read first because the default
     * size and duration come from it, each texture is created before its decoder is bound to it,
     * and the encoder surface is handed to the scheduler last.
     */
    private void handleInit() throws STVideoException {
        if (mExportFirstFrameOnly) {
            mOutputWidth = mOutputImageWidth;
            mOutputHeight = mOutputImageHeight;
        } else {
            mOutputWidth = mVideoSavingInfo.getVideoWidth();
            mOutputHeight = mVideoSavingInfo.getVideoHeight();
        }

        // read video description for each stream
        for (STMergeVideoInfo info : mMergeVideoInfoList) {
            MediaUtils.VideoDescription videoDescription =
                    MediaUtils.getVideoInfo(info.path);
            // Any stream with missing or non-positive dimensions aborts the whole init.
            if (videoDescription == null
                    || videoDescription.width <= 0 || videoDescription.height <= 0) {
                throw new STVideoException("invalid video info for path: " + info.path);
            }
            mStreamVideoDescriptions.add(videoDescription);
        }
        // fill in default output width by first video if not set
        if (mOutputWidth <= 0 || mOutputHeight <= 0) {
            MediaUtils.VideoDescription firstVd = mStreamVideoDescriptions.get(0);
            mOutputWidth = firstVd.width;
            mOutputHeight = firstVd.height;
            if (!mExportFirstFrameOnly && mVideoSavingInfo != null) {
                mVideoSavingInfo.setVideoWidth(mOutputWidth);
                mVideoSavingInfo.setVideoHeight(mOutputHeight);
            }
        }
        // output duration
        if (mExportFirstFrameOnly) {
            mOutputDurationMs = 0;
            // This interval is never used to chain frames, because the post-render listener skips
            // image mode.
            mFrameIntervalMs = 1000f;
        } else {
            mOutputDurationMs = mVideoSavingInfo.getOutputDuration();
            // Without a set duration, the shortest positive stream duration is used and streams
            // reporting ≤ 0 are skipped, e.g. 8000, 0, 5000 seeds 8000 and then gives 5000; if
            // none is positive, init fails.
            if (mOutputDurationMs <= 0) {
                for (MediaUtils.VideoDescription vd : mStreamVideoDescriptions) {
                    if (vd.duration > 0) {
                        if (mOutputDurationMs == 0) {
                            mOutputDurationMs = vd.duration;
                        }
                        mOutputDurationMs = Math.min(mOutputDurationMs, vd.duration);
                    }
                }
                if (mOutputDurationMs <= 0) {
                    throw new STVideoException("input video duration less than 0 err");
                }
            }
            int fps = mVideoSavingInfo.getFps() > 0 ? mVideoSavingInfo.getFps() : 25;
            mFrameIntervalMs = 1000f / fps;
        }

        // init filter processor and decode servers
        mFilterProcessor = new VideoEditFilterProcessor();
        // The same filter id and argument key serve every stream; the index packed into the
        // argument string tells the streams apart.
        mFilterProcessor.setFilterEnable(5150, true);

        int outWidth = mOutputWidth;
        int outHeight = mOutputHeight;
        for (int i = 0; i < mMergeVideoInfoList.size(); i++) {
            STMergeVideoInfo info = mMergeVideoInfoList.get(i);
            MediaUtils.VideoDescription vd = mStreamVideoDescriptions.get(i);
            // The texture matches the source video size; the decoder writes each decoded frame
            // into it.
            int videoTextureId = GlUtil.create2DTexture(vd.width, vd.height);
            mStreamTextureIds.add(videoTextureId);
            VideoTemplateInfo.MaterialInfo materialInfo = new VideoTemplateInfo.MaterialInfo();
            materialInfo.path = info.path;
            materialInfo.width = vd.width;
            materialInfo.height = vd.height;
            STVideoDecodeServer server = new STVideoDecodeServer();
            server.init(videoTextureId, materialInfo);
            server.start();
            mDecodeServers.add(server);
            // Negative x and y are clamped to 0, and the right and bottom edges are clipped to the
            // canvas, e.g. a canvas 720 wide with x 600 and width 300 gives width 120. A stream
            // whose rect becomes empty still decodes but gets no filter arguments, so it is not
            // drawn.
            int rectX = Math.max(0, info.x);
            int rectY = Math.max(0, info.y);
            int rectWidth = info.width;
            int rectHeight = info.height;
            if (rectX + rectWidth > outWidth) {
                rectWidth = outWidth - rectX;
            }
            if (rectY + rectHeight > outHeight) {
                rectHeight = outHeight - rectY;
            }
            if (rectWidth <= 0 || rectHeight <= 0) {
                continue;
            }
            float[] rectVertexCoords = GLCoordsHelper.getPixelRectToNDCVertexCoordinates(
                    outWidth, outHeight, rectX, rectY, rectWidth, rectHeight);
            float[] rectTextureCoords = GLCoordsHelper.getCenterCroppedTextureCoordinates(
                    vd.width,
                    vd.height,
                    rectWidth,
                    rectHeight
            );
            String filterArgs = MultiTextureCombineFilter.buildFilterArgs(
                    info.index, videoTextureId, rectVertexCoords, rectTextureCoords);
            mFilterProcessor.setFilterArgs(5150,
                    104, filterArgs);
        }

        mSurfaceRender = new SurfaceRender();
        // The renderer draws the composited texture onto the current surface, which in video mode
        // is the encoder input.
        mSurfaceRender.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);
        if (!mExportFirstFrameOnly) {
            // The default bitrate is 4 * 1024 * 1024 = 4,194,304 bits per second; fps again
            // defaults to 25.
            int bitRate = mVideoSavingInfo.getBitrate() > 0
                    ? mVideoSavingInfo.getBitrate() : 4 * 1024 * 1024;
            int fps = mVideoSavingInfo.getFps() > 0 ? mVideoSavingInfo.getFps() : 25;
            mVideoEncoder = new VideoRecordEncoder(mOutputWidth, mOutputHeight, bitRate, fps);
            try {
                mVideoEncoder.setup();
            } catch (Exception e) {
                throw new STVideoException("VideoRecordEncoder setup failed", e);
            }
            // Without an input surface, no render target is set for the encoder.
            Surface inputSurface = mVideoEncoder.getInputSurface();
            if (inputSurface != null) {
                mGLScheduler.updateSurface(inputSurface, mOutputWidth, mOutputHeight);
            }
        }
    }

    private void handleSavingFrame(STMessage msg) {
        // Rebuilds the 64-bit nanosecond timestamp from the two ints and converts it to ms; the
        // mask stops a low word with its top bit set from sign-extending. For example, 40 ms
        // arrives as arg1 0 and arg2 40000000 and yields 40.
        int timestampMs = (int) (((long) msg.msgArg1 << 32 | msg.msgArg2 & 0XFFFFFFFFL) / 1000000L);
        // update each decoder texture
        for (int i = 0; i < mDecodeServers.size(); i++) {
            try {
                mDecodeServers.get(i).updateFrame(timestampMs);
            } catch (Exception e) {
                Logger.e("decode server updateFrame error index=" + i, e);
            }
        }

        int outWidth = mOutputWidth;
        int outHeight = mOutputHeight;

        // Composites all registered stream textures into one canvas-sized texture; an id ≤ 0 is
        // treated as failure.
        int filterTextureId = mFilterProcessor.passFilterChain(0, 0, outWidth, outHeight);
        if (mExportFirstFrameOnly) {
            if (filterTextureId > 0) {
                // The pixels are read on the GL thread. The worker flips them vertically, saves
                // the unflipped copy if the flip returns null, recycles both bitmaps, and posts
                // the finish message back to the scheduler.
                final Bitmap bitmap = GlUtil.readTexture(filterTextureId, outWidth, outHeight);
                if (bitmap != null) {
                    String savePath = mOutputImagePath;
                    sSaveBitmapExecutor.execute(() -> {
                        Bitmap outputBitmap = BitmapUtils.flipV(bitmap);
                        if (outputBitmap == null) {
                            outputBitmap = bitmap;
                        }
                        boolean saveOk = BitmapUtils.saveBitmap(outputBitmap, savePath);
                        // recycle bitmap
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        if (outputBitmap != bitmap && outputBitmap != null
                                && !outputBitmap.isRecycled()) {
                            outputBitmap.recycle();
                        }
                        if (saveOk) {
                            if (mOutProcessListener != null) {
                                mOutProcessListener.onProgress(100);
                            }
                            mGLScheduler.postRenderMsg(
                                    new STMessage(1004,
                                            MSG_ARG_FINISH_SUCCESS));
                        } else {
                            STVideoException e = new STVideoException(
                                    "save first frame image failed: " + savePath);
                            mGLScheduler.postRenderMsg(
                                    new STMessage(1004,
                                            MSG_ARG_FINISH_BECAUSE_OF_ERROR, e));
                        }
                    });

                } else {
                    mGLScheduler.postRenderMsg(
                            new STMessage(1004,
                                    MSG_ARG_FINISH_BECAUSE_OF_ERROR,
                                    new STVideoException("readTexture failed")));
                }
            } else {
                mGLScheduler.postRenderMsg(
                        new STMessage(1004,
                                MSG_ARG_FINISH_BECAUSE_OF_ERROR,
                                new STVideoException("passFilterChain failed")));
            }
        } else {
            // In video mode a failed filter pass skips drawing but still reports progress; a frame
            // at 2000 ms of 5000 reports 40.
            if (mSurfaceRender != null && filterTextureId > 0) {
                mSurfaceRender.drawFrame(filterTextureId, outWidth, outHeight);
            }
            if (mOutProcessListener != null) {
                float progress = Math.min(100, (mCurFrameTimeMs / mOutputDurationMs) * 100);
                mOutProcessListener.onProgress((int) progress);
            }
        }
    }

    /**
     * Called with 0 after init and afterwards from the main-looper handler. Reaching the duration
     * posts a success finish; otherwise the nanosecond time is split into high and low ints, with
     * the ms time as the third argument. With 5000 ms and 40 ms steps, frames run from 0 to 4960,
     * 125 in all.
     */
    private void postNextFrame(float frameTimeMs) {
        mCurFrameTimeMs = frameTimeMs;
        if (frameTimeMs >= mOutputDurationMs) {
            mIsEncodeFinish = true;
            mGLScheduler.postRenderMsg(new STMessage(1004,
                    MSG_ARG_FINISH_SUCCESS));
        } else {
            long timestampNs = (long) (frameTimeMs * 1e6f);
            STMessage msg = new STMessage(1005,
                    (int) (timestampNs >> 32), (int) timestampNs, (int) mCurFrameTimeMs);
            mGLScheduler.postRenderMsg(msg);
        }
    }

    /**
     * Decoders are released before their textures are deleted, and the encoder stops recording
     * before it is released; the per-stream lists are cleared so a later init starts empty.
     */
    private void handleRelease() {
        if (mFilterProcessor != null) {
            mFilterProcessor.release();
            mFilterProcessor = null;
        }
        for (STVideoDecodeServer server : mDecodeServers) {
            try {
                server.release();
            } catch (Exception e) {
                Logger.e("STVideoDecodeServer release error", e);
            }
        }
        mDecodeServers.clear();
        for (int textureId : mStreamTextureIds) {
            if (textureId > 0) {
                GlUtil.releaseTexture(textureId);
            }
        }
        mStreamTextureIds.clear();
        mStreamVideoDescriptions.clear();

        if (mVideoEncoder != null) {
            mVideoEncoder.stopRecord();
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        if (mSurfaceRender != null) {
            mSurfaceRender.release();
            mSurfaceRender = null;
        }
        if (mGLScheduler != null) {
            mGLScheduler.release();
        }
        mIsProcessing = false;
    }

    /**
     * Success reports 100 and then onFinish(false), cancel calls onFinish(true), and error
     * forwards the exception only when msgObj is an STVideoException.
     */
    private void handleFinishCallback(STMessage msg) {
        int finishFlag = msg.msgArg1;
        if (mOutProcessListener != null) {
            if (finishFlag == MSG_ARG_FINISH_SUCCESS) {
                mOutProcessListener.onProgress(100);
                mOutProcessListener.onFinish(false);
            } else if (finishFlag == MSG_ARG_FINISH_BECAUSE_OF_CANCEL) {
                mOutProcessListener.onFinish(true);
            } else if (finishFlag == MSG_ARG_FINISH_BECAUSE_OF_ERROR) {
                if (msg.msgObj instanceof STVideoException) {
                    mOutProcessListener.onError((STVideoException) msg.msgObj);
                }
            }
        }
    }

    /**
     * Placement of one input: a rect in output pixels from the top-left, clipped to the canvas in
     * handleInit, plus its filter slot index.
     */
    public static class STMergeVideoInfo {
        // video file path
        public String path;
        // output index(0~8)
        public int index;
        // top-left x in output coordinate
        public int x;
        // top-left y in output coordinate
        public int y;
        // output width
        public int width;
        // output height
        public int height;
    }

    /**
     * Adds a fixed output length in ms; a value ≤ 0 makes handleInit use the shortest positive
     * input duration.
     */
    public static class STMultiVideoMergeSavingInfo extends STVideoSavingInfo {

        private int outputDuration;

        public void setOutputDuration(int outputDuration) {
            this.outputDuration = outputDuration;
        }

        public int getOutputDuration() {
            return outputDuration;
        }
    }
}
