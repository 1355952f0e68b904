package com.lorrenia.stvideosdk.core.filter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 用于类型说明的注解
 */
@Retention(RetentionPolicy.SOURCE)
public @interface PropsType {

  /**
   * 贴纸
   */
  int STICKER = 1;
  /**
   * 分屏
   */
  int SPLIT_SCREEN = 2;
  /**
   * 多格展示
   */
  int MULTIPLE_VIDEO = 3;
  /**
   * 3D贴纸
   */
  int STICKER_3D = 4;
  /**
   * 3D魔法贴纸
   */
  int STICKER_3D_MAGIC = 5;
}
