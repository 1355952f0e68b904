/*
 * Declares the contract a face detector reports through, together with the integer codes both
 * sides share: detection types 1 to 4, action flags, gender results and identity-verification
 * result codes. Each action flag is a distinct power of two (1, 2, 4, 8, 16), so several can be
 * OR-ed into one int and tested with a bitwise AND. onActionDetect carries a single type/action
 * pair, while onActionDetectFinish delivers the collected map.
 */
package com.lorrenia.stvideosdk.core.callback;

import java.util.Map;

/**
 * Values repeat across groups: 1 is both DETECT_TYPE_FACE_ACTION and
 * FACE_DETECT_ACTION_MOUTH_OPEN, and 0 is both FACE_DETECT_GENDER_MALE and FACE_VIDEO_VER_SUCCESS.
 * A code therefore only has meaning next to the group it belongs to. Fields written without
 * modifiers are still public static final, as every interface field is.
 */
public interface IDetectorCallback {

    //人脸检测动作的类型
    /**
     * 脸动作
     */
    public static final int DETECT_TYPE_FACE_ACTION = 1;
    /**
     * 性别年龄
     */
    public static final int DETECT_TYPE_FACE_GENDER = 2;
    /**
     * 人证核身
     */
    public static final int DETECT_TYPE_FACE_VERIFY = 3;
    /**
     * 判断图片、视频里面是否是同一个人
     */
    public static final int DETECT_TYPE_SAME_FACE_FROM_IMAGE = 4;


    //脸动作类型
    /**
     * 张嘴
     */
    public static final int FACE_DETECT_ACTION_MOUTH_OPEN = 1;
    /**
     * 眨眼
     */
    public static final int FACE_DETECT_ACTION_EYE_BLINK = 1 << 1;
    /**
     * 摇头
     */
    public static final int FACE_DETECT_ACTION_HEAD_YAW = 1 << 2;
    /**
     * 点头
     */
    public static final int FACE_DETECT_ACTION_HEAD_PITCH = 1 << 3;
    /**
     * 挑眉
     */
    public static final int FACE_DETECT_ACTION_BROW_JUMP = 1 << 4;

    /**
     * 男性性别
     */
    public static final int FACE_DETECT_GENDER_MALE = 0;
    /**
     * 女性性别
     */
    public static final int FACE_DETECT_GENDER_FEMALE = 1;
    /**
     * 未知性别
     */
    public static final int FACE_DETECT_GENDER_UNKNOWN = 2;
    /**
     * 检测到抽取到的人脸太小
     */
    public static final int FACE_DETECT_GENDER_FACE_TOO_SMALL = 3;

    //人证核身相关

    /**
     * 该错误码表示视频里面的人脸和身份证上面的人一致
     */
    int FACE_VIDEO_VER_SUCCESS = 0;
    /**
     * 该错误码表示未设置人证比对基准图片
     */
    int FACE_VIDEO_VER_NOT_SET_BASE_IMAGE = 3000;
    /**
     * 该错误码表示视频里面的人和身份证上的人不一致
     */
    int FACE_VIDEO_VER_NOT_SAME_FACE = 3001;
    /**
     * 该错误码表示当前视频中提取不到人脸
     */
    int FACE_ID_FACE_NO_FACE = 3002;
    /**
     * 该错误码表示当前视频中有多个人脸
     */
    int FACE_ID_FACE_FACE_TOO_MORE = 3003;
    /**
     * 该错误码表示未知错误
     */
    int FACE_ID_FACE_UNKNOWN = 3004;
    /**
     * 该错误码表示当前视频提取到的人脸人像太小
     */
    int FACE_ID_FACE_TOO_SMALL = 2000;


    /**
     * 当前的人脸动作检测
     *
     * @param detectType   动作类型
     * @param detectAction 目前检测到的动作
     */
    void onActionDetect(int detectType, int detectAction);

    /**
     * 人脸动作检测完成
     *
     * @param actionMaps key=检测动作类型  value=检测到的结果
     */
    void onActionDetectFinish(Map<Integer, Integer> actionMaps);

}
