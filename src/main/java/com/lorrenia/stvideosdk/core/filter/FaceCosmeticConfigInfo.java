/*
 * Gson model of a makeup package's index.json: a version and a list of modules. Each module names
 * an image, an algorithm tag that picks the makeup slot, a blend type and coordinate groups.
 */
package com.lorrenia.stvideosdk.core.filter;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class FaceCosmeticConfigInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * An empty or absent list, or a version above 2.4, makes the filter report failure.
     */
    @SerializedName("KEY_MODULE_SET")
    public List<KeyModuleDataBean> keyModuleSet = null;
    // 版本号
    @SerializedName("version")
    public float version = 1.0f;

    public static class KeyModuleDataBean implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * The image is loaded as PHOTO_NAME.png under the package directory.
         */
        @SerializedName("PHOTO_NAME")
        public String photoName;
        // 该变量控制该资源的类型，【1，其他】情况分别对应【视频，图片】
        @SerializedName("RES_TYPE")
        public String resType = "png";
        // 宽,高,x,y,tx,ty
        @SerializedName("PHOTOS_DATA_SET")
        public List<PictureDataBean> photosDataSet = null;
        // 定义了该模块的算法类型
        @SerializedName("ALGORITHM_TAG")
        public String algorithmTag;
        // 定义该模块的缩放系数
        @SerializedName("SCALE")
        public float scale = 1;
        // 定义该模块中每张图片的融合方式
        @SerializedName("BLEND_TYPE")
        public String blendType;
    }

    /**
     * Values are appended through StringBuilder, so 120 is written as 120.0.
     */
    public static class PictureDataBean implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("PHOTO_W")
        public Double photoW;
        @SerializedName("PHOTO_H")
        public Double photoH;
        @SerializedName("PHOTO_VX")
        public Double photoVx;
        @SerializedName("PHOTO_VY")
        public Double photoVy;
        @SerializedName("PHOTO_TX")
        public Double photoTx;
        @SerializedName("PHOTO_TY")
        public Double photoTy;
    }
}
