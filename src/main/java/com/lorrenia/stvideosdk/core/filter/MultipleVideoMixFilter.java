/*
 * Loads a video template described by index.json into a VideoTemplateInfo and replays it to the
 * native filter under type 5300. wrapFilterArgs parses the JSON, rejects versions above 2.0 and
 * templates without template info, placeholder list or material list, records the template
 * directory, and hands off to updateVideoTemplateInfo. That method sends SETUP_START, one template
 * command, one command per placeholder, one per material, then SETUP_END. mVideoTemplateInfo holds
 * the last template that passed the checks; it is cleared when a template is rejected or sending
 * fails, and the filter is disabled on failure. Material paths are rewritten in place on the
 * caller's object before they are sent.
 */
package com.lorrenia.stvideosdk.core.filter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lorrenia.stvideosdk.core.common.VideoTemplateInfo;
import com.lorrenia.stvideosdk.core.utils.Logger;

import java.io.File;
import java.util.Locale;

public class MultipleVideoMixFilter extends PropsFilter {
    /**
     * The check uses >, so version 2.0 is accepted and 2.1 is rejected.
     */
    public static final float MAX_SUPPORT_VERSION_OF_TEMPLATE = 2.0f;
    /**
     *
     * 配置文件的文件名
     */
    private static final String CONFIG_FILE_NAME = "index.json";

    /**
     *
     * 根据type定义相应的ID
     */
    private static final int TYPE_A = 5300;
    private static final int TYPE_B_SETUP_START = TYPE_A + 1;
    private static final int TYPE_B_SET_TEMPLATE = TYPE_A + 2;
    private static final int TYPE_B_SET_PLACEHOLDER = TYPE_A + 3;
    private static final int TYPE_B_SET_MATERIAL = TYPE_A + 4;
    private static final int TYPE_B_SETUP_END = TYPE_A + 5;

    /**
     * Last template passed to the filter, returned by getVideoTemplateInfo; null after a rejection
     * or a failure.
     */
    private VideoTemplateInfo mVideoTemplateInfo;

    public MultipleVideoMixFilter() {
        super(TYPE_A);
    }

