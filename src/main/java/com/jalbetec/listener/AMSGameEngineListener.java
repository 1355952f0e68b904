package com.jalbetec.listener;

/**
 * 云游戏的回调接口
 */
public interface AMSGameEngineListener {

    /**
     * 游戏引擎错误回调
     *
     * @param warn    错误码
     * @param message 错误信息
     */
    void onGameEngineError(int warn, String message);

    /**
     * 云游戏首帧已渲染回调
     */
    void onCloudGameFirstFrame();

    /**
     * 云游戏的错误回调
     *
     * @param err     错误码
     * @param message 错误信息
     */
    void onCloudGameError(int err, String message);

    /**
     * 云游戏的token即将过期通知
     */
    void onGameEngineTokenWillExpire();
}
