/*
 * Holds four package-private ints for an image's orientation, format and size, each zero until
 * assigned.
 */
package com.lorrenia.detector;

public class FaceImageDetectorConfig {
    int orientation;
    int format;
    int width;
    int height;
}
