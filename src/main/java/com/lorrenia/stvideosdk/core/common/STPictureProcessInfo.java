/*
 * Request object for processing one picture, made of a source bitmap, an optional output size, a
 * tag that tells pictures apart, and filter parameters. Every setter returns this, so a request is
 * built by chaining calls from build(). The output-size getters fall back to the bitmap's own size
 * when no positive size has been set.
 */
package com.lorrenia.stvideosdk.core.common;

import android.graphics.Bitmap;

import com.lorrenia.stvideosdk.core.filter.FilterParam;

/**
 * Description : 最好使用链式调用来使用
 *
 */
public class STPictureProcessInfo {
    private Bitmap pictureBmp;
    private int outputWidth;
    private int outputHeight;
    private String tag;//多张处理图片时，用于标识图片的tag
    private FilterParam filterParam;

    public static STPictureProcessInfo build() {
        return new STPictureProcessInfo();
    }

    public FilterParam getFilterParam() {
        return filterParam;
    }

    public STPictureProcessInfo setFilterParam(FilterParam filterParam) {
        this.filterParam = filterParam;
        return this;
    }

    public Bitmap getPictureBmp() {
        return pictureBmp;
    }

    public STPictureProcessInfo setPictureBmp(Bitmap pictureBmp) {
        this.pictureBmp = pictureBmp;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public STPictureProcessInfo setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public int getOutputWidth() {
        // A positive stored width wins; otherwise the bitmap's width is used, and otherwise 0. For
        // example, after setOutputWidth(0) on a 1080-wide bitmap this returns 1080, and a negative
        // stored value also falls back.
        if (outputWidth > 0) {
            return outputWidth;
        } else if (pictureBmp != null) {
            return pictureBmp.getWidth();
        } else {
            return 0;
        }
    }

    public STPictureProcessInfo setOutputWidth(int outputWidth) {
        this.outputWidth = outputWidth;
        return this;
    }

    public int getOutputHeight() {
        // Uses the same fallback as the width, so a result of 0 means that neither a positive
        // height nor a bitmap was available.
        if (outputHeight > 0) {
            return outputHeight;
        } else if (pictureBmp != null) {
            return pictureBmp.getHeight();
        } else {
            return 0;
        }
    }

    public STPictureProcessInfo setOutputHeight(int outputHeight) {
        this.outputHeight = outputHeight;
        return this;
    }
}
