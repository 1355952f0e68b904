package com.lorrenia.stvideosdk.core.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.opengl.GlUtil;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 纹理创建/上传/取消回调
 */
public class STTextureCallback implements ITextureCallback {

    /**
     * Holds the latest texture id per path; loading the same path again replaces the entry.
     */
    private HashMap<String, Integer> textureMap = new HashMap<>();

    private IPictureBlendCallback mPictureBlendCallback;

    /**
     * 设置合并位图回调
     */
    public void setPictureBlendCallback(IPictureBlendCallback callback) {
        this.mPictureBlendCallback = callback;
    }

    /**
     * 获取纹理,合并位图交给回调处理
     */
    @Override
    public int getImageTexture(String path) {
        if (isPictureBlend(path)) {
            if (null != mPictureBlendCallback) {
                return mPictureBlendCallback.getImageTexture(path);
            }
            return -1;
        }

        Bitmap bitmap = getBitmap(APP.INSTANCE.getContext(), path);
        // -1 marks failure: it is returned when decoding yields null, and releaseAll skips
        // negative ids.
        int textureId = -1;
        if (null != bitmap) {
            textureId = GlUtil.loadImageTexture(bitmap);
            // Only successful decodes are recorded, so paths that failed to decode never enter
            // textureMap.
            textureMap.put(path, textureId);
        }
        Logger.e("getImageTexture()--->>textureId = " + textureId + ", str = " + path);
        return textureId;
    }

    @Override
    public void recycleImageTexture(String path) {
        // Only removes the map entry; no GL call is made here.
        textureMap.remove(path);
    }

    public void releaseAll() {
        for (Integer texture : textureMap.values()) {
            Logger.d("releaseAll()--->>texture = " + texture);
            if (texture >= 0) {
                // glDeleteTextures takes an array plus an offset, so each id is wrapped in a
                // one-element array.
                GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            }
        }
        textureMap.clear();
    }

    @Override
    public Bitmap getBitmap(Context context, String path) {
        return getBitmapByPath(context, path);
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

    /**
     * 合并位图方式判断
     */
    private static boolean isPictureBlend(String pathStr) {
        return pathStr.startsWith("picture://");
    }

    /**
     * 从Assets获取位图
     */
    private static Bitmap getBmpFromAssets(Context context, String path) {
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

    private static Bitmap getBmpFromFile(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, opts);
    }

    @Override
    public void actionCallback(int action, int cookie) {

    }

    public interface IPictureBlendCallback {

        int getImageTexture(String path);
    }
}
