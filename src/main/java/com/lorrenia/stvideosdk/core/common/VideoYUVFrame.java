/*
 * Carries one YUV frame: a ByteBuffer with the width and height set at construction. The face
 * count, face rectangles and millisecond timestamp start at zero or null and are filled through
 * setters. The getters return the stored references, so the buffer and the rectangle array are
 * shared with the caller rather than copied.
 */
package com.lorrenia.stvideosdk.core.common;

import android.graphics.Rect;

import java.nio.ByteBuffer;

public class VideoYUVFrame {
  private ByteBuffer mYUVDataBuffer;
  private int width;
  private int height;
  /** Face **/
  private int faceNum;
  private Rect[] faceRectArray;
  /** Time **/
  private long timestampMs;

  public VideoYUVFrame(ByteBuffer mYUVDataBuffer, int width, int height) {
    this.mYUVDataBuffer = mYUVDataBuffer;
    this.width = width;
    this.height = height;
  }

  public ByteBuffer getYUVDataBuffer() {
    return mYUVDataBuffer;
  }

  public void setYUVDataBuffer(ByteBuffer mYUVDataBuffer) {
    this.mYUVDataBuffer = mYUVDataBuffer;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public int getFaceNum() {
    return faceNum;
  }

  public void setFaceNum(int faceNum) {
    this.faceNum = faceNum;
  }

  public Rect[] getFaceRectArray() {
    return faceRectArray;
  }

  public void setFaceRect(Rect[] rects) {
    this.faceRectArray = rects;
  }

  public long getTimestampMs() {
    return timestampMs;
  }

  public void setTimestampMs(long timestampMs) {
    this.timestampMs = timestampMs;
  }

  @Override
  public String toString() {
    // Reads the buffer's limit, so the buffer must be non-null here. The face rectangles are left
    // out of the string.
    return "VideoYUVFrame{" +
            "mYUVDataBuffer.limit=" + mYUVDataBuffer.limit() +
            ", width=" + width +
            ", height=" + height +
            ", faceNum=" + faceNum +
            ", timestampMs=" + timestampMs +
            '}';
  }
}
