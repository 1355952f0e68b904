/*
 * Applies a tone-curve filter from an .acv file. Identity comes either from a type name resolved
 * to filter_res/acv/<type>.acv in assets, or from the MD5 of a FilterParam path. mType and mLevel
 * remember the last application. An identical request returns at once, and a change of level alone
 * resends only the level. A new curve enables the filter, sends the level and then the file path.
 */
package com.lorrenia.stvideosdk.core.filter;

import android.text.TextUtils;

import com.lorrenia.stvideosdk.core.utils.FileUtils;
import com.lorrenia.stvideosdk.core.utils.Logger;
import com.lorrenia.stvideosdk.core.utils.MD5Utils;

public class ToneCurveFilter extends AbsFilter {

    private final static int TYPE_A = 4000;

    private static final int ARG_TYPE_LEVEL = 101;

    private static final int ARG_TYPE_ACV_PATH = 102;

    static final String TYPE_ACV_NONE = "none";

    static final String TYPE_ACV_CREMA = "sm_crema";

    static final String TYPE_ACV_VINTAGE = "sm_vintage";

    static final String TYPE_ACV_COOL = "sm_cool";

    static final String TYPE_ACV_GINGHAMQ = "sm_gingham";

    private float mLevel = 1.0f;

    /**
     * Holds a type name, an MD5 or TYPE_ACV_NONE, depending on which overload set it.
     */
    private String mType = null;

    public ToneCurveFilter() {
        typeA = TYPE_A;
    }



    @Override
    public boolean changeFilter(String type) {
        return changeFilter(type, mLevel);
    }

    @Override
    public boolean changeFilter(String type, float level) {

        // type must be non-null, since equals is called on it.
        if (type.equals(mType) && mLevel == level) {
            return true;
        }

        if (TYPE_ACV_NONE.equals(type)) {
            enableFilter(false);
            mType = type;
            return true;
        }


        // For example, "sm_cool" resolves to the assets scheme path of
        // "filter_res/acv/sm_cool.acv".
        if (type.equals(mType)) {
            // 修改滤镜强度
            setFilterLevel(level);
        } else {
            // 修改acv文件
            valueStr = FileUtils.getSchemeAssetsPath(String.format("filter_res/acv/%s.acv", type));
            Logger.e("changeFilter()-->>type = " + type + ", acvPath = " + valueStr);

            // The level is sent before the curve path on every switch.
            enableFilter(true);
            setFilterLevel(level);
            applyFilterArgs(typeA, ARG_TYPE_ACV_PATH, valueStr);
        }

        mType = type;

        return true;
    }

    @Override
    public boolean changeFilter(FilterParam param) {
        String path = param.path;
        // The MD5 of the path stands in for the type name, so two different paths count as
        // different curves.
        String type = MD5Utils.getMD5Str(param.path);
        float level = param.level;
        boolean isAssets = param.isAssets;
        if (type.equals(mType) && mLevel == level) {
            return true;
        }

        // Checked after the equality shortcut, using filterSubType instead of the MD5.
        if (TextUtils.equals(param.filterSubType, ToneCurveFilter.TYPE_ACV_NONE)) {
            enableFilter(false);
            mType = TYPE_ACV_NONE;
            return true;
        }

        if (type.equals(mType)) {
            // 修改滤镜强度
            setFilterLevel(level);
        } else {
            // 修改acv文件
            String schemePath = "";
            if(isAssets){
                schemePath = FileUtils.getSchemeAssetsPath(path);
            } else{
                schemePath = "exfile://"+path;
            }
            valueStr = schemePath;
            Logger.e("changeFilter()-->>path = " + path + ", acvPath = " + valueStr);

            enableFilter(true);
            setFilterLevel(level);
            applyFilterArgs(typeA, ARG_TYPE_ACV_PATH, valueStr);
        }

        mType = type;

        return true;
    }

    private void setFilterLevel(float level) {
        // For example, 0.8 is sent as "0.8" under ARG_TYPE_LEVEL.
        mLevel = level;
        applyFilterArgs(typeA, ARG_TYPE_LEVEL, String.valueOf(mLevel));
    }
}
