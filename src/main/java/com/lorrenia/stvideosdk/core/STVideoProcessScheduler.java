/*
 * Decodes a video file, crops and scales its frames on a GL thread, and collects output frames as
 * Bitmaps at a fixed frame rate over a chosen time range. startProcess sets the extractor source
 * and posts MSG_RENDER_INIT. handleInit then builds the GL objects, sends decoder output into a
 * preview texture and hands an ImageReader surface to the scheduler; onSurfaceUpdate starts
 * extraction. Extracted samples are queued to the decoder by mMediaDataListener, and each decoded
 * frame's timestamp passes through a bounded queue to the frame-available listener, which draws
 * the frame and posts MSG_RENDER_FRAME_UPDATE for reading back into bitmaps. A semaphore makes the
 * decoder callback wait for each frame after the first until a frame update has been handled, and
 * success, cancel and error each end by posting MSG_RENDER_FINISH, which releases resources and
 * then reports to the outer listener.
 */
package com.lorrenia.stvideosdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.common.STMessage;
import com.lorrenia.stvideosdk.core.engine.IGLSchedulerCallback;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.media.IMediaDataListener;
import com.lorrenia.stvideosdk.core.media.IMediaProcessListener;
import com.lorrenia.stvideosdk.core.media.STVideoDecoder;
import com.lorrenia.stvideosdk.core.media.STVideoExtractor;
import com.lorrenia.stvideosdk.core.opengl.ClzPreviewTexture;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.opengl.STFrameBuffer;
import com.lorrenia.stvideosdk.core.opengl.STGLImageReader;
import com.lorrenia.stvideosdk.core.opengl.TextureDrawer;
import com.lorrenia.stvideosdk.core.utils.Logger;
import com.lorrenia.stvideosdk.core.utils.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * @Explain 视频处理调度器
 */
public class STVideoProcessScheduler {

    private STGLScheduler mGLScheduler;
    private ClzPreviewTexture mPreviewTexture;
    private STVideoDecoder mVideoDecoder;
    private STVideoExtractor mVideoExtractor;
    private STFrameBuffer mFrameBuffer;
    private IMediaProcessListener mOutProcessListener;
    private STGLImageReader mGLImageReader;
    private TextureDrawer mTextureDrawer;
    private ImageReader mImageReader;
    private VideoConvertInfo mVideoConvertInfo;
    /**
     * Lets onFrameDecode skip the semaphore wait for the first decoded frame, since no frame
     * update has released a permit yet.
     */
    private boolean isFirstFrame = true;
    /**
     * Presentation time of the last sample queued to the decoder; onFinish reuses it as the
     * timestamp of the empty end-of-stream buffer.
     */
    private long mLastPresentationTimeUs;
    /**
     * Timestamp of the most recent decoded frame, used by the frame-available listener as a
     * fallback when taking from the queue is interrupted.
     */
    private long mLastDecodedFramePresentationTimeUs = 0;
    /**
     * Set by onFrameDecode when the decoder reports the last frame; onFinish keeps draining until
     * it turns true.
     */
    private volatile boolean mIsDecodeFinish = false;
    /**
     * True between onSurfaceUpdate and onSurfaceDestroyed; frames that become available while it
     * is false are discarded.
     */
    private volatile boolean mIsSurfaceReady = false;
    private int mVideoWidth = 0, mVideoHeight = 0;
    private int mOutputWidth = 0, mOutputHeight = 0;
    /**
     * Bitmaps collected in output order; on success the list itself goes to the outer listener, on
     * cancel or error the bitmaps are recycled.
     */
    private ArrayList<Bitmap> outputBitmapList = new ArrayList<>();
    /**
     * Holds up to five decoded-frame timestamps in microseconds; put blocks the decoder callback
     * while five are waiting for the frame-available listener.
     */
    private LinkedBlockingQueue<Long> mDecodedFrameTimeUsQueue = new LinkedBlockingQueue<>(5);
    /**
     * Output slot interval in milliseconds (1000 / fps, truncated) and, below it, the time of the
     * next bitmap slot to fill; both are set in handleInit.
     */
    private long singleFrameTime = 0;
    private long curOutputFrameTime = 0;
    /**
     * Starts with zero permits; the post-render listener releases one per frame update, and
     * onFrameDecode acquires one for each frame after the first.
     */
    private Semaphore mSemaphore;

