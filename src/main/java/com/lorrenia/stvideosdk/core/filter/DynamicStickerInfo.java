/*
 * Gson model of an animated sticker package's index.json, with JSON keys mapped by
 * @SerializedName. It holds top-level settings, a list of layers (KeyModuleSet) and, for each
 * layer, a list of frames (PhotosDataSet). Field initialisers act as defaults when a key is
 * absent, since Gson fills objects created through their no-argument constructors.
 */
package com.lorrenia.stvideosdk.core.filter;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DynamicStickerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("MODULE_COUNT")
    public Integer moduleCount;
    @SerializedName("SLIDER_SHOWN")
    public Integer sliderShown;
    @SerializedName("INITIALVALUE")
    public Double initialvalue;
    @SerializedName("THUMB_IS_NAME")
    public Integer thumbIsName;
    @SerializedName("THUMB_NAME")
    public String thumbName;
    @SerializedName("LB_NAME")
    public String lbName;
    @SerializedName("KEY_MODULE_SET")
    public List<KeyModuleSet> keyModuleSet = null;
    @SerializedName("LV3_INDEX")
    public Integer lv3Index;
    /**
     * Sent as the second field of the setup call; 999 when GIF_RATE is absent. The version field
     * below is compared with 2.4 by the filter, which refuses anything above it.
     */
    @SerializedName("GIF_RATE")
    public Integer gifRate = 999;

    // 版本号
    @SerializedName("version")
    public float version = 1.0f;

    public static class KeyModuleSet  implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("PHOTO_IS_NAME")
        public Integer photoIsName;

        @SerializedName("START_FRAME")
        public Integer startFrame;

        @SerializedName("REPEAT_TAG")
        public Integer repeatTag;

        @SerializedName("PASSING_VALUE")
        public Integer passingValue;

        @SerializedName("ALGORITHM_TAG")
        public String algorithmTag;

        @SerializedName("TRACK_FRAME")
        public Integer trackFrame;

        /**
         * Its size is the frame count sent for the layer, and each entry becomes one frame call.
         */
        @SerializedName("PHOTOS_DATA_SET")
        public List<PhotosDataSet> photosDataSet = null;
        /**
         * Resolved to an int by the filter, where 1 selects a video layer read from PHOTO_NAME.mp4
         * and any other value a PHOTO_NAME.png image.
         */
        @SerializedName("RES_TYPE")
        public String resType = "png";

        @SerializedName("SCALE")
        public float scale = 1;

        @SerializedName("BLEND_TYPE")
        public String blendType;
        @SerializedName("ACTION")
        public Integer action = 0;

        @SerializedName("ANIMATION_TYPE")
        public Integer animationType = 0;



        @SerializedName("PHOTO_NAME")
        public String photoName;

    }

    public static class PhotosDataSet  implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Coordinate and size values are sent with one decimal; PHOTO_FRAMETIME is sent as an
         * integer.
         */
        @SerializedName("PHOTO_VX")
        public Double photoVx;
        @SerializedName("PHOTO_TY")
        public Double photoTy;
        @SerializedName("PHOTO_VY")
        public Double photoVy;
        @SerializedName("PHOTO_H")
        public Double photoH;
        @SerializedName("PHOTO_W")
        public Double photoW;
        @SerializedName("PHOTO_TX")
        public Double photoTx;
        @SerializedName("PHOTO_FRAMETIME")
        public Integer photoFrametime;

    }
}
