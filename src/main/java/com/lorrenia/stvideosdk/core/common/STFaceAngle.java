package com.lorrenia.stvideosdk.core.common;

/**
 * Description : 人脸姿态角度
 */
public class STFaceAngle {

    /**
     * Plain mutable fields that stay zero until they are assigned.
     */
    public float pitch;//俯仰角
    public float yaw;//偏航角
    public float roll;//旋转角
}
