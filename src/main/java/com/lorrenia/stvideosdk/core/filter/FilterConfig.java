/*
 * Maps integer filter codes to the names and parameters the filter layer uses. The block of ten
 * thousand a code falls in decides its family: 10000–19999 is face lift, 20000–29999 face theme,
 * 30000–39999 style and 40000–49999 tone curve, while the cosmetic codes sit in the 50000s.
 * getFilterName turns a code into its sub-type string. getOriginalFilterParam wraps that string in
 * a FilterParam with the family's FilterType and asset path, and getFilterParentType reduces a
 * code to its FilterType value using the same ranges. All three methods are static and keep no
 * state, so they can be called in any order.
 */
package com.lorrenia.stvideosdk.core.filter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FilterConfig {
    /**
     * Face-lift codes run from 10001 to 10021 with no gaps. A new one must stay inside
     * 10000–19999, or getOriginalFilterParam and getFilterParentType will not file it under
     * TYPE_FACE_LIFT, and it needs its own case in getFilterName to get a sub-type name.
     */
    public static final int TYPE_FACELIFT_MOPI = 10001;
    public static final int TYPE_FACELIFT_XIAOLIAN = 10002;
    public static final int TYPE_FACELIFT_SHOULIAN = 10003;
    public static final int TYPE_FACELIFT_XIABA = 10004;
    public static final int TYPE_FACELIFT_SHOUBI = 10005;
    public static final int TYPE_FACELIFT_BIYI = 10006;
    public static final int TYPE_FACELIFT_SMALLFACE = 10007;
    public static final int TYPE_FACELIFT_SHOUE = 10008;
    public static final int TYPE_FACELIFT_DAYAN = 10009;
    public static final int TYPE_FACELIFT_LIANGYAN = 10010;
    public static final int TYPE_FACELIFT_FUSE = 10011;
    public static final int TYPE_FACELIFT_ZUIXING = 10012;
    public static final int TYPE_FACELIFT_YANJU = 10013;
    public static final int TYPE_FACELIFT_YANJIAO = 10014;
    public static final int TYPE_FACELIFT_CHANGBI = 10015;
    public static final int TYPE_FACELIFT_YANDAI = 10016;
    public static final int TYPE_FACELIFT_MEIYA = 10017;
    public static final int TYPE_FACELIFT_WOCAN = 10018;
    public static final int TYPE_FACELIFT_CHANGTUI = 10019;
    public static final int TYPE_FACELIFT_XIANMING = 10020;
    public static final int TYPE_FACELIFT_FALINGWEN = 10021;

    /**
     * Face-theme codes run from 20001 to 20010. Like every code from 20000 to 29999, they get a
     * path under components/face_theme/ built from their name.
     */
    public static final int TYPE_FACETHEME_ORIGIN = 20001;
    public static final int TYPE_FACETHEME_DEFAULT = 20002;
    public static final int TYPE_FACETHEME_MEIFU = 20003;
    public static final int TYPE_FACETHEME_TIANRAN = 20004;
    public static final int TYPE_FACETHEME_WAWA = 20005;
    public static final int TYPE_FACETHEME_EDAN = 20006;
    public static final int TYPE_FACETHEME_MOTE = 20007;
    public static final int TYPE_FACETHEME_LUOLI = 20008;
    public static final int TYPE_FACETHEME_GUAZI = 20009;
    public static final int TYPE_FACETHEME_WANGHONG = 20010;

    /**
     * The ST themes are numbered by hundreds (201xx, 202xx, 203xx), but every one still falls in
     * 20000–29999 and is handled exactly like any other face theme.
     */
    public static final int TYPE_FACETHEME_ST_01 = 20101;
    public static final int TYPE_FACETHEME_ST_02 = 20102;
    public static final int TYPE_FACETHEME_ST_03 = 20103;
    public static final int TYPE_FACETHEME_ST_04 = 20104;
    public static final int TYPE_FACETHEME_ST_05 = 20105;
    public static final int TYPE_FACETHEME_ST_RECORD_01 = 20201;
    public static final int TYPE_FACETHEME_ST_RECORD_02 = 20202;
    public static final int TYPE_FACETHEME_ST_RECORD_03 = 20203;
    public static final int TYPE_FACETHEME_ST_RECORD_CUSTOM = 20204;
    public static final int TYPE_FACETHEME_ST_LIVE_CUSTOM = 20300;
    public static final int TYPE_FACETHEME_ST_LIVE_01 = 20301;
    public static final int TYPE_FACETHEME_ST_LIVE_02 = 20302;
    public static final int TYPE_FACETHEME_ST_LIVE_03 = 20303;
    /**
     * Style codes run from 30001 to 30038. TYPE_STYLE_NONE maps to the name "none", the same name
     * the tone-curve and cosmetic none codes get, so the name alone does not tell the families
     * apart.
     */
    public static final int TYPE_STYLE_NONE = 30001;
    public static final int TYPE_STYLE_SHAONV = 30002;
    public static final int TYPE_STYLE_SENXI = 30003;
    public static final int TYPE_STYLE_YINPUTAO = 30004;
    public static final int TYPE_STYLE_CHUXUE = 30005;
    public static final int TYPE_STYLE_SHUIGUANG = 30006;
    public static final int TYPE_STYLE_MENGHUAN = 30007;
    public static final int TYPE_STYLE_QIUYUN = 30008;
    public static final int TYPE_STYLE_BALI03 = 30009;
    public static final int TYPE_STYLE_QINGNING = 30010;
    public static final int TYPE_STYLE_MIGAN = 30011;
    public static final int TYPE_STYLE_DANGUI = 30012;
    public static final int TYPE_STYLE_CHUNRI = 30013;
    public static final int TYPE_STYLE_HUARUI = 30014;
    public static final int TYPE_STYLE_QIAOKELI = 30015;
    public static final int TYPE_STYLE_BALI25 = 30016;
    public static final int TYPE_STYLE_BALI24 = 30017;
    public static final int TYPE_STYLE_BALI04 = 30018;
    public static final int TYPE_STYLE_GRAYSCALE = 30019;
    public static final int TYPE_STYLE_URBAN = 30020;
    public static final int TYPE_STYLE_STARMAKER = 30021;
    public static final int TYPE_STYLE_YEYING = 30022;
    public static final int TYPE_STYLE_BALI21 = 30023;
    public static final int TYPE_STYLE_HUIYI = 30024;
    public static final int TYPE_STYLE_WENYI = 30025;
    public static final int TYPE_STYLE_HUIQIANGWEI = 30026;
    public static final int TYPE_STYLE_XIYAN = 30027;
    public static final int TYPE_STYLE_BALI09 = 30028;
    public static final int TYPE_STYLE_HUATENG = 30029;
    public static final int TYPE_STYLE_LAKE = 30030;
    public static final int TYPE_STYLE_LONDON = 30031;
    public static final int TYPE_STYLE_LONELY_CITY = 30032;
    public static final int TYPE_STYLE_NEW_YORK = 30033;
    public static final int TYPE_STYLE_OSLO = 30034;
    public static final int TYPE_STYLE_GREY_DAY = 30035;
    public static final int TYPE_STYLE_DARK_NIGHT = 30036;
    public static final int TYPE_STYLE_MEMORY = 30037;
    public static final int TYPE_STYLE_SOFT = 30038;

    /**
     * getOriginalFilterParam turns each tone-curve name into an .acv file path, e.g. 40002 gives
     * the name sm_cool and the path filter_res/acv/sm_cool.acv.
     */
    public static final int TYPE_TONECURVE_NONE = 40001;
    public static final int TYPE_TONECURVE_COOL = 40002;
    public static final int TYPE_TONECURVE_VINTAGE = 40003;
    public static final int TYPE_TONECURVE_GINGHAMQ = 40004;
    public static final int TYPE_TONECURVE_CREMA = 40005;

    /**
     * Cosmetic codes start at 50000. getFilterName knows them, but getOriginalFilterParam returns
     * null and getFilterParentType returns TYPE_UNKNOWN for them, since neither method checks the
     * 50000–59999 range.
     */
    public static final int TYPE_COSMETIC_NONE = 50000;
    public static final int TYPE_COSMETIC_CONTACT_LENSES = 50001;
    public static final int TYPE_COSMETIC_EYELID = 50003;
    public static final int TYPE_COSMETIC_EYEBROW = 50004;
    public static final int TYPE_COSMETIC_EYE_SHADOW = 50005;
    public static final int TYPE_COSMETIC_EYELINER = 50006;
    public static final int TYPE_COSMETIC_EYELASH = 50007;
    public static final int TYPE_COSMETIC_BLUSHER = 50008;
    public static final int TYPE_COSMETIC_LIPSTICK = 50009;
    /**
     * TYPE_COSMETIC_SHADOW sits at 50101, outside the 5000x run, yet getFilterName maps it the
     * same way, to "shadow".
     */
    public static final int TYPE_COSMETIC_SHADOW = 50101;

    /**
     * Marker for int parameters that should hold one of the codes above. SOURCE retention drops it
     * at compile time and nothing checks the value at run time, so callers can still pass any int.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    /**
     * Returns the sub-type name for a code by exact match in the switch, with the strings kept
     * exactly as written, e.g. 30011 yields "style_Hefe" with a capital H. A parent FilterType
     * value such as 1 has no case and returns null.
     */
    public static String getFilterName(@FilterConfig.Type int filterType) {
        switch (filterType) {
            case TYPE_FACELIFT_MOPI:
                return "a_mopi";
            case TYPE_FACELIFT_XIAOLIAN:
                return "a_xiaolian";
            case TYPE_FACELIFT_SHOULIAN:
                return "a_shoulian";
            case TYPE_FACELIFT_XIABA:
                return "a_xiaba";
            case TYPE_FACELIFT_SHOUBI:
                return "a_shoubi";
            case TYPE_FACELIFT_BIYI:
                return "a_biyi";
            case TYPE_FACELIFT_SMALLFACE:
                return "a_smallface";
            case TYPE_FACELIFT_SHOUE:
                return "a_shoue";
            case TYPE_FACELIFT_DAYAN:
                return "a_dayan";
            case TYPE_FACELIFT_LIANGYAN:
                return "a_liangyan";
            case TYPE_FACELIFT_FUSE:
                return "a_fuse";
            case TYPE_FACELIFT_ZUIXING:
                return "a_zuixing";
            case TYPE_FACELIFT_YANJU:
                return "a_yanju";
            case TYPE_FACELIFT_YANJIAO:
                return "a_yanjiao";
            case TYPE_FACELIFT_CHANGBI:
                return "a_changbi";
            case TYPE_FACELIFT_YANDAI:
                return "a_yandai";
            case TYPE_FACELIFT_MEIYA:
                return "a_meiya";
            case TYPE_FACELIFT_WOCAN:
                return "a_wocan";
            case TYPE_FACELIFT_CHANGTUI:
                return "a_changtui";
            case TYPE_FACELIFT_XIANMING:
                return "a_xianming";
            case TYPE_FACELIFT_FALINGWEN:
                return "a_falingwen";

            case TYPE_FACETHEME_ORIGIN:
                return "face_theme_nothing";
            case TYPE_FACETHEME_DEFAULT:
                return "face_theme_default";
            case TYPE_FACETHEME_MEIFU:
                return "face_theme1";
            case TYPE_FACETHEME_TIANRAN:
                return "face_theme2";
            case TYPE_FACETHEME_WAWA:
                return "face_theme3";
            case TYPE_FACETHEME_EDAN:
                return "face_theme4";
            case TYPE_FACETHEME_MOTE:
                return "face_theme5";
            case TYPE_FACETHEME_LUOLI:
                return "face_theme6";
            case TYPE_FACETHEME_GUAZI:
                return "face_theme7";
            case TYPE_FACETHEME_WANGHONG:
                return "face_theme8";
            case TYPE_FACETHEME_ST_01:
                return "face_theme_st_01";
            case TYPE_FACETHEME_ST_02:
                return "face_theme_st_02";
            case TYPE_FACETHEME_ST_03:
                return "face_theme_st_03";
            case TYPE_FACETHEME_ST_04:
                return "face_theme_st_04";
            case TYPE_FACETHEME_ST_05:
                return "face_theme_st_05";
            case TYPE_FACETHEME_ST_LIVE_CUSTOM:
                return "face_theme_st_live_custom";
            case TYPE_FACETHEME_ST_LIVE_01:
                return "face_theme_st_live_01";
            case TYPE_FACETHEME_ST_LIVE_02:
                return "face_theme_st_live_02";
            case TYPE_FACETHEME_ST_LIVE_03:
                return "face_theme_st_live_03";
            case TYPE_FACETHEME_ST_RECORD_01:
                return "face_theme_st_record_01";
            case TYPE_FACETHEME_ST_RECORD_02:
                return "face_theme_st_record_02";
            case TYPE_FACETHEME_ST_RECORD_03:
                return "face_theme_st_record_03";
            case TYPE_FACETHEME_ST_RECORD_CUSTOM:
                return "face_theme_st_record_custom";

            case TYPE_STYLE_NONE:
                return "none";
            case TYPE_STYLE_SHAONV:
                return "style_fandel";
            case TYPE_STYLE_SENXI:
                return "style_iris";
            case TYPE_STYLE_YINPUTAO:
                return "style_inkwell";
            case TYPE_STYLE_CHUXUE:
                return "style_snowy";
            case TYPE_STYLE_SHUIGUANG:
                return "style_summer";
            case TYPE_STYLE_MENGHUAN:
                return "style_brannan";
            case TYPE_STYLE_QIUYUN:
                return "style_xpro";
            case TYPE_STYLE_BALI03:
                return "style_paris03";
            case TYPE_STYLE_QINGNING:
                return "style_pomelo";
            case TYPE_STYLE_MIGAN:
                return "style_Hefe";
            case TYPE_STYLE_DANGUI:
                return "style_lomo";
            case TYPE_STYLE_CHUNRI:
                return "style_juicy";
            case TYPE_STYLE_HUARUI:
                return "style_peach";
            case TYPE_STYLE_QIAOKELI:
                return "style_rococo";
            case TYPE_STYLE_BALI25:
                return "style_paris25";
            case TYPE_STYLE_BALI24:
                return "style_paris24";
            case TYPE_STYLE_BALI04:
                return "style_paris04";
            case TYPE_STYLE_GRAYSCALE:
                return "style_gray_scale";
            case TYPE_STYLE_URBAN:
                return "style_miss_etikate";
            case TYPE_STYLE_STARMAKER:
                return "style_starmaker";
            case TYPE_STYLE_YEYING:
                return "style_charm";
            case TYPE_STYLE_BALI21:
                return "style_paris21";
            case TYPE_STYLE_HUIYI:
                return "style_mystical";
            case TYPE_STYLE_WENYI:
                return "style_elegant";
            case TYPE_STYLE_HUIQIANGWEI:
                return "style_sutro";
            case TYPE_STYLE_XIYAN:
                return "style_floral";
            case TYPE_STYLE_BALI09:
                return "style_paris09";
            case TYPE_STYLE_HUATENG:
                return "style_nashville";
            case TYPE_STYLE_LAKE:
                return "style_lake";
            case TYPE_STYLE_LONDON:
                return "style_london";
            case TYPE_STYLE_LONELY_CITY:
                return "style_lonely_city";
            case TYPE_STYLE_NEW_YORK:
                return "style_new_york";
            case TYPE_STYLE_OSLO:
                return "style_oslo";
            case TYPE_STYLE_GREY_DAY:
                return "style_grey_day";
            case TYPE_STYLE_DARK_NIGHT:
                return "style_dark_night";
            case TYPE_STYLE_MEMORY:
                return "style_memory";
            case TYPE_STYLE_SOFT:
                return "style_soft";

            case TYPE_TONECURVE_NONE:
                return "none";
            case TYPE_TONECURVE_COOL:
                return "sm_cool";
            case TYPE_TONECURVE_VINTAGE:
                return "sm_vintage";
            case TYPE_TONECURVE_GINGHAMQ:
                return "sm_gingham";
            case TYPE_TONECURVE_CREMA:
                return "sm_crema";

            case TYPE_COSMETIC_NONE:
                return "none";
            case TYPE_COSMETIC_CONTACT_LENSES:
                return "cons";
            case TYPE_COSMETIC_EYELID:
                return "eyelid";
            case TYPE_COSMETIC_EYEBROW:
                return "eyebrow";
            case TYPE_COSMETIC_EYE_SHADOW:
                return "eyeshadow";
            case TYPE_COSMETIC_EYELINER:
                return "eyeliner";
            case TYPE_COSMETIC_EYELASH:
                return "eyelash";
            case TYPE_COSMETIC_BLUSHER:
                return "blusher";
            case TYPE_COSMETIC_LIPSTICK:
                return "lipstick";
            case TYPE_COSMETIC_SHADOW:
                return "shadow";

            // Unknown codes yield null rather than throwing. getOriginalFilterParam does not check
            // for this, so a code inside a range but missing here still produces a param whose
            // sub-type is null and whose path ends in the text null, since String.format prints a
            // null argument that way.
            default:
                return null;
        }
    }

    /**
     * Builds a new FilterParam for a code's default filter: family type, sub-type name and, for
     * every family but face lift, a relative asset path. The level stays at the FilterParam
     * default of 0, so callers such as FilterController.switchFilter set it afterwards.
     */
    @SuppressWarnings("WeakerAccess")
    public static FilterParam getOriginalFilterParam(@FilterConfig.Type int filterType) {
        FilterParam filterParam = new FilterParam();
        // Every param built here points into the app's assets, so isAssets is set once before the
        // range branches.
        filterParam.configAssets(true);

        // Face lift sets no path, so only the sub-type name identifies it, e.g. 10001 gives
        // TYPE_FACE_LIFT with sub-type a_mopi.
        if (filterType >= 10000 && filterType <= 19999) {
            filterParam
                    .configFilterType(FilterType.TYPE_FACE_LIFT)
                    .configFilterSbuType(getFilterName(filterType));
        } else if (filterType >= 20000 && filterType <= 29999) {
            // For example, 20003 gives sub-type face_theme1 and path
            // components/face_theme/face_theme1.
            filterParam
                    .configFilterType(FilterType.TYPE_FACE_THEME)
                    .configFilterSbuType(getFilterName(filterType))
                    .configPath(String.format("components/face_theme/%s", getFilterName(filterType)));
        } else if (filterType >= 30000 && filterType <= 39999) {
            // Style assets live under components/style/, e.g. 30002 gives
            // components/style/style_fandel.
            filterParam
                    .configFilterType(FilterType.TYPE_STYLE)
                    .configFilterSbuType(getFilterName(filterType))
                    .configPath(String.format("components/style/%s", getFilterName(filterType)));
        } else if (filterType >= 40000 && filterType <= 49999) {
            // Tone curves differ from the other families in adding the .acv extension to the name.
            filterParam
                    .configFilterType(FilterType.TYPE_TONE_CURVE)
                    .configFilterSbuType(getFilterName(filterType))
                    .configPath(String.format("filter_res/acv/%s.acv", getFilterName(filterType)));
        } else
            filterParam = null;

        // Returns null for any code outside the four ranges, so callers must check before chaining
        // more config calls onto the result.
        return filterParam;
    }

    /**
     * 获取filter的父类类型
     */
    public static int getFilterParentType(@FilterConfig.Type int filterType) {
        // Values under 100 (FilterType.TYPE_MAX) are taken to be parent types already and returned
        // unchanged, so passing FilterType.TYPE_STYLE returns 3. Negative values also pass
        // straight through here.
        if (filterType < 100)
            return filterType;

        // Uses the same range bounds as getOriginalFilterParam. The gaps 100–9999 and 50000–59999,
        // and anything from 70000 up, fall through to TYPE_UNKNOWN.
        if (filterType >= 10000 && filterType <= 19999) {
            return FilterType.TYPE_FACE_LIFT;
        } else if (filterType >= 20000 && filterType <= 29999) {
            return FilterType.TYPE_FACE_THEME;
        } else if (filterType >= 30000 && filterType <= 39999) {
            return FilterType.TYPE_STYLE;
        } else if (filterType >= 40000 && filterType <= 49999) {
            return FilterType.TYPE_TONE_CURVE;
        } else if (filterType >= 60000 && filterType <= 69999) {
            // The 60000–69999 range maps to the literal 6 rather than a named FilterType constant,
            // and no code declared in FilterConfig falls in that range.
            return 6;
        } else
            return FilterType.TYPE_UNKNOWN;
    }
}
