/*
 * Mutable public holder that pairs a frame's width and height with two int ids, an output texture
 * and a face key-points id. The constructor sets all four fields at once, and toString prints them
 * in name=value form.
 */
package com.lorrenia.stvideosdk.core.common;

public class FaceDetectBean {
    public int width;
    public int height;
    public int outputTextureId;
    public int faceKeyPointsId;

    public FaceDetectBean(int width, int height, int outputTextureId, int faceKeyPointsId) {
        this.width = width;
        this.height = height;
        this.outputTextureId = outputTextureId;
        this.faceKeyPointsId = faceKeyPointsId;
    }

    @Override
    public String toString() {
        return "FaceDetectBean{" +
                "width=" + width +
                ", height=" + height +
                ", outputTextureId=" + outputTextureId +
                ", faceKeyPointsId=" + faceKeyPointsId +
                '}';
    }
}
