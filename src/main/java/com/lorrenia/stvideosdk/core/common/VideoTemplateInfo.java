/*
 * Models a video template description read by Gson. The serialized names map JSON keys onto a
 * template block with its placeholder list, a material list and a version number. The transient
 * fields templateDirPath and isSaveMode are skipped by Gson and are meant to be filled at runtime.
 * The field initializers act as defaults for absent keys because Gson builds these classes through
 * their no-argument constructors.
 */
package com.lorrenia.stvideosdk.core.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoTemplateInfo {
  public static class MaterialInfo {
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;
    @SerializedName("start_time")
    public int startTime = 0;
    /**
     * Defaults to -1 when end_time is absent, while start_time defaults to 0.
     */
    @SerializedName("end_time")
    public int endTime = -1;
    @SerializedName("path")
    public String path;
    @SerializedName("need_loop")
    public boolean needLoop = false;
    @SerializedName("need_decrypt")
    public boolean needDecrypt = false;
    @SerializedName("loudness")
    public double loudness;
    /**
     * Holds a ScaleType code, which stays CENTER_CROP unless the JSON gives scale_type.
     */
    @SerializedName("scale_type")
    public int scaleType = ScaleType.CENTER_CROP;
    @SerializedName("placeholder_number")
    public int placeholderNumber;
    @SerializedName("saveModel")
    public boolean saveModel = false;
    @SerializedName("isTextureInput")
    public boolean isTextureInput = false;
  }

  public static class PlaceholdersInfo {
    @SerializedName("number")
    public int number;
    @SerializedName("type")
    public String type;
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;
    @SerializedName("x")
    public int x;
    @SerializedName("y")
    public int y;
    @SerializedName("render_depth")
    public int renderDepth;
    @SerializedName("is_user_position")
    public boolean isUserPosition;
    /**
     * The track_info key carries a path string, not an embedded object.
     */
    @SerializedName("track_info")
    public String trackInfoPath;
  }

  public static class TemplateInfo {
    @SerializedName("width")
    public int width;
    @SerializedName("height")
    public int height;
    @SerializedName("duration")
    public int duration;
    @SerializedName("target_framerate")
    public int targetFramerate;
    @SerializedName("render_depth")
    public int renderDepth;
    @SerializedName("path")
    public String path;
    /**
     * Null when the placeholders key is missing, since Gson leaves unset reference fields at null.
     */
    @SerializedName("placeholders")
    public List<PlaceholdersInfo> placeholdersInfoList;
    @SerializedName("type")
    public String type;
    @SerializedName("material_from")
    public String materialFrom;

    public TemplateInfo() {}
  }

  @SerializedName("template")
  public TemplateInfo templateInfo;
  @SerializedName("material")
  public List<MaterialInfo> materialInfoList;
  @SerializedName("version")
  public float version;

  // runtime info
  public transient String templateDirPath;
  public transient boolean isSaveMode = false;

  public VideoTemplateInfo() {}
}
