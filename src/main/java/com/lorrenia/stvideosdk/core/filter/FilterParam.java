/*
 * Describes one filter change: family type, sub-type, asset path, level and optional extra data.
 * Setters return this so a param is built by chaining. The public fields are read directly, as
 * FilterController does with filterType, and Gson maps them to JSON keys with the same names.
 */
package com.lorrenia.stvideosdk.core.filter;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * 在配置滤镜对象属性的时候，全部使用链式调用
 */
public class FilterParam {
    @SerializedName("filterType")
    public int filterType = FilterType.TYPE_UNKNOWN;
    @SerializedName("filterSubType")
    public String filterSubType = null;// 子类型，model
    @SerializedName("path")
    public String path = null; // assets相对路径 or 绝对路径
    @SerializedName("isAssets")
    public boolean isAssets = false;
    /**
     * Defaults to 0; FilterController may put its NOT_CHANGE_LEVEL sentinel here instead.
     */
    @SerializedName("level")
    public float level = 0.0F;
    @SerializedName("extParam")
    public String extParam = null;
    @SerializedName("extraInfo")
    public Map<String, String> extraInfo;

    /**
     * Package-private, so only code in this package, such as FilterConfig, or reflection-based
     * readers like Gson can create an empty param.
     */
    FilterParam() {
    }

    public FilterParam(int filterType) {
        this(filterType, null, false, 0.0F);
    }

    public FilterParam(int filterType, String path) {
        this(filterType, path, false, 0.0F);
    }

    public FilterParam(int filterType, String path, boolean isAssets) {
        this(filterType, path, isAssets, 0.0F);
    }

    public FilterParam(int filterType, String path, boolean isAssets, float level) {
        this.filterType = filterType;
        this.path = path;
        this.isAssets = isAssets;
        this.level = level;
    }

    public FilterParam configFilterType(@FilterType.Type int type) {
        filterType = type;
        return this;
    }

    public FilterParam configFilterSbuType(String type) {
        filterSubType = type;
        return this;
    }

    public FilterParam configLevel(float level) {
        this.level = level;
        return this;
    }

    public FilterParam configAssets(boolean isAssets) {
        this.isAssets = isAssets;
        return this;
    }

    public FilterParam configPath(String path) {
        this.path = path;
        return this;
    }

    public FilterParam configExtParam(String extParam) {
        this.extParam = extParam;
        return this;
    }

    /**
     * Creates the map on the first call even when the key is empty or null. Such keys are then
     * ignored, and a repeated key overwrites its earlier value.
     */
    public FilterParam configExtraInfo(String key, String value) {
        if (extraInfo == null) {
            extraInfo = new HashMap<>();
        }
        if(!TextUtils.isEmpty(key)){
            extraInfo.put(key, value);
        }
        return this;
    }
}
