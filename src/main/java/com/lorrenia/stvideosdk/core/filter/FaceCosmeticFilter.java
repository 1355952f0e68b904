/*
 * Applies makeup from a package's index.json to one or more makeup slots. A static table maps each
 * slot name to three codes: a main type, a sub type that receives the enable flag, level and
 * blend, and a resource type that receives the image path with its first coordinate group.
 * changeFilter does one of three things: turns every slot off, resends only the level when the
 * same package is still loaded, or looks up the slot, reads the JSON from assets or a file and
 * sends each module's arguments. typeA, typeB, the current slot and the blend and resource strings
 * are shared fields, overwritten per module during a load and reused by later level updates.
 */
package com.lorrenia.stvideosdk.core.filter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 美妆滤镜
 */
public class FaceCosmeticFilter extends PropsFilter {
    private static final String CONFIG_FILE_NAME = "index.json";
    /**
     * 不使用美妆
     */
    public static final String TYPE_NONE = "none";
    /**
     * 隐形眼镜
     */
    public static final String TYPE_CONTACT_LENSES = "cons";
    /**
     * 修容
     */
    public static final String TYPE_SHADOW = "shadow";
    /**
     * 眼皮
     */
    public static final String TYPE_EYELID = "eyelid";
    /**
     * 眉毛
     */
    public static final String TYPE_EYEBROW = "eyebrow";
    /**
     * 眼影
     */
    public static final String TYPE_EYE_SHADOW = "eyeshadow";
    /**
     * 眼线
     */
    public static final String TYPE_EYELINER = "eyeliner";
    /**
     * 睫毛
     */
    public static final String TYPE_EYELASH = "eyelash";
    /**
     * 腮红
     */
    public static final String TYPE_BLUSHER = "blusher";
    /**
     * 唇彩
     */
    public static final String TYPE_LIPSTICK = "lipstick";
    /**
     * Maps each slot name to its codes; TYPE_NONE is absent and handled before any lookup, and the
     * shadow slot alone uses main type 7.
     */
    private static final HashMap<String, CosmeticInfo> FACE_COSMETIC_MAP;

    static {
        FACE_COSMETIC_MAP = new HashMap<>();
        FACE_COSMETIC_MAP.put(TYPE_CONTACT_LENSES, new CosmeticInfo(13, 1, 101));
        FACE_COSMETIC_MAP.put(TYPE_EYELID, new CosmeticInfo(13, 3, 301));
        FACE_COSMETIC_MAP.put(TYPE_EYEBROW, new CosmeticInfo(13, 4, 401));
        FACE_COSMETIC_MAP.put(TYPE_EYE_SHADOW, new CosmeticInfo(13, 5, 501));
        FACE_COSMETIC_MAP.put(TYPE_EYELINER, new CosmeticInfo(13, 6, 601));
        FACE_COSMETIC_MAP.put(TYPE_EYELASH, new CosmeticInfo(13, 7, 701));
        FACE_COSMETIC_MAP.put(TYPE_BLUSHER, new CosmeticInfo(13, 8, 801));
        FACE_COSMETIC_MAP.put(TYPE_LIPSTICK, new CosmeticInfo(13, 9, 901));
        FACE_COSMETIC_MAP.put(TYPE_SHADOW, new CosmeticInfo(7, 700, 701));
    }

    private String mResourceArgStr;
    private String mBlendTypeStr;
    /**
     * Package path of the last successful load; a match lets changeFilter skip reloading.
     */
    private String currentPath = null;
    private CosmeticInfo mCurCosmeticInfo;
    private float mCurLevel = 0.0f;
    public FaceCosmeticFilter() {
        super(13);
    }

    @Override
    protected String getConfigFileName() {
        return CONFIG_FILE_NAME;
    }

