/*
 * Process-wide cache of parsed filter configuration, reached through getInstance; FaceThemeFilter
 * stores its theme maps here keyed by MD5 path digests.
 */
package com.lorrenia.stvideosdk.core.filter;

import java.util.HashMap;
import java.util.Map;

/**
 * 滤镜缓存数据
 */

public class FilterCache {
    /**
     * Values are held by reference, so a caller that changes a returned map changes the cached
     * entry.
     */
    private Map<String,Map<String,Float>> mFaceThemeCache = new HashMap<>();
    private Map<String,String> mStyleCache = new HashMap<>();
    private FilterCache(){}

    public static FilterCache getInstance(){
        return FilterCacheHolder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads this class, with
     * initialization made thread-safe by the class loader.
     */
    private static class FilterCacheHolder{
        private static final FilterCache INSTANCE = new FilterCache();
    }

    Map<String,Float> getFaceThemeConfigData(String key) {
        return mFaceThemeCache.get(key);
    }

    void addFaceThemeConfigData(String key,Map<String,Float> strMap){
        this.mFaceThemeCache.put(key,strMap);
    }

    String getConfigData(String key) {
        return mStyleCache.get(key);
    }

    void addConfigData(String key,String value){
        this.mStyleCache.put(key,value);
    }

    void clear(){
        this.mFaceThemeCache.clear();
        this.mStyleCache.clear();;
    }
}
