/*
 * Supplier that is asked for a timestamp in milliseconds each time one is needed.
 */
package com.lorrenia.stvideosdk.core.common;

public interface ITimeCallback {
    long getTimestampMillis();
}
