/*
 * Integer parent types for filters, the values getFilterParentType returns and FilterController
 * keys its cache by; codes below TYPE_MAX count as parent types.
 */
package com.lorrenia.stvideosdk.core.filter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface FilterType {
    int TYPE_UNKNOWN = 0;
    int TYPE_FACE_LIFT = 1;
    int TYPE_FACE_THEME = 2;
    int TYPE_STYLE = 3;
    int TYPE_TONE_CURVE = 4;
    int TYPE_COSMETIC = 5;
    int TYPE_DYNAMIC_STICKER = 6;
    int TYPE_SPLIT_SCREEN = 7;
    int TYPE_3D_STICKER = 8;
    int TYPE_PROP_COMBINATION = 9;
    int TYPE_VIDEO_PLAY = 10;
    int TYPE_3D_MAGIC = 11;
    int TYPE_MAX = 100;

    @Retention(RetentionPolicy.SOURCE)
    @interface Type {
    }
}
