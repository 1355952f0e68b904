/*
 * Turns a named face-reshaping adjustment and a strength into two integer codes plus a text value,
 * and hands them to the inherited applyFilterArgs. The static table resolves each known name to
 * its code pair. changeFilter(FilterParam) only unpacks the sub-type and level and forwards them
 * to changeFilter(String, float), which does all the work. Each successful call overwrites the
 * inherited typeA, typeB and valueStr fields before applying them, so the fields always reflect
 * the most recent accepted call.
 */
package com.lorrenia.stvideosdk.core.filter;

import java.util.HashMap;

class FaceLiftFilter extends AbsFilter {

  /* ************* 脸型编辑 ***************/
    // 磨皮
    static final String TYPE_MOPI = "a_mopi";
    // 大眼效果
    static final String TYPE_DAYAN = "a_dayan";
    // 瘦脸效果
    static final String TYPE_SHOULIAN = "a_shoulian";
    // 小脸效果
    static final String TYPE_XIAOLIAN = "a_xiaolian";
    // 瘦下巴
    static final String TYPE_XIABA = "a_xiaba";
    // 瘦鼻
    static final String TYPE_SHOUBI = "a_shoubi";
    // 鼻翼
    static final String TYPE_BIYI = "a_biyi";
    // 小脸
    static final String TYPE_SMALLFACE = "a_smallface";
    // 瘦额
    static final String TYPE_SHOUE = "a_shoue";
    // 亮眼效果
    static final String TYPE_LIANGYAN = "a_liangyan";
    // 肤色
    static final String TYPE_FUSE = "a_fuse";
    // 嘴型效果
    static final String TYPE_ZUIXING = "a_zuixing";
    // 眼距
    static final String TYPE_YANJU = "a_yanju";
    // 眼角
    static final String TYPE_YANJIAO = "a_yanjiao";
    // 长鼻效果
    static final String TYPE_CHANGBI = "a_changbi";
    // 眼袋效果
    static final String TYPE_YANDAI = "a_yandai";
    // 美牙效果
    static final String TYPE_MEIYA = "a_meiya";
    // 卧蚕效果
    static final String TYPE_WOCAN = "a_wocan";
    // 长腿效果
    static final String TYPE_CHANGTUI = "a_changtui";
    // 鲜明效果
    static final String TYPE_XIANMING = "a_xianming";
    // 法令纹
    static final String TYPE_FALINGWEN = "a_falingwen";

    /**
     * Lookup table filled once at class load, keyed by the TYPE_ string values; keys missing here
     * make changeFilter(String, float) return false, so a new adjustment needs an entry here as
     * well as a constant.
     */
    private static HashMap<String, FaceLiftInfo> FACE_LIFT_MAP = new HashMap<>();
    static {
        FACE_LIFT_MAP.put(TYPE_MOPI, new FaceLiftInfo(0, 0, 0));
        FACE_LIFT_MAP.put(TYPE_XIAOLIAN, new FaceLiftInfo(1, 100, 0));
        FACE_LIFT_MAP.put(TYPE_SHOULIAN, new FaceLiftInfo(1, 101, 0));
        FACE_LIFT_MAP.put(TYPE_XIABA, new FaceLiftInfo(1, 102, 0.5f));
        FACE_LIFT_MAP.put(TYPE_SHOUBI, new FaceLiftInfo(1, 103, 0));
        FACE_LIFT_MAP.put(TYPE_BIYI, new FaceLiftInfo(1, 107, 0));
        FACE_LIFT_MAP.put(TYPE_SMALLFACE, new FaceLiftInfo(1, 104, 0));
        FACE_LIFT_MAP.put(TYPE_SHOUE, new FaceLiftInfo(1, 105, 0.5f));
        FACE_LIFT_MAP.put(TYPE_DAYAN, new FaceLiftInfo(2, 200, 0));
        FACE_LIFT_MAP.put(TYPE_LIANGYAN, new FaceLiftInfo(17, 1703, 0));
        FACE_LIFT_MAP.put(TYPE_FUSE, new FaceLiftInfo(14, 1400, 0));

        FACE_LIFT_MAP.put(TYPE_ZUIXING, new FaceLiftInfo(9, 900, 0.5f));
        FACE_LIFT_MAP.put(TYPE_YANJU, new FaceLiftInfo(9, 901, 0.5f));
        FACE_LIFT_MAP.put(TYPE_YANJIAO, new FaceLiftInfo(9, 902, 0.5f));
        FACE_LIFT_MAP.put(TYPE_CHANGBI, new FaceLiftInfo(9, 903, 0.5f));
        FACE_LIFT_MAP.put(TYPE_YANDAI, new FaceLiftInfo(17, 1700, 0));
        FACE_LIFT_MAP.put(TYPE_MEIYA, new FaceLiftInfo(17, 1701, 0));
        FACE_LIFT_MAP.put(TYPE_WOCAN, new FaceLiftInfo(17, 1702, 0));
        FACE_LIFT_MAP.put(TYPE_CHANGTUI, new FaceLiftInfo(1, 106, 0));
        FACE_LIFT_MAP.put(TYPE_XIANMING, new FaceLiftInfo(0, 1, 0));
        FACE_LIFT_MAP.put(TYPE_FALINGWEN, new FaceLiftInfo(17, 1704, 0));
    }

    public FaceLiftFilter() {
    }

    @Override
    public boolean changeFilter(FilterParam filterParam) {
        // Only filterSubType and level are read from the parameter; a null filterParam would throw
        // here, since nothing checks it.
        return changeFilter(filterParam.filterSubType, filterParam.level);
    }

    @Override
    public boolean changeFilter(String type) {
        // A type without a level is never accepted by this filter.
        return false;
    }

    @Override
    public boolean changeFilter(String type, float level) {
        // Example: ("a_dayan", 0.6f) finds (2, 200), sets valueStr to "0.6" and applies 2, 200,
        // "0.6"; an unknown name leaves the previous fields unchanged and returns false.
        FaceLiftInfo faceLiftInfo = FACE_LIFT_MAP.get(type);
        if (faceLiftInfo != null) {
            this.typeA = faceLiftInfo.typeA;
            this.typeB = faceLiftInfo.typeB;
            this.valueStr = String.valueOf(level);
            applyFilterArgs(this.typeA, this.typeB, this.valueStr);
            return true;
        }
        return false;
    }

    /**
     * Holds the code pair for one adjustment; the third constructor argument is kept in
     * originalFloatArg, but changeFilter reads only typeA and typeB.
     */
    private static class FaceLiftInfo {
        public FaceLiftInfo(int typeA, int typeB, float originalFloatArg) {
            this.typeA = typeA;
            this.typeB = typeB;
            this.originalFloatArg = originalFloatArg;
        }
        public int typeA;
        public int typeB;
        public float originalFloatArg;
    }
}
