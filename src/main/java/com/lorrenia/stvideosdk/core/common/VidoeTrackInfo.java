/*
 * Gson model for a frames list. Each entry gives a rectangle, a render depth and a transparency
 * over a start_frame to end_frame range, and each JSON key maps directly onto a public field.
 */
package com.lorrenia.stvideosdk.core.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VidoeTrackInfo {
  static public class FrameInfo {
    @SerializedName("end_frame")
    public int endFrame;
    @SerializedName("height")
    public int height;
    @SerializedName("render_depth")
    public int renderDepth;
    @SerializedName("start_frame")
    public int startFrame;
    @SerializedName("transparency")
    public float transparency;
    @SerializedName("width")
    public int width;
    @SerializedName("x")
    public int x;
    @SerializedName("y")
    public int y;
  }

  @SerializedName("frames")
  public List<FrameInfo> frameInfoList;
}
