/*
 * Source-retained int codes for the camera lifecycle states, numbered 0 to 4 in the order they are
 * declared.
 */
package com.lorrenia.stvideosdk.core.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CameraStatus {
    int OPENED = 0;
    int PREVIEW_STARTING = 1;
    int PREVIEWING = 2;
    int SWITCHED = 3;
    int CLOSED = 4;
}
