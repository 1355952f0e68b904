/*
 * Bridges Dart calls on a Flutter method channel to a native media stream engine, and sends the
 * engine's callbacks back to Dart over an event channel. onMethodCall dispatches by method name to
 * a lazily created MediaStreamInterface, to static AudioUtils device queries, to AudioMediaQuery,
 * or to FFmpeg helpers that run on their own threads. Engine listener callbacks and FFmpeg output
 * all go through sendEvent. sendEvent posts a {type, event, data} map to the main looper and
 * delivers it only while Dart is listening. onAttachedToEngine must run first, and engine events
 * are forwarded only after a Dart "init" call has run setupListeners. After onDetachedFromEngine
 * clears the handler, later results and events are dropped.
 */
package com.milelin.st_media_stream;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.milelin.st_media_stream.listeners.AccompanyStateListener;
import com.milelin.st_media_stream.listeners.PkStateListener;
import com.milelin.st_media_stream.listeners.VoiceChatUserListener;
import com.milelin.st_media_stream.video.StVideoCallStreamPlugin;
import com.lorrenia.starmaker.ffmpeg.FFmpegUtils;
import com.lorrenia.starmaker.utils.AudioUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

/** StMediaStreamPlugin - Flutter plugin bridging the media stream engine to Dart */
public class StMediaStreamPlugin implements FlutterPlugin, MethodCallHandler {
  /**
   * Routes every Dart call to onMethodCall. It is unregistered and cleared in
   * onDetachedFromEngine.
   */
  private MethodChannel channel;
  private EventChannel eventChannel;
  /**
   * Set by the stream handler's onListen and cleared by onCancel and on detach. It is read and
   * written only under eventSinkLock. While it is null, sendEvent silently drops events.
   */
  private EventChannel.EventSink eventSink;
  /**
   * Volatile so that the double-checked locking in ensureMediaStream publishes a fully visible
   * reference to other threads.
   */
  private volatile MediaStreamInterface mediaStream;
  /**
   * Application context used to create the engine, the FFmpeg helper and the AudioUtils system
   * queries. It is null until onAttachedToEngine runs.
   */
  private Context context;
  private StVideoCallStreamPlugin stVideoCallStreamPlugin;
  /**
   * Main-looper handler. Every event-sink call and every Result reply made from a worker thread is
   * posted through it. It is set to null on detach, which silently drops those posts.
   */
  private Handler mainHandler;
  /**
   * Guards eventSink so that a check and the following success call cannot be split by onCancel or
   * detach on another path.
   */
  private final Object eventSinkLock = new Object();
  /**
   * Created on first use by getFFmpegUtils.
   */
  private FFmpegUtils ffmpegUtils;
  /**
   * Process of the running executeFFmpegCommand job, kept so that cancelFFmpegCommand can destroy
   * it. Only the most recently started process is held, so a second command overwrites the first
   * reference.
   */
  private Process currentFFmpegProcess;
  /**
   * Serves the getScanFilesPath call. It is closed and nulled on detach, which the dispatcher
   * checks for.
   */
  private com.milelin.st_media_stream.AudioMediaQuery audioMediaQuery;

  /**
   * Wires both channels to this instance, creates the main handler and the media query helper, and
   * attaches the video call plugin to the same binding. The media stream engine itself is not
   * created here; ensureMediaStream creates it on the first Dart call that needs it.
   */
  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    Log.d("StMediaStreamPlugin", hashCode() +" onAttachedToEngine++++++++++++++");

