package com.lorrenia.stvideosdk.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.HandlerThread;

import com.lorrenia.stvideosdk.core.opengl.EGLCoreWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.FutureTask;

/**
 * The synchronous blur of STPictureProcessorUtil over its picture processor thread.
 */
@RunWith(RobolectricTestRunner.class)
public class STPictureProcessorUtilTest {

    /** A call that timed out must not hand its late result to the next call. */
    @Test
    public void lateResultOfATimedOutCallIsNotTheNextCallsResult() throws Exception {
        final STPictureProcessorUtil util = new STPictureProcessorUtil(RuntimeEnvironment.getApplication());
        HandlerThread processorThread = ReflectionHelpers.getField(
                ReflectionHelpers.getField(util, "pictureProcessor"), "mHandlerThread");
        ShadowLooper processorLooper = shadowOf(processorThread.getLooper());
        processorLooper.pause();

        // The processor thread is held, so the first call times out after one second.
        Bitmap first = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        assertSame(first, util.getBlurBitmap(first, 1, 1, 20, 20));

        FutureTask<Bitmap> second = new FutureTask<>(() ->
                util.getBlurBitmap(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), 1, 1, 30, 30));
        Thread caller = new Thread(second);
        caller.start();
        while (caller.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(5);
        }
        // Only the first call's task runs: its result arrives while the second call waits.
        processorLooper.runOneTask();
        caller.join(200);
        processorLooper.unPause();

        Bitmap result = second.get();
        assertEquals(30, result.getWidth());
        assertEquals(30, result.getHeight());
        util.release();
    }

    /** Releasing after a blur also releases the processor's own EGL context and surface. */
    @Test
    public void releaseAfterABlurReleasesTheProcessorsEglContext() throws Exception {
        STPictureProcessorUtil util = new STPictureProcessorUtil(RuntimeEnvironment.getApplication());
        Object processor = ReflectionHelpers.getField(util, "pictureProcessor");
        Bitmap in = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        assertEquals(20, util.getBlurBitmap(in, 1, 1, 20, 20).getWidth());

        util.release();
        HandlerThread processorThread = ReflectionHelpers.getField(processor, "mHandlerThread");
        processorThread.join(5000);
        EGLCoreWrapper egl = ReflectionHelpers.getField(processor, "mEglCoreWrapper");
        assertFalse(egl.isEGLContextValid());
    }
}
