/*
 * Holds only the native IDs for picture blending: type 5200 and command 101.
 */
package com.lorrenia.stvideosdk.core.filter;

/**
 * 图像混合滤镜的ID
 */
public class PictureBlendFilter {
    public static final int TYPE_A = 5200;
    /**
     *
     * 根据type定义相应的ID
     */
    public static final int TYPE_B_SET_PICTURE_POSTION = 101;

}