    // Initialize Method Channel
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "st_media_stream");
    channel.setMethodCallHandler(this);
    mainHandler = new Handler(Looper.getMainLooper());
    audioMediaQuery = new com.milelin.st_media_stream.AudioMediaQuery(flutterPluginBinding.getApplicationContext());

    // Initialize Event Channel for callbacks
    eventChannel =
        new EventChannel(flutterPluginBinding.getBinaryMessenger(), "st_media_stream_events");

    // The handler only swaps the sink reference. Events produced while no Dart listener is
    // attached are dropped, not queued.
    eventChannel.setStreamHandler(
            new EventChannel.StreamHandler() {
              @Override
              public void onListen(Object arguments, EventChannel.EventSink events) {
                Log.d("StMediaStreamPlugin", StMediaStreamPlugin.this.hashCode() +" eventChannel onListen ++++++++++++++"+events);
                // Assigned under the lock so that runnables already posted by sendEvent see either
                // the old sink or the new one, never a half-updated state.
                synchronized(eventSinkLock) {
                  eventSink = events;
                }
              }

              @Override
              public void onCancel(Object arguments) {
                // Inside this anonymous class, the unqualified hashCode() is the stream handler's
                // own hash, not the plugin's, unlike the qualified call in onListen.
                Log.d("StMediaStreamPlugin", hashCode() +" eventChannel onCancel ++++++++++++++");
                synchronized(eventSinkLock) {
                  eventSink = null;
                }
              }
            });

    // Store context for later use
    context = flutterPluginBinding.getApplicationContext();

    Log.d("StMediaStreamPlugin", hashCode() +" onAttachedToEngine---------------------");

    // The video call plugin shares this binding's messenger. Its detach is forwarded from
    // onDetachedFromEngine.
    stVideoCallStreamPlugin = new StVideoCallStreamPlugin();
    stVideoCallStreamPlugin.onAttachedToEngine(flutterPluginBinding);
  }

  /**
   * Double-checked locking: the first null check avoids the lock on the hot path, and the second
   * one inside the lock stops two threads from both calling getInstance. The lock is on the class
   * object, so every plugin instance in the process serializes here. It relies on context already
   * being set by onAttachedToEngine.
   */
  private MediaStreamInterface ensureMediaStream() {
    if (mediaStream == null) {
      synchronized (StMediaStreamPlugin.class) {
        if (mediaStream == null) {
          mediaStream = MediaStreamImpl.getInstance(context);
        }
      }
    }
    return mediaStream;
  }

  /**
   * Registers three engine listeners that turn each callback into a map and hand it to sendEvent,
   * grouped under the types "voiceChatUser", "accompanyState" and "pkState". Audio record errors
   * go under the type "audio" instead. It runs only from the "init" call, so engine callbacks
   * before that are not forwarded, and each repeated init registers fresh listener objects.
   */
  private void setupListeners() {
    ensureMediaStream().setVoiceChatUserListener(
        new VoiceChatUserListener() {
          @Override
          public void onUserJoined(String uid) {
            // For example, onUserJoined("42") reaches Dart as {type: "voiceChatUser", event:
            // "userJoined", data: {userId: "42"}}.
            Map<String, Object> event = new HashMap<>();
            event.put("userId", uid);
            sendEvent("voiceChatUser", "userJoined", event);
          }

          @Override
          public void onUserLeft(String uid) {
            Map<String, Object> event = new HashMap<>();
            event.put("userId", uid);
            sendEvent("voiceChatUser", "userLeft", event);
          }

          @Override
          public void onError(int module, int errorCode, String errorMsg) {
            Map<String, Object> event = new HashMap<>();
            event.put("errorCode", module);
            event.put("errorMsg", errorCode);
            event.put("userId", errorMsg);
            sendEvent("voiceChatUser", "error", event);
          }

          @Override
          public void onRoleChanged(int newRole) {
            Map<String, Object> event = new HashMap<>();
            event.put("role", newRole);
            sendEvent("voiceChatUser", "roleChanged", event);
          }

          @Override
          public void onUserSpeaking(String userId, boolean isSpeaking) {
            Map<String, Object> event = new HashMap<>();
            event.put("userId", userId);
            event.put("isSpeaking", isSpeaking);
            sendEvent("voiceChatUser", "userSpeaking", event);
          }
          @Override
          public void onAudioRecordError(int errorCode) {
            // hashCode() here belongs to the anonymous listener, so this log tag identifies the
            // listener object, not the plugin.
            Log.d("StMediaStreamPlugin", hashCode() +" onAudioRecordError: "+errorCode);
            Map<String, Object> event = new HashMap<>();
            event.put("errorCode", errorCode);
            sendEvent("audio", "audioRecordError", event);
          }

          @Override
          public void onUserVolumeChanged(String userId, int volume) {}
        });
    ensureMediaStream().setAccompanyStateListener(
            new AccompanyStateListener() {
              @Override
              public void onAccompanyStarted() {
                Log.d("accompanyState", hashCode() +" onAccompanyStarted---------------------");
                // Events without a payload pass null, so Dart receives the key "data" with a null
                // value.
                sendEvent("accompanyState", "accompanyStarted", null);
              }

              @Override
              public void onAccompanyStopped() {
                Log.d("accompanyState", hashCode() +" onAccompanyStopped---------------------");
                sendEvent("accompanyState", "accompanyStopped", null);
              }

              @Override
              public void onAccompanyProgress(int position) {
                Map<String, Object> event = new HashMap<>();
                // The playback position from the engine is sent under the key "progress".
                event.put("progress", position);
                Log.d("accompanyState", hashCode() +" onAccompanyStarted---------------------");
                sendEvent("accompanyState", "accompanyProgress", event);
              }

              @Override
              public void onAccompanyError(int errorCode) {
                Map<String, Object> event = new HashMap<>();
                event.put("errorCode", errorCode);
                sendEvent("accompanyState", "accompanyError", event);
              }
            });
      // PK start carries both room identifiers, so Dart can tell the local side from the remote
      // side.
      ensureMediaStream().setPkStateListener(new PkStateListener() {
      @Override
      public void onPkReady() {
        sendEvent("pkState", "pkReady", null);
      }

      @Override
      public void onPkStart(String myRoomNumber, String fromRoomNumber) {
        Map<String, Object> event = new HashMap<>();
        event.put("localRoomId", myRoomNumber);
        event.put("remoteRoomId", fromRoomNumber);
        sendEvent("pkState", "pkStart", event);
      }

      @Override
      public void onPkStop() {
        sendEvent("pkState", "pkStop", null);
      }

      @Override
      public void onPkError(int code, String roomId, String msg) {
            Map<String, Object> event = new HashMap<>();
            event.put("errorCode", code);
            event.put("roomId", roomId);
            event.put("description", msg);
            sendEvent("pkState", "pkError", event);
          }
        });
  }

  /**
   * Copies the handler field into a local first, so a detach that nulls the field cannot cause a
   * NullPointerException between the null check and post. Delivery is posted to the main looper
   * because Flutter requires event sinks to be used on the platform thread. The closing log
   * therefore runs before the event is actually delivered.
   */
  private void sendEvent(String type, String event, Object data) {
    Log.d("StMediaStreamPlugin", hashCode() +" sendEvent++++++++++++++ "+event);
      Handler mainHandler = this.mainHandler;
      if (mainHandler != null) {
        mainHandler.post(
            () -> {
              // The lock spans both the null check and success, so onCancel or detach cannot clear
              // the sink in between.
              synchronized(eventSinkLock) {
                Log.d("StMediaStreamPlugin", hashCode() +" sendEvent++++++++++++++ eventSink: "+eventSink);
                if (eventSink != null) {
                  // A fresh wrapper map is built for each delivery, so a data map from one
                  // callback is never mixed with another event's envelope.
                  Map<String, Object> eventData = new HashMap<>();
                  eventData.put("type", type);
                  eventData.put("event", event);
                  eventData.put("data", data);
                  eventSink.success(eventData);
                }
              }
            });
      }
      Log.d("StMediaStreamPlugin", hashCode() +" sendEvent--------------------- "+event);
  }

  /**
   * Most cases cast the named arguments, forward them to the engine and reply success(null).
   * Getter cases reply with the engine's return value. An Exception thrown synchronously is
   * reported by the outer catch as MEDIA_STREAM_ERROR with its message, including a
   * ClassCastException from an argument of the wrong type. Unknown method names reply
   * notImplemented.
   */
  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    Log.d("StMediaStreamPlugin", hashCode() +" onMethodCall++++++++++++++, "+call.method);
    try {
      switch (call.method) {
          case "initVoiceChatUser":
              ensureMediaStream().initVoiceChatUser();
              result.success(null);
              break;
          case "setStreamerStreamEngineParameter":
              ensureMediaStream().setStreamerStreamEngineParameter((String) call.argument("parameter"));
              result.success(null);
              break;
          case "setSystemAudioInfo":
              ensureMediaStream().setSystemAudioInfo((String) call.argument("info"));
              result.success(null);
              break;
          // The application context is cast to Application to satisfy the engine's init signature.
          // Listeners are registered only after init returns, so if init throws, setupListeners is
          // skipped and the error goes to Dart.
          case "init":
              ensureMediaStream().init(
                      (Application) context.getApplicationContext(),
                      (String) call.argument("userId")
              );
              setupListeners();
              result.success(null);
              break;
          // The engine reference stays in mediaStream after deinit, so later calls reuse that same
          // instance.
          case "deinit":
              ensureMediaStream().deinit();
              result.success(null);
              break;
          case "enableAudioDataDump":
              ensureMediaStream().enableAudioDataDump((Boolean) call.argument("enable"));
              result.success(null);
              break;
          case "setForceDumpAudioData":
              ensureMediaStream().setForceDumpAudioData((Boolean) call.argument("force"));
              result.success(null);
              break;
          case "setDumpAudioDataDurationLimit":
              ensureMediaStream().setDumpAudioDataDurationLimit((Integer) call.argument("duration"));
              result.success(null);
              break;
          case "enterRoom":
              ensureMediaStream().enterRoom((String) call.argument("roomId"));
              result.success(null);
              break;
          case "exitRoom":
              ensureMediaStream().exitRoom();
              result.success(null);
              break;
          case "switchRole":
              ensureMediaStream().switchRole((String) call.argument("role"));
              result.success(null);
              break;
          case "switchStreamEngine":
              ensureMediaStream().switchStreamEngine((String) call.argument("engineType"));
              result.success(null);
              break;
          case "playAccompany":
              ensureMediaStream().playAccompany(
                      (String) call.argument("path"),
                      (String) call.argument("guidePath"),
                      (Integer) call.argument("startPosition")
              );
              result.success(null);
              break;
          case "setGuideVolume":
              // Dart doubles arrive as Double, so convert through Number
              Number volume = call.argument("volume");
              ensureMediaStream().setGuideVolume(volume != null ? volume.floatValue() : null);
              result.success(null);
              break;
          case "preparePk":
              ensureMediaStream().preparePk((String) call.argument("pkStreamType"));
              result.success(null);
              break;
          // Braces scope these locals to this case. A missing durationSec is passed to the engine
          // as 0.
          case "startPk": {
              String startPkRoomId = (String) call.argument("roomId");
              String startPkOtherAnchorId = (String) call.argument("pkId");
              Integer startPkDuration = (Integer) call.argument("durationSec");
              ensureMediaStream().startPk(startPkRoomId, startPkOtherAnchorId, startPkDuration != null ? startPkDuration : 0);
              result.success(null);
              break;
          }
          case "stopPk":
              ensureMediaStream().stopPk((String) call.argument("pkStreamType"));
              result.success(null);
              break;
          case "setVoiceMute":
              ensureMediaStream().setVoiceMute((Boolean) call.argument("mute"));
              result.success(null);
              break;
          case "startDumpAudio":
              ensureMediaStream().startDumpAudio();
              result.success(null);
              break;
          case "stopDumpAudio":
              ensureMediaStream().stopDumpAudio();
              result.success(null);
              break;
          case "sendMediaSideInfoAccompanyStop":
            ensureMediaStream().sendMediaSideInfoAccompanyStop();
            result.success(null);
            break;
          case "stopAccompany":
              ensureMediaStream().stopAccompany();
              result.success(null);
              break;
          case "enableSoft3A":
              ensureMediaStream().enableSoft3A((Boolean) call.argument("enable"));
              result.success(null);
              break;
          case "setAudioDataDumpPath":
              ensureMediaStream().setAudioDataDumpPath((String) call.argument("path"));
              result.success(null);
              break;
          case "setGroupID":
              ensureMediaStream().setGroupID((String) call.argument("groupId"));
              result.success(null);
              break;
          case "enableGroupMode":
              ensureMediaStream().enableGroupMode((Boolean) call.argument("enable"));
              result.success(null);
              break;
          case "muteLocalAudio":
              ensureMediaStream().muteLocalAudio((Boolean) call.argument("mute"));
              result.success(null);
              break;
          case "getAudioSpeakers":
              result.success(ensureMediaStream().getAudioSpeakers());
              break;
          case "muteRemoteAudio":
              ensureMediaStream().muteRemoteAudio((String) call.argument("userId"), (Boolean) call.argument("mute"));
              result.success(null);
              break;
          case "startMidiScore":
              ensureMediaStream().startMidiScore((String) call.argument("path"));
              result.success(null);
              break;
          // These three calls only acknowledge. Listener registration actually happens inside the
          // "init" case through setupListeners.
          case "setVoiceChatUserListener":
              result.success(null);
              break;
          case "setAccompanyStateListener":
              result.success(null);
              break;
          case "setPkStateListener":
              result.success(null);
              break;
          // Boolean.TRUE.equals maps a missing or non-boolean argument to false instead of
          // throwing, unlike the direct Boolean casts in other cases.
          case "setAmsConfigTestEnv":
              ensureMediaStream().setAmsConfigTestEnv(Boolean.TRUE.equals(call.argument("isTestEnv")));
              result.success(null);
              break;
          case "setZorroTestEnv":
              ensureMediaStream().setZorroTestEnv(Boolean.TRUE.equals(call.argument("isTestEnv")));
              result.success(null);
              break;
          case "setAppName":
              ensureMediaStream().setAppName((String) call.argument("appName"));
              result.success(null);
              break;
          case "setVersionName":
              ensureMediaStream().setVersionName((String) call.argument("versionName"));
              result.success(null);
              break;
          case "setLanguageCode":
              ensureMediaStream().setLanguageCode((String) call.argument("languageCode"));
              result.success(null);
              break;
          case "setUserId":
              ensureMediaStream().setUserId((String) call.argument("userId"));
              result.success(null);
              break;
          case "setCountryCode":
              ensureMediaStream().setCountryCode((String) call.argument("countryCode"));
              result.success(null);
              break;
          case "setAppDomain":
              ensureMediaStream().setAppDomain((String) call.argument("appDomain"));
              result.success(null);
              break;
          case "pauseAccompany":
              ensureMediaStream().pauseAccompany();
              result.success(null);
              break;
          case "resumeAccompany":
              ensureMediaStream().resumeAccompany();
              result.success(null);
              break;
          // Position, duration, playing state and scores are replied directly with whatever the
          // engine returns.
          case "getAccompanyPosition":
              result.success(ensureMediaStream().getAccompanyPosition());
              break;
          case "setAccompanyPosition":
              ensureMediaStream().setAccompanyPosition((Integer) call.argument("position"));
              result.success(null);
              break;
          case "getAccompanyDuration":
              result.success(ensureMediaStream().getAccompanyDuration());
              break;
          case "accompanyIsPlaying":
              result.success(ensureMediaStream().accompanyIsPlaying());
              break;
          case "setAccompanyVolume":
              ensureMediaStream().setAccompanyVolume((Integer) call.argument("volume"));
              result.success(null);
              break;
          case "setVoiceVolume":
              ensureMediaStream().setVoiceVolume((Integer) call.argument("volume"));
              result.success(null);
              break;
          case "getAllScore":
              result.success(ensureMediaStream().getAllScore());
              break;
          case "getAverageScore":
              result.success(ensureMediaStream().getAverageScore());
              break;
          case "enableVoiceBackToHeadphone":
              ensureMediaStream().enableVoiceBackToHeadphone((Boolean) call.argument("enable"));
              result.success(null);
              break;
          case "muteAllRemoteAudio":
              ensureMediaStream().muteAllRemoteAudio((String) call.argument("remoteRoomId"), (Boolean) call.argument("mute"));
              result.success(null);
              break;
          case "setKtvSinger":
              ensureMediaStream().setKtvSinger((Boolean) call.argument("singer"));
              result.success(null);
              break;
          case "setStreamerMaxCount":
              ensureMediaStream().setStreamerMaxCount((Integer) call.argument("count"));
              result.success(null);
              break;
          case "enableAudioNS":
              ensureMediaStream().enableAudioNS((Boolean) call.argument("enable"));
              result.success(null);
              break;
          case "enableAudioAES":
              ensureMediaStream().enableAudioAES((Boolean) call.argument("enable"));
              result.success(null);
              break;
          case "enableAudioAGC":
              ensureMediaStream().enableAudioAGC((Boolean) call.argument("enable"));
              result.success(null);
              break;
          case "setRemoteAudioVolume":
              ensureMediaStream().setRemoteAudioVolume((Integer) call.argument("volume"));
              result.success(null);
              break;
          // UnsatisfiedLinkError is an Error, not an Exception, so the outer catch would not see
          // it. It is caught here and reported with its own error code.
          case "loadMediaCoreLibraryOnce":
              try {
                AudioUtils.loadMediaCoreLibraryOnce();
                result.success(null);
              } catch (UnsatisfiedLinkError e) {
                Log.d("StMediaStreamPlugin", "loadMediaCoreLibraryOnce error: " + e.getMessage());
                result.error("UNSATISFIED_LINK_ERROR", e.getMessage(), null);
              }
              break;
          // Each AudioUtils query has its own catch, so its failures reach Dart as
          // AUDIO_UTILS_ERROR instead of the generic MEDIA_STREAM_ERROR.
          case "getSystemSampleRate":
              try {
                result.success(AudioUtils.getSystemSampleRate(context));
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "getSystemSampleRate error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          case "getSystemBufferSize":
              try {
                result.success(AudioUtils.getSystemBufferSize(context));
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "getSystemBufferSize error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          case "isAudioFormatSupported":
              try {
                result.success(AudioUtils.isAudioFormatSupported((String) call.argument("audioPath")));
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "isAudioFormatSupported error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          case "isMMapSupported":
              try {
                result.success(AudioUtils.isMMapSupported());
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "isMMapSupported error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          case "isMMapExclusiveSupported":
              try {
                result.success(AudioUtils.isMMapExclusiveSupported());
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "isMMapExclusiveSupported error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          case "getDeviceManufacturer":
              try {
                result.success(AudioUtils.getDeviceManufacturer());
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "getDeviceManufacturer error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          case "getDeviceModel":
              try {
                result.success(AudioUtils.getDeviceModel());
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "getDeviceModel error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          case "getDeviceChipName":
              try {
                result.success(AudioUtils.getDeviceChipName());
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "getDeviceChipName error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          case "getDeviceSocManufacturer":
              try {
                // The SoC manufacturer and model values are logged before replying, unlike the
                // other device queries.
                String manufacturer = AudioUtils.getDeviceSocManufacturer();
                Log.d("StMediaStreamPlugin", "getDeviceSocManufacturer: " + manufacturer);
                result.success(manufacturer);
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "getDeviceSocManufacturer error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          case "getDeviceSocModel":
              try {
                String socModel = AudioUtils.getDeviceSocModel();
                Log.d("StMediaStreamPlugin", "getDeviceSocModel: " + socModel);
                result.success(socModel);
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "getDeviceSocModel error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          case "getDeviceOSVersion":
              try {
                result.success(AudioUtils.getDeviceOSVersion());
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "getDeviceOSVersion error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          case "getDeviceSDKVersion":
              try {
                result.success(AudioUtils.getDeviceSDKVersion());
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "getDeviceSDKVersion error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          case "getDeviceBuildChangelist":
              try {
                result.success(AudioUtils.getDeviceBuildChangelist());
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "getDeviceBuildChangelist error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          case "getAudioFormat":
              try {
                result.success(AudioUtils.getAudioFormat((String) call.argument("path")));
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "getAudioFormat error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          case "isContentUriPath":
              try {
                result.success(AudioUtils.isContentUriPath((String) call.argument("path")));
              } catch (Exception e) {
                Log.d("StMediaStreamPlugin", "isContentUriPath error: " + e.getMessage());
                result.error("AUDIO_UTILS_ERROR", e.getMessage(), null);
              }
              break;
          // audioMediaQuery is null only after detach. Otherwise the Result is handed over and the
          // query replies to Dart itself.
          case "getScanFilesPath":
              if (audioMediaQuery == null) {
                result.error("AUDIO_UTILS_ERROR", "plugin detached", null);
              } else {
                audioMediaQuery.query(result);
              }
              break;
          // No reply is made here. executeFFmpegCommand replies later from its worker thread, or
          // immediately for an empty command.
          case "executeFFmpegCommand":
              executeFFmpegCommand((String) call.argument("command"), result);
              break;
          // Replies success even when no process was running, because cancelling is a no-op in
          // that case.
          case "cancelFFmpegCommand":
              cancelFFmpegCommand();
              result.success(null);
              break;
          case "getMediaInfo":
              getMediaInfo((String) call.argument("filePath"), result);
              break;
          default:
            result.notImplemented();
            break;
      }
    } catch (Exception e) {
      Log.d("StMediaStreamPlugin", "onMethodCall error: " + e.getMessage());
      result.error("MEDIA_STREAM_ERROR", e.getMessage(), null);
    }
    Log.d("StMediaStreamPlugin", "onMethodCall--------------------- "+call.method);
  }

  /**
   * Lazily created with the stored context. It can be reached from both the FFmpeg command and the
   * media info worker threads.
   */
  private FFmpegUtils getFFmpegUtils() {
    if (ffmpegUtils == null) {
      ffmpegUtils = FFmpegUtils.get(context);
    }
    return ffmpegUtils;
  }

  /**
   * Rejects a null or empty command at once with INVALID_ARGUMENT. Otherwise it runs execute on a
   * new thread, because execute returns its exit code only when the run ends. Output lines stream
   * to Dart as "ffmpeg"/"onProgress" events, and the end is sent as an "onComplete" event. The
   * method Result then receives the integer returned by execute. If the plugin has detached by
   * then, the Result is never answered.
   */
  private void executeFFmpegCommand(String command, Result result) {
    if (command == null || command.isEmpty()) {
      result.error("INVALID_ARGUMENT", "Command cannot be null or empty", null);
      return;
    }

    new Thread(() -> {
      try {
        int returnCode = getFFmpegUtils().execute(command, new FFmpegUtils.FFmpegListener() {
          @Override
          public void onStartProcess(Process process) {
            // Stored so that cancelFFmpegCommand can destroy this process while execute is still
            // blocking the worker thread.
            currentFFmpegProcess = process;
            Log.d("StMediaStreamPlugin", "FFmpeg process started");
          }

          @Override
          public void onComplete(boolean complete, String msg) {
            currentFFmpegProcess = null;
            Map<String, Object> map = new HashMap<>();
            // The listener reports only a boolean, so the event's returnCode is always 0 or -1.
            // The value Dart gets through the Result is the code returned by execute.
            map.put("returnCode", complete ? 0 : -1);
            if (msg != null) {
              map.put("message", msg);
            }
            sendEvent("ffmpeg", "onComplete", map);
          }

          @Override
          public void onStdOut(boolean error, String msg) {
            // Null or empty output lines are skipped so Dart gets no blank progress events.
            if (msg != null && !msg.isEmpty()) {
              Map<String, Object> map = new HashMap<>();
              map.put("log", msg);
              map.put("isError", error);
              sendEvent("ffmpeg", "onProgress", map);
            }
          }
        });

        Handler mainHandler = this.mainHandler;
        if (mainHandler != null) {
          mainHandler.post(() -> result.success(returnCode));
        }
      } catch (Exception e) {
        Log.e("StMediaStreamPlugin", "FFmpeg execution error: " + e.getMessage());
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("errorCode", -1);
        errorMap.put("errorMessage", e.getMessage());
        sendEvent("ffmpeg", "onError", errorMap);

        Handler mainHandler = this.mainHandler;
        if (mainHandler != null) {
          mainHandler.post(() -> result.error("FFMPEG_ERROR", e.getMessage(), null));
        }
      }
    }).start();
  }

  /**
   * Reads the field into a local so a concurrent onComplete that nulls it cannot cause a
   * NullPointerException between the check and destroy. A failure to destroy is only logged, and
   * the caller still replies success.
   */
  private void cancelFFmpegCommand() {
    Process currentFFmpegProcess = this.currentFFmpegProcess;
    if (currentFFmpegProcess != null) {
      try {
        currentFFmpegProcess.destroy();
        this.currentFFmpegProcess = null;
        Log.d("StMediaStreamPlugin", "FFmpeg process cancelled");
      } catch (Exception e) {
        Log.e("StMediaStreamPlugin", "Failed to cancel FFmpeg: " + e.getMessage());
      }
    }
  }

  /**
   * Rejects a null or empty path with INVALID_ARGUMENT. Otherwise it runs FFmpeg on a worker
   * thread with the path as input and no banner. It collects every output line, both standard and
   * error, then parses them into a map. The start and completion callbacks are ignored, so this
   * job cannot be cancelled through currentFFmpegProcess.
   */
  private void getMediaInfo(String filePath, Result result) {
    if (filePath == null || filePath.isEmpty()) {
      result.error("INVALID_ARGUMENT", "File path cannot be null or empty", null);
      return;
    }

    new Thread(() -> {
      try {
        Map<String, Object> info = new HashMap<>();

        // Use FFmpeg to get file info
        String command = String.format("-i \"%s\" -hide_banner", filePath);
        StringBuilder output = new StringBuilder();

        FFmpegUtils utils = getFFmpegUtils();
        utils.execute(command, new FFmpegUtils.FFmpegListener() {
          @Override
          public void onStartProcess(Process process) {}

          @Override
          public void onStdOut(boolean error, String msg) {
            if (msg != null) {
              output.append(msg).append("\n");
            }
          }

          @Override
          public void onComplete(boolean complete, String msg) {}
        });

        // Parse FFmpeg output for media info
        parseMediaInfo(output.toString(), info);

        Handler mainHandler = this.mainHandler;
        if (mainHandler != null) {
          mainHandler.post(() -> result.success(info));
        }
      } catch (Exception e) {
        Log.e("StMediaStreamPlugin", "Get media info error: " + e.getMessage());
        Handler mainHandler = this.mainHandler;
        if (mainHandler != null) {
          mainHandler.post(() -> result.error("MEDIA_INFO_ERROR", e.getMessage(), null));
        }
      }
    }).start();
  }

  /**
   * Each pattern uses find, so only the first match in the whole output counts. A key is added
   * only when its pattern matched, so Dart must treat every key as optional.
   */
  private void parseMediaInfo(String ffmpegOutput, Map<String, Object> info) {
    if (ffmpegOutput == null || ffmpegOutput.isEmpty()) {
      return;
    }

    // Parse duration: Duration: 00:05:32.45, start: 0.000000, bitrate: 5000 kb/s
    java.util.regex.Pattern durationPattern = java.util.regex.Pattern.compile(
        "Duration:\\s*(\\d{2}):(\\d{2}):(\\d{2})\\.(\\d{2})"
    );
    java.util.regex.Matcher durationMatcher = durationPattern.matcher(ffmpegOutput);
    if (durationMatcher.find()) {
      long hours = Integer.parseInt(durationMatcher.group(1));
      long minutes = Integer.parseInt(durationMatcher.group(2));
      long seconds = Integer.parseInt(durationMatcher.group(3));
      long centiseconds = Integer.parseInt(durationMatcher.group(4));
      // Worked example: "Duration: 00:05:32.45" gives (0*3600 + 5*60 + 32)*1000 + 45*10 = 332000 +
      // 450 = 332450 ms. Each field must be exactly two digits to match.
      long durationMs = (hours * 3600 + minutes * 60 + seconds) * 1000 + centiseconds * 10;
      info.put("duration", durationMs);
    }

    // Parse video stream: Stream #0:0: Video: h264 ...
    java.util.regex.Pattern videoPattern = java.util.regex.Pattern.compile(
        "Stream.*Video:\\s*(\\w+)[^,]*,.*?(\\d+)x(\\d+)"
    );
    java.util.regex.Matcher videoMatcher = videoPattern.matcher(ffmpegOutput);
    // For "Stream #0:0: Video: h264 (High), yuv420p, 1920x1080", group 1 is "h264". The first WxH
    // pair after the first comma gives width 1920 and height 1080.
    if (videoMatcher.find()) {
      info.put("videoCodec", videoMatcher.group(1));
      info.put("width", Integer.parseInt(videoMatcher.group(2)));
      info.put("height", Integer.parseInt(videoMatcher.group(3)));
    }

    // Parse audio stream: Stream #0:1: Audio: aac (LC), 44100 Hz, stereo, fltp
    java.util.regex.Pattern audioPattern = java.util.regex.Pattern.compile(
        "Stream.*Audio:\\s*(\\w+)[^,]*,\\s*(\\d+)\\s*Hz[^,]*,\\s*(\\w+)"
    );
    java.util.regex.Matcher audioMatcher = audioPattern.matcher(ffmpegOutput);
    // For "Stream #0:1: Audio: aac (LC), 44100 Hz, stereo, fltp", this yields codec "aac", rate
    // 44100 and layout "stereo".
    if (audioMatcher.find()) {
      info.put("audioCodec", audioMatcher.group(1));
      info.put("sampleRate", Integer.parseInt(audioMatcher.group(2)));
      String channelLayout = audioMatcher.group(3);
      // Only "mono" changes the count, to 1. Any other layout keeps 2; for "5.1(side)" the \w+
      // group captures just "5", so channels stays 2.
      int channels = 2; // default stereo
      if ("mono".equalsIgnoreCase(channelLayout)) {
        channels = 1;
      } else if ("stereo".equalsIgnoreCase(channelLayout)) {
        channels = 2;
      }
      info.put("channels", channels);
    }

    // Parse bitrate
    java.util.regex.Pattern bitratePattern = java.util.regex.Pattern.compile(
        "bitrate:\\s*(\\d+)\\s*kb/s"
    );
    java.util.regex.Matcher bitrateMatcher = bitratePattern.matcher(ffmpegOutput);
    if (bitrateMatcher.find()) {
      // kb/s is scaled to bits per second, so "bitrate: 5000 kb/s" becomes 5000000.
      info.put("bitrate", Integer.parseInt(bitrateMatcher.group(1)) * 1000);
    }

    // Parse format: Input #0, mp3, from 'file.mp3':
    java.util.regex.Pattern formatPattern = java.util.regex.Pattern.compile(
        "Input #\\d+,\\s*(\\w+)"
    );
    java.util.regex.Matcher formatMatcher = formatPattern.matcher(ffmpegOutput);
    // \w+ stops at the first comma, so a container listed as "mov,mp4,m4a,3gp" is reported as
    // "mov".
    if (formatMatcher.find()) {
      info.put("format", formatMatcher.group(1));
    }
  }

  /**
   * Unregisters both channel handlers first so no new calls or listens arrive during teardown. It
   * then exits any room on the engine, logging failures, without deinitializing it or clearing
   * mediaStream. Next it clears the sink under its lock, closes the media query, and nulls
   * mainHandler so that replies still pending from worker threads are dropped. Finally it forwards
   * the detach to the video call plugin.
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
    if (mediaStream != null) {
      try {
        mediaStream.exitRoom();
      } catch (Exception e) {
        Log.d("StMediaStreamPlugin", "exitRoom error: " + e.getMessage());
      }
    }
    synchronized(eventSinkLock){
      eventSink = null;
    }
    if (audioMediaQuery != null) {
      audioMediaQuery.close();
      audioMediaQuery = null;
    }
    mainHandler = null;
    channel = null;
    eventChannel = null;
    if (stVideoCallStreamPlugin != null) {
      stVideoCallStreamPlugin.onDetachedFromEngine(binding);
      stVideoCallStreamPlugin = null;
    }
  }
}
