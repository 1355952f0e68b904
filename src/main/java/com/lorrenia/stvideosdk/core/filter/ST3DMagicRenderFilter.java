/*
 * Turns a sticker package's config JSON into comma-separated command strings and sends them
 * through applyFilterArgs under TYPE_A, with a setup-start command first, a setup-end command
 * last, and enableFilter(true) after that. wrapFilterArgs parses and checks the config and records
 * the package directory, then hands it to updateSticker3DConfigInfo. That method sends base and
 * per-model data, optional material.json settings passed to a native pointer through
 * STVideoParamUtils, background and line images, default rotation, icon scale, and a barrage wave
 * sequence built from barrage.json. The public touch, chat, host, barrage and time methods send
 * runtime updates over the same command channel.
 */
package com.lorrenia.stvideosdk.core.filter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.jni.STVideoParamUtils;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 头套渲染
 *
 */

public class ST3DMagicRenderFilter extends PropsFilter {
    /**
     * Passed to the super constructor and used as the first argument of every applyFilterArgs and
     * getParamInstance call in this class.
     */
    public static final int TYPE_A = 5600;

    private static final String CONFIG_FILE_NAME = "config.json";

    /**
     * Command codes in the 5601..5699 range, each sent with a string payload. A full setup sends
     * SETUP_START first and SETUP_END last, with the configuration commands in between.
     */
    public final static int RENDER_3D_MAGIC_FILTER_SETUP_START = 5601;
    public final static int RENDER_3D_MAGIC_FILTER_SET_BASE_INFO = 5602;
    public final static int RENDER_3D_MAGIC_FILTER_SET_MODEL = 5603;
    public final static int RENDER_3D_MAGIC_FILTER_SET_MODEL_CONFIG_TYPE = 5606;
    public final static int RENDER_3D_MAGIC_FILTER_CONFIG_MESH_MAPPING = 5607;
    public final static int RENDER_3D_MAGIC_FILTER_CONFIG_LOCAL_INFO = 5608;
    public final static int RENDER_3D_MAGIC_FILTER_CONFIG_BG_IMAGE = 5609;
    public final static int RENDER_3D_MAGIC_FILTER_GET_MODEL_CONFIG_PTR = 5610;
    public final static int RENDER_3D_MAGIC_FILTER_CONFIG_ROTATE = 5611;
    public final static int RENDER_3D_MAGIC_FILTER_CONFIG_ROTATE_END = 5612;
    public final static int RENDER_3D_MAGIC_FILTER_CONFIG_SCALE = 5613;
    public final static int RENDER_3D_MAGIC_FILTER_CONFIG_SCALE_END = 5614;
    public final static int RENDER_3D_MAGIC_FILTER_CONFIG_ROTATE_TO_ANCHOR= 5615;
    public final static int RENDER_3D_MAGIC_FILTER_CONFIG_LINE_IMAGE= 5616;
    public final static int RENDER_3D_MAGIC_FILTER_USER_ICON_SCALE= 5617;
    public final static int RENDER_3D_MAGIC_FILTER_BARRAGE_INFO= 5618;

    public final static int RENDER_3D_MAGIC_FILTER_CURRENT_TIME = 5619;
    public final static int RENDER_3D_MAGIC_FILTER_BARRAGE_WAVE_SEQUENCE = 5620;

    public final static int RENDER_3D_MAGIC_FILTER_HOST_INFO = 5621;

    public final static int RENDER_3D_MAGIC_FILTER_SETUP_END = 5699;//指令结束


    /**
     * Sent as the SET_MODEL_CONFIG_TYPE payload just before the light list (1) or the material
     * list (2) is passed to the native pointer.
     */
    private final static int LOAD_LIGHT_JSON_CONFIG = 1;
    private final static int LOAD_MATERIAL_JSON_CONFIG = 2;

