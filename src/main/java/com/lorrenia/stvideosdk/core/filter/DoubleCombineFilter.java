/*
 * Holds only the main type code and three sub type codes that address the two-picture (A, B)
 * combine effect; it has no state or methods.
 */
package com.lorrenia.stvideosdk.core.filter;

/**
 * 双画面（A，B）合成的滤镜
 */

public class DoubleCombineFilter  {
    public static final int TYPE_A = 5100;
    /**用于向B发送相机Texture的变换矩阵
     * a:旋转角度
     * b:flipV
     * c:flipH
     * */
    public static final int TYPE_B_SET_CAMERA_COORDS = 101;
    /**用于设置Video两个画面顶点坐标(列表形式，每项4个坐标,长度0-16)
     * a:left,top,right,bottom
     * */
    public static final int TYPE_B_SET_VIDEO_COORDS = 102;
    /**
     * 用于设置背景视频的TextureId
     * */
    public static final int TYPE_B_SET_VIDEO_TEXTURE_ID = 103;
}
