/*
 * Chained holder for the model type, path type and model paths that STDetectManager.setupModel
 * reads; each setter returns this, so calls can chain after build(). The nested annotations group
 * the int constants for model, path, parameter and image types. They have SOURCE retention, so the
 * annotations exist only at compile time, while their fields are ordinary constant ints.
 */
package com.lorrenia.stvideosdk.core.detector;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class STDetectorParam {
    private int modelType;
    private String binaryPath;
    private String subBinaryPath;
    private int pathType;

    public STDetectorParam() {
        // 0 matches no ModelType constant, so a param whose type is never set still gets the path
        // prefixing in setupModel.
        modelType = 0;
    }

    public static STDetectorParam build() {
        return new STDetectorParam();
    }

    public int getModelType() {
        return modelType;
    }

    public String getBinaryPath() {
        return binaryPath;
    }

    public String getSubBinaryPath() {
        return subBinaryPath;
    }

    public int getPathType() {
        return pathType;
    }

    public STDetectorParam setModelType(int modelType) {
        this.modelType = modelType;
        return this;
    }

    public STDetectorParam setBinaryPath(String binaryPath) {
        this.binaryPath = binaryPath;
        return this;
    }

    public STDetectorParam setSubBinaryPath(String subBinaryPath) {
        this.subBinaryPath = subBinaryPath;
        return this;
    }

    public STDetectorParam setPathType(@PathType int pathType) {
        this.pathType = pathType;
        return this;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ModelType {
        public int FACE_DETECT = 1001;
        public int FACE_GENDER = 1002;
        public int FACE_VERIFY = 1003;
        public int FACE_SAME_FROM_IMAGE = 1004;
        public int FACE_DETECT_BY_IMAGE = 1005;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PathType {
        public int INFILE = 0;
        public int ASSET = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ParamType {
        public int FACE_DETECT_PARAM_TYPE_PITCH_YAW_ACTION_DEGREE = 100101;
        public int FACE_VERIFY_PARAM_TYPE_SIMILAR_THRESH = 100301;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ImageType {
        /**
         * 正常人脸检测模型
         */
        public int NORMAL = 1;
        /**
         * 照片人脸检测的模型
         */
        public int BASE_IMAGE = 2;
        /**
         * 用于视频解码数据的人脸检测
         */
        public int IMAGE_DETECT_VIDEO = 3;
        /**
         * 用于相机数据处理
         */
        public int IMAGE_DETECT_CAMERA = 4;
    }
}
