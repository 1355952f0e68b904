/*
 * Mutable face result holder; facePoints starts as an empty list, while both arrays start null
 * until assigned.
 */
package com.lorrenia.stvideosdk.core.face_detect;

import android.graphics.Rect;

import com.lorrenia.stvideosdk.core.common.STFaceAngle;

import java.util.ArrayList;
import java.util.List;

public class STFaceData {
    public int faceNum;
    public List<float[]> facePoints = new ArrayList<>();
    public STFaceAngle[] faceAngleArray;
    public Rect[] faceRectArray;
}