    /* 完成时的三种类型 */
    private static final int MSG_ARG_FINISH_SUCCESS = 0;
    private static final int MSG_ARG_FINISH_BECAUSE_OF_CANCEL = 1;
    private static final int MSG_ARG_FINISH_BECAUSE_OF_ERROR = 2;

    /* 渲染消息类型 */
    private static final int MSG_RENDER_INIT = 1001;
    private static final int MSG_RENDER_FINISH = 1004;
    private static final int MSG_RENDER_FRAME_UPDATE = 1005;

    /**
     * Only wires listeners and creates the extractor and decoder; GL objects are created later by
     * handleInit when MSG_RENDER_INIT is handled.
     */
    public STVideoProcessScheduler(Context context) {
        APP.INSTANCE.setContext(context);
        mGLScheduler = new STGLScheduler(context);
        mGLScheduler.setSchedulerCallback(schedulerCallback);
        mGLScheduler.setPostRenderListener(postRenderListener);

        mVideoExtractor = new STVideoExtractor();
        mVideoDecoder = new STVideoDecoder();
        mVideoDecoder.setOnFrameDecodeListener(onFrameDecodeListener);

        mSemaphore = new Semaphore(0);
    }

    public void setProcessListener(IMediaProcessListener listener) {
        mOutProcessListener = listener;
    }

    /**
     * A bad data source is not thrown to the caller; it is posted as MSG_RENDER_FINISH with the
     * error argument, so the outer onError is called after handleRelease.
     */
    public void startProcess(VideoConvertInfo info) {
        mVideoConvertInfo = info;

        mVideoExtractor.setExtractorListener(mMediaDataListener);
        mVideoExtractor.setProcessListener(mMediaProcessListener);
        try {
            mVideoExtractor.setDataSourcePath(info.videoPath);
        } catch (STVideoException e) {
            e.printStackTrace();
            STVideoException error = new STVideoException("Video extractor set data source error!", e);
            mGLScheduler.postRenderMsg(new STMessage(MSG_RENDER_FINISH, MSG_ARG_FINISH_BECAUSE_OF_ERROR, error));
            return;
        }
        mGLScheduler.postRenderMsg(new STMessage(MSG_RENDER_INIT));
    }

    /**
     * Only the extractor is told to stop; resources are released once MSG_RENDER_FINISH arrives,
     * which onFinish posts with the cancel argument when it gets canceled = true.
     */
    public void cancelProcess() {
        mVideoExtractor.cancel();
    }

    private ClzPreviewTexture.WhenFrameAvailableListener mFrameAvailableListener = texture -> {
        // With no surface or frame buffer, or an unknown size, updateTexImage still consumes the
        // frame, but no timestamp is taken from the queue and no frame update is posted.
        if (!mIsSurfaceReady || mFrameBuffer == null || mVideoWidth == 0 || mVideoHeight == 0) {
            Logger.e("whenFrameAvailable()--->Illegal Arguments : w = " + mVideoWidth + ", h = " + mVideoHeight);
            texture.updateTexImage();
            return;
        }

        long frameTimeUs;
        try {
            // Pairs this frame with the oldest timestamp queued by onFrameDecode; take blocks
            // until one is present.
            frameTimeUs = mDecodedFrameTimeUsQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            frameTimeUs = mLastDecodedFramePresentationTimeUs;
        }
        // Draws the decoded frame into mFrameBuffer at the source size; the returned texture id is
        // what the post-render listener reads back.
        int textureId = texture.drawFrame(mFrameBuffer, mVideoWidth, mVideoHeight, false, false);
        // The timestamp travels as a Long of microseconds in msgObj and is turned into int
        // milliseconds in handleRenderMsg.
        mGLScheduler.postRenderMsg(new STMessage(MSG_RENDER_FRAME_UPDATE, textureId, 0, frameTimeUs));
    };

