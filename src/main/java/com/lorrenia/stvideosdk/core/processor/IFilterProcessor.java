/*
 * Contract for a filter chain that is switched and tuned by integer filter and argument type
 * codes. Frames go through passFilterChain, and release ends the object's use.
 */
package com.lorrenia.stvideosdk.core.processor;

import com.lorrenia.stvideosdk.core.jni.IImageDataCallback;
import com.lorrenia.stvideosdk.core.jni.ITextureCallback;

public interface IFilterProcessor {

    // 初始化滤镜链
    void initFilters();

    void setImageTextureCallback(ITextureCallback textureCallback);

    void setImageDataCallback(IImageDataCallback imageDataCallback);

    boolean setFilterEnable(int filterType, boolean enable);

    boolean setFilterArgs(int filterType, int argType, String args);

    int passFilterChain(int texture_id, int width, int height, int rotate_degree);

    long getParamInstance(int filterType, int paramType);

    void release();
}
