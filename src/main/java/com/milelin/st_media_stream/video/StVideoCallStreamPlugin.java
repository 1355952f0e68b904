/*
 * Bridges a Flutter app to a native video-call and streaming engine. Method calls on the
 * st_video_call_stream channel are sent to a lazily created VideoCallStreamInterface. Engine,
 * safety-review and face-detection callbacks are turned into maps and pushed to Dart through one
 * event channel, always by way of sendEvent, which posts to the main thread and wraps each payload
 * as type, event and data. Face screenshots combine the face listener, flags toggled by method
 * calls and a single-thread executor created by setOnFaceDetectListener, so that call must come
 * before any capture. Detaching clears the sink, the handler and the executor, after which events
 * are dropped.
 */
package com.milelin.st_media_stream.video;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.jalbetec.model.ConnectModel;
import com.jalbetec.model.MixStreamSlotInfo;
import com.jalbetec.model.MixStreamVolumeInfo;
import com.milelin.st_media_stream.listeners.AmsListenerImpl;
import com.milelin.st_media_stream.utils.BitmapCacheUtil;
import com.milelin.st_media_stream.utils.ZipUtil;
import com.lorrenia.detector.ISafetyReviewDetectorCallback;
import com.lorrenia.stvideosdk.core.common.OnFaceDetectListener;
import com.lorrenia.stvideosdk.core.common.STFaceAngle;
import com.lorrenia.stvideosdk.core.exception.STCameraException;
import com.lorrenia.stvideosdk.core.face_detect.STDetectImage;
import com.lorrenia.stvideosdk.core.face_detect.STFaceData;
import com.lorrenia.stvideosdk.core.filter.FilterParam;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class StVideoCallStreamPlugin implements FlutterPlugin, MethodCallHandler {

  private static final String TAG = StVideoCallStreamPlugin.class.getSimpleName();
  private MethodChannel channel;
  private EventChannel eventChannel;
  /**
   * Set by onListen and cleared by onCancel or on detach, so it is null whenever Dart has no
   * active listener; sendEvent then discards events instead of queueing them. It is read and
   * written only while holding eventSinkLock.
   */
  private EventChannel.EventSink eventSink;
  private final Object eventSinkLock = new Object();
  /**
   * Main-looper handler that sendEvent posts every delivery to. It is null before
   * onAttachedToEngine and after onDetachedFromEngine, and in both states sendEvent does nothing.
   */
  private Handler mainHandler;
  /**
   * Volatile so that the double-checked creation in ensureVideoCallStream makes the finished
   * instance visible to other threads. It stays null until the first method call or engine
   * callback that needs the engine, and deinit does not clear it.
   */
  private volatile VideoCallStreamInterface videoCallStream;
  /**
   * Application context taken from the binding. Engine calls cast its getApplicationContext()
   * result to Application, and the same context is handed to the bitmap and zip helpers.
   */
  private Context context;
  /**
   * Stored by startCameraPreview and read by onPrepareResource, which puts it in place of every
   * local resource path. It is null until startCameraPreview has run at least once.
   */
  private String faceModelPath;
  // 人脸检测专用线程池，避免创建过多线程
  private ExecutorService faceDetectExecutor;
  // 防止同时保存多张截屏
  private final AtomicBoolean isSavingFaceImage = new AtomicBoolean(false);
  // 记录上次保存图片的时间，限制保存频率
  private final AtomicLong lastFaceSaveTime = new AtomicLong(0);
  // 保存图片的最小时间间隔（毫秒），避免过于频繁
  private static final long FACE_SAVE_INTERVAL_MS = 1000;
  // 人脸截屏功能开关
  private final AtomicBoolean isFaceScreenshotEnabled = new AtomicBoolean(false);
  // 记录第一次检测到正脸的时间，用于延迟截屏
  private final AtomicLong firstFrontFaceDetectedTime = new AtomicLong(0);
  // 延迟截屏的时间（毫秒）
  private static final long FACE_SCREENSHOT_DELAY_MS = 1000;

  public StVideoCallStreamPlugin() {}

  /**
   * Wires the method channel, the event channel and three platform-view factories to one binary
   * messenger; the channel names and view-type strings must match the Dart side exactly.
   * mainHandler is created here, so events raised before attachment are dropped by sendEvent.
   */
  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    Log.d("StMediaStreamPlugin", this.hashCode() + " onAttachedToEngine++++++++++++++");
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "st_video_call_stream");
    channel.setMethodCallHandler(this);
    mainHandler = new Handler(Looper.getMainLooper());
    eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "st_video_call_stream_events");
    // onListen stores the sink that Dart subscribed with and onCancel clears it. Both take
    // eventSinkLock, the same lock the posted runnable in sendEvent holds while it checks and uses
    // the sink.
    eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, EventChannel.EventSink sink) {
        Log.d("StMediaStreamPlugin", StVideoCallStreamPlugin.this.hashCode() +" eventChannel onListen ++++++++++++++" + sink);
        synchronized (eventSinkLock) {
          eventSink = sink;
        }
      }

      @Override
      public void onCancel(Object arguments) {
        Log.d("StMediaStreamPlugin", this.hashCode() + " eventChannel onCancel ++++++++++++++");
        synchronized (eventSinkLock) {
          eventSink = null;
        }
      }
    });
    context = flutterPluginBinding.getApplicationContext();
    Log.d("StMediaStreamPlugin", this.hashCode() + " onAttachedToEngine---------------------");
    
    // 注册视频预览 PlatformView
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
        "plugins.st_video_sdk/st_video_preview",
        new VideoPreviewFactory(flutterPluginBinding.getBinaryMessenger())
    );
  
    // 注册相机预览 PlatformView
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
        "plugins.st_video_sdk/st_camera_preview",
        new CameraPreviewFactory(flutterPluginBinding.getBinaryMessenger())
    );
  
    // 注册远程视图 PlatformView
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
        "plugins.st_video_sdk/st_remote_view",
        new RemoteViewFactory(flutterPluginBinding.getBinaryMessenger())
    );
  }

  /**
   * Builds a new safety-review callback object on each call; startCameraPreview passes one to the
   * engine. Each method turns its arguments into a map and emits it under the faceDetection type,
   * and onPrepareResource also hands rewritten resource paths back to the engine.
   */
  private ISafetyReviewDetectorCallback getSafetyReviewDetectorCallback() {
    return new ISafetyReviewDetectorCallback() {
      // Saves the flagged frames before telling Dart. The bitmaps are written under the prefix
      // detect_<type>_<reason> and zipped into a file named with the same prefix plus a
      // millisecond timestamp; for type 3 and reason 7 the prefix is detect_3_7. zipFilePath
      // reaches Dart as null when the queue is null or empty, when no file was saved, or when
      // zipping returns null.
      @Override
      public void onDetectCallback(int type, int reason, Queue<Bitmap> bitmaps, long startTime, long endTime) {
        Log.e("VideoCallStreamImpl", "----->onDetectCallback: type = " + type + ", code = " + reason + ", duration = " + (endTime - startTime));
        
        // 处理 Bitmap 列表：保存到缓存并打包成 ZIP
        List<String> bitmapFilePaths = new ArrayList<>();
        String zipFilePath = null;
        
        if (bitmaps != null && !bitmaps.isEmpty()) {
          // 1. 将 Bitmap 列表按类型和code保存到缓存目录
          String prefix = "detect_" + type + "_" + reason;
          // The helper's list replaces the empty default; when it comes back empty no zip is
          // attempted and the event still goes out with a null zip path.
          bitmapFilePaths = BitmapCacheUtil.saveBitmapListToCache(context, bitmaps, prefix);
          
          if (!bitmapFilePaths.isEmpty()) {
            // 2. 打包成 ZIP 文件
            String zipFileName = "detect_" + type + "_" + reason + "_" + 
                new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
            zipFilePath = ZipUtil.createZipFromFiles(context, bitmapFilePaths, zipFileName);
            
            // The loose images are deleted only after a zip path came back, so a failed zip leaves
            // them in place.
            if (zipFilePath != null) {
              // 3. 删除原始的图片文件，只保留 ZIP 文件
              int deletedCount = ZipUtil.deleteFiles(bitmapFilePaths);
              Log.d("StVideoCallStreamPlugin", "成功删除 " + deletedCount + " 个原始图片文件");
            }
          }
        }
        
        // The map is built on the callback's thread but delivered later on the main thread by
        // sendEvent.
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("code", reason);
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        params.put("bitmapCount", bitmaps != null ? bitmaps.size() : 0);
        // 传递 ZIP 文件路径
        params.put("zipFilePath", zipFilePath);
        sendEvent("faceDetection", "onDetectCallback", params);
      }

      // Sends start, end and their precomputed difference; a start of 1000 and an end of 4500 give
      // a duration of 3500.
      @Override
      public void onDetectEmptyLiveTime(long startTime, long endTime) {
        long duration = endTime - startTime;
        Log.e("VideoCallStreamImpl", "onDetectEmptyLiveTime startTime = " + startTime +
            ", endTime = " + endTime + ", duration = " + duration);
        Map<String, Object> params = new HashMap<>();
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        params.put("duration", duration);
        sendEvent("faceDetection", "onDetectEmptyLiveTime", params);
      }

      // Passes the detector's type and code through unchanged.
      @Override
      public void onErrorCallback(int type, int code) {
        Log.e("VideoCallStreamImpl", "onErrorCallback: type = " + type + ", code = " + code);
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("code", code);
        sendEvent("faceDetection", "onErrorCallback", params);
      }

      // Sends the accumulated empty-live duration as its only value.
      @Override
      public void onDetectTimeFinish(long emptyLiveDuration) {
        Log.e("VideoCallStreamImpl", "onDetectTimeFinish:" + emptyLiveDuration);
        Map<String, Object> params = new HashMap<>();
        params.put("emptyLiveDuration", emptyLiveDuration);
        sendEvent("faceDetection", "onDetectTimeFinish", params);
      }

      // Uses the list in two ways. Dart gets the original id and path pairs. The engine gets a
      // rewritten list in which entries whose path starts with http are dropped and the rest keep
      // their id but point at faceModelPath. For example, a list holding id 1 with a path starting
      // with http and id 2 with /data/m.bin becomes the single entry (2, faceModelPath). The
      // engine is updated before the event is sent.
      @Override
      public void onPrepareResource(List<Pair<Integer, String>> resourceList) {
        Log.e("VideoCallStreamImpl", "onPrepareResource: resourceList = " + resourceList);
        // 将 resourceList 转换为可序列化的格式
        List<Map<String, Object>> resourceListMap = new ArrayList<>();
        // A null resourceList throws here. A null path is stored as is in this first loop but
        // throws at startsWith in the second, before anything is sent.
        for (Pair<Integer, String> pair : resourceList) {
          Map<String, Object> item = new HashMap<>();
          item.put("id", pair.first);
          item.put("path", pair.second);
          resourceListMap.add(item);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("resourceList", resourceListMap);

        List<Pair<Integer, String>> newResourceList = new ArrayList<>();
        for (Pair<Integer, String> pair : resourceList) {
          if (pair.second.startsWith("http") || pair.second.startsWith("https")) {
            continue;
          }
          // faceModelPath is whatever startCameraPreview last stored, and it is null if that call
          // has not happened.
          newResourceList.add(new Pair<>(pair.first, faceModelPath));
        }
        // ensureVideoCallStream creates the engine instance if no method call has done so yet.
        ensureVideoCallStream().updateResourceDetector(newResourceList);
        sendEvent("faceDetection", "onPrepareResource", params);
      }
    };
  }

  /**
   * Returns a new adapter that maps each engine callback to one sendEvent, grouped by type such as
   * audio, room, pk, live, streamer, quality, camera, slot and viewer. Objects such as
   * ConnectModel, the mix lists and camera exceptions are sent as text. When such an object is
   * null, its key is left out and an empty map is sent. startCameraPreview, changeFilter and
   * setStreamerStreamEngineParameter each create their own instance.
   */
  private AmsListenerImpl getAmsListener() {
    return new AmsListenerImpl() {
      @Override
      public void onAudioDataDumpStart() {
        // Events without a payload pass null, so Dart sees data as null rather than an empty map.
        sendEvent("audio", "audioDataDumpStart", null);
      }

      @Override
      public void onAudioDataDumpFinish() {
        sendEvent("audio", "audioDataDumpFinish", null);
      }

      @Override
      public void onAudioPitchUpdate(int pitch, boolean isHint, double time) {
        Map<String, Object> params = new HashMap<>();
        params.put("pitch", pitch);
        params.put("isHint", isHint);
        params.put("time", time);
        sendEvent("audio", "audioPitchUpdate", params);
      }

      @Override
      public void onAudioRecordStatus(boolean mute) {
        Map<String, Object> params = new HashMap<>();
        params.put("mute", mute);
        sendEvent("audio", "audioRecordStatus", params);
      }

      @Override
      public void onAudioRouteChange(int audioRoute) {
        Map<String, Object> params = new HashMap<>();
        params.put("audioRoute", audioRoute);
        sendEvent("audio", "audioRouteChange", params);
      }

      @Override
      public void onAudioRecordError(int errorCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("errorCode", errorCode);
        sendEvent("audio", "audioRecordError", params);
      }

      @Override
      public void onAudioScore(int curSentenceIndex, int sentenceScore, int totalScore) {
        Map<String, Object> params = new HashMap<>();
        params.put("curSentenceIndex", curSentenceIndex);
        params.put("sentenceScore", sentenceScore);
        params.put("totalScore", totalScore);
        sendEvent("audio", "audioScore", params);
      }

      @Override
      public void onConnectionLost() {
        sendEvent("connection", "connectionLost", null);
      }

      // The keys do not follow the parameter names: module is sent as errCode, errorCode as errMsg
      // and extra as userId, so Dart must read these exact keys.
      @Override
      public void onError(int module, int errorCode, String extra) {
        Map<String, Object> params = new HashMap<>();
        params.put("errCode", module);
        params.put("errMsg", errorCode);
        params.put("userId", extra);
        sendEvent("error", "error", params);
      }

      @Override
      public void onFirstRemoteAudioFrameComing(String userId, long timeMs1970) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("timeMs1970", timeMs1970);
        sendEvent("audio", "firstRemoteAudioFrameComing", params);
      }

      @Override
      public void onJoinRoomSuccess(String userId, int role, String roomId) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("role", role);
        params.put("roomId", roomId);
        sendEvent("room", "joinRoomSuccess", params);
      }

      @Override
      public void onLeaveRoom(String roomId) {
        Map<String, Object> params = new HashMap<>();
        params.put("roomId", roomId);
        sendEvent("room", "leaveRoom", params);
      }

      @Override
      public void onLocalAudioQuality(int encodeBitrate, int sendBitrate, float loseRate, int delay) {
        Map<String, Object> params = new HashMap<>();
        params.put("encodeBitrate", encodeBitrate);
        params.put("sendBitrate", sendBitrate);
        params.put("loseRate", loseRate);
        params.put("delay", delay);
        sendEvent("audio", "localAudioQuality", params);
      }

      @Override
      public void onMultiRoomSpeakerJoined(String roomId, String userId) {
        Map<String, Object> params = new HashMap<>();
        params.put("roomId", roomId);
        params.put("userId", userId);
        sendEvent("room", "multiRoomSpeakerJoined", params);
      }

      @Override
      public void onMultiRoomSpeakerLeft(String roomId, String userId) {
        Map<String, Object> params = new HashMap<>();
        params.put("roomId", roomId);
        params.put("userId", userId);
        sendEvent("room", "multiRoomSpeakerLeft", params);
      }

      @Override
      public void onUserSpeakingIndication(String userId, boolean isSpeaking, int audioLevel) {
        // 该事件不发送到 Flutter 端
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("isSpeaking", isSpeaking);
        params.put("audioLevel", audioLevel);
      }
      @Override
      public void onAccompanyFinish() {
        sendEvent("accompany", "accompanyFinish", null);
      }

      @Override
      public void onAccompanyError(int errorCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("errorCode", errorCode);
        sendEvent("accompany", "accompanyError", params);
      }

      @Override
      public void onPkReady() {
        sendEvent("pk", "pkReady", null);
      }

      @Override
      public void onPkStart(String localUid, String remoteUid) {
        Map<String, Object> params = new HashMap<>();
        params.put("localUid", localUid);
        params.put("remoteUid", remoteUid);
        sendEvent("pk", "pkStart", params);
      }

      @Override
      public void onPkStop() {
        sendEvent("pk", "pkStop", null);
      }

      @Override
      public void onPkError(int errorCode, String userId, String description) {
        Map<String, Object> params = new HashMap<>();
        params.put("errorCode", errorCode);
        params.put("userId", userId);
        params.put("description", description);
        sendEvent("pk", "pkError", params);
      }

      @Override
      public void onLiveStart(String streamType, String streamInfo, String creatorPeerInfo, boolean isUpdate) {
        Map<String, Object> params = new HashMap<>();
        params.put("streamType", streamType);
        params.put("streamInfo", streamInfo);
        params.put("creatorPeerInfo", creatorPeerInfo);
        params.put("isUpdate", isUpdate);
        sendEvent("live", "liveStart", params);
      }

      @Override
      public void onLiveStop() {
        sendEvent("live", "liveStop", null);
      }

      // Only the model's toString text crosses the channel, so Dart gets a string, not structured
      // fields.
      @Override
      public void onStreamerConnected(ConnectModel connectModel) {
        Map<String, Object> params = new HashMap<>();
        if (connectModel != null) {
          params.put("connectModel", connectModel.toString());
        }
        sendEvent("streamer", "streamerConnected", params);
      }

      @Override
      public void onStreamerDisconnected(ConnectModel connectModel) {
        Map<String, Object> params = new HashMap<>();
        if (connectModel != null) {
          params.put("connectModel", connectModel.toString());
        }
        sendEvent("streamer", "streamerDisconnected", params);
      }

      @Override
      public void onFirstRemoteVideoFrameReceived(String userId) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        sendEvent("video", "firstRemoteVideoFrameReceived", params);
      }

      @Override
      public void onKicked() {
        sendEvent("room", "kicked", null);
      }

      // Local video, remote audio and remote video quality statistics are received and dropped
      // here; no event reaches Dart for any of them.
      @Override
      public void onLocalVideoQuality(int bitrate, float frameRate, int width, int height, int lossRate,
          int rtt, int delay, float jitter) {
      }

      @Override
      public void onPreStopPublish() {
        sendEvent("streamer", "preStopPublish", null);
      }

      @Override
      public void onRemoteAudioQuality(String userId, int quality, int bitrate, float lossRate,
          int rtt, int netJitter, int mosValue, int audioCodec, int statusCode, int delay) {
      }

      @Override
      public void onRemoteVideoQuality(String userId, int bitrate, float frameRate, int width, int height,
          int lossRate, int rtt, int delay) {
      }

      @Override
      public void onTokenPrivilegeWillExpire() {
        sendEvent("auth", "tokenPrivilegeWillExpire", null);
      }

      @Override
      public void onNotifyBadPushQuality(boolean hdVideo) {
        Map<String, Object> params = new HashMap<>();
        params.put("hdVideo", hdVideo);
        sendEvent("quality", "notifyBadPushQuality", params);
      }

      @Override
      public void onWarnBadPushQuality() {
        sendEvent("quality", "warnBadPushQuality", null);
      }

      @Override
      public void onViewerStateUpdate(int state) {
        Map<String, Object> params = new HashMap<>();
        params.put("state", state);
        sendEvent("viewer", "viewerStateUpdate", params);
      }

      @Override
      public void onStreamerBackground(boolean background, long time, String uid) {
        Map<String, Object> params = new HashMap<>();
        params.put("background", background);
        params.put("time", time);
        params.put("uid", uid);
        sendEvent("streamer", "streamerBackground", params);
      }

      // This boxed-Long overload shares the streamerAccompanyPlaying event name with the primitive
      // overload further down, which sends networkTime instead of time. Dart must therefore accept
      // either set of keys. Null Long arguments go into the map as null values.
      @Override
      public void onStreamerAccompanyPlaying(String uid, Long time, Long mediaTime, String songId, Long progress) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("time", time);
        params.put("mediaTime", mediaTime);
        params.put("songId", songId);
        params.put("progress", progress);
        sendEvent("accompany", "streamerAccompanyPlaying", params);
      }

      // Sends the same keys as the boxed playing event; the primitive pause overload below sends
      // no time key.
      @Override
      public void onStreamerAccompanyPause(String uid, Long time, Long mediaTime, String songId, Long progress) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("time", time);
        params.put("mediaTime", mediaTime);
        params.put("songId", songId);
        params.put("progress", progress);
        sendEvent("accompany", "streamerAccompanyPause", params);
      }

      // The boxed stop event includes time; the primitive stop overload below sends the same event
      // name without it.
      @Override
      public void onStreamerAccompanyStop(String uid, Long time, Long mediaTime, String songId, Long progress) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("time", time);
        params.put("mediaTime", mediaTime);
        params.put("songId", songId);
        params.put("progress", progress);
        sendEvent("accompany", "streamerAccompanyStop", params);
      }

      // The whole volume list is flattened into one toString string rather than one entry per
      // stream.
      @Override
      public void onMixedAudioVolume(List<MixStreamVolumeInfo> mixStreamVolumeInfos) {
        Map<String, Object> params = new HashMap<>();
        if (mixStreamVolumeInfos != null) {
          params.put("mixStreamVolumeInfo", mixStreamVolumeInfos.toString());
        }
        sendEvent("audio", "mixedAudioVolume", params);
      }

      @Override
      public void onChangeQualityTip(int level) {
        Map<String, Object> params = new HashMap<>();
        params.put("level", level);
        sendEvent("quality", "changeQualityTip", params);
      }

      @Override
      public void onQualityChanged(int level) {
        Map<String, Object> params = new HashMap<>();
        params.put("level", level);
        sendEvent("quality", "qualityChanged", params);
      }

      // The int array goes into the map as it is; Flutter's standard message codec carries it to
      // Dart as an Int32List.
      @Override
      public void onQualityAvailable(int[] levels) {
        Map<String, Object> params = new HashMap<>();
        params.put("levels", levels);
        sendEvent("quality", "qualityAvailable", params);
      }

      @Override
      public void onResourcePrepareComplete() {
        sendEvent("resource", "resourcePrepareComplete", null);
      }

      // The exception's message is the only detail forwarded, and a null exception yields an empty
      // map. The other camera failure callbacks below follow the same pattern.
      @Override
      public void onOpenCameraFailed(STCameraException e) {
        Map<String, Object> params = new HashMap<>();
        if (e != null) {
          params.put("error", e.getMessage());
        }
        sendEvent("camera", "openCameraFailed", params);
      }

      @Override
      public void onSwitchCameraFailed(STCameraException e) {
        Map<String, Object> params = new HashMap<>();
        if (e != null) {
          params.put("error", e.getMessage());
        }
        sendEvent("camera", "switchCameraFailed", params);
      }

      @Override
      public void onCameraStatusChanged(int cameraStatus) {
        Map<String, Object> params = new HashMap<>();
        params.put("cameraStatus", cameraStatus);
        sendEvent("camera", "cameraStatusChanged", params);
      }

      @Override
      public void onSetPreviewTextureCallback(STCameraException e) {
        Map<String, Object> params = new HashMap<>();
        if (e != null) {
          params.put("error", e.getMessage());
        }
        sendEvent("camera", "setPreviewTextureCallback", params);
      }

      @Override
      public void onToggleFlashlightFailed(STCameraException e) {
        Map<String, Object> params = new HashMap<>();
        if (e != null) {
          params.put("error", e.getMessage());
        }
        sendEvent("camera", "toggleFlashlightFailed", params);
      }

      @Override
      public void onRoleChanged(int role) {
        Map<String, Object> params = new HashMap<>();
        params.put("role", role);
        sendEvent("room", "roleChanged", params);
      }

      @Override
      public void onSpeakerJoined(String userId) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        sendEvent("user", "speakerJoined", params);
      }

      @Override
      public void onSpeakerLeft(String userId) {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        sendEvent("user", "speakerLeft", params);
      }

      @Override
      public void onStartRecorded() {
        sendEvent("audio", "startRecorded", null);
      }

      @Override
      public void onRecvMediaSideInfo(String streamId, String inData) {
        Map<String, Object> params = new HashMap<>();
        params.put("streamId", streamId);
        params.put("inData", inData);
        sendEvent("media", "recvMediaSideInfo", params);
      }

      // Primitive overload: sends networkTime and no time key, under the same event name as the
      // boxed overload above.
      @Override
      public void onStreamerAccompanyPlaying(String uid, long mediaTime, String songId, long progress, long networkTime) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("mediaTime", mediaTime);
        params.put("songId", songId);
        params.put("progress", progress);
        params.put("networkTime", networkTime);
        sendEvent("accompany", "streamerAccompanyPlaying", params);
      }

      // No time key here, unlike the boxed pause overload with the same event name.
      @Override
      public void onStreamerAccompanyPause(String uid, long mediaTime, String songId, long progress) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("mediaTime", mediaTime);
        params.put("songId", songId);
        params.put("progress", progress);
        sendEvent("accompany", "streamerAccompanyPause", params);
      }

      // No time key here, unlike the boxed stop overload with the same event name.
      @Override
      public void onStreamerAccompanyStop(String uid, long mediaTime, String songId, long progress) {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", uid);
        params.put("mediaTime", mediaTime);
        params.put("songId", songId);
        params.put("progress", progress);
        sendEvent("accompany", "streamerAccompanyStop", params);
      }

      @Override
      public void onSlotInfoUpdated(String userId, int slotIndex, boolean isVideo) {
        Log.d("StMediaStreamPlugin", this.hashCode() + " onSlotInfoUpdated++++++++++++++ " + userId + ", " + slotIndex + ", " + isVideo);
        Map<String, Object> params = new HashMap<>();
        // The key is userID with a capital D, unlike the userId used by the other events.
        params.put("userID", userId);
        params.put("slotIndex", slotIndex);
        params.put("isVideo", isVideo);
        sendEvent("slot", "slotInfoUpdated", params);
      }

      // Like the volume list, the slot list reaches Dart only as its toString text.
      @Override
      public void onMixedSlotInfo(List<MixStreamSlotInfo> mixStreamSlotInfos) {
        Map<String, Object> params = new HashMap<>();
        if (mixStreamSlotInfos != null) {
          params.put("streamSlotInfo", mixStreamSlotInfos.toString());
        }
        sendEvent("slot", "mixedSlotInfo", params);
      }

      @Override
      public void onViewerSizeChanged(int width, int height, boolean visible, int marginTop, double marginTopRatio) {
        Map<String, Object> params = new HashMap<>();
        params.put("width", width);
        params.put("height", height);
        params.put("visible", visible);
        params.put("marginTop", marginTop);
        params.put("marginTopRatio", marginTopRatio);
        sendEvent("viewer", "viewerSizeChanged", params);
      }

      @Override
      public void onSwitchCDNCandidateTimeout() {
        sendEvent("viewer", "switchCDNCandidateTimeout", null);
      }

      @Override
      public void onCDNRoundFailed() {
        sendEvent("viewer", "cdnRoundFailed", null);
      }

      // Dart is notified, but sendEvent only posts and cannot wait for a reply, so the engine
      // always gets -1 whatever topMargin was.
      @Override
      public int onViewerExternalTopMargin(int topMargin) {
        Map<String, Object> params = new HashMap<>();
        params.put("top", topMargin);
        sendEvent("viewer", "viewerExternalTopMargin", params);
        return -1; // 返回默认值
      }

      @Override
      public void onVideoEncProfileCallback(int bitrateKbps, float frameRate, float recordFps) {
        Map<String, Object> params = new HashMap<>();
        params.put("bitrateKbps", bitrateKbps);
        params.put("frameRate", frameRate);
        params.put("recordFps", recordFps);
        sendEvent("video", "videoEncProfileCallback", params);
      }
    };
  }

  /**
   * Returns a listener that first emits an onFaceDetect event describing each frame. Then, only
   * for a frontal first face while screenshots are enabled, it runs a timed capture: the first
   * frontal frame starts a clock, frames during the next FACE_SCREENSHOT_DELAY_MS only wait, and
   * after that a copy of the frame is saved on faceDetectExecutor. A frame with no face or a
   * non-frontal face resets the clock.
   */
  private OnFaceDetectListener getOnFaceDetectListener() {
    return new OnFaceDetectListener() {
      @Override
      public void onFaceDetect(STFaceData stFaceData, STDetectImage stDetectImage) {
        // An incomplete result produces no event and leaves the timer as it was.
        if (stFaceData == null || stDetectImage == null) {
          return;
        }

        // Resetting here means a frontal face that briefly disappears must then stay steady for
        // another full delay before a capture.
        if (stFaceData.faceNum <= 0) {
          // 没有检测到人脸，重置第一次检测时间
          firstFrontFaceDetectedTime.set(0);
          
          Map<String, Object> params = new HashMap<>();
          params.put("hasFace", false);
          params.put("faceNum", 0);
          sendEvent("faceDetection", "onFaceDetect", params);
          return;
        }

        // 检测是否为正脸
        boolean isFrontFaceResult = isFrontFace(stFaceData);

        if (!isFrontFaceResult) {
          // 不是正脸，重置第一次检测时间
          firstFrontFaceDetectedTime.set(0);
        }

        // 构建人脸检测结果
        Map<String, Object> params = new HashMap<>();
        params.put("hasFace", true);
        params.put("faceNum", stFaceData.faceNum);
        params.put("isFrontFace", isFrontFaceResult);
        
        // 添加人脸矩形信息
        if (stFaceData.faceRectArray != null && stFaceData.faceRectArray.length > 0) {
          List<Map<String, Object>> faceRects = new ArrayList<>();
          for (Rect rect : stFaceData.faceRectArray) {
            if (rect != null) {
              Map<String, Object> rectMap = new HashMap<>();
              rectMap.put("left", rect.left);
              rectMap.put("top", rect.top);
              rectMap.put("right", rect.right);
              rectMap.put("bottom", rect.bottom);
              faceRects.add(rectMap);
            }
          }
          params.put("faceRects", faceRects);
        }
        
        // 添加人脸角度信息
        if (stFaceData.faceAngleArray != null && stFaceData.faceAngleArray.length > 0) {
          List<Map<String, Object>> faceAngles = new ArrayList<>();
          for (STFaceAngle angle : stFaceData.faceAngleArray) {
            if (angle != null) {
              Map<String, Object> angleMap = new HashMap<>();
              angleMap.put("yaw", angle.yaw);
              angleMap.put("pitch", angle.pitch);
              angleMap.put("roll", angle.roll);
              faceAngles.add(angleMap);
            }
          }
          params.put("faceAngles", faceAngles);
        }
        // Sent before the screenshot checks, so Dart receives this plain event for every frame. A
        // successful capture later sends a second onFaceDetect that also carries imagePath.
        sendEvent("faceDetection", "onFaceDetect", params);

        // 如果是正脸，检查是否需要保存截屏
        if (isFrontFaceResult && stDetectImage.data != null && isFaceScreenshotEnabled.get()) {
          Log.d("StVideoCallStreamPlugin", " onFaceDetect++++++++++++++ isFrontFace: " + isFrontFaceResult);
          long currentTime = System.currentTimeMillis();
          long lastSaveTime = lastFaceSaveTime.get();
          long firstDetectTime = firstFrontFaceDetectedTime.get();
          
          // 如果是第一次检测到正脸，记录时间
          if (firstDetectTime == 0) {
            firstFrontFaceDetectedTime.compareAndSet(0, currentTime);
            Log.d("StVideoCallStreamPlugin", " onFaceDetect++++++++++++++ 第一次检测到正脸，开始计时");
            return;
          }
          
          // 检查是否已经过了延迟时间
          long elapsedTime = currentTime - firstDetectTime;
          if (elapsedTime < FACE_SCREENSHOT_DELAY_MS) {
            // 还没到延迟时间，继续等待
            Log.d("StVideoCallStreamPlugin", " onFaceDetect++++++++++++++ 等待延迟时间: " + (FACE_SCREENSHOT_DELAY_MS - elapsedTime) + "ms");
            return;
          }
          
          // 限制保存频率，避免过于频繁和同时保存多张
          if (currentTime - lastSaveTime >= FACE_SAVE_INTERVAL_MS &&
              isSavingFaceImage.compareAndSet(false, true)) {
            // Stamped when the save is claimed, not when it finishes, so a failed save still holds
            // off the next attempt for FACE_SAVE_INTERVAL_MS.
            lastFaceSaveTime.set(currentTime);
            
            // 从 ByteBuffer 中提取数据并异步保存
            final int width = stDetectImage.width;
            final int height = stDetectImage.height;
            final ByteBuffer dataBuffer = stDetectImage.data;
            
            // 保存当前 buffer 位置和数据
            int position = dataBuffer.position();
            ((Buffer) dataBuffer).rewind(); // 重置到开始位置读取数据
            // After the rewind, remaining equals the limit. A 640x480 four-byte-per-pixel frame
            // with a limit of 1228800 gives 1228800 bytes.
            final byte[] imageData = new byte[dataBuffer.remaining()];
            dataBuffer.get(imageData);
            ((Buffer) dataBuffer).position(position); // 恢复 buffer 位置
            
            // 在后台线程中异步保存图片，避免阻塞检测回调
            if (faceDetectExecutor != null && !faceDetectExecutor.isShutdown()) {
              faceDetectExecutor.execute(() -> {
                try {
                  Log.d("StVideoCallStreamPlugin", " onFaceDetect++++++++++++++ saveFaceImageAsync");
                  // Runs synchronously on the executor's single thread, using the captured width,
                  // height and private copy.
                  String imagePath = saveFaceImageAsync(width, height, imageData);
                  Log.d("StVideoCallStreamPlugin", " onFaceDetect++++++++++++++ imagePath: " + imagePath);
                  // A null path leaves screenshots enabled and the timer running, so the next
                  // eligible frame after the interval tries again.
                  if (imagePath != null) {
                    // 识别到正脸并截屏成功后，自动关闭人脸截屏功能
                    isFaceScreenshotEnabled.set(false);
                    Log.d("StVideoCallStreamPlugin", " onFaceDetect++++++++++++++ 截屏成功，已自动停止人脸截屏功能");
                    
                    // Copies the map built for the earlier event, so the second event repeats the
                    // face data of the saved frame and adds imagePath.
                    Map<String, Object> paramsWithImage = new HashMap<>(params);
                    paramsWithImage.put("imagePath", imagePath);
                    Log.d("StVideoCallStreamPlugin", " onFaceDetect++++++++++++++ imagePath: " + imagePath);
                    sendEvent("faceDetection", "onFaceDetect", paramsWithImage);
                  }
                } finally {
                  // 保存完成后重置标志
                  isSavingFaceImage.set(false);
                }
              });
            } else {
              // 如果线程池不可用，重置标志
              isSavingFaceImage.set(false);
            }
          }
        }
      }
    };
  }

  /**
   * 异步保存人脸检测图片
   * @param width 图片宽度
   * @param height 图片高度
   * @param imageData RGBA 格式的图片数据
   * @return 保存的文件路径
   */
  private String saveFaceImageAsync(int width, int height, byte[] imageData) {
    // The work here is synchronous; it becomes asynchronous only because the caller runs it on
    // faceDetectExecutor. ByteBuffer.wrap shares the array without copying it, and the bitmap is
    // built at width by height from those bytes. Any exception is logged and turned into null.
    try {
      ByteBuffer buffer = ByteBuffer.wrap(imageData);
      Bitmap bitmap = BitmapCacheUtil.copyPixelsFromBuffer(width, height, buffer);
      if (bitmap == null) {
        Log.e("StVideoCallStreamPlugin", "saveFaceImageAsync: 创建 Bitmap 失败");
        return null;
      }
      
      // 保存到缓存目录
      String filePath = BitmapCacheUtil.saveFaceDetectionImage(context, bitmap);
      
      // 清理 Bitmap
      bitmap.recycle();
      
      // The caller treats a null return, whether from this method or from the helper, as a failed
      // capture.
      return filePath;
    } catch (Exception e) {
      Log.e("StVideoCallStreamPlugin", "saveFaceImageAsync 失败: " + e.getMessage());
      e.printStackTrace();
      return null;
    }
  }

  /**
   * 判断是否为正脸
   * @param stFaceData 人脸检测数据
   * @return true 表示检测到正脸，false 表示没有检测到或不是正脸
   */
  private boolean isFrontFace(STFaceData stFaceData) {
    // Missing angle data counts as not frontal, which also makes the listener reset its timer.
    if (stFaceData == null || stFaceData.faceAngleArray == null || stFaceData.faceAngleArray.length == 0) {
      return false;
    }

    // 获取第一张人脸的角度信息
    STFaceAngle faceAngle = stFaceData.faceAngleArray[0];
    if (faceAngle == null) {
      return false;
    }

    // 正脸判断阈值：yaw（偏航角）、pitch（俯仰角）、roll（翻滚角）的绝对值都小于 20°
    final float FRONT_FACE_YAW_THRESHOLD = 20.0f;
    final float FRONT_FACE_PITCH_THRESHOLD = 20.0f;
    final float FRONT_FACE_ROLL_THRESHOLD = 20.0f;

    // All three angles must lie strictly inside plus or minus 20. Yaw 19.9, pitch -12 and roll 3
    // pass; yaw 20.0 fails because the test is strict, and so does pitch -25 with the other two
    // angles at 0.
    return Math.abs(faceAngle.yaw) < FRONT_FACE_YAW_THRESHOLD
        && Math.abs(faceAngle.pitch) < FRONT_FACE_PITCH_THRESHOLD
        && Math.abs(faceAngle.roll) < FRONT_FACE_ROLL_THRESHOLD;
  }

  /**
   * 发送事件到Flutter端
   * @param type 事件类型，用于客户端区分是哪个回调里的信息
   * @param event 事件名称
   * @param data 事件数据
   */
  private void sendEvent(String type, String event, Object data) {
    Log.d("StMediaStreamPlugin", this.hashCode() + " sendEvent++++++++++++++ " + event);
    // Reading mainHandler once into a local means detach cannot turn it null between the check and
    // the post.
    Handler handler = mainHandler;
    if (handler != null) {
      // EventSink must be used on the platform thread, so delivery is posted to the main looper.
      // The sink is read when the runnable runs, not when it is posted, so an event is lost if the
      // listener cancels in between. With no sink the event is discarded, and nothing is kept for
      // a later listener.
      handler.post(() -> {
        synchronized (eventSinkLock) {
          Log.d("StMediaStreamPlugin", this.hashCode() + " sendEvent++++++++++++++ eventSink: " + eventSink);
          if (eventSink != null) {
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("type", type);
            eventData.put("event", event);
            // data may be null or a map; Dart always receives the three keys.
            eventData.put("data", data);
            eventSink.success(eventData);
          }
        }
      });
    }
    Log.d("StMediaStreamPlugin", this.hashCode() + " sendEvent--------------------- " + event);
  }
  

  
  /**
   * 确保videoCallStream已初始化
   * @return 初始化后的VideoCallStream实例
   */
  private VideoCallStreamInterface ensureVideoCallStream() {
    // The unlocked read avoids locking once the field is set, and the second check under the lock
    // keeps two threads from both calling getInstance. The lock is the class object, so it is
    // shared by every instance of this plugin in the process.
    if (videoCallStream == null) {
      synchronized (StVideoCallStreamPlugin.class) {
        if (videoCallStream == null) {
          // Depends on context, so it works only after onAttachedToEngine has stored it.
          videoCallStream = VideoCallStreamImpl.getInstance(context);
        }
      }
    }
    return videoCallStream;
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    Log.d("StMediaStreamPlugin", this.hashCode() + " onMethodCall++++++++++++++, " + call.method);
    // Any exception thrown while handling a call, including a ClassCastException or
    // NullPointerException from a missing or mistyped argument, reaches Dart as MEDIA_STREAM_ERROR
    // with the message and no details. changeFilter catches its own exceptions first and reports
    // them under its own code.
    try {
      switch (call.method) {
        case "setSDKContext":
          // 设置SDK上下文，无需额外处理
          result.success(null);
          break;

        // The application context of an Android app is its Application object, which is what the
        // cast relies on. userId passes through as is and may be null if Dart leaves it out.
        case "init":
          // parameters: userId
          // 初始化
          ensureVideoCallStream().init((Application) context.getApplicationContext(), (String) call.argument("userId"));
          result.success(null);
          break;

        // The engine reference is kept after deinit, so later calls reuse the same instance
        // instead of creating a new one.
        case "deinit":
          // 销毁
          ensureVideoCallStream().deinit();
          result.success(null);
          break;

        // faceModelPath is stored before the engine call, so onPrepareResource on the callback
        // created here finds it whenever the engine calls back. A later call overwrites it, and a
        // missing argument sets it to null.
        case "startCameraPreview":
        // parameters:
        // {
        //   viewId, 渲染的纹理widget id
        //   faceDetection, 是否开启人脸检测
        //   faceDetectionPath, 人脸检测模型路径
        //   faceModelPath, 人脸检测模型路径，在onPrepareResource中使用
        // }
        // 开始相机预览
        faceModelPath = (String) call.argument("faceModelPath");
        // New listener and callback instances are created on each call. argument() takes its type
        // from the engine parameter, so a viewId or faceDetection of the wrong type throws here
        // and comes back as MEDIA_STREAM_ERROR.
        ensureVideoCallStream().startCameraPreview((Application) context.getApplicationContext(), call.argument("viewId"), call.argument("faceDetection"), (String) call.argument("faceDetectionPath"), faceModelPath, getAmsListener(), getSafetyReviewDetectorCallback());
        result.success(null);
        break;
        case "startFaceDetect":
        // 开始人脸检测
        ensureVideoCallStream().startFaceDetect();
        result.success(null);
        break;
      case "stopFaceDetect":
        // 停止人脸检测
        ensureVideoCallStream().stopFaceDetect();
        result.success(null);
        break;

      case "pauseFaceDetect":
        // 暂停人脸检测
        ensureVideoCallStream().pauseFaceDetect();
        result.success(null);
        break;
      case "resumeFaceDetect":
        // 恢复人脸检测
        ensureVideoCallStream().resumeFaceDetect();
        result.success(null);
        break;
      // This only arms the flag and restarts the delay timer; nothing is captured unless
      // setOnFaceDetectListener has installed the listener and created the executor.
      // lastFaceSaveTime is not reset, so a capture within FACE_SAVE_INTERVAL_MS of the previous
      // save is still held off.
      case "startFaceScreenshot":
        // 启动人脸截屏功能
        isFaceScreenshotEnabled.set(true);
        // 重置第一次检测到正脸的时间
        firstFrontFaceDetectedTime.set(0);
        Log.d("StVideoCallStreamPlugin", "startFaceScreenshot: 人脸截屏功能已启动");
        result.success(null);
        break;
      // A save already handed to the executor still finishes and still sends its event; only later
      // frames stop capturing.
      case "stopFaceScreenshot":
        // 关闭人脸截屏功能
        isFaceScreenshotEnabled.set(false);
        Log.d("StVideoCallStreamPlugin", "stopFaceScreenshot: 人脸截屏功能已停止");
        result.success(null);
        break;
      // The executor is created once and reused across repeated calls. Each call passes a new
      // listener object to the engine, and each of these objects works on the same plugin fields.
      case "setOnFaceDetectListener":
        // 初始化线程池（如果还未初始化）
        if (faceDetectExecutor == null) {
          faceDetectExecutor = Executors.newSingleThreadExecutor();
        }
        ensureVideoCallStream().setOnFaceDetectListener(getOnFaceDetectListener());
        result.success(null);
        break;
      // The arguments are unboxed into primitives. A missing filterType, isAssets or level throws
      // NullPointerException, and a level sent as a Dart int arrives as Integer and fails the
      // double cast. Both go to the local catch, which returns a changeFilter error with the stack
      // trace as details. level is narrowed to float for FilterParam.
      case "changeFilter":
        // parameters:
        // {
        // filterType, 滤镜类型
        // filterSubType, 滤镜子类型
        // path, 滤镜路径
        // isAssets, 是否是资源文件
        // level, 滤镜等级
        // extParam, 滤镜参数
        // extraInfo 额外参数
        // }
        // 设置视频滤镜
        try {
            int filterType = (Integer) call.argument("filterType");
            String filterSubType = (String) call.argument("filterSubType");
            String path = (String) call.argument("path");
            boolean isAssets = (boolean) call.argument("isAssets");
            double level = (double) call.argument("level");
            String extParam = (String) call.argument("extParam");
            Map<String, String> extraInfo = (Map<String, String>) call.argument("extraInfo");
            Log.e(TAG, "onMethodCall()-->>filterType: " + filterType + ", isAssets: " + isAssets + ", level: " + level + ", path: " + path);
            Log.e(TAG, "onMethodCall()-->>filterSubType: " + filterSubType);
            Log.e(TAG, "onMethodCall()-->>extParam: " + extParam);
            Log.e(TAG, "onMethodCall()-->>extraInfo: " + extraInfo);
            FilterParam filterParam = new FilterParam(filterType, path, isAssets, (float) level);
            // Optional parts are applied only when present; extraInfo leads to one configExtraInfo
            // call per entry, in the map's iteration order.
            if (filterSubType != null) {
              filterParam.configFilterSbuType(filterSubType);
            }
            if (extParam != null) {
              filterParam.configExtParam(extParam);
            }
            if (extraInfo != null) {
              extraInfo.forEach((key, value) -> filterParam.configExtraInfo(key, value));
            }

            // A new AMS listener is passed along with every filter change.
            ensureVideoCallStream().setVideoEffects(filterParam, getAmsListener());
            result.success(null);
        } catch (Exception e) {
          Log.e(TAG, "changeFilter error: " + e.getMessage(), e);
          result.error("changeFilter", e.getMessage(), Log.getStackTraceString(e));
        }
        break;
      case "enterRoom":
        // parameters:
        // {
        // roomId：房间 ID
        // remoteUid：对方通话对象 uid
        // viewId, 本地流控件id
        // remoteViewId 远端流控件id
        // }
        // 加入房间
        ensureVideoCallStream().enterRoom((String) call.argument("roomId"), (String) call.argument("remoteUid"),
            (Integer) call.argument("viewId"), (Integer) call.argument("remoteViewId"));
        result.success(null);
        break;
      case "exitRoom":
        // parameters:
        // {
        // viewId, 本地流控件id
        // remoteViewId 远端流控件id
        // keepCameraPreview 是否保留相机预览
        // }
        // 退出房间
          Log.e(TAG, "onMethodCall()-->>exitRoom: " + call.argument("keepCameraPreview"));
          ensureVideoCallStream().exitRoom((Integer) call.argument("viewId"), (Integer) call.argument("remoteViewId"), call.argument("keepCameraPreview"));
        result.success(null);
        break;
      case "setVoiceMute":
        // parameters:
        // {
        // mute：是否mute
        // }
        // 设置自己麦克风是否mute
        ensureVideoCallStream().setVoiceMute((Boolean) call.argument("mute"));
        result.success(null);
        break;
      case "setAudioOutput":
        // parameters:
        // {
        // isSpeaker：是否是扬声器
        // }
        // 设置音频输出设备为听筒或扬声器
        ensureVideoCallStream().setAudioOutput((Application) context.getApplicationContext(), (Boolean) call.argument("isSpeaker"));
        result.success(null);
        break;

      case "muteLocalAudio":
        // parameters:
        // {
        // mute：是否mute
        // }
        // 开关麦克风
        ensureVideoCallStream().muteLocalAudio((Boolean) call.argument("mute"));
        result.success(null);
        break;

      case "enableCamera":
        // parameters:
        // {
        // enable：是否开启摄像头
        // }
        // 开关摄像头
        ensureVideoCallStream().enableCamera((Boolean) call.argument("enable"));
        result.success(null);
        break;

      case "switchCamera":
        // 切换摄像头
        ensureVideoCallStream().switchCamera();
        result.success(null);
        break;
      
      case "refreshVideoView":
        // parameters:
        // {
        // viewId, 视图ID
        // isRemote, 是否是远端视图
        // }
        // 刷新视频视图
        Integer viewId = (Integer) call.argument("viewId");
        Boolean isRemote = (Boolean) call.argument("isRemote");
        // If viewId or isRemote is missing, the refresh is skipped but success is still reported,
        // unlike setVideoViewCornerRadius, which returns an error.
        if (viewId != null && isRemote != null) {
          ensureVideoCallStream().refreshVideoView(viewId, isRemote);
        }
        result.success(null);
        break;

      case "setVideoViewCornerRadius":
        Integer cornerRadiusViewId = (Integer) call.argument("viewId");
        Boolean cornerRadiusIsRemote = (Boolean) call.argument("isRemote");
        // Read as Number so that either a Dart int or a double works; floatValue converts it, so
        // 12 becomes 12.0f.
        Number cornerRadius = (Number) call.argument("cornerRadius");
        if (cornerRadiusViewId != null && cornerRadiusIsRemote != null && cornerRadius != null) {
          ensureVideoCallStream().setVideoViewCornerRadius(
              cornerRadiusViewId,
              cornerRadiusIsRemote,
              cornerRadius.floatValue());
          result.success(null);
        } else {
          result.error("invalid_video_view_corner_radius", "Missing video view corner radius arguments", null);
        }
        break;

      case "rebindVideoViews":
        // Boolean.TRUE.equals turns a missing or null cameraEnabled into false instead of
        // throwing; the view ids and remoteUid pass through and may be null.
        ensureVideoCallStream().rebindVideoViews(
            (Application) context.getApplicationContext(),
            (Integer) call.argument("localViewId"),
            (Integer) call.argument("remoteViewId"),
            (String) call.argument("remoteUid"),
            Boolean.TRUE.equals(call.argument("cameraEnabled")));
        result.success(null);
        break;
      
      case "switchToSmallWindow":
        // parameters:
        // {
        // viewId: 本地视频视图ID
        // }
        // 切换到小窗口模式
        ensureVideoCallStream().switchToSmallWindow((Integer) call.argument("viewId"));
        result.success(null);
        break;
      
      case "switchToFullScreen":
        // parameters:
        // {
        // viewId: 本地视频视图ID
        // }
        // 切换到全屏模式
        ensureVideoCallStream().switchToFullScreen((Integer) call.argument("viewId"));
        result.success(null);
        break;
      
      case "switchViewMode":
        // parameters:
        // {
        // viewId: 本地视频视图ID
        // isSmallWindow: true=小窗口, false=全屏
        // }
        // 切换视图模式（小窗口/全屏）
        ensureVideoCallStream().switchViewMode((Integer) call.argument("viewId"), (Boolean) call.argument("isSmallWindow"));
        result.success(null);
        break;

      case "initLiveMainStreamer":
        // 初始化直播主播端
        ensureVideoCallStream().initLiveMainStreamer();
        result.success(null);
        break;

      case "initStreamerUserId":
        // parameters: { userId }
        // 初始化主播用户 ID
        ensureVideoCallStream().initStreamerUserId((Application) context.getApplicationContext(), (String) call.argument("userId"));
        result.success(null);
        break;

      case "setStreamerStreamEngineParameter":
        // parameters: { parameter }
        // 设置主播流引擎参数
        ensureVideoCallStream().setStreamerStreamEngineParameter((String) call.argument("parameter"));
        // The AMS listener is installed in the same call, right after the parameter is applied;
        // both ensureVideoCallStream calls return the same instance.
        ensureVideoCallStream().setAmsListener(getAmsListener());
        result.success(null);
        break;

      case "setSystemAudioInfo":
        // parameters: { info }
        // 设置系统音频信息
        ensureVideoCallStream().setSystemAudioInfo((String) call.argument("info"));
        result.success(null);
        break;

      case "setAudioModeCommunication":
        // 设置通信模式
        ensureVideoCallStream().setAudioModeCommunication();
        result.success(null);
        break;

      case "setAppName":
        // parameters: { appName }
        // 设置应用名称
        ensureVideoCallStream().setAppName((String) call.argument("appName"));
        result.success(null);
        break;

      case "setVersionName":
        // parameters: { versionName }
        // 设置版本名称
        ensureVideoCallStream().setVersionName((String) call.argument("versionName"));
        result.success(null);
        break;

      case "setLanguageCode":
        // parameters: { languageCode }
        // 设置语言代码
        ensureVideoCallStream().setLanguageCode((String) call.argument("languageCode"));
        result.success(null);
        break;

      case "setUserId":
        // parameters: { userId }
        // 设置用户ID
        ensureVideoCallStream().setUserId((String) call.argument("userId"));
        result.success(null);
        break;

      case "setCountryCode":
        // parameters: { countryCode }
        // 设置国家代码
        ensureVideoCallStream().setCountryCode((String) call.argument("countryCode"));
        result.success(null);
        break;

      case "setAppDomain":
        // parameters: { appDomain }
        // 设置应用程序域
        ensureVideoCallStream().setAppDomain((String) call.argument("appDomain"));
        result.success(null);
        break;

      // This is the only call that returns a value; the engine's version result goes straight to
      // Dart.
      case "getStreamEngineSDKVersion":
        // 获取流引擎SDK版本
        result.success(ensureVideoCallStream().getStreamEngineSDKVersion());
        break;

      default:
        // Method names not listed above reach Dart as a MissingPluginException.
        result.notImplemented();
        break;
      }
    } catch (Exception e) {
      Log.d("StMediaStreamPlugin", "onMethodCall error: " + e.getMessage());
      // 捕获异常并返回错误信息
      result.error("MEDIA_STREAM_ERROR", e.getMessage(), null);
    }
    // This log runs after the success and the error paths alike.
    Log.d("StMediaStreamPlugin", "onMethodCall--------------------- " + call.method);
  }

  /**
   * Unhooks both channels and drops the sink and the main handler, so sendEvent does nothing for
   * any callback that arrives later. It also shuts down the screenshot executor.
   */
  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    Log.d("StMediaStreamPlugin", "onDetachedFromEngine++++++++++++++");
    if (channel != null) {
      channel.setMethodCallHandler(null);
    }
    if (eventChannel != null) {
      eventChannel.setStreamHandler(null);
    }
    synchronized (eventSinkLock) {
      eventSink = null;
    }
    // 清理线程池
    if (faceDetectExecutor != null) {
      // shutdown, not shutdownNow, lets a save in progress finish and release isSavingFaceImage in
      // its finally block, though its event is then dropped. The null assignment lets a later
      // setOnFaceDetectListener create a fresh executor.
      faceDetectExecutor.shutdown();
      faceDetectExecutor = null;
    }
    mainHandler = null;
    channel = null;
    eventChannel = null;
  }
}
