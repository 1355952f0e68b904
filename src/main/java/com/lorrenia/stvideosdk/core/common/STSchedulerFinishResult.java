/*
 * Public-field summary of a finished run: the average frame rates of the camera, rendering and
 * encoding, plus the camera's width and height. toString prints all five fields.
 */
package com.lorrenia.stvideosdk.core.common;

public class STSchedulerFinishResult {
    public float cameraAvgFPS;
    public float renderAvgFPS;
    public float encoderAvgFPS;
    public int cameraWidth;
    public int cameraHeight;

    @Override
    public String toString() {
        return "STSchedulerFinishResult{" +
                "cameraAvgFPS=" + cameraAvgFPS +
                ", renderAvgFPS=" + renderAvgFPS +
                ", encoderAvgFPS=" + encoderAvgFPS +
                ", cameraWidth=" + cameraWidth +
                ", cameraHeight=" + cameraHeight +
                '}';
    }
}
