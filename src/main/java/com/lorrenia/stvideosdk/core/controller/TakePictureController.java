/*
 * Queues picture requests and fulfils one of them for each frame passed to handleTakePictureTask.
 * A request draws the texture into an offscreen framebuffer, reads its RGBA pixels, then flips and
 * saves a bitmap on AsyncTask's thread pool before reporting to the callback. Requests may be
 * added from any thread, while handling and release do GL work on the thread that owns the GL
 * context. Access to the queue is guarded by a lock on the class object.
 */
package com.lorrenia.stvideosdk.core.controller;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.AsyncTask;

import com.lorrenia.stvideosdk.core.common.ITakePictureCallback;
import com.lorrenia.stvideosdk.core.opengl.GLCoordsHelper;
import com.lorrenia.stvideosdk.core.opengl.STFrameBuffer;
import com.lorrenia.stvideosdk.core.opengl.TextureDrawer;
import com.lorrenia.stvideosdk.core.utils.BitmapUtils;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 拍照任务控制类
 */
public class TakePictureController {

    /**
     * Requests are served in the order they were added.
     */
    private Deque<TakePictureTask> mTakePictureTaskQueue = new ArrayDeque<>();
    private TextureDrawer mTextureDrawer = new TextureDrawer();
    private STFrameBuffer mTakePictureFBO;

    public TakePictureController() {
        // Default coordinates make the drawer copy the whole texture unchanged.
        mTextureDrawer.updateTextureCoordinates(GLCoordsHelper.DEFAULT_TEXTURE_COORDS);
        mTakePictureFBO = new STFrameBuffer();
    }

    /**
     * 添加拍照任务
     *
     * @param path     图片保存路径
     * @param listener 拍照结果回调
     */
    public void addTakePictureTask(String path, ITakePictureCallback listener) {
        // The lock is the class object, so it is shared by every instance.
        synchronized (TakePictureController.class) {
            mTakePictureTaskQueue.add(new TakePictureTask(this, path, listener));
        }
    }

    /**
     * 拍照
     *
     * @param textureId
     * @param textureWidth
     * @param textureHeight
     */
    public void handleTakePictureTask(int textureId, int textureWidth, int textureHeight) {
        // Handles at most one request per call, so three queued requests need three frames.
        synchronized (TakePictureController.class) {
            if (mTakePictureTaskQueue.size() > 0) {
                TakePictureTask task = mTakePictureTaskQueue.poll();
                if (task != null) {
                    task.takePicture(textureId, textureWidth, textureHeight);
                }
            }
        }
    }

    public void release() {
        synchronized (TakePictureController.class) {
            mTakePictureTaskQueue.clear();
        }
        // GL objects are released after the queue is cleared, so this belongs on the GL thread.
        mTakePictureFBO.releaseFrameBuffer(true);
        mTextureDrawer.release();
    }

    private static class TakePictureTask {

        private WeakReference<TakePictureController> weakReference;

        private String picturePath;
        private ITakePictureCallback callback;

        public TakePictureTask(TakePictureController takePictureController, String path,
                               ITakePictureCallback listener) {
            weakReference = new WeakReference<>(takePictureController);
            picturePath = path;
            callback = listener;
        }

        public void takePicture(int textureId, int textureWidth, int textureHeight) {
            TakePictureController controller = weakReference.get();
            // A collected controller or a non-positive size drops the request and the callback is
            // never called.
            if (controller == null || textureWidth <= 0 || textureHeight <= 0) {
                return;
            }

            // The framebuffer is initialized to the texture size for every picture.
            controller.mTakePictureFBO.init(textureWidth, textureHeight);
            controller.mTakePictureFBO.bindFrameBuffer();
            controller.mTextureDrawer.drawFrame(textureId, textureWidth, textureHeight);

            // Four bytes per pixel: a 1080x1920 texture needs 8,294,400 bytes.
            ByteBuffer pixelBuffer = ByteBuffer.allocateDirect(textureWidth * textureHeight * 4);
            pixelBuffer.order(ByteOrder.nativeOrder());
            {
                // Reads from the framebuffer still bound here, so the unbind has to come after it.
                GLES20.glReadPixels(0, 0, textureWidth, textureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
            }
            controller.mTakePictureFBO.unbindFrameBuffer();

            // Bitmap work and file writing run off the GL thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new SavePictureRunnable(picturePath, pixelBuffer, textureWidth, textureHeight, callback));
        }
    }

    private static class SavePictureRunnable implements Runnable {

        private String picturePath;
        private ByteBuffer byteBuffer;
        private int width;
        private int height;
        private ITakePictureCallback callback;

        public SavePictureRunnable(String picturePath, ByteBuffer byteBuffer, int width, int height,
                                   ITakePictureCallback callback) {
            this.picturePath = picturePath;
            this.byteBuffer = byteBuffer;
            this.width = width;
            this.height = height;
            this.callback = callback;
        }

        @Override
        public void run() {
            boolean success = false;
            try {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // The RGBA bytes from glReadPixels fill the ARGB_8888 bitmap in the same byte
                // order.
                bitmap.copyPixelsFromBuffer(byteBuffer);
                // glReadPixels returns rows from the bottom up, so the bitmap is flipped to stand
                // upright.
                bitmap = BitmapUtils.flipV(bitmap);
                success = BitmapUtils.saveBitmap(bitmap, picturePath);
            } catch (OutOfMemoryError e) {
                success = false;
                e.printStackTrace();
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }

            if (callback != null) {
                // Runs on a pool thread, not the GL thread or the thread that added the request.
                callback.onComplete(success, picturePath);
            }
        }
    }
}
