/*
 * Debug helpers that turn RGBA bytes into an ARGB_8888 Bitmap, save it through BitmapUtils to the
 * given path and log the path. The overloads differ in where the bytes come from and in which
 * thread does the decoding and saving.
 */
package com.lorrenia.stvideosdk.core.utils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.AsyncTask;

import com.lorrenia.stvideosdk.core.opengl.GlUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TestUtils {


    public static void testSavePixels2File(final String picDirPath, final int width, final int height, final boolean isNeedVFlip) {
        // Four bytes per pixel, for example 720x1280 needs 3,686,400 bytes.
        final ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);
        buf.order(ByteOrder.nativeOrder());
        final ByteBuffer byteBuffer = buf;
        // Reads the currently bound framebuffer, so this call must run on the thread that holds
        // the GL context; only the bitmap work moves to the pool.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        GlUtil.checkGlError("glReadPixels");

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mBitmap.copyPixelsFromBuffer(byteBuffer);
                // GL rows start at the bottom, so flipV is applied when an upright image is
                // wanted.
                BitmapUtils.saveBitmap(isNeedVFlip ? BitmapUtils.flipV(mBitmap) : mBitmap, picDirPath);
                Logger.e("testSavePixels2File()-->>finish--->>" + picDirPath);
            }
        });
    }

    public static void testSavePixels2File(final String picDirPath, final ByteBuffer byteBuffer, final int width, final int height) {

        // The caller's buffer is read later on a pool thread, so it must stay unchanged until
        // then.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                mBitmap.copyPixelsFromBuffer(byteBuffer);
                BitmapUtils.saveBitmap(mBitmap, picDirPath);
                Logger.e("testSavePixels2File()-->>finish--->>" + picDirPath);
            }
        });
    }

    public static void testSaveBytebuffer2File(final String picDirPath, final ByteBuffer byteBuffer,
                                               final int width, final int height){
        // Same work as the overload above, but it blocks the calling thread.
        Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mBitmap.copyPixelsFromBuffer(byteBuffer);
        BitmapUtils.saveBitmap(mBitmap, picDirPath);
        Logger.e("testSavePixels2File()-->>finish--->>" + picDirPath);
    }
}
