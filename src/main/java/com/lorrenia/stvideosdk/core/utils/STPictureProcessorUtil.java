/*
 * Blurs a Bitmap by turning the arguments into one filter task, handing it to an
 * STPictureProcessor and blocking the caller until the processor's callback answers. getBlurBitmap
 * bumps the task count under mLock, submits the task, then waits on mLock. onCompleteOne or
 * onError bump the callback count and, when the counts match, store the result and wake the
 * waiter. Missing resources, an error or a timeout all give back the input bitmap unchanged.
 */
package com.lorrenia.stvideosdk.core.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.lorrenia.stvideosdk.core.STPictureProcessor;
import com.lorrenia.stvideosdk.core.STVideoSDKEngine;
import com.lorrenia.stvideosdk.core.common.IProcessPictureCallback;
import com.lorrenia.stvideosdk.core.common.STPictureProcessInfo;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.filter.FilterParam;

import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Synchronous wrapper around STPictureProcessor: submits one task and blocks the caller until its
 * callback fires or one second passes.
 */
public class STPictureProcessorUtil implements IProcessPictureCallback {
    private STPictureProcessor pictureProcessor;
    private volatile boolean processFinish = false;
    private Bitmap mOutputBitmap;
    /**
     * Tasks submitted and callbacks received, guarded by mLock. The processor answers tasks in
     * order, so a callback belongs to the current call only when both counts are equal; a late one
     * from a call that timed out is skipped.
     */
    private int mTaskCount = 0;
    private int mCallbackCount = 0;
    private ReentrantLock mLock = new ReentrantLock();
    private boolean isRelease = false;

    public STPictureProcessorUtil() {
        this(null);
    }

    public STPictureProcessorUtil(Context context) {
        this(context, -1);
    }

    /**
     * Registers itself as the processor's callback before any task can run. A null context skips
     * resource preparation, so blurring then works only if the engine's resources were made ready
     * elsewhere.
     */
    public STPictureProcessorUtil(Context context, int requestConfig) {
        pictureProcessor = new STPictureProcessor(requestConfig);
        pictureProcessor.setProcessCallback(this);
        if (context != null) {
            try {
                STVideoSDKEngine.getInstance().prepareResource(context);
            } catch (STVideoException e) {
                e.printStackTrace();
            }
        }

    }

    public synchronized Bitmap getBlurBitmap(Bitmap bitmap, int alpha, int alphaArea, int outWidth, int outHeight) {
        return getBlurBitmap(bitmap, alpha, alphaArea, outWidth, outHeight, 0);
    }

    /**
     * Both overloads are synchronized, which keeps one call in flight per instance, so the shared
     * output field and counters serve one waiter at a time.
     */
    public synchronized Bitmap getBlurBitmap(Bitmap bitmap, int alpha, int alphaArea, int outWidth, int outHeight, int kernelSize) {
        if (STVideoSDKEngine.getInstance().isResourcesReady() && bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() * bitmap.getHeight() != 0) {
            boolean shouldCreateNewBitmap = false;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            Bitmap srcBitmap = bitmap;
            // 确保图片宽高为偶数
            if (w % 2 == 1 || h % 2 == 1) {
                // Drops an odd last column or row, for example 101x50 becomes 100x50; if cropping
                // throws, the odd-sized original is used.
                try {
                    srcBitmap = Bitmap.createBitmap(bitmap, 0, 0, w / 2 * 2, h / 2 * 2);
                    shouldCreateNewBitmap = true;
                } catch (Exception ignored) {
                }
            }
            if (srcBitmap == null) {
                return bitmap;
            }
            FilterParam filterParam = new FilterParam(10, null);
            // Passes all five numbers as one comma-separated string; Locale.US keeps the digits
            // ASCII.
            filterParam.configExtParam(String.format(Locale.US, "%d,%d,%d,%d,%d", alpha, alphaArea, outWidth, outHeight, kernelSize));
            STPictureProcessInfo feature = STPictureProcessInfo.build().setPictureBmp(srcBitmap)
                    .setFilterParam(filterParam).setOutputWidth(outWidth).setOutputHeight(outHeight);
            synchronized (mLock) {
                processFinish = false;
                mOutputBitmap = null;
                // Counted before submitting, so a callback that fires at once already finds the
                // counts equal.
                mTaskCount++;
            }
            pictureProcessor.addProcessTask(feature);
            synchronized (mLock) {
                // Skips waiting if the callback already ran between submitting and here; otherwise
                // waits at most 1000 ms, after which mOutputBitmap may still be null.
                if (!processFinish) {
                    try {
                        mLock.wait(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                }
            }
            // The cropped copy is recycled only once a result has arrived; after a timeout the
            // pending task still references it.
            if (shouldCreateNewBitmap && processFinish) {
                srcBitmap.recycle();
            }
            return mOutputBitmap != null ? mOutputBitmap : bitmap;
        } else {
            return bitmap;
        }
    }

    @Override
    public void onCompleteOne(Bitmap bitmap, String desc) {
        synchronized (mLock) {
            // After an earlier call timed out, its late result brings the counts to task 2 against
            // callback 1 and is skipped; the next callback makes 2 and matches.
            if (++mCallbackCount == mTaskCount) {
                mOutputBitmap = bitmap;
                notifyLock();
            }
        }
    }

    @Override
    public void onError(int id) {
        synchronized (mLock) {
            if (++mCallbackCount == mTaskCount) {
                // A null result makes getBlurBitmap return the input bitmap.
                mOutputBitmap = null;
                notifyLock();
            }
        }
    }

    private void notifyLock() {
        try {
            mLock.notify();
            // Set while mLock is still held, so the woken waiter sees it true once it reacquires
            // the lock.
            processFinish = true;
        } catch (Exception ignored) {
        }
    }

    public void release() {
        // The flag makes a second call, such as the one from finalize, release the processor only
        // once.
        if (!isRelease) {
            isRelease = true;
            pictureProcessor.release();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }
}
