/*
 * Applies a face theme by reading an index.json of named strengths and pushing every strength
 * through an inner FaceLiftFilter. wrapFilterArgs, reached from the base changeFilter, keys each
 * theme by the MD5 of its path and skips work when that key is already current. A theme's map
 * comes from FilterCache or is built by loadFilterMap, which overlays the theme JSON on a base map
 * read from the bundled "nothing" theme in assets. Built theme maps are stored in FilterCache
 * under the current key, so later loads of the same path skip file access.
 */
package com.lorrenia.stvideosdk.core.filter;

import android.text.TextUtils;

import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.utils.FileUtils;
import com.lorrenia.stvideosdk.core.utils.MD5Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能美颜滤镜
 */
public class FaceThemeFilter extends FileResourceFilter {
    private static final String CONFIG_FILE_NAME = "index.json";

    // 原图
    static final String TYPE_ORIGIN = "face_theme_nothing";
    static final String TYPE_MEIFU = "face_theme1";
    static final String TYPE_TIANRAN = "face_theme2";
    static final String TYPE_WAWA = "face_theme3";
    static final String TYPE_EDAN = "face_theme4";
    static final String TYPE_MOTE = "face_theme5";
    static final String TYPE_LUOLI = "face_theme6";
    static final String TYPE_GUAZI = "face_theme7";
    static final String TYPE_WANGHONG = "face_theme8";
    /**
     * 默认滤镜
     */
    static final String TYPE_DEFAULT = "face_theme_default";


    static final String TYPE_ST_LIVE_01 = "face_theme_st_live_01";
    static final String TYPE_ST_LIVE_02 = "face_theme_st_live_02";
    static final String TYPE_ST_LIVE_03 = "face_theme_st_live_03";
    static final String TYPE_ST_LIVE_CUSTOM = "face_theme_st_live_custom";

    static final String TYPE_ST_RECORD_01 = "face_theme_st_record_01";
    static final String TYPE_ST_RECORD_02 = "face_theme_st_record_02";
    static final String TYPE_ST_RECORD_03 = "face_theme_st_record_03";
    static final String TYPE_ST_RECORD_CUSTOM = "face_theme_st_record_custom";


    static final String TYPE_ST_01 = "face_theme_st_01";
    static final String TYPE_ST_02 = "face_theme_st_02";
    static final String TYPE_ST_03 = "face_theme_st_03";
    static final String TYPE_ST_04 = "face_theme_st_04";
    static final String TYPE_ST_05 = "face_theme_st_05";

    /**
     * 当前滤镜
     */
    private String currentFilter = null;

    /**
     * 原美型文件路径
     */
    private String mOriginFilterDir = null;

    /**
     * 原美型key
     */
    private String mOriginFilterKey = null;

    /**
     * Receives each entry of the theme map; names it has no table entry for are silently rejected
     * by it.
     */
    private FaceLiftFilter mFaceLiftFilter;

    public FaceThemeFilter() {
        mFaceLiftFilter = new FaceLiftFilter();
        // The base theme lives in assets under this relative directory; its MD5 is the cache key
        // loadFilterMap checks for the base map.
        mOriginFilterDir = String.format("components/face_theme/%s", TYPE_ORIGIN);
        mOriginFilterKey = MD5Utils.getMD5Str(mOriginFilterDir);
    }

    @Override
    public void setFilterArgChangeListener(IFilterArgChangeListener changeListener) {
        super.setFilterArgChangeListener(changeListener);
        // Forwarded so the inner filter, which does the actual applying, reports to the same
        // listener as this one.
        mFaceLiftFilter.setFilterArgChangeListener(changeListener);
    }

    @Override
    protected boolean wrapFilterArgs(FilterParam filterParam) {
        String filePath = filterParam.path;
        boolean isAssets = filterParam.isAssets;
        String filePathKey = MD5Utils.getMD5Str(filePath);

        // Reloading the same path is a no-op that still reports success, so the same theme is not
        // reapplied.
        if (TextUtils.equals(filePathKey, currentFilter)) {
            return true;
        }
        // Set before loading. If this load fails, it is cleared so a later call with the same path
        // loads again.
        currentFilter = filePathKey;

        // currentFilter must already hold the new key here, because loadFilterMap stores the map
        // it builds under currentFilter.
        Map<String, Float> dataMap = FilterCache.getInstance().getFaceThemeConfigData(currentFilter);
        if (dataMap == null) {
            dataMap = loadFilterMap(filePath, isAssets);
        }
        if (dataMap == null) {
            currentFilter = null;
            return false;
        }

        // Every entry is applied in HashMap order; a null strength is skipped rather than unboxed.
        for (String key : dataMap.keySet()) {
            Float pregress = dataMap.get(key);
            if (pregress == null)
                continue;
            mFaceLiftFilter.changeFilter(key, pregress.floatValue());
        }
        return true;
    }

    /**
     * Returns null when the theme JSON is empty or missing, when the base map cannot be loaded, or
     * on any exception, which the caller treats as a failed load.
     */
    private Map<String, Float> loadFilterMap(String path, boolean isAssets) {
        try {
            String json = getJsonFromFile(path, isAssets);
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            Map<String, Float> filterDataMap = new HashMap<String, Float>();
            JSONObject loadObj = new JSONObject(json);
            // Only the keys of the base map are considered; keys that appear only in the theme
            // JSON are dropped.
            Map<String, Float> allLiftMap = FilterCache.getInstance().getFaceThemeConfigData(mOriginFilterKey);
            if (allLiftMap == null) {
                allLiftMap = loadAllLiftMap();
            }
            if (allLiftMap == null) {
                return null;
            }
            Set<String> keys = allLiftMap.keySet();
            if (keys == null) {
                return null;
            }
            for (String key : keys) {
                // A missing or negative theme value falls back to the base value; e.g. base
                // {"a_dayan":0.3, "a_mopi":0.5} with theme {"a_dayan":0.7, "a_mopi":-1} gives
                // {"a_dayan":0.7, "a_mopi":0.5}.
                float value = (float) loadObj.optDouble(key, -1);
                if (value < 0) {
                    value = allLiftMap.get(key);
                }
                filterDataMap.put(key, value);
            }
            FilterCache.getInstance().addFaceThemeConfigData(currentFilter, filterDataMap);
            return filterDataMap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Map<String, Float> loadAllLiftMap() {
        // Always read from assets; a value that is not numeric becomes 0 through optDouble.
        String json = getJsonFromFile(mOriginFilterDir, true);
        try {
            JSONObject loadObj = new JSONObject(json);
            Map<String, Float> allLiftMap = new HashMap<String, Float>();
            Iterator<String> keys = loadObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                float value = (float) loadObj.optDouble(key, 0);
                allLiftMap.put(key, value);
            }
            return allLiftMap;
        } catch (JSONException e) {
            return null;
        }
    }

    private String getJsonFromFile(String path, boolean isAssets) {
        // path names a directory; the file read is always index.json inside it.
        String configFilePath = path + File.separator + CONFIG_FILE_NAME;
        if (isAssets) {
            try {
                return FileUtils.toString(APP.INSTANCE.getContext().getAssets().open(configFilePath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return FileUtils.getConfigJsonStr(new File(configFilePath));
        }
        return null;
    }

}