    private static final String MATERIAL_FILE_NAME = "material.json";
    private static final String BARRAGE_CONFIG_FILE_NAME = "barrage.json";
    /**
     * Number of barrage resource slots: a resourceIndex must be in 0..4, and the wave-sequence
     * list never has more than five entries.
     */
    private static final int DEFAULT_BARRAGE_RESOURCE_COUNT = 5;

    /**
     * Fourth value of every rotate payload, both for touch rotation and for the default rotation
     * sent during setup.
     */
    private final float DEFAULT_ROTATE_Y_AUTO_SPEED = 0.08f;


    public ST3DMagicRenderFilter() {
        super(TYPE_A);
    }

    @Override
    protected String getConfigFileName() {
        return CONFIG_FILE_NAME;
    }

    //触摸按住屏幕 改变模型旋转中心
   public void changeRotateToAnchor(float x,float y){
       // Locale.US keeps '.' as the decimal separator, so commas only ever split values; for
       // example (12.5, 300) gives "12.500,300.000".
       applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_CONFIG_ROTATE_TO_ANCHOR, String.format(Locale.US, "%.3f,%.3f", x, y));
   }

   //聊天改变人物
    public void changeUserInfo(List<Sticker3DMagicConfigInfo.Sticker3DUserInfo> chatIconlist) {

       // A null list sends a bare count of 0 with no entries.
       if(chatIconlist == null){
           applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_CONFIG_LOCAL_INFO, String.format(Locale.US,"%d",0));
           return;
       }
       //组装chat列表
        //"2,path1,230.9,329.0,path2,230.9,329.0"

        StringBuilder param = new StringBuilder();
        // Payload is the count, then one imagePath,longitude,latitude triplet per entry, with
        // commas only between entries; two entries give "2,p1,lon1,lat1,p2,lon2,lat2". An empty
        // list gives "0," with a trailing comma.
        param.append(chatIconlist.size());
        param.append(",");
        if(chatIconlist.size()>0) {
            for (Sticker3DMagicConfigInfo.Sticker3DUserInfo info : chatIconlist) {
                param.append(info.imagePath);
                param.append(",");
                param.append(info.longitude);
                param.append(",");
                param.append(info.latitude);
                if (chatIconlist.indexOf(info) != chatIconlist.size() - 1) {
                    param.append(",");
                }
            }
        }

       applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_CONFIG_LOCAL_INFO, param.toString());
   }

   //触摸屏幕 滑动旋转
   public void setRotate(float angel_x,float angel_y){
       // Payload is x,y,z,autoSpeed, with z fixed at 0. For example, setRotate(10, 5) sends
       // "10.000,5.000,0.000,0.080".
       StringBuilder sb = new StringBuilder();
       sb.append(String.format(Locale.US, "%.3f,%.3f", angel_x, angel_y));
       sb.append(",").append(String.format(Locale.US, "%.3f", 0.0f));//z轴
       sb.append(",").append(String.format(Locale.US, "%.3f", DEFAULT_ROTATE_Y_AUTO_SPEED));
       applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_CONFIG_ROTATE, sb.toString());
   }

   //触摸屏幕双指操作结束
    public void setScale(float speedFactor){
        // Sends the scale value and then SCALE_END with an empty payload, so each call is one
        // complete scale step; 1.25 is sent as "1.250".
        applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_CONFIG_SCALE, String.format(Locale.US, "%.3f", speedFactor));
        applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_CONFIG_SCALE_END, "");

    }

    //停止触摸 模型恢复旋转动画
    public void setRotateAnim(float x,float y){
        // Sends the release position as "x,y" with three decimals each.
        applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_CONFIG_ROTATE_END, String.format(Locale.US,"%.3f,%.3f",x,y));
    }

    // 设置个人播音信息
    public void setHostWavAnimationInfo(Sticker3DMagicConfigInfo.BarrageAvatarInfo hostInfo) {
        // An empty payload is sent when hostInfo is null or its imagePath is empty; otherwise the
        // path is sent unchanged.
        if (hostInfo != null && !TextUtils.isEmpty(hostInfo.imagePath)) {
            applyFilterArgs(
                    TYPE_A,
                    RENDER_3D_MAGIC_FILTER_HOST_INFO,
                    String.format(Locale.US, "%s", hostInfo.imagePath)
            );
        } else {
            // 还原播音图像
            applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_HOST_INFO, "");
        }
    }

  //设置弹幕信息
  public void setBarrageInfo(List<Sticker3DMagicConfigInfo.BarragePartInfo> partList, List<Sticker3DMagicConfigInfo.BarrageAvatarInfo> avatarList) {

      // If either list is null or empty, only "0" is sent, so parts without avatars (or avatars
      // without parts) are never sent.
      if(partList == null || avatarList == null || partList.size() == 0 || avatarList.size() == 0){
          applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_BARRAGE_INFO, "0");
          return;
      }

      //Part params format:N,part1,startMs1,EndMs1,part2,startMs2,EndMs2....
      StringBuilder param = new StringBuilder();
      //part count
      int partCount = partList == null ? 0 : partList.size();
      // Payload is partCount, then partId,startMs,endMs per part, then avatarCount, then
      // imagePath,idCount,ids... per avatar. For example, part 3 spanning 0..1000 ms plus avatar
      // a.png with ids [3] gives "1,3,0,1000,1,a.png,1,3".
      param.append(String.format(Locale.US,"%d",partCount));
      if (partCount > 0) {
          for(Sticker3DMagicConfigInfo.BarragePartInfo partinfo : partList){
              param.append(String.format(Locale.US,",%d,%d,%d",partinfo.partId,partinfo.startTimeMs,partinfo.endTimeMs));
          }
      }
      //avatar count
      int avatarCount = avatarList == null ? 0 : avatarList.size();
      param.append(String.format(Locale.US,",%d",avatarCount));
      if (avatarCount > 0) {
          for(Sticker3DMagicConfigInfo.BarrageAvatarInfo avatarlInfo : avatarList){
              //part id count
              int partIdCount = avatarlInfo.partIdList == null ? 0 : avatarlInfo.partIdList.size();
              param.append(String.format(Locale.US,",%s,%d",avatarlInfo.imagePath,partIdCount));
              if (avatarlInfo.partIdList != null) {
                  for(Integer partId:avatarlInfo.partIdList){
                      param.append(String.format(Locale.US,",%d",partId));
                  }
              }
          }
      }
      applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_BARRAGE_INFO, String.format(Locale.US, "%s",param.toString()));
  }

    /**
     * Payload is the count followed by 13 fields per entry. An empty or null list sends an empty
     * string, not "0". The only caller passes the result of parseBarrageWaveSequenceInfo, which is
     * never null.
     */
    private void setBarrageWaveSequenceInfo(List<BarrageWaveSequenceInfo> barrageWaveSequenceList) {
        if (barrageWaveSequenceList == null || barrageWaveSequenceList.isEmpty()) {
            applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_BARRAGE_WAVE_SEQUENCE, String.format(Locale.US, "%s", ""));
            return;
        }

        StringBuilder param = new StringBuilder();
        // A single default slot 0 gives "1,0,,200,68,,30,0,0,0,0,0,0,0"; the empty bgUri and
        // atlasUri leave adjacent commas.
        param.append(String.format(Locale.US, "%d", barrageWaveSequenceList.size()));
        for (BarrageWaveSequenceInfo waveSequenceInfo : barrageWaveSequenceList) {
            param.append(
                    String.format(
                            Locale.US,
                            ",%d,%s,%d,%d,%s,%d,%d,%d,%d,%d,%d,%d,%d",
                            waveSequenceInfo.resourceIndex,
                            waveSequenceInfo.bgUri,
                            waveSequenceInfo.bgWidth,
                            waveSequenceInfo.bgHeight,
                            waveSequenceInfo.atlasUri,
                            waveSequenceInfo.fps,
                            waveSequenceInfo.frameCount,
                            waveSequenceInfo.frameWidth,
                            waveSequenceInfo.frameHeight,
                            waveSequenceInfo.atlasWidth,
                            waveSequenceInfo.atlasHeight,
                            waveSequenceInfo.colCount,
                            waveSequenceInfo.rowCount
                    )
            );
        }
        applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_BARRAGE_WAVE_SEQUENCE, String.format(Locale.US, "%s", param.toString()));
    }

    public void setCurrentTimeMs(long currentTimeMs) {
        // The time is sent as a plain decimal integer of milliseconds.
        applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_CURRENT_TIME, String.format(Locale.US, "%d", currentTimeMs));
    }

    /**
     * Returns false for a malformed config, a version above 2.4 (2.4 itself is accepted), or an
     * empty model list. Gson returns null for empty input, which then throws on filterInfo.version
     * and lands in the generic catch, also giving false.
     */
    @Override
    protected boolean wrapFilterArgs(String configFileStr, File baseDirFile) {
        try {
            Gson gson = new Gson();
            Sticker3DMagicConfigInfo filterInfo = gson.fromJson(configFileStr, Sticker3DMagicConfigInfo.class);
            if (filterInfo.version > 2.4f) {//不支持高于2.4的配置版本
                return false;
            }
            if ((filterInfo.modelInfoList == null || filterInfo.modelInfoList.size() == 0)) {
                return false;
            }
            // Must be set before the update, because updateSticker3DConfigInfo disables the filter
            // and fails when baseDirPath is empty; all resource paths are resolved against it.
            filterInfo.baseDirPath = baseDirFile.getAbsolutePath();
            return updateSticker3DConfigInfo(filterInfo);
        } catch (JsonSyntaxException e) {  //解析config异常
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    //组装贴纸参数
    public boolean updateSticker3DConfigInfo(Sticker3DMagicConfigInfo configInfo) {
        // A rejected config also switches the filter off, so a previously shown sticker does not
        // stay enabled.
        if (configInfo == null || TextUtils.isEmpty(configInfo.baseDirPath)) {
            enableFilter(false);
            return false;
        }
        try {
            String curDirPath = configInfo.baseDirPath;
            Logger.e("updateSticker3DConfigInfo()-->>" + curDirPath);
            // Any exception after this point returns false without sending SETUP_END or enabling
            // the filter, leaving the setup sequence unfinished.
            applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_SETUP_START, "");
            //set model num
            int modelNum = configInfo.modelCount;
            // Fifteen base fields in a fixed order: count, directory, scale, three rotations,
            // three translations, anti-shake, type, head-model flag, head Z, head scale, cull-face
            // flag.
            applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_SET_BASE_INFO, String.format(Locale.US, "%d,%s,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%d,%d,%d,%f,%f,%d", modelNum, curDirPath,
                    configInfo.baseScale, configInfo.baseRx, configInfo.baseRy, configInfo.baseRz, configInfo.baseTx, configInfo.baseTy, configInfo.baseTz,
                    configInfo.antiShake, configInfo.type3d, configInfo.isShowHeadModel, configInfo.headModelBasePosZ,configInfo.headModelScale,
                    configInfo.enableCullFace));
            for (int i = 0; i < modelNum; i++) {
                Sticker3DConfigInfo.ModelInfo modelInfo = configInfo.modelInfoList.get(i);
                int texLen = 0;
                // Each texture name is followed by a comma; model 0 "head" with interval 2 and
                // textures a,b gives "0,head,2,2,a,b,", and with no textures gives "0,head,2,0,".
                StringBuilder sbTexSb = new StringBuilder();
                if ((modelInfo.textureList != null && !modelInfo.textureList.isEmpty())) {
                    texLen = modelInfo.textureList.size();//texture num
                    for (int j = 0; j < texLen; j++) {
                        sbTexSb.append(modelInfo.textureList.get(j)).append(",");
                    }
                }
                String sbTex = sbTexSb.toString();
                applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_SET_MODEL, String.format(Locale.US, "%d,%s,%d,%d,%s", i, modelInfo.name, modelInfo.intervalFrame, texLen, sbTex));
            }
            // The boolean result is ignored, so setup continues even when material.json is missing
            // or the native pointer is 0.
            update3DMaterialConfigInfo(configInfo);
            //bg
            if (!TextUtils.isEmpty(configInfo.bgImageName)) {
                // The background path is the package directory and the file name joined with '/',
                // followed by the integer from getTypeForInt.
                applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_CONFIG_BG_IMAGE, String.format(Locale.US, "%s/%s,%d", curDirPath,
                        configInfo.bgImageName, getTypeForInt(configInfo.bgResType)));
            }
            //line
            if (!TextUtils.isEmpty(configInfo.lineImageName)) {
                applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_CONFIG_LINE_IMAGE, String.format(Locale.US, "%s/%s", curDirPath, configInfo.lineImageName));
            }
            //设置默认
            applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_CONFIG_ROTATE, String.format(Locale.US, "%.3f,%.3f,%.3f,%.3f", 0.0f, 0.0f, 0.0f, DEFAULT_ROTATE_Y_AUTO_SPEED));
            applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_USER_ICON_SCALE, String.format(Locale.US, "%.3f", configInfo.userIconScale));
            // The wave sequence is read from barrage.json in the same package directory; when none
            // is found, the empty list clears the sequence with an empty payload.
            setBarrageWaveSequenceInfo(parseBarrageWaveSequenceInfo(new File(curDirPath)));
            applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_SETUP_END, "");
            enableFilter(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns an empty list when the directory or barrage.json is missing, parsing fails,
     * resources is empty, or no resource has a valid index. Null or out-of-range resources are
     * skipped, and a later resource with the same index overwrites an earlier one.
     */
    private List<BarrageWaveSequenceInfo> parseBarrageWaveSequenceInfo(File baseDirFile) {
        List<BarrageWaveSequenceInfo> sequenceInfoList = new ArrayList<>();
        if (baseDirFile == null || !baseDirFile.exists()) {
            return sequenceInfoList;
        }

        File barrageConfigFile = new File(baseDirFile, BARRAGE_CONFIG_FILE_NAME);
        if (!barrageConfigFile.exists()) {
            return sequenceInfoList;
        }

        BarrageConfigInfo barrageConfigInfo = null;
        try {
            String json = getConfigJsonStr(barrageConfigFile);
            if (json != null && json.length() > 0) {
                barrageConfigInfo = new Gson().fromJson(json, BarrageConfigInfo.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (barrageConfigInfo == null || barrageConfigInfo.resources == null || barrageConfigInfo.resources.isEmpty()) {
            return sequenceInfoList;
        }

        Map<Integer, BarrageWaveSequenceInfo> waveInfoMap = new HashMap<>();
        for (BarrageResourceConfigInfo resourceConfigInfo : barrageConfigInfo.resources) {
            if (resourceConfigInfo == null || resourceConfigInfo.resourceIndex < 0 || resourceConfigInfo.resourceIndex >= DEFAULT_BARRAGE_RESOURCE_COUNT) {
                continue;
            }
            BarrageWaveSequenceInfo waveInfo = buildBarrageWaveSequenceInfo(baseDirFile, resourceConfigInfo);
            waveInfoMap.put(resourceConfigInfo.resourceIndex, waveInfo);
        }

        if (waveInfoMap.isEmpty()) {
            return sequenceInfoList;
        }

        // Starts at 5, or at min(maxResourceCount, 5) when that value is positive, then rises to
        // the highest index + 1 and is capped at 5. For example, maxResourceCount 2 with indexes
        // {0,3} gives 2, then 4, then stays 4.
        int outputCount = DEFAULT_BARRAGE_RESOURCE_COUNT;
        if (barrageConfigInfo.maxResourceCount > 0) {
            outputCount = Math.min(barrageConfigInfo.maxResourceCount, DEFAULT_BARRAGE_RESOURCE_COUNT);
        }
        for (Integer resourceIndex : waveInfoMap.keySet()) {
            outputCount = Math.max(outputCount, resourceIndex + 1);
        }
        outputCount = Math.min(outputCount, DEFAULT_BARRAGE_RESOURCE_COUNT);

        // Gaps get default entries so that list position i always holds resourceIndex i; in the
        // example above, slots 1 and 2 are defaults.
        sequenceInfoList = new ArrayList<>();
        for (int i = 0; i < outputCount; i++) {
            BarrageWaveSequenceInfo waveInfo = waveInfoMap.get(i);
            sequenceInfoList.add(waveInfo != null ? waveInfo : createDefaultBarrageWaveSequenceInfo(i));
        }
        return sequenceInfoList;
    }

    private BarrageWaveSequenceInfo buildBarrageWaveSequenceInfo(
            File baseDirFile,
            BarrageResourceConfigInfo resourceConfigInfo
    ) {
        // Starts from the defaults (empty paths, 200x68, 30 fps); the configured background size
        // replaces the default only when it is positive.
        BarrageWaveSequenceInfo waveInfo = createDefaultBarrageWaveSequenceInfo(resourceConfigInfo.resourceIndex);
        waveInfo.bgUri = getBarrageResourcePath(baseDirFile, resourceConfigInfo.avatarBg, "png");
        waveInfo.bgWidth = resourceConfigInfo.avatarBgWidth > 0 ? resourceConfigInfo.avatarBgWidth : waveInfo.bgWidth;
        waveInfo.bgHeight = resourceConfigInfo.avatarBgHeight > 0 ? resourceConfigInfo.avatarBgHeight : waveInfo.bgHeight;

        // The path gets a default .json extension; a missing file resolves to "", and
        // parseBarrageWaveConfigInfo then returns null.
        String waveConfigPath = getBarrageResourcePath(baseDirFile, resourceConfigInfo.waveConfig, "json");
        BarrageWaveConfigInfo waveConfigInfo = parseBarrageWaveConfigInfo(waveConfigPath);
        waveInfo.atlasUri = getBarrageResourcePath(baseDirFile, resourceConfigInfo.waveAtlas, "png");
        // When waveAtlas is absent or not found, the atlasFile named in the wave config is used
        // instead, resolved relative to the wave config's own directory.
        if (waveInfo.atlasUri.length() == 0 && waveConfigInfo != null) {
            File waveConfigFile = new File(waveConfigPath);
            File waveBaseDirFile = waveConfigFile.getParentFile();
            if (waveBaseDirFile == null) {
                waveBaseDirFile = baseDirFile;
            }
            waveInfo.atlasUri = getBarrageResourcePath(waveBaseDirFile, waveConfigInfo.atlasFile, "png");
        }

        // Frame and atlas metrics are clamped to at least 0; fps keeps 30 unless the config gives
        // a positive value.
        if (waveConfigInfo != null) {
            waveInfo.fps = waveConfigInfo.fps > 0 ? waveConfigInfo.fps : waveInfo.fps;
            waveInfo.frameCount = Math.max(waveConfigInfo.frameCount, 0);
            waveInfo.frameWidth = Math.max(waveConfigInfo.frameWidth, 0);
            waveInfo.frameHeight = Math.max(waveConfigInfo.frameHeight, 0);
            waveInfo.atlasWidth = Math.max(waveConfigInfo.atlasWidth, 0);
            waveInfo.atlasHeight = Math.max(waveConfigInfo.atlasHeight, 0);
            waveInfo.colCount = Math.max(waveConfigInfo.colCount, 0);
            waveInfo.rowCount = Math.max(waveConfigInfo.rowCount, 0);
        }
        return waveInfo;
    }

    /**
     * The defaults are also used as whole entries for unconfigured slots, which is why the other
     * numeric fields stay 0.
     */
    private BarrageWaveSequenceInfo createDefaultBarrageWaveSequenceInfo(int resourceIndex) {
        BarrageWaveSequenceInfo waveInfo = new BarrageWaveSequenceInfo();
        waveInfo.resourceIndex = resourceIndex;
        waveInfo.bgUri = "";
        waveInfo.bgWidth = 200;
        waveInfo.bgHeight = 68;
        waveInfo.atlasUri = "";
        waveInfo.fps = 30;
        return waveInfo;
    }

    /**
     * Returns null for an empty path, empty file content, or any read or parse error.
     */
    private BarrageWaveConfigInfo parseBarrageWaveConfigInfo(String waveConfigPath) {
        if (waveConfigPath == null || waveConfigPath.length() == 0) {
            return null;
        }
        try {
            String json = getConfigJsonStr(new File(waveConfigPath));
            if (json != null && json.length() > 0) {
                return new Gson().fromJson(json, BarrageWaveConfigInfo.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Adds the default extension, resolves a relative name against baseDirFile, and returns the
     * absolute path only if the file exists, otherwise "". For example, "avatar/bg" with png
     * becomes <base>/avatar/bg.png.
     */
    private String getBarrageResourcePath(File baseDirFile, String fileName, String defaultExtension) {
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        String resourcePath = appendDefaultExtension(fileName, defaultExtension);
        File resourceFile = new File(resourcePath);
        if (!resourceFile.isAbsolute()) {
            resourceFile = new File(baseDirFile, resourcePath);
        }
        if (resourceFile.exists()) {
            return resourceFile.getAbsolutePath();
        }
        return "";
    }

    private String appendDefaultExtension(String fileName, String defaultExtension) {
        if (defaultExtension == null || defaultExtension.length() == 0) {
            return fileName;
        }

        // The extension is added only when no dot follows the last separator: "wave.v2/frames" has
        // its slash at 7 and its dot at 4, so it becomes "wave.v2/frames.png", while "frames.webp"
        // is left unchanged.
        int lastSlashIndex = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf(File.separatorChar));
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex > lastSlashIndex) {
            return fileName;
        }
        return fileName + "." + defaultExtension;
    }

    /**
     * update material config
     */
    private boolean update3DMaterialConfigInfo(Sticker3DConfigInfo configInfo) {
        // Returns true without configuring anything when material.json is present but empty.
        // Returns false when the file is missing, parses to null, or the native pointer is 0.
        if (configInfo == null || TextUtils.isEmpty(configInfo.baseDirPath)) {
            return false;
        }
        File baseDirFile = new File(configInfo.baseDirPath);
        if (!baseDirFile.exists()) {
            return false;
        }
        File shaderParamFile = new File(baseDirFile, MATERIAL_FILE_NAME);
        MaterialConfigInfo shaderParamInfo = null;
        if (shaderParamFile.exists()) {
            String json = getConfigJsonStr(shaderParamFile);
            if (TextUtils.isEmpty(json)) {
                return true;

            } else {
                Gson gson = new Gson();
                shaderParamInfo = gson.fromJson(json, MaterialConfigInfo.class);
            }
        }
        if (shaderParamInfo == null) {
            return false;
        }
        // The pointer is requested after the models have been sent; 0 means there is nothing to
        // configure.
        long instance = getParamInstance(TYPE_A, RENDER_3D_MAGIC_FILTER_GET_MODEL_CONFIG_PTR);
        Logger.e(String.format("ST3DMagicRenderFilter-->>getParamInstance: %d", instance));
        if (instance == 0L) {
            return false;
        }
        //配置光照
        List<MaterialConfigInfo.LightInfo> lightInfoList = shaderParamInfo.lightInfoList;
        // For lights and materials, the type command is sent before the native call. An
        // STVideoException from the material or mesh call returns false and skips any sections
        // after it.
        if (lightInfoList != null && lightInfoList.size() > 0) {
            applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_SET_MODEL_CONFIG_TYPE, String.format(Locale.US, "%d", LOAD_LIGHT_JSON_CONFIG));
            STVideoParamUtils.setLightInfoConfig(instance, lightInfoList);
        }
        //配置材质
        List<MaterialConfigInfo.MaterialInfo> materialInfoList = shaderParamInfo.materialInfoList;
        if (materialInfoList != null && materialInfoList.size() > 0) {
            try {
                applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_SET_MODEL_CONFIG_TYPE, String.format(Locale.US, "%d", LOAD_MATERIAL_JSON_CONFIG));
                STVideoParamUtils.setMaterialInfoConfig(instance, materialInfoList);
            } catch (STVideoException ex) {
                return false;
            }
        }
        //配置mesh映射
        List<MaterialConfigInfo.MeshInfo> meshInfoList = shaderParamInfo.meshInfoList;
        if (meshInfoList != null && meshInfoList.size() > 0) {
            try {
                // For meshes the order is reversed: the native call comes first, and MESH_MAPPING
                // is sent with an empty payload only if that call succeeds.
                STVideoParamUtils.setMeshInfoConfig(instance, meshInfoList);
                applyFilterArgs(TYPE_A, RENDER_3D_MAGIC_FILTER_CONFIG_MESH_MAPPING, String.format(Locale.US, "%s", ""));
            } catch (STVideoException ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Root of barrage.json. Gson builds it through the no-arg constructor, so a missing
     * maxResourceCount keeps 5, while 0 or a negative value is treated as 5 by the parser.
     */
    private static class BarrageConfigInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("maxResourceCount")
        int maxResourceCount = DEFAULT_BARRAGE_RESOURCE_COUNT;
        @SerializedName("resources")
        List<BarrageResourceConfigInfo> resources;
    }

    /**
     * One resources entry. The three file names may be relative to the package directory and may
     * leave out their extension; an index outside 0..4 is ignored.
     */
    private static class BarrageResourceConfigInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("resourceIndex")
        int resourceIndex;
        @SerializedName("avatarBg")
        String avatarBg;
        @SerializedName("avatarBgWidth")
        int avatarBgWidth = 200;
        @SerializedName("avatarBgHeight")
        int avatarBgHeight = 68;
        @SerializedName("waveConfig")
        String waveConfig;
        @SerializedName("waveAtlas")
        String waveAtlas;
    }

    /**
     * Contents of the per-resource wave config JSON: the atlas file plus frame timing and grid
     * layout. Negative values are clamped when copied.
     */
    private static class BarrageWaveConfigInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("atlasFile")
        String atlasFile;
        @SerializedName("fps")
        int fps = 30;
        @SerializedName("frameCount")
        int frameCount;
        @SerializedName("frameWidth")
        int frameWidth;
        @SerializedName("frameHeight")
        int frameHeight;
        @SerializedName("atlasWidth")
        int atlasWidth;
        @SerializedName("atlasHeight")
        int atlasHeight;
        @SerializedName("colCount")
        int colCount;
        @SerializedName("rowCount")
        int rowCount;
    }

    /**
     * One flattened slot, sent by setBarrageWaveSequenceInfo in exactly this field order.
     */
    private static class BarrageWaveSequenceInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        @SerializedName("resourceIndex")
        int resourceIndex;
        @SerializedName("bgUri")
        String bgUri;
        @SerializedName("bgWidth")
        int bgWidth;
        @SerializedName("bgHeight")
        int bgHeight;
        @SerializedName("atlasUri")
        String atlasUri;
        @SerializedName("fps")
        int fps;
        @SerializedName("frameCount")
        int frameCount;
        @SerializedName("frameWidth")
        int frameWidth;
        @SerializedName("frameHeight")
        int frameHeight;
        @SerializedName("atlasWidth")
        int atlasWidth;
        @SerializedName("atlasHeight")
        int atlasHeight;
        @SerializedName("colCount")
        int colCount;
        @SerializedName("rowCount")
        int rowCount;
    }


}
