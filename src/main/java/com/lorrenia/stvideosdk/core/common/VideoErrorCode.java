/*
 * Error and exception codes as plain int constants. The leading hex digit separates the groups:
 * 0x1xxx holds the camera, GL surface, hardware encoder and argument errors; 0x2xxx holds the
 * per-frame encoding exceptions; 0x3xxx holds encoder stop and release; and 0x4xxx holds muxer
 * stop and release.
 */
package com.lorrenia.stvideosdk.core.common;

public class VideoErrorCode {

  public static final int ERROR_CAMERA_RUN_ERROR = 0x1003;
  public static final int ERROR_CREATE_GL_SURFACE = 0x1001;

  public static final int ERROR_HARDWARE_ENCODE_SETUP = 0x1002;

  public static final int ERROR_ILLEGAL_ARGUMENT = 0x1003;

  // Encode new frame
  public static final int EXCEPTION_ENCODE_HANDLE_ENCODE_DATA = 0x2003;
  public static final int EXCEPTION_ENCODE_SIGNAL_END_OF_INPUTSTREAM = 0x2004;
  public static final int EXCEPTION_ENCODE_DEQUEUE_OUTPUT_BUFFER = 0x2002;
  public static final int EXCEPTION_ENCODE_GET_OUTPUT_BUFFERS = 0x2001;
  public static final int EXCEPTION_ENCODE_OUTPUT_FORMAT_CHANGED = 0x2005;

  // Release mediacodec
  public static final int EXCEPTION_ENCODE_ENCODER_STOP = 0x3001;
  public static final int EXCEPTION_ENCODE_MUXER_RELEASE = 0x4002;
  public static final int EXCEPTION_ENCODE_MUXER_STOP = 0x4001;
  public static final int EXCEPTION_ENCODE_ENCODER_RELEASE = 0x3002;

}
