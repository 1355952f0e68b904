package com.jalbetec.video.preview;

import com.lorrenia.stvideosdk.core.processor.IVideoEffectProcessor;

/**
 *
 * 视频美颜加载参数
 *
 */

public class VideoEffectEngineParam {
    // 美颜类型
    public int beautySDKType = 0;
    // 视频美颜的处理器
    public IVideoEffectProcessor videoEffectProcessor;
    // 是否开启高性能模式
    public boolean isHighPerformanceEnable;
}
