/*
 * Filter processor fixed to video-edit mode that initialises its native filters during
 * construction.
 */
package com.lorrenia.stvideosdk.core.processor;

public class VideoEditFilterProcessor extends FilterProcessor {

    public VideoEditFilterProcessor() {
        this(-1);
    }

    public VideoEditFilterProcessor(int prefer_width) {
        super(MODE_VIDEO_EDIT, prefer_width);
        initFilters();
    }
}