    private STGLScheduler.IPostRenderListener postRenderListener = (message) -> {
        if (message.msgWhat == MSG_RENDER_FRAME_UPDATE) {
            //Rendered texture on the fly
            int textureId = message.msgArg1;
            long timeStamps = message.msgArg2;
            // The range check uses the configured startTime and duration as milliseconds, not the
            // clamped values from handleInit.
            if (mVideoConvertInfo.startTime <= timeStamps && timeStamps <= mVideoConvertInfo.startTime + mVideoConvertInfo.duration) {
                // Fills every output slot up to this frame's time, so sparse input repeats frames
                // and dense input skips some. At 25 fps (40 ms slots) from 1000 ms, frames at
                // 1000, 1033 and 1066 ms fill slots 1000, none and 1040, and a following frame at
                // 1133 fills 1080 and 1120.
                while (curOutputFrameTime <= timeStamps) {
                    Logger.e("handleRenderMsg()--->save bitmap---->>timeStamps: " + timeStamps);
                    Bitmap bitmap = Bitmap.createBitmap(mOutputWidth, mOutputHeight, Bitmap.Config.ARGB_8888);
                    // Each slot reads the same texture again, passing mTextureDrawer, which holds
                    // the crop coordinates set in handleInit.
                    ByteBuffer outputBuffer = mGLImageReader.readData(mTextureDrawer, textureId, mOutputWidth, mOutputHeight, true);
                    // Rewinds so the copy starts at the first byte; copyPixelsFromBuffer needs at
                    // least outputWidth * outputHeight * 4 bytes for ARGB_8888.
                    outputBuffer.rewind();
                    bitmap.copyPixelsFromBuffer(outputBuffer);
                    outputBuffer.clear();
                    outputBitmapList.add(bitmap);
                    curOutputFrameTime += singleFrameTime;
                }
            }
            // Released even for frames outside the range, so the decoder callback waiting in
            // onFrameDecode can continue.
            mSemaphore.release();
        }
    };

    private IGLSchedulerCallback schedulerCallback = new IGLSchedulerCallback() {

        @Override
        public void onSurfaceUpdate(Object output, int width, int height) {
            Logger.e("onSurfaceUpdate()--->w = " + width + ", h = " + height);
            GLES20.glViewport(0, 0, width, height);
            GlUtil.clearColor();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            mIsSurfaceReady = true;

            //Start extract
            mVideoExtractor.start();
        }

        @Override
        public void onSurfaceDestroyed() {
            Logger.e("onSurfaceDestroyed()---->>>>");
            mIsSurfaceReady = false;
        }

        @Override
        public boolean handleRenderMsg(STMessage message) {
            if (message.msgWhat == MSG_RENDER_INIT) {
                Logger.e("handleRenderMsg()--->MSG_RENDER_INIT");
                try {
                    handleInit();
                } catch (STVideoException e) {
                    mGLScheduler.postRenderMsg(new STMessage(MSG_RENDER_FINISH, MSG_ARG_FINISH_BECAUSE_OF_ERROR, e));
                }
            } else if (message.msgWhat == MSG_RENDER_FRAME_UPDATE) {
                // For example, a msgObj of 1033333 µs becomes 1033.
                message.msgArg2 = (int) ((Long) message.msgObj / 1000);
            } else if (message.msgWhat == MSG_RENDER_FINISH) {
                //render finish
                handleRelease();
                // Runs after handleRelease, so the outer listener hears the result once the GL and
                // decoder objects are released.
                handleFinishCallback(message);
            }
            return false;
        }
    };

