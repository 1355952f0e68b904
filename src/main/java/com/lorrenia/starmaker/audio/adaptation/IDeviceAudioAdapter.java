package com.lorrenia.starmaker.audio.adaptation;

import com.lorrenia.starmaker.audio.basic.AudioEffects;
import com.lorrenia.starmaker.audio.parms.effect.AEParam;

/**
 * Per-manufacturer ear-back hook, obtained from DeviceAudioAdapterFactory.
 */
public interface IDeviceAudioAdapter {

    /**
     * 判断设备是否支持系统耳返
     *
     * @return true:支持
     */
    boolean isSupportSystemEarBack();

    /**
     * 判断是否开启系统耳返功能
     *
     * @return true:开启
     */
    boolean isEnableSystemEarBackFeature();

    /**
     * 开启耳返
     *
     * @param enable true:开启
     */
    void enableEarBack(boolean enable);

    /**
     * 设置耳返音量
     *
     * @param volume 音量
     */
    void setEarBackVolume(int volume);

    /**
     * 设置耳返的效果
     *
     * @param type    耳返的类型
     * @param aeParam 耳返效果参数
     */
    void setEarBackEffect(AudioEffects type, AEParam aeParam);


    /**
     * 是否需要自己处理耳返逻辑
     *
     * @return true:需要
     */
    default boolean needSelfEarBack() {
        // Defaults to false, so an adapter that handles ear-back itself must override this.
        return false;
    }


    /**
     * 初始化
     *
     * @param adaptationConfig 适配配置
     * @return true 初始化成功
     */
    boolean init(AdaptationConfig adaptationConfig);

    /**
     * 开始工作
     */
    void start();

    /**
     * 暂停工作
     */
    void pause();

    /**
     * 恢复工作
     */
    void resume();

    /**
     * 停止工作
     */
    void stop();

    /**
     * 释放资源
     */
    void release();

}