    @Override
    public boolean changeFilter(FilterParam param) {
        String path = param.path;
        boolean isAssets = param.isAssets;
        // Stored before any branch so that a load in progress applies the requested level.
        mCurLevel = param.level;

        // A file package without a slot name goes through the inherited path-only load.
        if (!isAssets && TextUtils.isEmpty(param.filterSubType)) {
            return changeFilter(path);
        }

        if (TextUtils.equals(param.filterSubType, TYPE_NONE)) {
            disableAllCosmetic();
            // Cleared so that the next request for any package loads it again.
            currentPath = null;
            return true;
        }
        // Same package still loaded: only the level arguments are resent, using the slot and blend
        // from that load.
        if (TextUtils.equals(path, currentPath) && (mCurCosmeticInfo != null)) {
            setCosmeticArg(param.level);
            return true;
        }

        mCurCosmeticInfo = FACE_COSMETIC_MAP.get(param.filterSubType);

        // An unknown slot name fails here and leaves no current slot set.
        if (mCurCosmeticInfo == null) {
            return false;
        }
        typeA = mCurCosmeticInfo.mainType;
        typeB = mCurCosmeticInfo.subType;
        // Cleared before loading so that a failed load never matches on the next call.
        currentPath = null;
        String jsonStr = getJsonFromFile(path, isAssets);
        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        }
        boolean result = updateFaceCosmeticConfigInfo(jsonStr, path, isAssets);
        if (result) {
            currentPath = path;
        }
        return result;
    }

    private String getJsonFromFile(String path, boolean isAssets) {
        String configFilePath = path + File.separator + getConfigFileName();
        String jsonStr;
        if (isAssets) {
            InputStream inputStream;
            try {
                inputStream = APP.INSTANCE.getContext().getAssets().open(configFilePath);
                jsonStr = FileUtils.toString(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            File configFile = new File(configFilePath);
            jsonStr = FileUtils.getConfigJsonStr(configFile);
        }
        return jsonStr;
    }

    @Override
    protected boolean wrapFilterArgs(String configStr, File configFile) {
        // Packages handed over by the inherited loader are always treated as files, with
        // configFile's absolute path as the root.
        boolean result = updateFaceCosmeticConfigInfo(configStr, configFile.getAbsolutePath(), false);
        return result;
    }

    private boolean updateFaceCosmeticConfigInfo(String configStr, String rootDir, boolean isAssets) {
        Gson gson = new Gson();
        try {
            FaceCosmeticConfigInfo cosmeticConfig = gson.fromJson(configStr, FaceCosmeticConfigInfo.class);

            if (cosmeticConfig.version>2.4f)
            {
                return false;
            }

            if (cosmeticConfig.keyModuleSet != null && cosmeticConfig.keyModuleSet.size() > 0) {
                // Several modules turn every slot off first; a single module only rewrites its own
                // slot.
                if (cosmeticConfig.keyModuleSet.size() > 1) {
                    disableAllCosmetic();
                }
                String scheme = "exfile://";
                if (isAssets) {
                    scheme = "assets://";
                }
                rootDir = scheme + rootDir;
                for (FaceCosmeticConfigInfo.KeyModuleDataBean moduleDataBean : cosmeticConfig.keyModuleSet) {
                    // Slots are chosen by each module's ALGORITHM_TAG, not by the requested slot
                    // name, so after the loop the current slot is the last module that matched;
                    // unmatched tags are skipped.
                    mCurCosmeticInfo = FACE_COSMETIC_MAP.get(moduleDataBean.algorithmTag);
                    if (mCurCosmeticInfo == null) {
                        continue;
                    }
                    typeA = mCurCosmeticInfo.mainType;
                    typeB = mCurCosmeticInfo.subType;
                    mBlendTypeStr = FilterArgUtil.getBlendType(moduleDataBean.blendType);

                    mResourceArgStr = String.format("%s/%s.png", rootDir, moduleDataBean.photoName);
                    if (moduleDataBean.photosDataSet != null) {
                        // 只使用第一组坐标数据
                        for (FaceCosmeticConfigInfo.PictureDataBean pictureDataBean : moduleDataBean.photosDataSet) {
                            // Gives e.g. "<root>/lip.png,120.0,60.0,10.0,20.0,0.0,0.0", in the
                            // order width, height, vx, vy, tx, ty.
                            mResourceArgStr = new StringBuilder(mResourceArgStr)
                                    .append(",")
                                    .append(pictureDataBean.photoW)
                                    .append(",")
                                    .append(pictureDataBean.photoH)
                                    .append(",")
                                    .append(pictureDataBean.photoVx)
                                    .append(",")
                                    .append(pictureDataBean.photoVy)
                                    .append(",")
                                    .append(pictureDataBean.photoTx)
                                    .append(",")
                                    .append(pictureDataBean.photoTy)
                                    .toString();
                            break;
                        }
                    }
                    // Each matched module is sent and enabled at once at the stored level;
                    // packages loaded through wrapFilterArgs use whatever level was stored last, 0
                    // initially.
                    switchCosmetic(mCurLevel);
                }
                // Returns true even if no module's tag matched a slot.
                return true;
            } else {
                return false;
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    private void disableAllCosmetic() {
        // Both main types in the table are disabled, then every slot's sub type gets an off
        // argument; iteration order over the HashMap is unspecified.
        enableFilter(13, false);
        enableFilter(7, false);
        for (Map.Entry<String, CosmeticInfo> entry : FACE_COSMETIC_MAP.entrySet()) {
            CosmeticInfo info = entry.getValue();
            applyFilterArgs(info.mainType, info.subType, "false,0.0,0,0");
        }
    }

    private boolean isShadow(){
        // 7 is the shadow entry's main type, so this checks the slot that was set last.
        return typeA == 7;
    }

    private void setCosmeticArg(float level) {
        if (isShadow()){
            // Shadow takes the bare level, e.g. 0.5f is sent as "0.5".
            applyFilterArgs(mCurCosmeticInfo.mainType, mCurCosmeticInfo.subType, String.valueOf(level));
            return;
        }
        // Levels at or below 0.001 switch the slot off; 0.6 gives "true,0.6,<blend>,0".
        String isEnableStr = level > 0.001f ? "true" : "false";
        StringBuilder builder = new StringBuilder(isEnableStr)
                .append(",")
                .append(level)
                .append(",")
                .append(mBlendTypeStr)
                .append(",")
                .append(0);
        applyFilterArgs(mCurCosmeticInfo.mainType, mCurCosmeticInfo.subType, builder.toString());
    }

    /**
     * Needs a prior load that set the current slot and the resource string. Sends the level, then
     * the image, then enables typeA, which the load has set to the slot's main type.
     */
    public void switchCosmetic(float level) {
        setCosmeticArg(level);
        applyFilterArgs(mCurCosmeticInfo.mainType, mCurCosmeticInfo.resourceType, mResourceArgStr);
        enableFilter(true);
    }

    /**
     * The three codes of one makeup slot, as listed in the table.
     */
    private static class CosmeticInfo {
        public int mainType;
        public int subType;
        public int resourceType;

        public CosmeticInfo(int mainType, int subType, int resourceType) {
            this.mainType = mainType;
            this.subType = subType;
            this.resourceType = resourceType;
        }
    }
}
