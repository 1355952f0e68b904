/*
 * Int constants for how an image is fitted into a layout. The IntDef annotation checks them only
 * at compile time because retention is SOURCE. VideoTemplateInfo.MaterialInfo uses CENTER_CROP as
 * its default.
 */
package com.lorrenia.stvideosdk.core.common;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef({ScaleType.FIT_XY, ScaleType.CENTER_CROP, ScaleType.FIXED_X, ScaleType.CENTER_CROP_NO_SCALE})
@Retention(RetentionPolicy.SOURCE)
public @interface ScaleType {
  // FIT_XY: 如果图片比布局大，则缩小图片；如果图片比布局小，则放大图片。
  int FIT_XY = 0;
  // CENTER_CROP: 如果图片(包括其小边)比布局大，则缩小它，让其小边正好能够显示出来；如果图片比布局小，则放大图片，直到小边能够完整地显示出来。
  int CENTER_CROP = 1;
  // FIXED_X: 按照布局的x方向适配图片。假如布局的w > h，则图片按照w缩放后计算得到h的适配后大小，y按照计算得到的值偏移。
  int FIXED_X = 2;
  // CENTER_CROP_NO_SCALE: 如果图片(包括其小边)比布局大，则不缩放，居中显示；如果图片比布局小，则放大图片，直到小边能够完整地显示出来。
  int CENTER_CROP_NO_SCALE = 3;
}
