/*
 * A message holder with a fixed event code and mutable arguments. The shorter constructors chain
 * down to the four-argument one, filling missing ints with 0 and the object with null. toString
 * prints all four fields.
 */
package com.lorrenia.stvideosdk.core.common;

public class VideoEvent {
  public final int eventWhat;
  public int eventArg1;
  public int eventArg2;
  public Object eventObj;

  public VideoEvent(int what, int arg1, int arg2, Object obj) {
    this.eventWhat = what;
    this.eventArg1 = arg1;
    this.eventArg2 = arg2;
    this.eventObj = obj;
  }

  public VideoEvent(int what, int arg1, int arg2) {
    this(what, arg1, arg2, null);
  }

  public VideoEvent(int what, int arg1) {
    this(what, arg1, 0);
  }

  public VideoEvent(int what) {
    this(what, 0, 0);
  }

  @Override
  public String toString() {
    return "VideoEvent{" +
            "eventWhat=" + eventWhat +
            ", eventArg1=" + eventArg1 +
            ", eventArg2=" + eventArg2 +
            ", eventObj=" + eventObj +
            '}';
  }
}
