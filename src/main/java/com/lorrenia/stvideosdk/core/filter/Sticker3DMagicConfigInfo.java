/*
 * Extends the 3D sticker config with Gson-mapped keys for a user icon scale, a background resource
 * type and line and background image names. It also nests holders for a user image with
 * coordinates, barrage avatars with part ids, and barrage parts with start and end times. The
 * initializers provide defaults when keys are absent.
 */
package com.lorrenia.stvideosdk.core.filter;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Sticker3DMagicConfigInfo extends Sticker3DConfigInfo {
    @SerializedName("user_icon_scale")
    public float userIconScale = 1.0F;
    @SerializedName("bg_res_type")
    public String bgResType = "png";
    @SerializedName("line_image_name")
    public String lineImageName;

    @SerializedName("bg_image_name")
    public String bgImageName;

    public static class Sticker3DUserInfo {
        public String imagePath;
        public float longitude;
        public float latitude;
    }

    /**
     * Implements Serializable with a fixed serialVersionUID, as BarragePartInfo also does, so its
     * serialized form stays compatible.
     */
    public static class BarrageAvatarInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("imagePath")
        public String imagePath;
        @SerializedName("partIdList")
        public List<Integer> partIdList;
    }

    public static class BarragePartInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("partId")
        public int partId;
        @SerializedName("startTimeMs")
        public long startTimeMs;
        @SerializedName("endTimeMs")
        public long endTimeMs;
    }
}
