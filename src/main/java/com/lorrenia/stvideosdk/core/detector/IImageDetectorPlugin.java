/*
 * Declares a detector plugin that reports whether it wants frame data, takes image buffers and
 * face results, and runs detection on request.
 */
package com.lorrenia.stvideosdk.core.detector;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.util.List;

public interface IImageDetectorPlugin {

    boolean isNeedDetectData();

    void detectorImageData(ByteBuffer data, int width, int height, int imageFormat, int orientation);

    void detectorPerform();

    void detectorFaceData(boolean needFaceMesh, int faceCounts, Rect[] faceRect, List<float[]> faceshapeList);

}