    /**
     * The decoder's output surface is the preview texture's surface, so decoded frames arrive
     * through mFrameAvailableListener.
     */
    private void handleInit() throws STVideoException {
        mFrameBuffer = new STFrameBuffer();
        mPreviewTexture = new ClzPreviewTexture(mFrameAvailableListener);
        mGLImageReader = new STGLImageReader();
        mTextureDrawer = new TextureDrawer();
        MediaFormat mediaFormat = mVideoExtractor.getMediaFormat();
        Logger.e("handleRenderMsg()--->MSG_RENDER_INIT-->>" + mediaFormat.toString());
        try {
            mVideoDecoder.initDecoder(mediaFormat, mPreviewTexture.getSurface());
        } catch (IOException e) {
            e.printStackTrace();
            throw new STVideoException("Video decoder init error!", e);
        }

        MediaUtils.VideoDescription info = MediaUtils.getVideoInfo(mVideoConvertInfo.videoPath);
        mVideoWidth = info.width;
        mVideoHeight = info.height;
        mOutputWidth = mVideoConvertInfo.outputWidth;
        mOutputHeight = mVideoConvertInfo.outputHeight;

        // Rejects empty source or output sizes and sources wider or taller than 4096, then rejects
        // a zero crop area or a crop past the source edges, e.g. cropX 1000 with cropWidth 1000 on
        // a 1920-wide video.
        if (mVideoWidth * mVideoHeight <= 0 || mOutputWidth * mOutputHeight <= 0
                || (mVideoWidth > 4096
                || mVideoHeight > 4096)) {
            throw new STVideoException("The arguments are invalid! width:" + mVideoWidth + ", Height:" + mVideoHeight);
        } else if (mVideoConvertInfo.cropWidth * mVideoConvertInfo.cropHeight == 0
                || (mVideoConvertInfo.cropX + mVideoConvertInfo.cropWidth > mVideoWidth) || (mVideoConvertInfo.cropY + mVideoConvertInfo.cropHeight > mVideoHeight)) {
            throw new STVideoException("The arguments are invalid! cropX:" + mVideoConvertInfo.cropX + ", cropY:" + mVideoConvertInfo.cropY + ",cropWidth:" + mVideoConvertInfo.cropWidth
                    + ", cropHeight:" + mVideoConvertInfo.cropHeight + ", videoWidth:" + mVideoWidth + ", videoHeight:" + mVideoHeight);
        }

        // Crop rectangle as fractions of the source size: 480, 270, 960, 540 on 1920x1080 gives
        // 0.25, 0.25, 0.5, 0.5.
        float cropXScale = (float) mVideoConvertInfo.cropX / mVideoWidth;
        float cropYScale = (float) mVideoConvertInfo.cropY / mVideoHeight;
        float cropWidthScale = (float) mVideoConvertInfo.cropWidth / mVideoWidth;
        float cropHeightScale = (float) mVideoConvertInfo.cropHeight / mVideoHeight;
        long startTime = mVideoConvertInfo.startTime;
        long endTime = startTime + mVideoConvertInfo.duration;
        // Clamps the window to the file: start at least 0 and end at most the file's duration; an
        // empty or inverted window is an error.
        if (startTime < 0) {
            startTime = 0;
        }
        if (endTime > info.duration) {
            endTime = info.duration;
        }
        if (endTime <= startTime) {
            throw new STVideoException("The arguments are invalid! startTime:" + startTime + ", duration:" + mVideoConvertInfo.duration);
        }
        int fps = mVideoConvertInfo.fps;
        // fps of zero or less falls back to 25; 1000 / fps is integer division, so 30 fps gives 33
        // ms slots.
        if (fps <= 0) {
            fps = 25;
        }
        singleFrameTime = 1000 / fps;
        // The first bitmap slot is the clamped start time.
        curOutputFrameTime = startTime;

        mVideoExtractor.setExtractTime(startTime, endTime);

        mTextureDrawer.updateTextureCoordinates(updateCustomTextureCoordinates(cropXScale, cropYScale, cropWidthScale, cropHeightScale));
        try {
            // An RGBA_8888 ImageReader of the output size, holding at most one image; its surface
            // becomes the GL output target.
            mImageReader = ImageReader.newInstance(mOutputWidth, mOutputHeight, PixelFormat.RGBA_8888, 1);
            mGLScheduler.updateSurface(mImageReader.getSurface(), mOutputWidth, mOutputHeight);
        } catch (Exception e) {
            e.printStackTrace();
            throw new STVideoException("Video encoder setup error!", e);
        }
    }


    /**
     * Update texture coordinate
     */
    private float[] updateCustomTextureCoordinates(float cropXScale, float cropYScale, float cropWidthScale, float cropHeightScale) {
        // Builds (s, t) pairs for the crop's top-left, top-right, bottom-left and bottom-right
        // corners, with t = 1 - y so the top of the image has t = 1. With scales 0.25, 0.25, 0.5,
        // 0.5 it returns 0.25,0.75, 0.75,0.75, 0.25,0.25, 0.75,0.25.
        float[] floatBuffer = new float[8];
        // 0
        floatBuffer[0] = cropXScale;
        floatBuffer[1] = 1 - (cropYScale);
        // 1
        floatBuffer[2] = cropXScale + cropWidthScale;
        floatBuffer[3] = 1 - (cropYScale);
        // 2
        floatBuffer[4] = cropXScale;
        floatBuffer[5] = 1 - (cropYScale + cropHeightScale);
        // 3
        floatBuffer[6] = cropXScale + cropWidthScale;
        floatBuffer[7] = 1 - (cropYScale + cropHeightScale);
        return floatBuffer;
    }


