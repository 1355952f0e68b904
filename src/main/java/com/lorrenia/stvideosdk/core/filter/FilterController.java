/*
 * Holds one AbsFilter per FilterType and routes FilterParam changes to them. The set of filters is
 * fixed when the controller is built from a type array. setFilterArgChangeListener must be called
 * after that, since it wires only the filters already held and also registers the controller as
 * each filter's cross-filter listener. changeFilter is the single entry point: it turns off
 * filters that cannot run alongside the target, clears cosmetics after a combination prop has set
 * them, and then forwards the param. The switch methods build params from FilterConfig codes and
 * pass them to changeFilter.
 */
package com.lorrenia.stvideosdk.core.filter;

import java.util.HashMap;
import java.util.Map;

/**
 * 滤镜适配和管理类，该类不做任何的加解锁判断处理
 */
public class FilterController implements OnChangeFilterFromAnotherListener {
    /**
     * Sentinel level that switchFilter passes in place of a real level when the strength should
     * stay as it is.
     */
    public static final float NOT_CHANGE_LEVEL = 9999.0f;

    protected Map<Integer, AbsFilter> mFilters = new HashMap<>();// 根据滤镜类型对用到的滤镜做缓存
    /**
     * Set when a combination prop has switched the cosmetic filter. The next props-type change
     * resets cosmetics to none and clears this flag.
     */
    private boolean mIsNeedCloseCosmetic = false;

    public FilterController() {
    }

    /**
     * @param types 要添加的滤镜类型
     */
    public FilterController(@FilterType.Type int[] types) {
        for (int type : types)
            addFilter(type);
    }

    /**
     * Builds each type at most once. If the factory returns null, the null is stored and
     * changeFilter then returns false for that type.
     */
    private void addFilter(@FilterType.Type int filterType) {
        if (mFilters.get(filterType) == null) {
            mFilters.put(filterType, FilterFactory.produceFilter(filterType));
        }
    }

    /**
     * 设置滤镜参数变化的监听
     * Set filter parameter change listener
     */
    public void setFilterArgChangeListener(IFilterArgChangeListener listener) {
        // A null listener or an empty controller leaves every filter unchanged.
        if (!mFilters.isEmpty() && listener != null) {
            for (AbsFilter filter : mFilters.values()) {
                filter.setFilterArgChangeListener(listener);
                filter.setOnChangeFilterFromAnotherListener(this);
            }
        }
    }

    /**
     * 切换滤镜
     * Switch Filter
     *
     * @param filterType 滤镜的type, {@link FilterConfig}
     */
    @Deprecated
    public boolean switchFilter(@FilterConfig.Type int filterType) {
        // 根据FilterConfig的类型切换，只适用于TYPE_FACE_LIFT，TYPE_FACE_THEME，TYPE_STYLE，TYPE_TONE_CURVE这四种类型
        FilterParam filterParam = FilterConfig.getOriginalFilterParam(filterType);

        // A code outside the FilterConfig ranges gives a null param, which changeFilter rejects by
        // returning false.
        return changeFilter(filterParam != null ? filterParam.configLevel(NOT_CHANGE_LEVEL) : null);
    }

    /**
     * 切换滤镜
     * Switch Filter
     *
     * @param filterType 滤镜的type, {@link FilterConfig}
     * @param level      滤镜的等级，如果不修改等级传入NOT_CHANGE_LEVEL常量
     */
    @Deprecated
    public boolean switchFilter(@FilterConfig.Type int filterType, float level) {
        level = FilterConfig.getFilterParentType(filterType) == FilterType.TYPE_FACE_THEME ? NOT_CHANGE_LEVEL : level; // 美妆滤镜的变化不用改变强度

        FilterParam filterParam = FilterConfig.getOriginalFilterParam(filterType);

        return changeFilter(filterParam != null ? filterParam.configLevel(level) : null);
    }
    /**
     * 切换道具
     * Switch Props
     *
     * @param propsType 道具类型
     * @param propsPath 道具路径
     */
    @Deprecated
    public boolean switchProps(int propsType, String propsPath) {
        int filterType = FilterFactory.getPropsFilterType(propsType);

        // Props always load from a non-asset path with level 0.
        boolean result = changeFilter(new FilterParam(filterType, propsPath, false));

        return result;
    }

    public void clearCache() {
        FilterCache.getInstance().clear();
    }

    @Override
    public void onChangeFilterFrom(int filterType, FilterParam filterParam) {
        // The forwarded param goes through the same exclusion and cosmetic-reset rules as a direct
        // call, and a null param just returns false.
        changeFilter(filterParam);
        if (filterType == FilterType.TYPE_PROP_COMBINATION
                && filterParam != null && filterParam.filterType == FilterType.TYPE_COSMETIC) {
            // 组合道具切换了美妆滤镜，下次切换道具时需要把美妆滤镜去掉
            mIsNeedCloseCosmetic = true;
        }
    }

    public boolean changeFilter(FilterParam filterParam) {
        if (filterParam == null) {
            return false;
        }

        AbsFilter filter = mFilters.get(filterParam.filterType);
        if (filter == null) {
            return false;
        }

        // Disable mutually exclusive filters before applying the new one, e.g. a style change
        // turns off the tone curve, and a 3D sticker turns off the dynamic sticker and the prop
        // combination.
        Integer[] inverseFilters = FilterFactory.getInverseFiltersType(filterParam.filterType);
        if (inverseFilters != null) {
            for (Integer inverseFilter : inverseFilters) {
                AbsFilter absFilter = mFilters.get(inverseFilter);
                if (absFilter != null)
                    absFilter.enableFilter(false);
            }
        }

        if (mIsNeedCloseCosmetic && FilterFactory.isPropsFilter(filterParam.filterType)) {
            // 如果是道具滤镜，那么同时也要把美妆滤镜去掉
            AbsFilter absFilter = mFilters.get(FilterType.TYPE_COSMETIC);
            if (absFilter != null) {
                // Sending an empty path with sub-type none turns the cosmetic filter off.
                FilterParam noCosmeticParam = new FilterParam(FilterType.TYPE_COSMETIC, "").configFilterSbuType("none");
                absFilter.changeFilter(noCosmeticParam);
            }

            mIsNeedCloseCosmetic = false;
        }

        // Only these types are forwarded; any other held type returns false.
        switch (filterParam.filterType) {
            case FilterType.TYPE_FACE_LIFT:
            case FilterType.TYPE_FACE_THEME:
            case FilterType.TYPE_STYLE:
            case FilterType.TYPE_TONE_CURVE:
            case FilterType.TYPE_PROP_COMBINATION:
            case FilterType.TYPE_COSMETIC:
            case FilterType.TYPE_DYNAMIC_STICKER:
            case FilterType.TYPE_3D_STICKER:
            case FilterType.TYPE_SPLIT_SCREEN:
            case FilterType.TYPE_VIDEO_PLAY:
                return filter.changeFilter(filterParam);
            default:
                return false;
        }
    }

    public void closeAllPropsFilter() {
        for (int propFilterType : FilterFactory.S_PROPS_FILTERS) {
            AbsFilter absFilter = mFilters.get(propFilterType);

            if (absFilter != null)
                absFilter.enableFilter(false);
        }
    }
}
