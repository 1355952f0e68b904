/*
 * Base state shared by user roles: ids, root layout, application, a main-thread handler, an
 * enter-room flag, a stream engine context, three volume log limiters, and flags for capture and
 * encoding. A static factory maps a stream engine type string to a peer class name and
 * instantiates that class by reflection, so peer classes are resolved only at run time. The
 * configuration override parameter is a static field set through a static setter, so every
 * instance and subclass sees the same value.
 */
package com.jalbetec.user;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import com.jalbetec.StreamWindowManager;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.MSConfigOverrideParam;
import com.jalbetec.model.StreamEngineContext;
import com.jalbetec.peer.BasePeerInterface;
import com.jalbetec.utils.AMS;
import com.jalbetec.utils.VolumeLogLimiter;

public abstract class BaseUser {

  private static final String TAG = "BaseUser";

  /* 流引擎配置参数 */
  protected static MSConfigOverrideParam mMSConfigOverrideParam;

  protected String userId;
  protected String roomId;
  protected ViewGroup rootLayout;
  protected Application application;
  /**
   * Bound to the main looper, so anything posted here runs on the UI thread no matter which thread
   * posts it.
   */
  protected Handler handler = new Handler(Looper.getMainLooper());

  protected boolean isEnterRoom;

  protected final StreamEngineContext streamEngineContext = new StreamEngineContext();

  protected final VolumeLogLimiter fcVoiceVolume = new VolumeLogLimiter();
  protected final VolumeLogLimiter fcGuideVolume = new VolumeLogLimiter();
  protected final VolumeLogLimiter fcAccompanyVolume = new VolumeLogLimiter();

  public BaseUser() {
    Log.d(TAG, "BaseUser Constructor");
  }

  protected boolean useExternalAudioCapture;
  protected boolean useExternalVideoCapture;

  protected boolean useExternalVideoEncoding;
  protected boolean useInternalVideoEncodingTexture;

  /**
   * Only zego, zegoplus and zorro produce a peer. The switch matches bigo, kax and 3T but rejects
   * them. Any other string, including another letter case such as ZEGO, reaches the default. A
   * null type throws NullPointerException from the string switch.
   */
  protected static BasePeerInterface createPeerFactory(String streamEngineType) {
    AMSLog.tracker(TAG, "peer", "createPeerFactory_BaseUser", "streamType=" + streamEngineType);

    switch (streamEngineType) {
      case "zego":
        return createPeer("com.jalbetec.peer.zego.ZegoPeer");
      case "zegoplus":
        return createPeer("com.jalbetec.peer.zego.ZegoPlusPeer");
      case "bigo":
        throw new IllegalArgumentException("target " + streamEngineType + " is unsupported!");
      case "zorro":
        return createPeer("com.jalbetec.peer.zorro.ZorroPeer");
      case "kax":
        throw new IllegalArgumentException("target " + streamEngineType + " is unsupported!");
      case "3T":
        throw new IllegalArgumentException("target " + streamEngineType + " is unsupported!");
      default:
        throw new IllegalArgumentException("connectEngineType is illegal!");
    }
  }

  /**
   * The class needs an accessible no-argument constructor. Any failure, including a missing class
   * or a failed cast, is printed and rethrown as IllegalArgumentException, so the result is never
   * null.
   */
  private static BasePeerInterface createPeer(String peerClass) {
    try {
      Class<?> clz = Class.forName(peerClass);
      return (BasePeerInterface) clz.newInstance();
    } catch (Exception e) {
      e.printStackTrace();
    }
    throw new IllegalArgumentException("Instantiation " + peerClass + " failed!");
  }

  /**
   * A null layout reports 0*0. Any exception returns an empty string, and it is logged only when
   * AMSLog.isDebug() is true.
   */
  protected static String printLayoutSize(ViewGroup layout) {
    try {
      int layoutWidth = 0;
      int layoutHeight = 0;
      if (layout != null) {
        layoutWidth = layout.getWidth();
        layoutHeight = layout.getHeight();
      }

      return "windowManager:[width:" + StreamWindowManager.getFullWindowWidth() + "*height:"
             + StreamWindowManager.getFullWindowHeight() + "]-rootLayout:[width:" + layoutWidth + "*height:" + layoutHeight + "]-layoutHash:" + AMS.HashCode(layout);
    } catch (Exception ex) {
      if (AMSLog.isDebug()) {
        AMSLog.e(TAG, "printLayoutSize_exception:" + ex.getMessage());
      }
      return "";
    }
  }

  /**
   * Writes the static field, so the value applies to all instances until the next call replaces
   * it.
   */
  public static void setMSConfigOverrideParam(MSConfigOverrideParam msConfigOverrideParam) {
    mMSConfigOverrideParam = msConfigOverrideParam;
  }

  protected void onBaseUserRecordStats(long averageMs, int maxMs, int limitMs, int count, boolean isOvertime) {
    AMSLog.tracker(TAG, "publish", "onRecordStats_BaseUser", "averageMs:" + averageMs + " maxMs:"
                                                             + maxMs + " limitMs:" + limitMs + " count:" + count + " isOvertime:" + isOvertime);
  }
}
