/*
 * Loads a 3D sticker from a props directory. config.json is parsed into Sticker3DConfigInfo and
 * validated, then the native filter receives a series of string commands under one filter type.
 * The order is setup start, base info, one command per model, per face-picking entry and per event
 * action, then the optional material.json, setup end, and finally enabling the filter.
 * material.json supplies lights, materials and meshes, which go through a native model-config
 * pointer. Any exception during the series disables the filter and returns false.
 */
package com.lorrenia.stvideosdk.core.filter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.jni.STVideoParamUtils;
import com.lorrenia.stvideosdk.core.utils.FileUtils;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Sticker3DFilter extends PropsFilter {

    /**
     * Passed to the superclass and to every applyFilterArgs call. The sub-type constants below
     * choose what the string payload means.
     */
    public static final int TYPE_A = 5400;

    private static final int TYPE_B_SETUP_START = 5401;                  //  sticker 初始化开始
    private static final int TYPE_B_SET_BASE_INFO = 5402;                //  sticker 初始化基础信息
    private static final int TYPE_B_SET_MODEL = 5403;                    //  sticker 循环设置模型
    private static final int TYPE_B_SET_FACE_PICKING_INFO = 5404;     //  sticker 循环设置人脸检测器信息
    private static final int TYPE_B_SET_EVENT_ACTION_INFO = 5405;     //  sticker 循环设置事件动作信息
    private static final int TYPE_B_SET_MODEL_CONFIG_TYPE = 5406;     //  sticker 配置模型类型 光照 材质 网格
    private static final int TYPE_B_CONFIG_MESH_MAPPING = 5407;               //  sticker 配置网格映射
    /**
     * Used with getParamInstance to fetch a native pointer instead of sending arguments. A result
     * of 0 means none is available.
     */
    private static final int TYPE_B_GET_MODEL_CONFIG = 5410;           //  sticker 获取模型配置指针

    private static final int TYPE_B_SETUP_END = 5499;            //  sticker 初始化结束

    /**
     * Sent as the payload of SET_MODEL_CONFIG_TYPE just before the matching list is handed to the
     * native pointer.
     */
    private static final int LOAD_LIGHT_JSON_CONFIG = 1;        // 加载光照 json配置
    private static final int LOAD_MATERIAL_JSON_CONFIG = 2;     // 加载材质 json配置
    private static final String MATERIAL_FILE_NAME = "material.json";

    @Override
    protected String getConfigFileName() {
        return CONFIG_FILE_NAME;
    }

    /**
     * 滤镜应用构造函数
     */
    public Sticker3DFilter() {
        super(TYPE_A);
    }

    /**
     * Copied from assets under components/sticker/ when the head model is shown and the file is
     * missing.
     */
    private static final String ST_HEAD_MODEL_FILE_NAME = "st_head_model.st3d";
    private static final String CONFIG_FILE_NAME = "config.json";

    @Override
    protected boolean wrapFilterArgs(String configJson, File propsDirFile) {
        try {
            // If parsing yields null, the version access throws and the generic catch returns
            // false.
            Sticker3DConfigInfo sticker3DConfigInfo = new Gson().fromJson(configJson, Sticker3DConfigInfo.class);

            // For example, 2.5 is rejected while 2.4 passes. The comparison uses float literals.
            if (sticker3DConfigInfo.version > 2.4f) {
                return false;
            }

            if (sticker3DConfigInfo.modelInfoList == null || sticker3DConfigInfo.modelInfoList.size() == 0) {
                return false;
            }
            // Set here because the field is transient and never comes from JSON.
            sticker3DConfigInfo.baseDirPath = propsDirFile.getAbsolutePath();
            return updateSticker3DConfigInfo(sticker3DConfigInfo);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Can also be called directly with a prepared config. It returns true only after setup end has
     * been sent and the filter enabled.
     */
    public boolean updateSticker3DConfigInfo(Sticker3DConfigInfo sticker3DConfigInfo) {
        if (sticker3DConfigInfo == null || TextUtils.isEmpty(sticker3DConfigInfo.baseDirPath)) {
            enableFilter(false);
            return false;
        }
        try {
            String baseDirPath = sticker3DConfigInfo.baseDirPath;
            Logger.e("updateSticker3DConfigInfo()-->>" + baseDirPath);
            // Setup start must come before every other setup command. Compatibility rewriting
            // follows, so the base info command and the head-model copy see the adjusted values.
            applyFilterArgs(TYPE_A, TYPE_B_SETUP_START, "");

            // 兼容不同版本配置
            compatibleOldVersionConfig(sticker3DConfigInfo);

            // The compatibility step has already set isShowHeadModel, so for old configs it
            // decides whether this copy happens.
            if (sticker3DConfigInfo.isShowHeadModel == 1) {
                File st3dModelFile = new File(baseDirPath, ST_HEAD_MODEL_FILE_NAME);
                if (!st3dModelFile.exists()) {
                    FileUtils.copyAssetFile("components/sticker/" + ST_HEAD_MODEL_FILE_NAME, st3dModelFile.getAbsolutePath());
                }
            }

            // 1 动画帧数据
            int modelCount = sticker3DConfigInfo.modelCount;

            // 2 全局特效配置参数
            applyFilterArgs(TYPE_A, TYPE_B_SET_BASE_INFO,
                    String.format(Locale.US, "%d,%s,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%d,%d,%d,%f,%f,%d",
                            modelCount, baseDirPath, sticker3DConfigInfo.baseScale, sticker3DConfigInfo.baseRx, sticker3DConfigInfo.baseRy,
                            sticker3DConfigInfo.baseRz, sticker3DConfigInfo.baseTx, sticker3DConfigInfo.baseTy, sticker3DConfigInfo.baseTz,
                            sticker3DConfigInfo.antiShake, sticker3DConfigInfo.type3d,sticker3DConfigInfo.isShowHeadModel,
                            sticker3DConfigInfo.headModelBasePosZ,sticker3DConfigInfo.headModelScale,sticker3DConfigInfo.enableCullFace));

            // Declared once and reused across iterations. The text and count are reset at the top
            // of each model so nothing carries over.
            String textureIdsStr;
            int textureCount;
            List<String> list;
            Sticker3DConfigInfo.ModelInfo modelInfoItem;
            // 设置模型信息
            for (int index = 0; index < modelCount; ++index) {
                // The index runs to modelCount, not the list size, so a larger count throws
                // IndexOutOfBoundsException here and the catch below disables the filter.
                modelInfoItem = sticker3DConfigInfo.modelInfoList.get(index);

                textureIdsStr = "";
                textureCount = 0;

                // A null or empty list sends a count of 0 and an empty texture string.
                if (modelInfoItem.textureList != null && !modelInfoItem.textureList.isEmpty()) {
                    list = modelInfoItem.textureList;
                    textureCount = list.size();

                    StringBuilder textureIds = new StringBuilder();
                    for (int j = 0; j < textureCount; ++j) {
                        textureIds.append(list.get(j)).append(",");
                    }
                    textureIdsStr = textureIds.toString();
                }

                // For example, index 0, name "head", intervalFrame 2 and textures [a.png, b.png]
                // give "0,head,2,2,a.png,b.png,". A null name formats as "null".
                applyFilterArgs(TYPE_A, TYPE_B_SET_MODEL,
                        String.format(Locale.US, "%d,%s,%d,%d,%s",
                                index, modelInfoItem.name, modelInfoItem.intervalFrame, textureCount, textureIdsStr));
            }

            // 人脸检测器参数配置
            List<Sticker3DConfigInfo.FacePickingInfo> facePickingInfoList = sticker3DConfigInfo.facePickingInfoList;
            // Skipped entirely for a null or empty list, so no face-picking commands are sent.
            if (facePickingInfoList != null && facePickingInfoList.size() > 0) {
                for (Sticker3DConfigInfo.FacePickingInfo facePickingInfo : facePickingInfoList) {
                    applyFilterArgs(TYPE_A, TYPE_B_SET_FACE_PICKING_INFO,
                            String.format(Locale.US, "%d,%f,%f,%f,%f,%f",
                                    facePickingInfo.faceType, facePickingInfo.basePosX, facePickingInfo.basePosY,
                                    facePickingInfo.basePosZ, facePickingInfo.vertexScale, facePickingInfo.textureScale));
                }
            }

            // 事件动作配置
            List<Sticker3DConfigInfo.EventActionInfo> eventActionInfoList = sticker3DConfigInfo.eventActionInfoList;
            // Likewise skipped when the list is null or empty.
            if (eventActionInfoList != null && eventActionInfoList.size() > 0) {
                for (Sticker3DConfigInfo.EventActionInfo eventActionInfo : eventActionInfoList) {
                    applyFilterArgs(TYPE_A, TYPE_B_SET_EVENT_ACTION_INFO,
                            String.format(Locale.US, "%d,%d,%d",
                                    eventActionInfo.triggerType, eventActionInfo.actionType, eventActionInfo.endThen));
                }
            }

            //设置3D特效材质信息 MeterialJson字符串
            update3DMaterialConfigInfo(sticker3DConfigInfo);

            // Sent whether material loading returned true or false. Only an exception escaping
            // from it prevents this.
            applyFilterArgs(TYPE_A, TYPE_B_SETUP_END, "");
            enableFilter(true);
        } catch (Exception e) {
            // Disabling here keeps a partly configured sticker from rendering.
            e.printStackTrace();
            enableFilter(false);
            return false;
        }
        return true;
    }

    /**
     * 兼容不同版本配置
     */
    private void compatibleOldVersionConfig(Sticker3DConfigInfo sticker3DConfigInfo) {
        // For example, with version 1.2 a baseScale of 0.8 becomes 0.64. A missing version of 0 is
        // squared as well.
        if (sticker3DConfigInfo.version < 1.4f) {
            sticker3DConfigInfo.baseScale *= sticker3DConfigInfo.baseScale;
        }

        // For example, version 2.0 with baseTz 10, faceImgTz 1 and the default scale gives
        // isShowHeadModel 1, headModelScale 1.06, headModelBasePosZ -90 and baseTz 0.
        if (sticker3DConfigInfo.version < 2.1f) {
            if (sticker3DConfigInfo.faceImgTz < 1) {
                sticker3DConfigInfo.isShowHeadModel = 0;
            } else {
                sticker3DConfigInfo.isShowHeadModel = 1;
                sticker3DConfigInfo.headModelScale *= 1.06f;
            }
            sticker3DConfigInfo.headModelBasePosZ = sticker3DConfigInfo.baseTz + -100.0f;
            sticker3DConfigInfo.baseTz = 0;
        }
    }

    /**
     * 添加3D网格材质信息
     */
    private boolean update3DMaterialConfigInfo(final Sticker3DConfigInfo sticker3DConfigInfo) {
        boolean res = true;
        // Returns false without a directory or when material.json is missing. It returns true,
        // sending nothing, when the file is present but empty.
        if (sticker3DConfigInfo == null || TextUtils.isEmpty(sticker3DConfigInfo.baseDirPath)) {
            return false;
        }
        File dir = new File(sticker3DConfigInfo.baseDirPath);
        //检查路径是否存在
        if (!dir.exists()) {
            //不存在时返回false
            return false;
        }
        File file = new File(dir, MATERIAL_FILE_NAME);
        //检查文件是否存在
        MaterialConfigInfo materialConfigInfo = null;
        // If the file is absent, materialConfigInfo stays null and the check below returns false.
        if (file.exists()) {
            //存在时读取配置文件
            String jsonStr = getConfigJsonStr(file);
            //检查文件内容是否为空
            if (TextUtils.isEmpty(jsonStr)) {
                //文件为空时直接返回
                return true;
            } else {
                //读取json信息 转换对象信息
                materialConfigInfo = new Gson().fromJson(jsonStr, MaterialConfigInfo.class);
            }
        }
        if (materialConfigInfo == null) {
            return false;
        }
        // The pointer is fetched only after the JSON parsed, and nothing is sent when it is 0.
        long modelConfigPointer = getParamInstance(TYPE_A, TYPE_B_GET_MODEL_CONFIG);
        Logger.e(String.format("Sticker3DFilter-->>getParamInstance: %d", modelConfigPointer));
        if (modelConfigPointer == 0) {
            return false;
        }
        try {
            List<MaterialConfigInfo.LightInfo> lightInfoList = materialConfigInfo.lightInfoList;
            if (lightInfoList != null && lightInfoList.size() > 0) {
                // For lights and materials the type command precedes the native setter. For meshes
                // the setter runs first and the mapping command follows.
                applyFilterArgs(TYPE_A, TYPE_B_SET_MODEL_CONFIG_TYPE, String.format(Locale.US, "%d", LOAD_LIGHT_JSON_CONFIG));
                STVideoParamUtils.setLightInfoConfig(modelConfigPointer, lightInfoList);
            }
            List<MaterialConfigInfo.MaterialInfo> materialInfoList = materialConfigInfo.materialInfoList;
            if (materialInfoList != null && materialInfoList.size() > 0) {
                applyFilterArgs(TYPE_A, TYPE_B_SET_MODEL_CONFIG_TYPE, String.format(Locale.US, "%d", LOAD_MATERIAL_JSON_CONFIG));
                STVideoParamUtils.setMaterialInfoConfig(modelConfigPointer, materialInfoList);
            }
            List<MaterialConfigInfo.MeshInfo> meshInfoList = materialConfigInfo.meshInfoList;
            if (meshInfoList != null && meshInfoList.size() > 0) {
                STVideoParamUtils.setMeshInfoConfig(modelConfigPointer, meshInfoList);
                applyFilterArgs(TYPE_A, TYPE_B_CONFIG_MESH_MAPPING, "");
            }
        } catch (STVideoException e) {
            // Only STVideoException is handled here. Other exceptions propagate to
            // updateSticker3DConfigInfo, which disables the filter.
            return false;
        }
        return res;
    }
}
