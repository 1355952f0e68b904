package com.jalbetec.video.preview;

import com.lorrenia.stvideosdk.core.exception.STCameraException;

/**
 *
 * 预览相机
 *
 */

public interface ICameraPreviewCallback {

    /**
     * 相机状态变化
     */
    void onCameraStatusChanged(int facing);

    /**
     * 打开相机失败
     *
     * @param e
     */
    void onOpenCameraFailed(STCameraException e);

    /**
     * 切换相机失败
     *
     * @param e
     */
    void onSwitchCameraFailed(STCameraException e);

    /**
     * 切换闪光灯时失败
     *
     * @param e
     */
    void onToggleFlashlightFailed(STCameraException e);

    /**
     * 当从外部设置预览显示纹理
     *
     * @param e
     */
    void onSetPreviewTextureCallback(STCameraException e);

    /**
     * 初始化资源成功
     */
    void onResourcePrepareComplete();

}
