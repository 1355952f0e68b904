/*
 * Decodes an image named by a prefixed path into pixels and exposes them as a direct ByteBuffer,
 * with width and height, for the rendering side. parseImageData must run first: it resolves the
 * path to a Bitmap, copies its pixels into a reusable buffer and recycles the bitmap. The getters
 * return the buffer and size only while the last parse succeeded, and null or 0 otherwise. Buffers
 * stay in an LruCache keyed by byte size, so an image size that recurs can reuse an earlier
 * allocation.
 */
package com.lorrenia.stvideosdk.core.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * 图片渲染回调
 */
public class STImageDataCallback implements IImageDataCallback {

    private int mWidth;

    private int mHeight;

    private boolean isParseSuccess = false;

    private ByteBuffer mReadDataBuffer;

    /**
     * Keyed by byte size; sizeOf is not overridden, so LruCache counts entries and keeps at most
     * 10 buffers of distinct sizes.
     */
    private LruCache<Integer, ByteBuffer> mImageDataMap = new LruCache<>(10);

    @Override
    public boolean parseImageData(String path) {
        // Cleared first so that a failed parse makes the getters return null and 0, even after an
        // earlier success.
        isParseSuccess = false;
        try {
            Bitmap bmp = getBitmapByPath(APP.INSTANCE.getContext(), path);
            if (null != bmp) {
                int bmpWidth = bmp.getWidth();
                int bmpHeight = bmp.getHeight();
                // Four bytes per pixel is assumed; e.g. a 640x480 bitmap gives 640*480*4 =
                // 1,228,800 bytes.
                int bmpSize = bmpWidth * bmpHeight * 4;

                if (mWidth * mHeight != bmpSize) {
                    mWidth = bmpWidth;
                    mHeight = bmpHeight;
                    //大小不一样重新申请资源
                    mReadDataBuffer = mImageDataMap.get(bmpSize);
                    if (null == mReadDataBuffer) {
                        mReadDataBuffer = ByteBuffer.allocateDirect(bmpSize);
                    }
                    mImageDataMap.put(bmpSize, mReadDataBuffer);
                }
                // Rewinding sets the position to 0 so the copy starts at the first byte;
                // copyPixelsToBuffer throws if too few bytes remain, and the catch below then
                // leaves the result false.
                mReadDataBuffer.rewind();

                bmp.copyPixelsToBuffer(mReadDataBuffer);

                // The copy advanced the position, so it is reset to let the consumer read from the
                // first pixel.
                mReadDataBuffer.position(0);

                // The pixels are already in the buffer, so the bitmap's memory is released now
                // instead of waiting for garbage collection.
                bmp.recycle();

                isParseSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            // The error is swallowed, a collection is requested, and false is returned.
            e.printStackTrace();
            System.gc();
        }
        return isParseSuccess;
    }

    @Override
    public ByteBuffer getImageDataBuffer() {
        if (isParseSuccess) {
            return mReadDataBuffer;
        }
        return null;
    }


    @Override
    public int getWidth() {
        if (isParseSuccess) {
            return mWidth;
        }
        return 0;
    }

    @Override
    public int getHeight() {
        if (isParseSuccess) {
            return mHeight;
        }
        return 0;
    }

    public static Bitmap getBitmapByPath(Context context, String path) {
        Logger.e("getBitmap()--->>str = " + path);
        //过滤处理Assets、Infile资源前缀
        if (isAssetsPath(path)) {
            return getBmpFromAssets(context, path.replace("assets://", ""));
        } else if (isInfilePath(path)) {
            return getBmpFromInFile(context, path.replace("infile://", ""));
        } else if (isExfilePath(path)) {
            return getBmpFromFile(path.replace("exfile://", ""));
        }
        return getBmpFromFile(path);
    }

    /**
     * 资源路径前缀判断
     */
    private static boolean isAssetsPath(String pathStr) {
        return pathStr.startsWith("assets://");
    }

    private static boolean isInfilePath(String pathStr) {
        return pathStr.startsWith("infile://");
    }

    private static boolean isExfilePath(String pathStr) {
        return pathStr.startsWith("exfile://");
    }

    private static boolean isPictureBlend(String pathStr) {
        return pathStr.startsWith("picture://");
    }

    /**
     * 从Assets获取位图
     */
    private static Bitmap getBmpFromAssets(Context context, String path) {
        // try-with-resources closes the stream; an IOException such as a missing asset yields
        // null.
        try (InputStream is = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从应用内部文件获取位图
     */
    private static Bitmap getBmpFromInFile(Context context, String path) {
        try (FileInputStream fis = context.openFileInput(path)) {
            return BitmapFactory.decodeStream(fis);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * decodeFile returns null rather than throwing when the file is missing or cannot be decoded.
     */
    private static Bitmap getBmpFromFile(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, opts);
    }

}
