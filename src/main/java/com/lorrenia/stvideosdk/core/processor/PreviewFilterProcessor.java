/*
 * Filter processor fixed to preview mode, created with the default extra value of -1.
 */
package com.lorrenia.stvideosdk.core.processor;

public class PreviewFilterProcessor extends FilterProcessor {

    public PreviewFilterProcessor() {
        super(MODE_PREVIEW);
    }
}
