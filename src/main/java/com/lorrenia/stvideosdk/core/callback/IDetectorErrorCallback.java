/*
 * Error listener for detection, camera setup and recording; only onError must be implemented,
 * while onCameraError and onRecordError default to empty bodies. Codes are grouped as 1000s for
 * face checks, 2000s for camera and 4001 for recording.
 */
package com.lorrenia.stvideosdk.core.callback;

public interface IDetectorErrorCallback {
    int ERROR_CAMERA_OPEN = 2001; //摄像头打开错误
    int ERROR_CAMERA_SET_PREVIEW_TEXTURECALLBACK = 2002;//摄像头设置预览回调失败
    /**
     * 进行动作检测,未检测到人脸
     */
    int ERROR_DETECT_FACE_NO_FACE = 1000;
    /**
     * 基于人脸描点检测,检测到多个人脸
     */
    int ERROR_DETECT_FACE_MORE_FACE = 1001;

    /**
     * 基于人脸描点检测,检测到人脸角度超出范围
     */
    int ERROR_DETECT_FACE_OUT_OF_DEGREE = 1002;

    /**
     * 基于人脸描点检测,检测到人脸太小
     */
    int ERROR_DETECT_FACE_TOO_SMALL = 1003;

    /**
     * 录制视频不支持的视频尺寸
     */
    int ERROR_VIDEO_NOT_SUPPORT = 4001;

    /**
     * 检测报错
     */
    void onError(int error);

    /**
     * 相机初始化报错
     */
    default void onCameraError(int error) {}

    /**
     * 录制检测报错
     */
    default void onRecordError(int error) {}

}
