/*
 * Int event codes meant for VideoEvent.eventWhat, here one for the live encoder.
 */
package com.lorrenia.stvideosdk.core.common;

public class VideoEventCode {
  /** **** Live **** */
  public static final int VE_LIVE_ENCODER_RELEASE_IN_GL = 10001;
}
