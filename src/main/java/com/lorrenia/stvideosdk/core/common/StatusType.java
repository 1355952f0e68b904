/*
 * Lifecycle state codes as IntDef ints. UNINITIALIZED is -1, which sets it apart from the 0–4 run
 * from INITIALIZED through STOP.
 */
package com.lorrenia.stvideosdk.core.common;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@IntDef({StatusType.INITIALIZED, StatusType.START, StatusType.PAUSE, StatusType.RESUME, StatusType.STOP,
        StatusType.UNINITIALIZED})
public @interface StatusType {
  int INITIALIZED = 0;
  int START = 1;
  int PAUSE = 2;
  int RESUME = 3;
  int STOP = 4;
  int UNINITIALIZED = -1;
}
