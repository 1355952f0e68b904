/*
 * Describes one stream's rectangle in a mixed layout by its two corners, plus an aspect ratio and
 * a normalized width. toString writes all six values as JSON.
 */
package com.jalbetec.model;

import com.jalbetec.utils.JSONExtObject;

public class AMSMixStreamLayout {
    /**
     * 左上角的 x 轴坐标。
     */
    public float left;

    /**
     * 左上角的 y 轴坐标。
     */
    public float top;

    /**
     * 右下角的 x 轴坐标。
     */
    public float right;

    /**
     * 右下角的 y 轴坐标。
     */
    public float bottom;

    /**
     * 宽高比
     */
    public float aspectRatio;

    /**
     * 归一化宽度
     */
    public float normalizeWidth;

    /**
     * Sets only the corners. aspectRatio and normalizeWidth stay 0 until they are assigned
     * directly.
     */
    public AMSMixStreamLayout(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public AMSMixStreamLayout() {

    }

    @Override
    public String toString() {
        // All six floats are written, including unassigned ones as 0.
        JSONExtObject jsonObject = new JSONExtObject();

        jsonObject.put("left", left);
        jsonObject.put("top", top);
        jsonObject.put("right", right);
        jsonObject.put("bottom", bottom);
        jsonObject.put("aspectRatio", aspectRatio);
        jsonObject.put("normalizeWidth", normalizeWidth);

        return jsonObject.toString();
    }
}
