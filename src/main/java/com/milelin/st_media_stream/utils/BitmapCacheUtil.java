/*
 * Writes bitmaps as JPEG files into a "face_detection" folder under the app cache directory, and
 * builds ARGB_8888 bitmaps from raw pixel buffers. saveBitmapListToCache calls saveBitmapToCache
 * once for each usable bitmap and collects the paths that were written. saveFaceDetectionImage
 * first scales the image so its short side is 448 pixels, then saves it. All file names end in a
 * millisecond timestamp from a per-thread SimpleDateFormat. Methods report failure by returning
 * null rather than throwing an IOException, and they log the cause.
 */
package com.milelin.st_media_stream.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

/**
 * 位图缓存工具类
 * 用于保存位图到手机缓存目录下的 "face_detection" 文件夹
 */
public class BitmapCacheUtil {
    private static final String TAG = "BitmapCacheUtil";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance, created on that
     * thread's first get() through the supplier.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormatThreadLocal = new SupplierThreadLocal<SimpleDateFormat>(() -> new SimpleDateFormat(
            "yyyyMMdd_HHmmss_SSS", Locale.getDefault())
    );

    /**
     * 保存Bitmap列表到缓存目录
     *
     * @param context   Android Context
     * @param bitmaps   位图列表
     * @param prefix    文件名前缀
     * @return 返回保存路径列表
     */
    public static List<String> saveBitmapListToCache(Context context, Queue<Bitmap> bitmaps, String prefix) {
        // The method never returns null: a null or empty queue yields an empty list.
        List<String> savedPaths = new ArrayList<>();

        if (bitmaps == null || bitmaps.isEmpty()) {
            return savedPaths;
        }

        int index = 0;
        // Iterating the queue does not remove elements, and null or recycled bitmaps are skipped
        // without using up an index.
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                // With prefix "frame" the first usable bitmap is saved as
                // "frame_0_<timestamp>.jpg", so the index keeps names distinct even within one
                // millisecond.
                String path = saveBitmapToCache(context, bitmap, prefix + "_" + index);
                if (path != null) {
                    savedPaths.add(path);
                }
                // The index also advances when a save fails, so the saved paths can skip numbers,
                // such as _0 then _2.
                index ++;
            }
        }
        Log.d(TAG, "成功保存 " + savedPaths.size() + " 个位图文件");

        return savedPaths;
    }

    /**
     * 保存单个Bitmap到缓存目录
     *
     * @param context  Android Context
     * @param bitmap   Bitmap
     * @param prefix   文件名前缀
     * @return 返回保存路径，失败返回null
     */
    public static String saveBitmapToCache(Context context, Bitmap bitmap, String prefix) {
        FileOutputStream fos = null;
        try {
            // 获取缓存目录
            File cacheDir = new File(context.getCacheDir(), "face_detection");
            // The same folder is used by saveFaceDetectionImage and ZipUtil.createZipFromFiles;
            // the context must be non-null here.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // 生成带时间戳的文件名
            String timestamp = dateFormatThreadLocal.get().format(new Date());
            // For example, prefix "img" gives "img_<yyyyMMdd_HHmmss_SSS>.jpg".
            String filename = prefix + "_" + timestamp + ".jpg";
            File bitmapFile = new File(cacheDir, filename);

            // 保存位图为JPEG格式
            fos = new FileOutputStream(bitmapFile);
            // JPEG quality 90; the bitmap itself is left unchanged and is not recycled.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();

            Log.d(TAG, "位图已保存到: " + bitmapFile.getAbsolutePath());
            return bitmapFile.getAbsolutePath();

        } catch (IOException e) {
            Log.e(TAG, "保存位图失败: " + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed on both the success and failure paths, and any error from close
            // is dropped.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * 从ByteBuffer创建ARGB_8888格式的Bitmap
     *
     * @param width        图像宽度
     * @param height       图像高度
     * @param byteBuffer   图像数据缓冲区（ARGB_8888格式）
     * @return 返回创建的Bitmap，失败返回null
     */
    public static Bitmap copyPixelsFromBuffer( int width, int height, ByteBuffer byteBuffer) {
        try {
            // A zero or negative size, or a null buffer, returns null without allocating a bitmap.
            if (byteBuffer != null && width > 0 && height > 0) {
                // 创建ARGB_8888格式的Bitmap
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // 将ByteBuffer中的数据拷贝到Bitmap中
                byteBuffer.rewind();
                // ARGB_8888 uses 4 bytes per pixel, so 640x480 needs 640*480*4 = 1,228,800 bytes.
                int expectedDataSize = width * height * 4; // ARGB_8888每个像素4字节
                // 检查ByteBuffer的大小是否足够
                if (byteBuffer.remaining() < expectedDataSize) {
                    Log.e(TAG, "copyPixelsFromBuffer: ByteBuffer 数据不足 expected=" + expectedDataSize + ", remaining=" + byteBuffer.remaining());
                    // The bitmap was allocated before the size check, so it is recycled here to
                    // free its memory before returning null.
                    bitmap.recycle();
                    return null;
                }
                // Because of the rewind above, copying starts at position 0, and it advances the
                // buffer's position by the bytes consumed.
                bitmap.copyPixelsFromBuffer(byteBuffer);
                return bitmap;

            } else {
                Log.e(TAG, "copyPixelsFromBuffer: 无效参数 width=" + width + ", height=" + height + ", buffer=" + byteBuffer);
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "copyPixelsFromBuffer 失败: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 缩放并保存人脸检测的 Bitmap
     * 将图片保存到 app cache 目录下的 "face_detection" 文件夹中
     *
     * @param context Android Context，用于访问文件系统
     * @param bitmap  人脸检测的 Bitmap 图片
     * @return 返回保存的文件路径，保存失败返回 null
     */
    public static String saveFaceDetectionImage(Context context, Bitmap bitmap) {
        FileOutputStream fos = null;
        Bitmap resizedBitmap = null;
        try {
            // Rejecting a recycled bitmap early avoids an exception from getWidth or
            // createScaledBitmap.
            if (context == null || bitmap == null || bitmap.isRecycled()) {
                Log.e(TAG, "saveFaceDetectionImage: 无效参数");
                return null;
            }

            // 原始尺寸
            int originalWidth = bitmap.getWidth();
            int originalHeight = bitmap.getHeight();

            // 计算缩放后的尺寸（短边为448，保持比例）
            int targetWidth;
            int targetHeight;
            final int MAX_SIZE = 448;

            // For 1080x1920 the width is the short side: 448 x round(1920*448/1080) = 448x796. For
            // 1920x1080 the result is 796x448, and a square image goes to the else branch as
            // 448x448. Images smaller than that are scaled up.
            if (originalWidth < originalHeight) {
                // 纵向图片，宽为短边
                targetWidth = MAX_SIZE;
                targetHeight = Math.round(originalHeight * ((float) MAX_SIZE / originalWidth));
            } else {
                // 横向图片，高为短边
                targetWidth = Math.round(originalWidth * ((float) MAX_SIZE / originalHeight));
                targetHeight = MAX_SIZE;
            }

            // 缩放图片
            resizedBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);

            // 获取缓存目录
            File cacheDir = new File(context.getCacheDir(), "face_detection");
            // The file name is fixed to "face_" plus the timestamp, so two saves in the same
            // millisecond on a thread would target the same file.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // 生成文件名 face_yyyyMMdd_HHmmss_SSS.jpg
            String timestamp = dateFormatThreadLocal.get().format(new Date());
            String filename = "face_" + timestamp + ".jpg";
            File imageFile = new File(cacheDir, filename);

            // 保存图片
            fos = new FileOutputStream(imageFile);
            // JPEG quality 85, a little lower than the 90 that saveBitmapToCache uses.
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();

            Log.d(TAG, "人脸检测图片已保存到: " + imageFile.getAbsolutePath() +
                    " (原始尺寸: " + originalWidth + "x" + originalHeight +
                    ", 缩放后: " + targetWidth + "x" + targetHeight + ")");
            return imageFile.getAbsolutePath();

        } catch (IOException e) {
            Log.e(TAG, "保存人脸检测图片失败: " + e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            // 释放缩放后的 bitmap
            if (resizedBitmap != null && resizedBitmap != bitmap && !resizedBitmap.isRecycled()) {
                // The identity check matters because createScaledBitmap can return the source
                // bitmap when the size already matches, and the caller's bitmap must not be
                // recycled.
                resizedBitmap.recycle();
            }
        }
    }



}
