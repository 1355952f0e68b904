/*
 * Holds static tables and factory helpers for filter types: which types count as props, which
 * types exclude each other, and which AbsFilter subclass to create for a type. FilterController
 * uses produceFilter to fill its cache, getInverseFiltersType to disable conflicting filters and
 * isPropsFilter for the cosmetic reset. The exclusion table is filled once in the static
 * initializer.
 */
package com.lorrenia.stvideosdk.core.filter;

import java.util.HashMap;

/**
 * 滤镜的生产工厂
 */
public class FilterFactory {
    /**
     * Public and non-final, so any write to this array changes both isPropsFilter and
     * FilterController.closeAllPropsFilter.
     */
    public static int[] S_PROPS_FILTERS = new int[]{
            FilterType.TYPE_DYNAMIC_STICKER,
            FilterType.TYPE_3D_STICKER,
            FilterType.TYPE_PROP_COMBINATION};
    private static final HashMap<Integer, Integer[]> sInverseFilterMap = new HashMap<>();

    static {
        // Style and tone curve exclude each other, and each of the three prop types excludes the
        // other two.
        sInverseFilterMap.put(FilterType.TYPE_STYLE, new Integer[]{FilterType.TYPE_TONE_CURVE});
        sInverseFilterMap.put(FilterType.TYPE_TONE_CURVE, new Integer[]{FilterType.TYPE_STYLE});

        sInverseFilterMap.put(FilterType.TYPE_DYNAMIC_STICKER, new Integer[]{FilterType.TYPE_3D_STICKER, FilterType.TYPE_PROP_COMBINATION});
        sInverseFilterMap.put(FilterType.TYPE_3D_STICKER, new Integer[]{FilterType.TYPE_DYNAMIC_STICKER, FilterType.TYPE_PROP_COMBINATION});
        sInverseFilterMap.put(FilterType.TYPE_PROP_COMBINATION, new Integer[]{FilterType.TYPE_DYNAMIC_STICKER, FilterType.TYPE_3D_STICKER});
    }

    public static boolean isPropsFilter(int filterType) {
        for (int propFilterType : S_PROPS_FILTERS) {
            if (filterType == propFilterType)
                return true;
        }

        return false;
    }

    /**
     * 根据滤镜类型创建AbsFilter对象
     */
    public static AbsFilter produceFilter(@FilterType.Type int filterType) {
        // TYPE_SPLIT_SCREEN, TYPE_3D_MAGIC and any type not listed give null.
        switch (filterType) {
            case FilterType.TYPE_FACE_LIFT:
                return new FaceLiftFilter();
            case FilterType.TYPE_FACE_THEME:
                return new FaceThemeFilter();
            case FilterType.TYPE_STYLE:
                return new StyleFilter();
            case FilterType.TYPE_TONE_CURVE:
                return new ToneCurveFilter();
            case FilterType.TYPE_COSMETIC:
                return new FaceCosmeticFilter();
            case FilterType.TYPE_DYNAMIC_STICKER:
                return new DynamicStickerFilter();
            case FilterType.TYPE_3D_STICKER:
                return new Sticker3DFilter();
            case FilterType.TYPE_PROP_COMBINATION:
                return new PropCombinationFilter();
            case FilterType.TYPE_VIDEO_PLAY:
                return new VideoPlayFilter();
            default:
                return null;
        }
    }

    public static boolean isNeedFaceDetect(@FilterType.Type int filterType) {
        // Covers the same three types as S_PROPS_FILTERS but lists them separately, so changing
        // one list does not change the other.
        return filterType == FilterType.TYPE_DYNAMIC_STICKER
                || filterType == FilterType.TYPE_3D_STICKER
                || filterType == FilterType.TYPE_PROP_COMBINATION;
    }

    public static Integer[] getInverseFiltersType(int filterType) {
        // Returns the stored array itself rather than a copy, so a write to it changes the table
        // for every later caller. Null means the type excludes nothing.
        if (sInverseFilterMap.containsKey(filterType))
            return sInverseFilterMap.get(filterType);

        return null;
    }

    public static int getPropsFilterType(int propType) {
        int filterType = FilterType.TYPE_DYNAMIC_STICKER;

        // Prop type 2 maps to split screen and 4 to the 3D sticker; every other value keeps the
        // dynamic-sticker default.
        switch (propType) {
            case 2:
                filterType = FilterType.TYPE_SPLIT_SCREEN;
                break;
            case 4:
                filterType = FilterType.TYPE_3D_STICKER;
                break;
        }

        return filterType;
    }
}
