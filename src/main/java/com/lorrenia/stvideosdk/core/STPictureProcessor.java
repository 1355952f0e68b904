/*
 * Applies a fixed set of filters to bitmaps off screen, one picture at a time, on its own handler
 * thread, and returns each result as a new bitmap through the callback. Callers add pictures to a
 * shared queue under a lock, and each added picture posts one render task, which takes one picture
 * off the queue. The render surface comes from an ImageReader at the output size and is rebuilt
 * whenever that size changes. Filter objects are created on the first surface build. release
 * empties the queue and posts a task that frees GL resources and stops the thread.
 */
package com.lorrenia.stvideosdk.core;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.lorrenia.stvideosdk.core.common.IProcessPictureCallback;
import com.lorrenia.stvideosdk.core.common.STPictureProcessInfo;
import com.lorrenia.stvideosdk.core.filter.FilterController;
import com.lorrenia.stvideosdk.core.filter.IFilterArgChangeListener;
import com.lorrenia.stvideosdk.core.jni.STTextureCallback;
import com.lorrenia.stvideosdk.core.opengl.EGLCoreWrapper;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.opengl.SampleFrameBuffer;
import com.lorrenia.stvideosdk.core.processor.IFilterProcessor;
import com.lorrenia.stvideosdk.core.processor.VideoEditFilterProcessor;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class STPictureProcessor
{
    private static final String TAG = STPictureProcessor.class.getSimpleName();

    private final EGLCoreWrapper mEglCoreWrapper;
    /**
     * Filled by caller threads and drained on the handler thread, so every access is synchronized
     * on this queue.
     */
    private final Deque<STPictureProcessInfo> mPicturesQueue = new ArrayDeque<>();

    private final HandlerThread mHandlerThread;
    private final Handler mHandler;

    private FilterController mFilterController;

    // 固定的3个滤镜
    private static final int[] S_REGISTER_FILTERS = new int[]{3, 4, 10};

    private IProcessPictureCallback mProcessCallback;
    /**
     * Posted once per queued picture; the same instance can sit in the handler queue many times,
     * and each run handles one picture.
     */
    private Runnable mRenderTask = new RenderTask(this);

    /**
     * Largest pixel count the read buffer has held; the buffer only grows.
     */
    private int mMaxPixelNum = 0;
    private ByteBuffer mPixelBuffer;
    private int mCurSurfaceWidth = 0;
    private int mCurSurfaceHeight = 0;
    private ImageReader mImageReader;

    private boolean isProcessorInit = false;
    /**
     * Passed as-is to VideoEditFilterProcessor when the filter objects are created; -1 is the
     * no-argument default.
     */
    private int frameBufferPoolMaxSize = -1;

    public STPictureProcessor()
    {
        this(-1);
    }

    public STPictureProcessor(int frameBufferPoolMaxSize)
    {
        this.frameBufferPoolMaxSize = frameBufferPoolMaxSize;
        mEglCoreWrapper = new EGLCoreWrapper(null);
        mHandlerThread = new HandlerThread(TAG, -2);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    public void setProcessCallback(IProcessPictureCallback callback)
    {
        this.mProcessCallback = callback;
    }

    /**
     * Null or empty lists are ignored; otherwise each picture is queued and matched by one posted
     * render task.
     */
    public void addProcessTask(List<STPictureProcessInfo> pictureInfoList)
    {
        if(pictureInfoList == null || pictureInfoList.size() <=0)
        {
            return;
        }

        synchronized (mPicturesQueue)
        {
            for(STPictureProcessInfo pictureInfo : pictureInfoList)
            {
                mPicturesQueue.add(pictureInfo);
                mHandler.post(mRenderTask);
            }
        }
    }

    public void addProcessTask(STPictureProcessInfo pictureProcessInfo)
    {
        synchronized (mPicturesQueue)
        {
            mPicturesQueue.add(pictureProcessInfo);
        }

        mHandler.post(mRenderTask);
    }

    /**
     * Pictures still queued are dropped, and render tasks already posted run but find the queue
     * empty. The release task runs after them on the handler thread.
     */
    public void release()
    {
        synchronized (mPicturesQueue)
        {
            mPicturesQueue.clear();
        }

        mHandler.post(new ReleaseTask(this));
    }

    private static class RenderTask implements Runnable
    {
        private final STPictureProcessor pictureProcessor;

        public RenderTask(STPictureProcessor pictureProcessor)
        {
            this.pictureProcessor = pictureProcessor;
        }

        /**
         * Does nothing if the queue is empty, as after release.
         */
        @Override
        public void run()
        {
            STPictureProcessInfo pictureInfo = null;
            synchronized (pictureProcessor.mPicturesQueue)
            {
                pictureInfo = pictureProcessor.mPicturesQueue.poll();
            }

            if(pictureInfo != null)
            {
                pictureProcessor.realProcessPicture(pictureInfo);
            }
        }
    }

    private static class ReleaseTask implements Runnable
    {
        private final STPictureProcessor pictureProcessor;

        public ReleaseTask(STPictureProcessor pictureProcessor)
        {
            this.pictureProcessor = pictureProcessor;
        }

        @Override
        public void run()
        {
            pictureProcessor.handleReleaseTask();

            // Running on the handler thread, so this is that thread's looper; quitting ends the
            // thread, and tasks posted after it are not run.
            Looper looper = Looper.myLooper();
            if(looper != null)
            {
                looper.quit();
            }
        }
    }

    /**
     * Creates a one-image RGBA ImageReader at the new size, makes its surface the current EGL
     * surface, and only then closes the previous reader.
     */
    private void handleUpdateSize(final int surfaceWidth, final int surfaceHeight)
    {
        ImageReader imageReader = ImageReader.newInstance(surfaceWidth, surfaceHeight, PixelFormat.RGBA_8888, 1);
        Surface surface = imageReader.getSurface();
        mEglCoreWrapper.createSurface(surface);
        Logger.e("UpdateSizeTask()--->>>makeCurrent = " + mEglCoreWrapper.makeCurrent());
        if(mImageReader != null)
        {
            mImageReader.close();
        }
        mImageReader = imageReader;

        // Filter setup comes after makeCurrent, so the first creation happens with the new surface
        // current.
        checkIsInit();
    }

    /**
     * Builds the filter controller, texture callback, read-back framebuffer and filter processor
     * only once per instance, before the first release; later size changes reuse them.
     */
    private void checkIsInit()
    {
        if(!isProcessorInit)
        {
            mFilterController = new FilterController(S_REGISTER_FILTERS);
            mFilterController.setFilterArgChangeListener(mFilterArgChangeListener);

            mTextureCallback = new STTextureCallback();

            mTakePictureFBO = new SampleFrameBuffer();

            mFilterProcessor = new VideoEditFilterProcessor(frameBufferPoolMaxSize);
            mFilterProcessor.setImageTextureCallback(mTextureCallback);

            isProcessorInit = true;
        }
    }

    /**
     * Releases filter objects only if they were created, so a release before any picture skips
     * them, while the EGL wrapper and reader are always freed.
     */
    private void handleReleaseTask()
    {
        if (isProcessorInit)
        {
            mFilterProcessor.release();
            mTextureCallback.releaseAll();
            mTakePictureFBO.release();

            isProcessorInit = false;
        }
        mEglCoreWrapper.release();
        if(mImageReader != null)
        {
            mImageReader.close();
            mImageReader = null;
        }
    }

    /**
     * Pictures are skipped without any callback when no callback is set. A missing or recycled
     * bitmap or a missing filter param reports -1001, a throwing texture load reports -1003, and a
     * negative texture id reports -1002.
     */
    private void realProcessPicture(STPictureProcessInfo pictureProcessInfo)
    {
        if(mProcessCallback == null)
        {
            return;
        }

        Bitmap bitmap = pictureProcessInfo.getPictureBmp();
        if(pictureProcessInfo == null || bitmap == null
                || pictureProcessInfo.getFilterParam() == null
                || bitmap.isRecycled())
        {
            mProcessCallback.onError(-1001);
            return;
        }

        int surfaceWidth = pictureProcessInfo.getOutputWidth();
        int surfaceHeight = pictureProcessInfo.getOutputHeight();

        // The stored size starts at 0 x 0, so the first picture always builds the surface.
        if(surfaceWidth != mCurSurfaceWidth || surfaceHeight != mCurSurfaceHeight)
        {
            handleUpdateSize(surfaceWidth, surfaceHeight);

            mCurSurfaceWidth = surfaceWidth;
            mCurSurfaceHeight = surfaceHeight;
        }

        int textureId = 0;
        try
        {
            textureId = GlUtil.loadImageTexture(bitmap, false);
        }
        catch (Exception e)
        {
            mProcessCallback.onError(-1003);
            return;
        }
        if(textureId < 0)
        {
            mProcessCallback.onError(-1002);
            return;
        }

        // Filter params apply before the chain runs, and arg changes reach the processor through
        // mFilterArgChangeListener.
        mFilterController.changeFilter(pictureProcessInfo.getFilterParam());
        int fboTextureId = mFilterProcessor.passFilterChain(0, textureId, mCurSurfaceWidth, mCurSurfaceHeight);

        mTakePictureFBO.checkInit();
        mTakePictureFBO.bindFBOAndTexture(fboTextureId);
        GLES20.glViewport(0, 0, mCurSurfaceWidth, mCurSurfaceHeight);
        // The framebuffer holding the filter output is bound and rendering is waited on before its
        // pixels are read.
        GLES20.glFinish();

        // For 1080 x 1920 this is 2,073,600 pixels, so 8,294,400 bytes are allocated; a later 720
        // x 1280 picture reuses that buffer.
        int maxPixelNum = mCurSurfaceWidth * mCurSurfaceHeight;
        if(maxPixelNum > mMaxPixelNum)
        {
            mPixelBuffer = ByteBuffer.allocateDirect(maxPixelNum * 4);
            mPixelBuffer.order(ByteOrder.nativeOrder());
            mMaxPixelNum = maxPixelNum;
        }
        // clear resets the position so the read fills from the start, and rewind afterwards lets
        // the bitmap copy read from the start.
        mPixelBuffer.clear();
        GLES20.glReadPixels(0, 0, mCurSurfaceWidth, mCurSurfaceHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPixelBuffer);
        mTakePictureFBO.unbindFrameBuffer();
        mPixelBuffer.rewind();

        // Only the input texture made from the bitmap is deleted here; the filter output texture
        // is left to the filter processor.
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);

        Bitmap filterBitmap = Bitmap.createBitmap(mCurSurfaceWidth, mCurSurfaceHeight, Bitmap.Config.ARGB_8888);
        filterBitmap.copyPixelsFromBuffer(mPixelBuffer);

        mProcessCallback.onCompleteOne(filterBitmap, pictureProcessInfo.getTag());
    }

    //region variables defined
    private IFilterProcessor mFilterProcessor;
    private STTextureCallback mTextureCallback;
    private SampleFrameBuffer mTakePictureFBO;
    /**
     * Set on the FilterController in checkIsInit and applies enable and argument changes to the
     * filter processor created there.
     */
    private IFilterArgChangeListener mFilterArgChangeListener = new IFilterArgChangeListener()
    {
        @Override
        public void onFilterEnable(int filterId, boolean isEnable)
        {
            mFilterProcessor.setFilterEnable(filterId, isEnable);
        }

        @Override
        public void onFilterArgChange(int filterId, int argId, String value)
        {
            mFilterProcessor.setFilterArgs(filterId, argId, value);
        }
    };
    //endregion
}
