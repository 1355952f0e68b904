/*
 * Loads an animated sticker package by parsing its index.json with Gson into DynamicStickerInfo
 * and turning it into a fixed sequence of argument calls under main type 12. The filter is first
 * disabled, and one setup call gives the layer count, GIF_RATE and version. Each layer then gets
 * one layer call followed by one call per frame carrying that layer's index. An end call closes
 * the set and the filter is enabled again. Any exception while parsing or sending makes the load
 * return false.
 */
package com.lorrenia.stvideosdk.core.filter;

import android.graphics.Bitmap;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lorrenia.stvideosdk.app.APP;
import com.lorrenia.stvideosdk.core.jni.STTextureCallback;
import com.lorrenia.stvideosdk.core.utils.MediaUtils;

import java.io.File;
import java.util.Locale;

/**
 * 动态贴纸，动态贴纸是一个特殊的合成参数
 *
 */
public class DynamicStickerFilter extends PropsFilter {
    private static final String CONFIG_FILE_NAME = "index.json";

    /**
     * 动态贴纸滤镜
     */
    public static final int TYPE_A = 12;
    /**
     * a:资源个数
     * b:gifRate
     * c:version
     */
    private static final int TYPE_B_SETUP_GIF = 1201;
    private static final int TYPE_B_SETUP_GIF_END = 1207;
    /**
     * 设置一个图层的资源及参数
     */
    private static final int TYPE_B_SET_LAYER = 1202;
    /**
     * 设置图层中一帧的坐标及时长
     */
    private static final int TYPE_B_SET_FRAME = 1203;

    public DynamicStickerFilter() {
        super(TYPE_A);
    }

    @Override
    protected String getConfigFileName() {
        return CONFIG_FILE_NAME;
    }
    @Override
    protected boolean wrapFilterArgs(String configStr, File confiFile) {
        Gson gson = new Gson();
        try {
            DynamicStickerInfo gif = gson.fromJson(configStr, DynamicStickerInfo.class);

            // Packages newer than version 2.4 are refused before any argument is sent.
            if (gif.version>2.4f)
            {
                return false;
            }
            // Image paths get this scheme prefix; video paths below use the bare absolute path.
            String rootDir = "exfile://"+confiFile.getAbsolutePath();
            enableFilter(false);

            // Locale.US keeps '.' as the decimal mark so commas only separate fields; three layers
            // with the default rate and version give "3,999,1.0".
            applyFilterArgs(TYPE_A, TYPE_B_SETUP_GIF,String.format(Locale.US,"%d,%d,%.1f",gif.keyModuleSet.size(),gif.gifRate,gif.version));

            int layerIndex = 0;
            for (DynamicStickerInfo.KeyModuleSet keyModuleSet : gif.keyModuleSet) {

                int resType = getTypeForInt(keyModuleSet.resType);
                String resStr;
                int resW = 0;
                int resH = 0;

                if (resType == 1) {//视频
                    resStr = String.format("%s/%s.mp4", confiFile.getAbsolutePath(),keyModuleSet.photoName);
                    // Width and height stay 0 if either part of the probed video size is null.
                    Pair<Integer, Integer> resSize = MediaUtils.getVideoWH(resStr);
                    if (resSize.first != null && resSize.second != null) {
                        resW = resSize.first;
                        resH = resSize.second;
                    }
                    // Video layers always use this blend type, replacing the config's value before
                    // it is mapped below.
                    keyModuleSet.blendType = "videoMix";
                } else {
                    resStr = String.format("%s/%s.png", rootDir, keyModuleSet.photoName);
                    Bitmap bitmap = STTextureCallback.getBitmapByPath(APP.INSTANCE.getContext(), resStr);
                    resW = bitmap.getWidth();
                    resH = bitmap.getHeight();
                }

                int frames = keyModuleSet.photosDataSet.size();
                // Any positive REPEAT_TAG makes the layer loop.
                boolean isLoop = keyModuleSet.repeatTag > 0;

                String blendType = FilterArgUtil.getBlendType(keyModuleSet.blendType);
                String algorithmTag = FilterArgUtil.getAlgorithmType(keyModuleSet.algorithmTag);
                // Fourteen comma-separated fields in a fixed order, starting with the layer index
                // that the frame calls below repeat.
                applyFilterArgs(TYPE_A, TYPE_B_SET_LAYER, String.format(Locale.US,"%d,%s,%d,%d,%d,%s,%d,%d,%s,%s,%.1f,%d,%d,%d",layerIndex,
                        resStr,
                        resW,
                        resH,
                        frames,
                        isLoop?"true":"false",
                        keyModuleSet.startFrame,
                        keyModuleSet.trackFrame,
                        blendType,
                        algorithmTag,
                        keyModuleSet.scale,
                        resType,
                        keyModuleSet.action,
                        keyModuleSet.animationType
                ));

                int resIndex = 0;
                for (DynamicStickerInfo.PhotosDataSet photosDataSet : keyModuleSet.photosDataSet) {
                    // One call per frame, indexed by layer and frame position; coordinates are
                    // rounded to one decimal, so 12.34 is sent as 12.3.
                    applyFilterArgs(TYPE_A, TYPE_B_SET_FRAME, String.format(Locale.US,"%d,%d,%.1f,%.1f,%.1f,%.1f,%.1f,%.1f,%d",
                            layerIndex,
                            resIndex,
                            photosDataSet.photoVx,
                            photosDataSet.photoVy,
                            photosDataSet.photoTx,
                            photosDataSet.photoTy,
                            photosDataSet.photoW,
                            photosDataSet.photoH,
                            photosDataSet.photoFrametime));
                    resIndex++;
                }

                ++layerIndex;
            }
            // The end call follows every layer and frame, and the filter is re-enabled only after
            // it.
            applyFilterArgs(TYPE_A, TYPE_B_SETUP_GIF_END, "");
            enableFilter(true);
            return true;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return false;
        }catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
