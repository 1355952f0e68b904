/*
 * Higher-level contract that replaces whole filters through a FilterParam, reports completion
 * through a listener, processes textures of a given size and exposes face data.
 */
package com.lorrenia.stvideosdk.core.processor;

import com.lorrenia.stvideosdk.core.face_detect.STFaceData;
import com.lorrenia.stvideosdk.core.filter.FilterParam;
import com.lorrenia.stvideosdk.core.filter.OnSwitchPropsCompleteListener;

public interface IVideoEffectProcessor {
    // 切换滤镜
    boolean changeFilter(FilterParam param, OnSwitchPropsCompleteListener callback);

    // 处理
    int processTexture(int texture, int width, int height);

    STFaceData getFaceData();

    void release();
}
