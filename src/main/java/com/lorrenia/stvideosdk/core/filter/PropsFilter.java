/*
 * Loads a prop package from a directory. changeFilter checks the path, reads the config file whose
 * name the subclass supplies, and passes its text and the directory to the subclass's
 * wrapFilterArgs, whose result it returns. An empty path turns the filter off instead. Helpers map
 * asset type strings to TYPE_ constants and test whether a path is relative.
 */
package com.lorrenia.stvideosdk.core.filter;

import android.text.TextUtils;

import com.lorrenia.stvideosdk.core.utils.FileUtils;

import java.io.File;

/**
 * 道具类型的滤镜
 */
public abstract class PropsFilter extends AbsFilter {

  public static final float MAX_SUPPORT_VERSION_OF_PROPS = 2.4f;
  protected static final int TYPE_PNG = 0;
  protected static final int TYPE_VIDEO = 1;
  protected static final int TYPE_TXT = 2;
  protected static final int TYPE_UNKNOWN = -1;

  /**
   * New instances start with the filter disabled.
   */
  public PropsFilter(int type) {
    this.typeA = type;
    enableFilter(false);
  }

  @Override
  public boolean changeFilter(FilterParam param) {
    String dirPath = param.path;
    return changeFilter(dirPath);
  }

  @Override
  public boolean changeFilter(String dirPath, float alpha) {
    // The variant that takes an alpha value is not supported and always reports failure.
    return false;
  }

  @Override
  public boolean changeFilter(String dirPath) {
    // A null or empty path counts as a request to clear the prop, so the filter is disabled and
    // success is reported.
    if (TextUtils.isEmpty(dirPath)) {
      enableFilter(false);
      return true;
    }
    File dir = new File(dirPath);
    if (!dir.exists()) {
      return false;
    }
    File takeConfigFile = new File(dir, getConfigFileName());
    if (takeConfigFile.exists()) {
      String configJson = getConfigJsonStr(takeConfigFile);
      if (TextUtils.isEmpty(configJson)) {
        return false;
      }
      return wrapFilterArgs(configJson, dir);
    }
    return false;
  }

  protected String getConfigJsonStr(File configFile) {
    byte[] bytes = FileUtils.getBytesFromFile(configFile);
    if (bytes == null) {
      return null;
    }
    // Decodes the bytes with the platform default charset.
    return new String(bytes);
  }

  protected int getTypeForInt(String type) {
    // Both "video" and "mp4" map to TYPE_VIDEO, and any other value, including null, gives
    // TYPE_UNKNOWN.
    if ("png".equals(type)) {
      return TYPE_PNG;
    } else if ("video".equals(type)) {
      return TYPE_VIDEO;
    } else if ("mp4".equals(type)) {
      return TYPE_VIDEO;
    } else if ("txt".equals(type)) {
      return TYPE_TXT;
    } else {
      return TYPE_UNKNOWN;
    }
  }

  /**
   * 判断路径中是否是相对位置
   */
  protected boolean isRelativePath(String path) {
    // Only a leading slash counts as absolute, so "a/b.png" is relative and a null path throws.
    return !path.startsWith("/");
  }

  /**
   * 获取配置文件的名称
   *
   * @return 配置文件名称
   */
  protected abstract String getConfigFileName();

  /**
   * 解析配置文件得到配置参数
   *
   * @param config 配置文件内容
   * @param dirDir 道具包路径
   */
  protected abstract boolean wrapFilterArgs(String config, File dirDir);
}
