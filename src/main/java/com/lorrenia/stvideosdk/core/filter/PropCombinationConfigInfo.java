/*
 * Gson bean for a combination config: a version, base filters that PropCombinationFilter forwards
 * to other filter types, and an ordered filter list. Each entry gives a filter id, a config path
 * relative to the prop directory, and its inputs.
 */
package com.lorrenia.stvideosdk.core.filter;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 组合滤镜配置Bean
 */

public class PropCombinationConfigInfo {
    @SerializedName("version")
    public float version;
    @SerializedName("base_filters")
    public List<BaseFilterConfigInfo> baseFilterConfigList;
    @SerializedName("filter_list")
    public List<FilterInfo> filterInfoList;

    public static class BaseFilterConfigInfo {
        @SerializedName("filter_type")
        public int filterType;
        @SerializedName("config")
        public String config;
    }
    public static class FilterInfo {
        @SerializedName("id")
        public int id;
        @SerializedName("index")
        public int index;
        @SerializedName("config")
        public String config;
        @SerializedName("input_filters")
        public List<InputFilterBean> inputFilterList;
    }

    /**
     * One input link; PropCombinationFilter sends it as the owning entry's position, then index,
     * then name.
     */
    public static class InputFilterBean {
        @SerializedName("name")
        public String name;
        @SerializedName("index")
        public int index;
    }
}
