/*
 * Gson data model for a 3D sticker's config.json, filled by Sticker3DFilter and then sent to the
 * native filter field by field. Field initializers supply the defaults when a key is absent,
 * because Gson runs the implicit no-argument constructor. Sticker3DFilter reads version to reject
 * newer configs and to rewrite older ones before sending. The nested lists each become one native
 * command per entry.
 */
package com.lorrenia.stvideosdk.core.filter;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Sticker3DConfigInfo {

    /**
     * Default for headModelBasePosZ. For configs below version 2.1, Sticker3DFilter replaces it
     * with baseTz minus 100.
     */
    private static final float BASE_HEAD_MODEL_POSITION_Z = -75.0f;                 // 基础头部模型位置

    public static final int TYPE_3D_HEAD_STATIC = 0;                                 // 3D静态头盔特效类型
    /**
     * Evaluates to 1, next to the default 0. It is sent as the integer type3d in the base info
     * command.
     */
    public static final int TYPE_3D_FACE_MAP = TYPE_3D_HEAD_STATIC + 1;              // 3D人脸贴图特效类型

    /**
     * Configs above 2.4 are rejected. Below 1.4, baseScale is squared. Below 2.1, the head model
     * fields are derived from faceImgTz and baseTz. A missing key leaves 0, which counts as the
     * oldest version.
     */
    public float version;                                                            // 特效版本
    @SerializedName("base_scale")
    public float baseScale;                                                          // 整体放缩比例
    @SerializedName("base_rx")
    public float baseRx;                                                             // 绕X轴旋转
    @SerializedName("base_ry")
    public float baseRy;                                                             // 绕Y轴旋转
    @SerializedName("base_rz")
    public float baseRz;                                                             // 绕Z轴旋转
    @SerializedName("base_tx")
    public float baseTx;                                                             // X轴方向平移
    @SerializedName("base_ty")
    public float baseTy;                                                             // Y轴方向平移
    @SerializedName("base_tz")
    public float baseTz;                                                             // Z轴方向平移
    /**
     * Read only when version is below 2.1. A value below 1 hides the head model. Otherwise the
     * head model is shown and headModelScale is multiplied by 1.06.
     */
    @SerializedName("face_img_tz")
    @Deprecated
    public float faceImgTz;                                                          // @Deprecated 使用 is_show_head_model 替换

    /**
     * Sets the model loop count, separately from the list size. If it exceeds modelInfoList's
     * size, get throws, and the filter is disabled and returns false. With 0 or a missing key, no
     * model commands are sent.
     */
    @SerializedName("model_count")
    public int modelCount;
    /**
     * Must be non-null and non-empty, or wrapFilterArgs returns false before anything is sent.
     */
    @SerializedName("models")
    public List<ModelInfo> modelInfoList;                                            // 模型列表
    @SerializedName("facePickingInfoList")
    public List<FacePickingInfo> facePickingInfoList;                                // 人脸选择信息列表
    @SerializedName("eventActionInfoList")
    public List<EventActionInfo> eventActionInfoList;                                // 事件行为信息列表

    public static class ModelInfo {
        /**
         * Each entry becomes one command carrying its index, name, intervalFrame, texture count
         * and joined texture list.
         */
        @SerializedName("name")
        public String name;                                                          // 模型路径
        @SerializedName("interval_frame")
        public int intervalFrame;                                                    // 动画播放间隔(单位帧)
        /**
         * Joined with a trailing comma, so ["a.png","b.png"] is sent as "a.png,b.png,".
         */
        @SerializedName("texture_list")
        public List<String> textureList;                                             // 纹理列表
    }

    /**
     * 人脸选择器参数信息
     */
    public static class FacePickingInfo {
        /**
         * Each entry becomes one command in which the five floats are formatted with %f, so 1.5 is
         * sent as "1.500000".
         */
        @SerializedName("face_type")
        public int faceType;                    // 人脸类型
        @SerializedName("base_pos_x")
        public float basePosX;                 // 基础位置x
        @SerializedName("base_pos_y")
        public float basePosY;                 // 基础位置y
        @SerializedName("base_pos_z")
        public float basePosZ;                 // 基础位置z
        @SerializedName("vertex_scale")
        public float vertexScale;               // 顶点缩放比
        @SerializedName("texture_scale")
        public float textureScale;              // 纹理缩放比
    }

    /**
     * 事件动作信息
     */
    public static class EventActionInfo {
        /**
         * Each entry becomes one command of three comma-separated integers, in list order.
         */
        @SerializedName("trigger_type")
        public int triggerType;                 // 触发条件类型
        @SerializedName("action_type")
        public int actionType;                  // 动作类型
        @SerializedName("end_then")
        public int endThen;                     // 最后的动作,0暂停 非0循环播放
    }

    /**
     * When this is 1, st_head_model.st3d is copied from assets into baseDirPath if it is not
     * already there.
     */
    @SerializedName("is_show_head_model")
    public int isShowHeadModel = 1;                                                  // @padding 是否展示头部模型 int
    @SerializedName("head_model_base_pos_z")
    public float headModelBasePosZ = BASE_HEAD_MODEL_POSITION_Z;                     // @padding 头部模型基础位置 float
    @SerializedName("head_model_scale")
    public float headModelScale = 1.0f;                                              // @padding 头部模型缩放比例 float
    /**
     * Passed through unchanged as an integer in the base info command, along with enableCullFace.
     */
    @SerializedName("anti_shake")
    public int antiShake = 1;                                                        // 防抖动 int
    @SerializedName("enable_cull_face")
    public int enableCullFace = 1;                                                   // 剔除不可见面开关 int
    @SerializedName("type_3d")
    public int type3d = TYPE_3D_HEAD_STATIC;                                         // 3D网格运动特效类型 int

    /**
     * Transient, so Gson neither reads nor writes it. wrapFilterArgs sets it to the props
     * directory's absolute path, and updateSticker3DConfigInfo refuses to run when it is empty.
     */
    public transient String baseDirPath;                                                        // 特效所在目录
}
