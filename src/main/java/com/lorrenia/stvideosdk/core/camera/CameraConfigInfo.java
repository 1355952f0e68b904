package com.lorrenia.stvideosdk.core.camera;

/**
 * What the camera was set up with: the display rotation, the preview size as the camera reports
 * it (landscape) and the facing. The texture size is the preview size turned by the rotation.
 */
public class CameraConfigInfo {
    public final int degree;
    public final int previewWidth;
    public final int previewHeight;
    public final int facing;

    public CameraConfigInfo(int degree, int previewWidth, int previewHeight, int facing) {
        this.degree = degree;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.facing = facing;
    }

    private boolean isRotated() {
        return degree == 90 || degree == 270;
    }

    public int getTextureWidth() {
        return isRotated() ? previewHeight : previewWidth;
    }

    public int getTextureHeight() {
        return isRotated() ? previewWidth : previewHeight;
    }

    @Override
    public String toString() {
        return "CameraConfigInfo{degree=" + degree + ", preview=" + previewWidth + "x" + previewHeight
                + ", facing=" + facing + '}';
    }
}