    @Override
    protected boolean wrapFilterArgs(String filterJsonConfig, File filterDirFile) {
        try {
            Gson gson = new Gson();
            VideoTemplateInfo videoTemplateInfo = gson.fromJson(filterJsonConfig, VideoTemplateInfo.class);

            // If fromJson returns null, for empty input, this line throws and the generic catch
            // returns false without clearing mVideoTemplateInfo.
            if(videoTemplateInfo.version > MAX_SUPPORT_VERSION_OF_TEMPLATE) {
                //不支持高于当前版本的模板
                mVideoTemplateInfo = null;
                return false;
            }

            // The template info, its placeholder list and the material list are all dereferenced
            // below, so a missing one rejects the template here.
            if(videoTemplateInfo.templateInfo != null && videoTemplateInfo.templateInfo.placeholdersInfoList != null && videoTemplateInfo.materialInfoList != null) {
                //Continue to resolve confuse
            } else {
                mVideoTemplateInfo = null;
                return false;
            }

            // Relative template and material paths are resolved against this directory in
            // updateVideoTemplateInfo, which also requires it to be non-empty.
            videoTemplateInfo.templateDirPath = filterDirFile.getAbsolutePath();

            return updateVideoTemplateInfo(videoTemplateInfo);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public VideoTemplateInfo getVideoTemplateInfo() {
        return mVideoTemplateInfo;
    }

    /**
     * 依次发送模板、所有Placeholder、所有Material的配置给滤镜
     */
    public boolean updateVideoTemplateInfo(VideoTemplateInfo videoTemplateInfo) {
        // Cleared first so that any early return leaves no stale template behind.
        mVideoTemplateInfo = null;
        // A null template or an empty directory path disables the filter and sends nothing.
        if(videoTemplateInfo != null && !TextUtils.isEmpty(videoTemplateInfo.templateDirPath)) {
            //Continue to resolve confuse
        } else {
            enableFilter(false);
            return false;
        }


        try {
            mVideoTemplateInfo = videoTemplateInfo;
            String filterDirPath = videoTemplateInfo.templateDirPath;
            Logger.e("updateVideoTemplateInfo()-->>" + filterDirPath);

            // The filter is enabled before the setup commands are sent; the catch blocks disable
            // it again if sending throws.
            enableFilter(true);

            /**
             * 通知滤镜，开始配置模板
             */
            applyFilterArgs(TYPE_A, TYPE_B_SETUP_START , "");

            //Config template
            //templatePath, templateType, renderDepth, dataWidth, dataHeight, targetFramerate, placeholderNum, materialNum, isSaveMode
            String templatePath = videoTemplateInfo.templateInfo.path;
            if(isRelativePath(videoTemplateInfo.templateInfo.path)) {//相对路径
                // For example, directory "/data/t" and path "tpl/main" give "/data/t/tpl/main".
                templatePath = String.format("%s/%s", filterDirPath, videoTemplateInfo.templateInfo.path);
            }
            if(getTypeForInt(videoTemplateInfo.templateInfo.type) == 0) {
                templatePath = String.format(Locale.US, "exfile://%s", templatePath);
            }
            // Nine fields in the order listed above; the two counts tell the native side how many
            // placeholder and material commands follow.
            applyFilterArgs(TYPE_A, TYPE_B_SET_TEMPLATE, String.format(Locale.US, "%s,%d,%d,%d,%d,%d,%d,%d,%d",
                    templatePath,
                    getTypeForInt(videoTemplateInfo.templateInfo.type),
                    videoTemplateInfo.templateInfo.renderDepth,
                    videoTemplateInfo.templateInfo.width,
                    videoTemplateInfo.templateInfo.height,
                    videoTemplateInfo.templateInfo.targetFramerate,
                    videoTemplateInfo.templateInfo.placeholdersInfoList.size(),
                    videoTemplateInfo.materialInfoList.size(),
                    videoTemplateInfo.isSaveMode ? 1 : 0
            ));

            //Config placeholders
            //number, renderDepth, isUserPosition, type, x, y, width, height
            for(VideoTemplateInfo.PlaceholdersInfo placeholdersInfo : videoTemplateInfo.templateInfo.placeholdersInfoList) {
                // One command per placeholder, sent before any material so that material
                // placeholderNumber values refer to placeholders already declared.
                applyFilterArgs(TYPE_A, TYPE_B_SET_PLACEHOLDER, String.format(Locale.US, "%d,%d,%d,%s,%d,%d,%d,%d",
                        placeholdersInfo.number,
                        placeholdersInfo.renderDepth,
                        placeholdersInfo.isUserPosition ? 1 : 0,
                        getTypeForInt(placeholdersInfo.type),
                        placeholdersInfo.x,
                        placeholdersInfo.y,
                        placeholdersInfo.width,
                        placeholdersInfo.height
                ));
            }

            //Config materials
            //placeholderNumber, materialUitPath, width, height, startTime, endTime, needDecrypt, needLoop, materialType, scaleType
            for(VideoTemplateInfo.MaterialInfo materialInfo : videoTemplateInfo.materialInfoList) {
                String materialUitPath = materialInfo.path;
                //0: 图片, 1: 视频
                int materialType = 0;
                if(isVideoType(materialUitPath)) {
                    if(isRelativePath(materialUitPath)) {
                        materialUitPath = String.format("%s/%s", filterDirPath, materialUitPath);
                    }
                    materialType = 1;
                } else {
                    if(isAssetPath(materialUitPath)) {//assets路径
                        materialUitPath = materialInfo.path;
                    } else if(materialUitPath != null && materialUitPath.startsWith("exfile://")) {//已解析路径
                        materialUitPath = materialInfo.path;
                    } else if(isRelativePath(materialUitPath)) {//相对路径
                        materialUitPath = String.format("exfile://%s/%s", filterDirPath, materialUitPath);
                    } else {//绝对路径
                        materialUitPath = String.format(Locale.US, "exfile://%s", materialUitPath);
                    }
                }

                // The resolved path is written back into the caller's MaterialInfo, so the object
                // returned by getVideoTemplateInfo holds resolved paths.
                materialInfo.path = materialUitPath;

                // Ten fields; booleans are sent as 1 or 0, and materialType is 1 for video and 0
                // for image.
                applyFilterArgs(TYPE_A, TYPE_B_SET_MATERIAL, String.format(Locale.US, "%d,%s,%d,%d,%d,%d,%d,%d,%d,%d",
                    materialInfo.placeholderNumber,
                    materialUitPath,
                    materialInfo.width,
                    materialInfo.height,
                    materialInfo.startTime,
                    materialInfo.endTime,
                    materialInfo.needDecrypt ? 1 : 0,
                    materialInfo.needLoop ? 1 : 0,
                    materialType,
                    materialInfo.scaleType
                ));
            }

            // Sent only after every placeholder and material command succeeded; an exception
            // before this point leaves the setup block unclosed.
            applyFilterArgs(TYPE_A, TYPE_B_SETUP_END, "");

            return true;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            mVideoTemplateInfo = null;
            enableFilter(false);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            mVideoTemplateInfo = null;
            enableFilter(false);
            return false;
        }

    }

    private boolean isAssetPath(String path) {
        if(!TextUtils.isEmpty(path) && path.startsWith("assets://")) {
            return true;
        }
        return false;
    }
    private boolean isVideoType(String path) {
        return !TextUtils.isEmpty(path) && path.endsWith(".mp4");
    }
    @Override
    protected String getConfigFileName() {
        return CONFIG_FILE_NAME;
    }
}
