/*
 * Mutable holder for a model path and its path type, built fluently because each setter returns
 * the same instance. cloneParam copies both fields from another instance, which FaceDetectEngine
 * uses to keep its own copy of the caller's settings.
 */
package com.lorrenia.stvideosdk.core.face_detect;

public class FDEngineParam {

    private String binaryPath;
    /**
     * Defaults to 0, which equals FaceDetectEngine.PathType.INFILE.
     */
    private int pathType;


    public static FDEngineParam build() {
        return new FDEngineParam();
    }

    public FDEngineParam setBinaryPath(String binaryPath) {
        this.binaryPath = binaryPath;
        return this;
    }

    public FDEngineParam setPathType(int pathType) {
        this.pathType = pathType;
        return this;
    }

    public String getBinaryPath() {
        return binaryPath;
    }

    public int getPathType() {
        return pathType;
    }

    public void cloneParam(FDEngineParam otherParam) {
        this.pathType = otherParam.getPathType();
        this.binaryPath = otherParam.getBinaryPath();
    }

    @Override
    public String toString() {
        return "FDEngineParam{" +
                "\nbinaryPath = '" + binaryPath + '\'' +
                ", \n" +
                "pathType = " + pathType + "\n" +
                '}';
    }

}
