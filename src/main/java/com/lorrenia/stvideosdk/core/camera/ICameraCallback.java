package com.lorrenia.stvideosdk.core.camera;

import com.lorrenia.stvideosdk.core.exception.STCameraException;

/**
 * 开启相机、切换相机、打开闪光灯时的异常捕获回调
 */
public interface ICameraCallback {

    /**
     * 打开相机时异常捕获
     *
     * @param exception 异常信息
     */
    void onOpenCameraFailed(STCameraException exception);

    /**
     * 切换相机时异常捕获
     *
     * @param exception 异常信息
     */
    void onSwitchCameraFailed(STCameraException exception);

    /**
     * 打开闪光灯时异常捕获
     *
     * @param exception 异常信息
     */
    void onToggleFlashlightFailed(STCameraException exception);

    /**
     * 设置预览texture回调异常捕获
     *
     * @param exception 异常信息
     */
    void onSetPreviewTextureCallback(STCameraException exception);

    /**
     * 摄像机状态改变
     *
     * @param status 摄像机状态
     */
    default void onCameraStatusChanged(int status) {}
}