    /**
     * Frees GL objects before destroying the surface and releasing the scheduler, then releases
     * the decoder. The null checks let it run when handleInit never created these objects, as
     * after a data-source error in startProcess.
     */
    private void handleRelease() {
        if (null != mPreviewTexture) {
            mPreviewTexture.release();
            mPreviewTexture = null;
        }
        if (null != mFrameBuffer) {
            mFrameBuffer.releaseFrameBuffer(true);
            mFrameBuffer = null;
        }
        if (null != mGLImageReader) {
            mGLImageReader.release();
        }
        if (null != mTextureDrawer) {
            mTextureDrawer.release();
        }

        mGLScheduler.destroySurface();
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
        mGLScheduler.release();
        mGLScheduler.setSchedulerCallback(null);

        if (mVideoDecoder != null) {
            mVideoDecoder.release();
        }
    }

    private void clearBitmap() {
        for (Bitmap bitmap : outputBitmapList) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        outputBitmapList.clear();
    }

    /**
     * Success hands over the list itself without recycling it, so the bitmaps then belong to the
     * listener; cancel and error recycle them after the callback. With no listener set, nothing is
     * reported or recycled.
     */
    private void handleFinishCallback(STMessage message) {
        Logger.e("----->handleFinishCallback()---> mLastPresentationTimeUs: " + mLastPresentationTimeUs + ", mLastDecodedFramePresentationTimeUs: " + mLastDecodedFramePresentationTimeUs);
        if (mOutProcessListener != null) {
            int msgArg1 = message.msgArg1;
            if (msgArg1 == MSG_ARG_FINISH_SUCCESS) {//finish success
                mOutProcessListener.onOutputBitmapList(outputBitmapList);
                mOutProcessListener.onFinish(false);
            } else if (msgArg1 == MSG_ARG_FINISH_BECAUSE_OF_CANCEL) {//user to cancel
                mOutProcessListener.onFinish(true);
                clearBitmap();
            } else if (msgArg1 == MSG_ARG_FINISH_BECAUSE_OF_ERROR) {//finish with error
                STVideoException error = (STVideoException) message.msgObj;
                mOutProcessListener.onError(error);
                clearBitmap();
            }
        }
    }

    private IMediaProcessListener mMediaProcessListener = new IMediaProcessListener() {
        @Override
        public void onProgress(int progress) {
            // Negative progress is reported as 0.
            int per = progress <= 0 ? 0 : progress;
            Logger.d("onProgress()--->percent = " + per);
            if (mOutProcessListener != null) {
                mOutProcessListener.onProgress(per);
            }
        }

        @Override
        public void onFinish(boolean canceled) {
            Logger.e("onFinish()--->" + canceled);
            // A normal end must still flush the decoder so the last frames reach the
            // frame-available listener before finishing.
            if (canceled) {
                mGLScheduler.postRenderMsg(new STMessage(MSG_RENDER_FINISH, MSG_ARG_FINISH_BECAUSE_OF_CANCEL));
            } else {
                //Queue end of stream, then drain the decoder until the last frame is decoded
                try {
                    // Drains output until the decoder has a free input buffer. It then queues an empty
                    // end-of-stream buffer at the last PTS and drains until onFrameDecode reports
                    // the final frame.
                    while (true) {
                        int inputBufferIndex = mVideoDecoder.dequeueInputBuffer();
                        if (inputBufferIndex < 0) {
                            mVideoDecoder.decodeVideo();
                            continue;
                        }
                        mVideoDecoder.queueInputBuffer(inputBufferIndex, 0, mLastPresentationTimeUs, true);
                        while (!mIsDecodeFinish) {
                            mVideoDecoder.decodeVideo();
                        }
                        break;
                    }
                } catch (Exception e) {
                    // A failure while draining ends the run with an error.
                    e.printStackTrace();
                    onError(new STVideoException("Video decoder decode error!", e));
                    return;
                }

                // Posted only after the drain loop ends, so the success finish follows the last
                // decoded frame.
                mGLScheduler.postRenderMsg(new STMessage(MSG_RENDER_FINISH, MSG_ARG_FINISH_SUCCESS));
            }
        }

        @Override
        public void onError(STVideoException e) {
            Logger.e("onError()--->" + e);
            mGLScheduler.postRenderMsg(new STMessage(MSG_RENDER_FINISH, MSG_ARG_FINISH_BECAUSE_OF_ERROR, e));
        }
    };

