/*
 * Applies a style shader filter from a resource directory. index.json names a shader ("fsh") and
 * optional images ("imgs"), which are built into one comma-separated payload and sent together
 * with a strength level. currentFilter holds the MD5 of the last applied path, so reapplying the
 * same path only updates the level. Every enableFilter(false) clears it, so the next apply reloads
 * fully. Config text is cached in FilterCache under that MD5.
 */
package com.lorrenia.stvideosdk.core.filter;

import android.text.TextUtils;

import com.lorrenia.stvideosdk.core.utils.FileUtils;
import com.lorrenia.stvideosdk.core.utils.MD5Utils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class StyleFilter extends FileResourceFilter {
    /**
     * 应用滤镜
     * <p>
     * 第一阶段，应用渲染模块
     * <p>
     * 第二阶段，应用模块
     */
    private final static int TYPE_A = 4;
    /**
     * Stored in typeB by the constructor. Level updates use sub-type 401 instead.
     */
    private final static int TYPE_B = 400;

    private static final String CONFIG_FILE_NAME = "index.json";

    /**
     * Compared against FilterParam.filterSubType. A match disables the filter.
     */
    static final String TYPE_NONE = "none";
    static final String TYPE_BALI03 = "style_paris03";
    static final String TYPE_BALI04 = "style_paris04";
    static final String TYPE_BALI09 = "style_paris09";
    static final String TYPE_BALI21 = "style_paris21";
    static final String TYPE_BALI24 = "style_paris24";
    static final String TYPE_BALI25 = "style_paris25";
    static final String TYPE_CHUNRI = "style_juicy";
    static final String TYPE_CHUXUE = "style_snowy";
    static final String TYPE_DANGUI = "style_lomo";
    static final String TYPE_HUARUI = "style_peach";
    static final String TYPE_HUATENG = "style_nashville";
    static final String TYPE_HUIQIANGWEI = "style_sutro";
    static final String TYPE_HUIYI = "style_mystical";
    static final String TYPE_MENGHUAN = "style_brannan";
    static final String TYPE_MIGAN = "style_Hefe";
    static final String TYPE_QIAOKELI = "style_rococo";
    static final String TYPE_QINGNING = "style_pomelo";// 清宁
    static final String TYPE_QIUYUN = "style_xpro";
    static final String TYPE_SENXI = "style_iris";
    static final String TYPE_SHAONV = "style_fandel";
    static final String TYPE_SHUIGUANG = "style_summer";// 水光
    static final String TYPE_WENYI = "style_elegant";
    static final String TYPE_XIYAN = "style_floral";
    static final String TYPE_YEYING = "style_charm";
    static final String TYPE_YINPUTAO = "style_inkwell";

    static final String TYPE_GRAYSCALE = "style_gray_scale";
    static final String TYPE_SOFT = "style_soft";

    static final String TYPE_OSLO = "style_oslo";
    static final String TYPE_LAKE = "style_lake";
    static final String TYPE_NEW_YORK = "style_new_york";
    static final String TYPE_LONELY_CITY = "style_lonely_city";
    static final String TYPE_LONDON = "style_london";
    static final String TYPE_URBAN = "style_miss_etikate";
    static final String TYPE_MEMORY = "style_memory";
    static final String TYPE_STARMAKER = "style_starmaker";
    static final String TYPE_GREY_DAY = "style_grey_day";
    static final String TYPE_DARK_NIGHT = "style_dark_night";
    /**当前滤镜强度*/
    private float mLevel = 0.5f;
    /**
     * Null means nothing is applied. It is restored to the MD5 only after a successful apply.
     */
    private String currentFilter = null;
    private boolean mEnable = false;

    public StyleFilter() {
        typeA = TYPE_A;
        typeB = TYPE_B;
    }

    @Override
    protected boolean wrapFilterArgs(FilterParam param) {
        String path = param.path;
        boolean isAssets = param.isAssets;
        float level = param.level;
        // 滤镜资源未改变时 只修改滤镜强度即可
        String md5 = MD5Utils.getMD5Str(path);
        if (md5 != null) {
            if (TextUtils.equals(md5, currentFilter)) {
                // 如果滤镜没有发生改变
                setFilterLevel(level);
                return true;
            }
        }

        // Set before getJsonFromFile because that method uses currentFilter as its cache key.
        currentFilter = md5;

        // enableFilter(false) resets currentFilter to null, so the MD5 just stored does not
        // survive.
        if(TextUtils.equals(param.filterSubType,StyleFilter.TYPE_NONE)){
            enableFilter(false);
            return true;
        }
        try {
            StringBuilder paramsValue = new StringBuilder();
            // 拼接滤镜的广义资源文件到参数里面
            String schemePath = "";
            if(isAssets){
                schemePath = FileUtils.getSchemeAssetsPath(path);
            } else{
                schemePath = "exfile://"+path;
            }
            String jsonStr = getJsonFromFile(path, isAssets);
            // Cleared once the config text is obtained, so any failure below leaves nothing marked
            // as applied.
            currentFilter = null;
            if (TextUtils.isEmpty(jsonStr)) {
                return false;
            }

            JSONObject configData = new JSONObject(jsonStr);
            // getString throws when "fsh" is absent. The catch then returns false.
            String fsh = configData.getString("fsh");
            if (TextUtils.isEmpty(fsh)) {
                return false;
            }
            paramsValue.append(schemePath + File.separator + fsh);

            JSONArray imgs = configData.optJSONArray("imgs");
            if (imgs != null && imgs.length() > 0) {
                // 在参数后面追加图片数量
                paramsValue.append(",");
                paramsValue.append(imgs.length());

                // 在参数后面追加图片路径
                for (int i = 0; i < imgs.length(); i++) {
                    paramsValue.append(",");
                    paramsValue.append(schemePath);
                    paramsValue.append(File.separator);
                    paramsValue.append(imgs.optString(i));
                }

            }
            // 先关闭滤镜，参数有效时再重新开启
            enableFilter(false);

            String valueStr = paramsValue.toString();

            // Enable, level and value are sent in that order, and only then is the MD5 recorded.
            if (valueStr != null && !valueStr.isEmpty()) {
                enableFilter(true);
                setFilterLevel(level);
                setFilterValue(valueStr);
                currentFilter = md5;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            currentFilter = null;
            return false;
        }
        return true;
    }


    /**
     * Looks up the cache under the current MD5 and reads index.json only on a miss. Asset bytes
     * are decoded with the platform default charset.
     */
    private String getJsonFromFile(String path, boolean isAssets) {
        String jsonStr = FilterCache.getInstance().getConfigData(currentFilter);
        if(TextUtils.isEmpty(jsonStr)){
            String filePath = path + File.separator + CONFIG_FILE_NAME;
            if(isAssets){
                byte[] bytes = FileUtils.getBytesFromAssets(filePath);
                if(bytes!=null){
                    jsonStr = new String(bytes);
                }
            } else{
                jsonStr = FileUtils.getConfigJsonStr(new File(filePath));
            }
        }
        // Runs even after a cache hit and stores whatever was read, including null.
        FilterCache.getInstance().addConfigData(currentFilter, jsonStr);
        return jsonStr;
    }

    /**
     * Records the flag, forwards to the superclass, and clears currentFilter on disable so a later
     * apply of the same path reloads.
     */
    @Override
    public void enableFilter(boolean enable) {
        mEnable = enable;
        super.enableFilter(enable);
        if(!enable){
            currentFilter = null;
        }
    }

    private void setFilterValue(String value) {
        // Stores the payload in the inherited valueStr before the no-argument applyFilterArgs.
        this.valueStr = value;
        applyFilterArgs();
    }

    private void setFilterLevel(float level) {
        this.mLevel = level;
        // For example, a level of 0.5 is sent as "0.5".
        applyFilterArgs(typeA, 401, String.valueOf(mLevel));
    }

}
