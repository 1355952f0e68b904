/*
 * Single-method interface that an implementer uses to report a float ratio whenever it is asked.
 */
package com.lorrenia.stvideosdk.core.common;

public interface IFirstPartVideoRatioChangeListener {
    float getRatioOfFirstPart();
}