    private STVideoDecoder.OnFrameDecodeListener onFrameDecodeListener = new STVideoDecoder.OnFrameDecodeListener() {

        @Override
        public void onFrameDecode(long presentationTimeUs, boolean isDecodeFinish) {
            // Recorded before any blocking, so the frame-available listener has a fallback if its
            // take is interrupted.
            mLastDecodedFramePresentationTimeUs = presentationTimeUs;
            try {
                // Blocks while five timestamps are already waiting.
                mDecodedFrameTimeUsQueue.put(presentationTimeUs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mIsDecodeFinish = isDecodeFinish;
            try {
                // Each frame after the first waits for a permit from the post-render listener; the
                // first skips the wait because nothing has released one yet.
                if (!isFirstFrame) {
                    mSemaphore.acquire();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isFirstFrame = false;
        }
    };

    private IMediaDataListener mMediaDataListener = new IMediaDataListener() {
        @Override
        public void onDataAvailable(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // When no input buffer is free, output is drained with decodeVideo and the same sample
            // is retried by recursion until a buffer frees up.
            int inputBufferIndex = mVideoDecoder.dequeueInputBuffer();
            if (inputBufferIndex >= 0) {
                ByteBuffer inputBuffer = mVideoDecoder.getInputBuffer(inputBufferIndex);
                inputBuffer.put(buffer);
                // Kept for onFinish, which queues the end-of-stream buffer at this time.
                mLastPresentationTimeUs = info.presentationTimeUs;
                // A sample time of -1 is queued as end of stream.
                mVideoDecoder.queueInputBuffer(inputBufferIndex, info.size, info.presentationTimeUs, info.presentationTimeUs == -1);
            } else {
                try {
                    mVideoDecoder.decodeVideo();
                } catch (Exception e) {
                    // The error ends the run through MSG_RENDER_FINISH and stops the extraction.
                    mMediaProcessListener.onError(new STVideoException("Video decoder decode error!", e));
                    mVideoExtractor.cancel();
                    return;
                }
                onDataAvailable(buffer, info);
            }
        }
    };

    /**
     * Chained settings read by handleInit. Crop and output setters turn negatives into 0, and
     * handleInit then rejects zero sizes; start, duration and fps are checked only there.
     * startTime and duration are compared with millisecond frame timestamps.
     */
    public static class VideoConvertInfo {
        private String videoPath;
        private int cropWidth;
        private int cropHeight;
        private int cropX;
        private int cropY;
        private int outputWidth;
        private int outputHeight;
        private int startTime;
        private int duration;
        /**
         * Defaults to 25; handleInit also uses 25 for values of zero or less.
         */
        private int fps = 25;

        public VideoConvertInfo configVideoPath(String videoPath) {
            this.videoPath = videoPath;
            return this;
        }

        public VideoConvertInfo configCropWidth(int cropWidth) {
            this.cropWidth = cropWidth <= 0 ? 0 : cropWidth;
            return this;
        }

        public VideoConvertInfo configCropHeight(int cropHeight) {
            this.cropHeight = cropHeight <= 0 ? 0 : cropHeight;
            return this;
        }

        public VideoConvertInfo configCropX(int cropX) {
            this.cropX = cropX <= 0 ? 0 : cropX;
            return this;
        }

        public VideoConvertInfo configCropY(int cropY) {
            this.cropY = cropY <= 0 ? 0 : cropY;
            return this;
        }

        public VideoConvertInfo configOutputWidth(int outputWidth) {
            this.outputWidth = outputWidth <= 0 ? 0 : outputWidth;
            return this;
        }

        public VideoConvertInfo configOutputHeight(int outputHeight) {
            this.outputHeight = outputHeight <= 0 ? 0 : outputHeight;
            return this;
        }

        public VideoConvertInfo configStartTime(int startTime) {
            this.startTime = startTime;
            return this;
        }

        public VideoConvertInfo configDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public VideoConvertInfo configFps(int fps) {
            this.fps = fps;
            return this;
        }
    }
}
