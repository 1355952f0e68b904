/*
 * Runs one-to-one audio and video calls by wrapping one LiveMainStreamer and the shared
 * StreamContext behind VideoCallStreamInterface. The usual order is: configure the engine from
 * JSON, start the camera preview, enter a room and attach the remote view, then exit and deinit.
 * Hosts register StCameraPreview and StRemoteView containers under an integer viewId in two
 * concurrent maps, and every viewId-based call looks its views up there. The preview and remote
 * SurfaceView last given to the engine are kept as active views, so rebindVideoViews can move them
 * into newly registered containers after a temporary exit. Layout helpers move the remote view
 * between a corner window and full screen, and force a re-layout once the views are measured;
 * cache helpers report on and prune the face_detection cache directory.
 */
package com.milelin.st_media_stream.video;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalbetec.audio.AmsSystemAudioInfo;
import com.jalbetec.log.AMSLog;
import com.jalbetec.model.StreamerStreamEngineParameter;
import com.jalbetec.user.LiveMainStreamer;
import com.jalbetec.utils.AudioDeviceUtils;
import com.jalbetec.utils.StreamContext;
import com.jalbetec.video.preview.CameraPreviewView;
import com.jalbetec.video.preview.VideoEffectEngineParam;
import com.milelin.st_media_stream.StreamConst;
import com.milelin.st_media_stream.listeners.AmsListenerImpl;
import com.lorrenia.detector.ISafetyReviewDetectorCallback;
import com.lorrenia.stvideosdk.core.STVideoSDKEngine;
import com.lorrenia.stvideosdk.core.common.OnFaceDetectListener;
import com.lorrenia.stvideosdk.core.exception.STVideoException;
import com.lorrenia.stvideosdk.core.face_detect.FDEngineParam;
import com.lorrenia.stvideosdk.core.filter.FilterConfig;
import com.lorrenia.stvideosdk.core.filter.FilterParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * A process-wide singleton; the constructor is private, so obtain it only through getInstance.
 */
public class VideoCallStreamImpl implements VideoCallStreamInterface {
    private static final String TAG = "VideoCallStreamImpl";
    /**
     * A sentinel for latencyPlug in setSystemAudioInfo; when it arrives, the engine gets a latency
     * of 0 instead of the negated value.
     */
    public static final int UNKNOWN_DELAY_TIME = -9999;
    /**
     * Created lazily by getInstance; once it is set, the Context given on later calls is ignored.
     */
    private static VideoCallStreamImpl instance = null;
    private final StreamContext streamContext;
    /**
     * The application context resolved in the constructor; it is used for the cache directory,
     * files directory, assets and display metrics.
     */
    private final Application application;
    /**
     * Created by initLiveMainStreamer and set to null by deinit. Several methods log and return
     * when it is null, while others fail with an exception.
     */
    private LiveMainStreamer liveMainStreamer;
    /**
     * The preview view last passed to startCameraPreview. It survives a temporary exitRoom for
     * rebindVideoViews and is cleared by deinit or by a full exitRoom.
     */
    private CameraPreviewView activeCameraPreviewView;
    /**
     * The remote SurfaceView last passed to start1v1Call by startRemoteView or enterRoom; it has
     * the same lifetime as activeCameraPreviewView.
     */
    private SurfaceView activeRemoteSurfaceView;

    /**
     * Keyed by the host's viewId; a second registration with the same id replaces the first.
     * deinit does not clear either map.
     */
    private final ConcurrentHashMap<Integer, StCameraPreview> cameraPreviewMap = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, StRemoteView> remoteViewMap = new ConcurrentHashMap<>();

    /**
     * doRefreshView checks the size at most 1 + MAX_REFRESH_RETRY times: the first post plus up to
     * 3 delayed retries 200 ms apart, about 600 ms of waiting before it gives up.
     */
    private static final int MAX_REFRESH_RETRY = 3;
    private static final long REFRESH_RETRY_DELAY_MS = 200;

    @Override
    public void cleanCacheFiles(int maxAgeHours) {
        cleanCacheFilesInternal(maxAgeHours);
    }

    @Override
    public Map<String, Object> getCacheInfo() {
        return getCacheInfoInternal();
    }

    /**
     * 清理缓存文件
     *
     * @param maxAgeHours 最大保留时长（小时）
     */
    private void cleanCacheFilesInternal(int maxAgeHours) {
        // Prunes only the direct regular files of cacheDir/face_detection; subdirectories and
        // their contents are skipped, and a missing directory means nothing is done. listFiles
        // returns null when the directory cannot be read, and then nothing is deleted or logged.
        try {
            File cacheDir = new File(application.getCacheDir(), "face_detection");
            if (!cacheDir.exists()) {
                return;
            }

            long currentTime = System.currentTimeMillis();
            // For example, maxAgeHours 24 gives 24*60*60*1000 = 86,400,000 ms, so a file last
            // modified 25 hours ago is deleted and one modified 23 hours ago is kept. With 0,
            // every file with any positive age is deleted.
            long maxAgeMillis = maxAgeHours * 60 * 60 * 1000L;

            File[] files = cacheDir.listFiles();
            if (files != null) {
                int deletedCount = 0;
                for (File file : files) {
                    if (file.isFile()) {
                        // 删除超过指定时长的缓存文件
                        long fileAge = currentTime - file.lastModified();
                        if (fileAge > maxAgeMillis) {
                            // A failed delete is neither retried nor reported; it is simply not
                            // counted.
                            if (file.delete()) {
                                deletedCount++;
                            }
                        }
                    }
                }
                Log.d(TAG, "清理了 " + deletedCount + " 个过期缓存文件");
            }
        } catch (Exception e) {
            Log.e(TAG, "清理缓存文件失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 获取缓存信息
     *
     * @return 包含缓存信息的Map
     */
    private Map<String, Object> getCacheInfoInternal() {
        // Always returns a map. cacheDir and exists are stored first; if an exception occurs, the
        // map keeps whatever was added before it plus an error entry holding the message.
        Map<String, Object> cacheInfo = new HashMap<>();

        try {
            File cacheDir = new File(application.getCacheDir(), "face_detection");
            cacheInfo.put("cacheDir", cacheDir.getAbsolutePath());
            cacheInfo.put("exists", cacheDir.exists());

            if (cacheDir.exists()) {
                File[] files = cacheDir.listFiles();
                // fileCount counts every entry, subdirectories included, while totalSizeBytes
                // below adds up only regular files.
                cacheInfo.put("fileCount", files != null ? files.length : 0);

                long totalSize = 0;
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            totalSize += file.length();
                        }
                    }
                }
                cacheInfo.put("totalSizeBytes", totalSize);
                // For example, 3,145,728 bytes gives 3,145,728 / 1,048,576 = 3.0 MB as a double.
                cacheInfo.put("totalSizeMB", totalSize / (1024.0 * 1024.0));
            } else {
                // The zero values keep the same boxed types as the branch above: Integer for
                // fileCount, Long for totalSizeBytes and Double for totalSizeMB.
                cacheInfo.put("fileCount", 0);
                cacheInfo.put("totalSizeBytes", 0L);
                cacheInfo.put("totalSizeMB", 0.0);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取缓存信息失败: " + e.getMessage());
            cacheInfo.put("error", e.getMessage());
        }

        return cacheInfo;
    }

    /**
     * Runs once, from getInstance. Any failure is rethrown as a RuntimeException, so instance
     * stays null and the next getInstance call tries again.
     */
    private VideoCallStreamImpl(Context context) {
        try {
            AMSLog.setDebug(true);

            streamContext = StreamContext.getInstance();
            Application appContext;
            // A non-Application context is replaced by getApplicationContext() cast to
            // Application, and this cast throws if that context is not an Application.
            if (context instanceof Application) {
                appContext = (Application) context;
            } else {
                appContext = (Application) context.getApplicationContext();
            }
            this.application = appContext;
            streamContext.init(appContext);

            // 确保 AppId 加密状态为 true
            streamContext.setAppIdEncrypted(true);
            // Copies the app-id entries from StreamConst into the shared StreamContext map; putAll
            // overwrites entries already stored under the same keys.
            streamContext.appIdInfoMap.putAll(StreamConst.INSTANCE.getStreamAppIdInfoMap());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to initialize MediaStream components", e);
        }
    }

    /**
     * Double-checked creation under the class lock; the context argument matters only on the first
     * successful call.
     */
    public static VideoCallStreamImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (VideoCallStreamImpl.class) {
                if (instance == null) {
                    instance = new VideoCallStreamImpl(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void initLiveMainStreamer() {
        // Replaces any existing streamer without calling deinit on it. It must run before
        // setStreamerStreamEngineParameter, initStreamerUserId and the call methods, all of which
        // dereference liveMainStreamer.
        liveMainStreamer = new LiveMainStreamer();
    }

    @Override
    public void setStreamerStreamEngineParameter(String parameter) {
        // Parses the JSON parameter three times. isVideo, pushUri and sdkConfig are required: a
        // missing key or wrong type makes getBoolean or getString throw, and this is rethrown as
        // RuntimeException. roomId is optional, and a problem parsing it is only logged.
        try {
            StreamerStreamEngineParameter streamerStreamEngineParameter = new StreamerStreamEngineParameter();

            boolean enableVideo = false;
            // For example, {"isVideo":true,"pushUri":"","sdkConfig":"cfg","roomId":"88"} gives
            // enableVideo true, leaves pushUrl at its default because it is empty, and sets
            // msConfig to cfg and mixedStreamId to 88.
            try {
                Log.d("setStreamerStreamEngineParameter", "parameter: " + parameter);
                JSONObject jsonObject = new JSONObject(parameter);
                enableVideo = jsonObject.getBoolean("isVideo");
                String pushUrl = jsonObject.getString("pushUri");
                Log.d("setStreamerStreamEngineParameter", "pushUri: " + pushUrl);
                // An empty pushUri leaves whatever default StreamerStreamEngineParameter already
                // holds.
                if (!TextUtils.isEmpty(pushUrl)) {
                    streamerStreamEngineParameter.pushUrl = pushUrl;
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Failed to call setStreamerStreamEngineParameter", e);
            }

            try {
                Log.d("setStreamerStreamEngineParameter", "parameter: " + parameter);
                JSONObject jsonObject = new JSONObject(parameter);
                String msConfig = jsonObject.getString("sdkConfig");
                if (!TextUtils.isEmpty(msConfig)) {
                    streamerStreamEngineParameter.msConfig = msConfig;
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("Failed to call setStreamerStreamEngineParameter", e);
            }

            try {
                JSONObject jsonObject = new JSONObject(parameter);
                // has() guards the lookup, so a missing roomId leaves mixedStreamId at its default
                // without a warning.
                if (jsonObject.has("roomId")) {
                    String roomId = jsonObject.getString("roomId");
                    if (!TextUtils.isEmpty(roomId)) {
                        streamerStreamEngineParameter.mixedStreamId = roomId;
                        Log.d("setStreamerStreamEngineParameter", "mixedStreamId: " + roomId);
                    }
                }
            } catch (Exception e) {
                Log.w("setStreamerStreamEngineParameter", "Failed to parse roomId: " + e.getMessage());
            }

            Log.d("setStreamerStreamEngineParameter", "enableVideo: " + enableVideo);

            // The first block throws whenever isVideo cannot be read, so reaching this line means
            // enableVideo came from the JSON.
            streamerStreamEngineParameter.enableVideo = enableVideo;
            // The remaining engine fields, the connect mode and the audio mode are fixed values;
            // none of them comes from the parameter.
            streamerStreamEngineParameter.scenario = 1;
            streamerStreamEngineParameter.transcodeMode = 1;
            streamerStreamEngineParameter.singleStreamerEngineType = "zegoplus";
            streamerStreamEngineParameter.connectEngineType = "zegoplus";

            // Throws NullPointerException, wrapped below, when initLiveMainStreamer has not run.
            liveMainStreamer.setConnectMode(5);
            liveMainStreamer.setStreamerStreamEngineParameter(streamerStreamEngineParameter);
            liveMainStreamer.setAudioMode(1);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to call setStreamerStreamEngineParameter:" + e.getMessage(), e);
        }
    }

    /**
     * 设置音频模式为通信模式。
     */
    @Override
    public void setAudioModeCommunication() {
        // Unlike setStreamerStreamEngineParameter, this tolerates a missing streamer and only
        // logs. It overrides the audio mode set there, so the result depends on which of the two
        // runs last.
        if (liveMainStreamer == null) {
            Log.w("VideoCallStreamImpl", "setAudioModeCommunication: liveMainStreamer is null, ignoring call");
            return;
        }
        liveMainStreamer.setAudioMode(3);
    }

    @Override
    public void setSystemAudioInfo(String parameter) {
        try {
            Log.d("MediaStreamImpl", "setSystemAudioInfo: " + parameter);

            // A new AmsSystemAudioInfo is built on each call, so any field missing from the JSON
            // keeps the new object's default.
            AmsSystemAudioInfo systemAudioInfo = new AmsSystemAudioInfo(application.getApplicationContext());
            JSONObject jsonObject = new JSONObject(parameter);

            // samplerate is applied only when it is present, not JSON null and positive; 0 or a
            // negative value is ignored.
            if (jsonObject.has("samplerate") && !jsonObject.isNull("samplerate")) {
                int samplerate = jsonObject.getInt("samplerate");
                if (samplerate > 0) {
                    systemAudioInfo.setSamplerate(samplerate);
                }
            }

            // An audioStreamType that is present but 0 or negative is ignored and the default
            // stays; only a missing key forces stream type 4. A JSON null here makes getInt throw.
            if (jsonObject.has("audioStreamType")) {
                int audioStreamType = jsonObject.getInt("audioStreamType");
                if (audioStreamType > 0) {
                    systemAudioInfo.setStreamType(audioStreamType);
                }
            } else {
                systemAudioInfo.setStreamType(4);
            }
            Log.d("MediaStreamImpl", "setSystemAudioInfo: " + systemAudioInfo.toString());
            // Needs liveMainStreamer; if the streamer is null, the NullPointerException is
            // rethrown as RuntimeException.
            liveMainStreamer.setSystemAudioInfo(systemAudioInfo);

            // Latency changes only when latencyPlug is present, and the value is negated before it
            // is passed on: 120 becomes -120, -30 becomes 30, and the sentinel -9999 becomes 0.
            if (jsonObject.has("latencyPlug")) {
                int latencyTime = jsonObject.getInt("latencyPlug");
                if (latencyTime == UNKNOWN_DELAY_TIME) {
                    latencyTime = 0;
                } else {
                    latencyTime = -1 * latencyTime;
                }
                Log.d("MediaStreamImpl", "setSystemAudioInfo: latencyPlug: " + latencyTime);
                liveMainStreamer.setLatency(latencyTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to call setSystemAudioInfo:" + e.getMessage(), e);
        }
    }

    // 初始化方法 - context 必须是 Application
    @Override
    public void init(Context context, String userId) {
        // Requires the Application itself; an Activity is rejected with IllegalArgumentException,
        // which is then wrapped in RuntimeException. It re-runs streamContext.init, which the
        // constructor already called, and userId is only logged.
        try {
            if (!(context instanceof Application)) {
                throw new IllegalArgumentException("Context must be an Application instance");
            }
            Application application = (Application) context;
            streamContext.init(application);
            Log.d(TAG, "init: userId=" + userId);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to call init", e);
        }
    }

    // 初始化推流器
    @Override
    public void initStreamerUserId(Context context, String userId) {
        // Binds the streamer to the Application and the user id. initLiveMainStreamer must have
        // run first, otherwise the NullPointerException is wrapped in RuntimeException.
        try {
            if (!(context instanceof Application)) {
                throw new IllegalArgumentException("Context must be an Application instance");
            }
            Application application = (Application) context;
            liveMainStreamer.init(application, userId);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to call initLiveMainStreamer", e);
        }
    }

    @Override
    public void deinit() {
        // Releases the streamer and forgets the active views, but leaves both registration maps
        // and the singleton in place. initLiveMainStreamer must run again before any further
        // call-related methods.
        try {
            if (liveMainStreamer != null) {
                liveMainStreamer.deinit();
                liveMainStreamer = null;
            }
            activeCameraPreviewView = null;
            activeRemoteSurfaceView = null;
        } catch (Exception e) {
            throw new RuntimeException("Failed to call deinit", e);
        }
    }

    /**
     * 注册 CameraPreview
     */
    public void registerCameraPreview(int viewId, StCameraPreview cameraPreview) {
        // Called by the host once its preview container exists; put replaces any earlier entry for
        // the same viewId.
        cameraPreviewMap.put(viewId, cameraPreview);
    }

    /**
     * 获取指定 viewId 的 CameraPreviewView
     */
    public CameraPreviewView getCameraPreviewView(int viewId) {
        // Returns null when no preview is registered under viewId.
        StCameraPreview cameraPreview = cameraPreviewMap.get(viewId);
        return cameraPreview == null ? null : cameraPreview.getCameraPreviewView();
    }

    /**
     * The root container of the registered preview, passed to enterRoom; null when viewId is not
     * registered.
     */
    public ViewGroup getCameraPreviewRootView(int viewId) {
        StCameraPreview cameraPreview = cameraPreviewMap.get(viewId);
        return cameraPreview == null ? null : cameraPreview.getRootView();
    }

    /**
     * 取消注册 CameraPreview
     */
    public void unregisterCameraPreview(int viewId) {
        cameraPreviewMap.remove(viewId);
    }

    // ========== 远端视频 RemoteView 管理 ==========

    /**
     * 注册 RemoteView
     */
    public void registerRemoteView(int viewId, StRemoteView remoteView) {
        // Same rule as registerCameraPreview: a second registration under the same viewId replaces
        // the first.
        remoteViewMap.put(viewId, remoteView);
    }

    /**
     * 取消注册 RemoteView
     */
    public void unregisterRemoteView(int viewId) {
        remoteViewMap.remove(viewId);
    }

    /**
     * 获取指定 viewId 的 RemoteSurfaceView
     */
    public SurfaceView getRemoteSurfaceView(int viewId) {
        StRemoteView remoteView = remoteViewMap.get(viewId);
        return remoteView == null ? null : remoteView.getRemoteSurfaceView();
    }

    /**
     * 启动远端视图（1对1通话）
     */
    public void startRemoteView(int viewId, String remoteUserId) {
        // Looks up the registered remote view, stores it as the active remote view for
        // rebindVideoViews, then starts the one-to-one call on it. A missing view and any engine
        // failure both come out as RuntimeException.
        try {
            SurfaceView remoteSurfaceView = getRemoteSurfaceView(viewId);
            if (remoteSurfaceView == null) {
                throw new RuntimeException("RemoteView not found");
            }
            activeRemoteSurfaceView = remoteSurfaceView;
            liveMainStreamer.start1v1Call(remoteUserId, remoteSurfaceView);
            Log.d(TAG, "Started remote view for uid: " + remoteUserId);
        } catch (Exception e) {
            throw new RuntimeException("Failed to start remote view", e);
        }
    }

    /**
     * Returns the Application captured in the constructor, never an Activity.
     */
    private Context getContext() {
        return application;
    }

    /**
     * 从 assets 复制文件到本地存储
     *
     * @param assetFileName assets 目录下的文件名
     * @param localFileName 本地存储的文件名
     * @return 本地文件的绝对路径
     */
    private String copyAssetToLocal(String assetFileName, String localFileName) {
        // Copies are cached by localFileName under filesDir/face. An existing file is returned as
        // it is, without being compared to the asset, so a changed asset needs a new local name or
        // the old file removed.
        try {
            File localDir = new File(getContext().getFilesDir(), "face");
            if (!localDir.exists()) {
                localDir.mkdirs();
            }

            File localFile = new File(localDir, localFileName);

            // 如果文件已存在，直接返回路径
            if (localFile.exists()) {
                Log.d(TAG, "File already exists: " + localFile.getAbsolutePath());
                return localFile.getAbsolutePath();
            }

            // 从 assets 读取文件
            InputStream is = getContext().getAssets().open(assetFileName);
            FileOutputStream fos = new FileOutputStream(localFile);

            // Copies in 1024-byte chunks until read reports end of stream.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }

            fos.close();
            is.close();

            Log.d(TAG, "Copied asset to local: " + localFile.getAbsolutePath());
            return localFile.getAbsolutePath();

        } catch (IOException e) {
            // I/O failures are rethrown unchecked, with the asset name in the message.
            Log.e(TAG, "Failed to copy asset file: " + assetFileName, e);
            throw new RuntimeException("Failed to copy asset file: " + assetFileName, e);
        }
    }

    /**
     * 切换主播视图（小窗和大窗切换）
     *
     * @param smallScreen  小窗口视图
     * @param fullScreen   大窗口视图
     */
    private void switchStreamerView(SurfaceView smallScreen, SurfaceView fullScreen) {
        // Only sets layout params and z-order on the views it receives, skips null arguments, and
        // asks their parents to lay out again; it never adds or removes views. Exceptions are
        // logged and swallowed, so the callers' own catch blocks never see them.
        try {
            Log.d(TAG, "switchStreamerView: smallScreen=" + (smallScreen != null)
                    + ", fullScreen=" + (fullScreen != null));

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            // 设置小窗口视图布局（右下角小窗口）
            if (smallScreen != null) {
                // For example, on a 1080x2400 display the small window is 360x600 pixels, placed
                // bottom-end with 20 px margins on every side. END is the right edge in
                // left-to-right layouts and the left edge in right-to-left ones.
                FrameLayout.LayoutParams smallParams = new FrameLayout.LayoutParams(
                        screenWidth / 3,
                        screenHeight / 4);
                smallParams.gravity = Gravity.BOTTOM | Gravity.END;
                smallParams.setMargins(20, 20, 20, 20);
                smallScreen.setLayoutParams(smallParams);
                // The small view becomes a media overlay so its surface draws above the
                // full-screen SurfaceView, which is set back to false below.
                smallScreen.setZOrderMediaOverlay(true);

                // 检查 smallScreen 是否已经添加到父容器中
                if (smallScreen.getParent() == null) {
                    // 如果没有父容器，说明需要手动添加
                    Log.d(TAG, "Small screen needs to be added to parent container");
                }
            }

            // 设置大窗口视图布局（全屏）
            if (fullScreen != null) {
                FrameLayout.LayoutParams fullParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                fullScreen.setLayoutParams(fullParams);
                fullScreen.setZOrderMediaOverlay(false);

                // 检查 fullScreen 是否已经添加到父容器中
                if (fullScreen.getParent() == null) {
                    // 如果没有父容器，说明需要手动添加
                    Log.d(TAG, "Full screen needs to be added to parent container");
                }
            }

            // 强制刷新视图，确保布局生效
            if (smallScreen != null && smallScreen.getParent() != null) {
                ((ViewGroup) smallScreen.getParent()).requestLayout();
            }
            if (fullScreen != null && fullScreen.getParent() != null) {
                ((ViewGroup) fullScreen.getParent()).requestLayout();
            }

            Log.d(TAG, "switchStreamerView completed successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error in switchStreamerView: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 通过 viewId 查找已注册的视图并触发刷新分辨率
     *
     * @param viewId 视图的唯一标识
     * @param isRemote true=远端视频 false=本地预览
     */
    @Override
    public void refreshVideoView(int viewId, boolean isRemote) {
        // CameraPreviewView is used here as a SurfaceView, so local and remote views share the
        // same refresh path. An unregistered viewId is logged and ignored, and no exception leaves
        // this method.
        try {
            // 获取对应的 SurfaceView
            SurfaceView surfaceView = isRemote
                    ? getRemoteSurfaceView(viewId)
                    : getCameraPreviewView(viewId);

            if (surfaceView == null) {
                Log.e(TAG, "refreshVideoView: view not found viewId=" + viewId);
                return;
            }

            // Starts at attempt 0. The measuring happens later on the view's message queue, so
            // this returns before the refresh has run.
            doRefreshView(surfaceView, viewId, isRemote, 0);
        } catch (Exception e) {
            Log.e(TAG, "refreshVideoView error: " + e.getMessage());
        }
    }

    /**
     * 设置视频画布圆角
     *
     * @param viewId 视图ID
     * @param isRemote true=远端视频 false=本地预览
     * @param radius 圆角半径
     */
    @Override
    public void setVideoViewCornerRadius(int viewId, boolean isRemote, float radius) {
        // Unlike refreshVideoView, an unregistered viewId throws IllegalArgumentException directly
        // instead of being logged.
        if (isRemote) {
            StRemoteView remoteView = remoteViewMap.get(viewId);
            if (remoteView == null) {
                throw new IllegalArgumentException("Remote video view not found for viewId=" + viewId);
            }
            remoteView.setCornerRadius(radius);
            return;
        }

        StCameraPreview cameraPreview = cameraPreviewMap.get(viewId);
        if (cameraPreview == null) {
            throw new IllegalArgumentException("Camera preview not found for viewId=" + viewId);
        }
        cameraPreview.setCornerRadius(radius);
    }

    /**
     * Runs entirely inside posts on the view's message queue, so callers need not be on the UI
     * thread. The shrink below and the restore happen in two separate posts, so the shrunken
     * params are applied before the original ones return.
     */
    private void doRefreshView(View surfaceView, int viewId, boolean isRemote, int retry) {
        surfaceView.post(() -> {
            int width = surfaceView.getMeasuredWidth();
            int height = surfaceView.getMeasuredHeight();

            Log.d(TAG, "refreshVideoView: viewId=" + viewId
                    + " isRemote=" + isRemote
                    + " size=" + width + "x" + height + " attempt=" + retry);

            // A width or height of 0 or 1 means the view is not laid out yet. For example, attempt
            // 0 sees 0x0 and schedules attempt 1 after 200 ms; if attempts 1, 2 and 3 also see
            // 0x0, attempt 3 logs the failure and stops.
            if (width <= 1 || height <= 1) {
                if (retry < MAX_REFRESH_RETRY) {
                    Log.w(TAG, "refreshVideoView: view not measured yet, retry in " + REFRESH_RETRY_DELAY_MS + "ms");
                    surfaceView.postDelayed(() -> doRefreshView(surfaceView, viewId, isRemote, retry + 1), REFRESH_RETRY_DELAY_MS);
                } else {
                    Log.e(TAG, "refreshVideoView: view still not measured after " + MAX_REFRESH_RETRY + " retries, giving up");
                }
                return;
            }

            // 先缩小一像素再恢复原布局参数，强制重新布局
            ViewGroup.LayoutParams originalParams = surfaceView.getLayoutParams();
            // A copy is made so originalParams stays untouched and can be put back by the inner
            // post; editing it in place would lose the original width and height.
            FrameLayout.LayoutParams currentParams = originalParams instanceof FrameLayout.LayoutParams
                    ? new FrameLayout.LayoutParams((FrameLayout.LayoutParams) originalParams)
                    : new FrameLayout.LayoutParams(width, height - 1);
            currentParams.width = width;
            currentParams.height = height - 1;
            // The view is first shrunk by one pixel in height, e.g. 1080x1920 becomes 1080x1919,
            // and the next post restores the previous LayoutParams (MATCH_PARENT when they were
            // not FrameLayout params). This real size change is what makes layout run again, and
            // any gravity, margins and size set by switchStreamerView are kept.
            surfaceView.setLayoutParams(currentParams);

            surfaceView.post(() -> {
                if (originalParams instanceof FrameLayout.LayoutParams) {
                    surfaceView.setLayoutParams(originalParams);
                    return;
                }
                FrameLayout.LayoutParams fullParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                surfaceView.setLayoutParams(fullParams);
            });
        });
    }

    /**
     * Requires a registered preview for viewId and an initialized streamer. Face-detection
     * resources are prepared from binaryPath first; an STVideoException there is only printed, and
     * the preview still starts. Safety review is turned on only when safeReviewJsonFilePath and
     * binaryPath are both non-empty. After that the preview starts, the camera is enabled and a
     * fixed filter is applied.
     */
    @Override
    public void startCameraPreview(Context context, int viewId, boolean useFullBodyDetect, String safeReviewJsonFilePath, String binaryPath, AmsListenerImpl listener, ISafetyReviewDetectorCallback safetyReviewDetectorCallback) {
        try {
            Log.d(TAG, "startCameraPreview: " + viewId);
            CameraPreviewView previewView = getCameraPreviewView(viewId);
            if (previewView == null) {
                throw new RuntimeException("PreviewView not found");
            }
            // Stored before the engine starts, so rebindVideoViews can reattach this view later.
            activeCameraPreviewView = previewView;
            try {
                FDEngineParam engineParam = FDEngineParam.build()
//                        将模型包绝对路径传递给sdk
                        .setBinaryPath(binaryPath)
//                        预制自研模型内容时，传模型包绝对路径
                        .setPathType(0);

                // Resource preparation uses the caller's context, while the preview below uses the
                // Application.
                STVideoSDKEngine.getInstance().prepareResource(context, engineParam);
            } catch (STVideoException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(safeReviewJsonFilePath) && !TextUtils.isEmpty(binaryPath)) {
                liveMainStreamer.enableSafeReview(true);
                liveMainStreamer.setSafeReviewJsonFilePath(safeReviewJsonFilePath);
                liveMainStreamer.setSafetyReviewDetectorCallback(safetyReviewDetectorCallback);
            }
            VideoEffectEngineParam videoEffectEngineParam = new VideoEffectEngineParam();
            // The numeric arguments are fixed, and a fresh VideoEffectEngineParam with its
            // defaults is passed in.
            liveMainStreamer.startCameraPreview(getContext(), previewView, 720, 1280, 20, listener, videoEffectEngineParam);
            liveMainStreamer.enableCamera(true);
            FilterParam originalFilterParam = FilterConfig.getOriginalFilterParam(20201);
            liveMainStreamer.setVideoEffects(originalFilterParam, null);
            // Safety review is set not to start automatically on enterRoom, even when it was
            // turned on above.
            liveMainStreamer.setStartSafeReviewWhenEnterRoom(false);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to call startCameraPreview: " + e.getMessage(), e);
        }
    }

    /**
     * Moves the view objects kept from the previous session into the containers now registered
     * under localViewId and remoteViewId, makes the remote view full screen, and schedules a
     * refresh for each view. All four lookups must succeed; after a full exitRoom or deinit the
     * active views are null and this throws.
     */
    @Override
    public void rebindVideoViews(Context context, int localViewId, int remoteViewId, String remoteUserId, boolean cameraEnabled) {
        try {
            StCameraPreview cameraPreview = cameraPreviewMap.get(localViewId);
            StRemoteView remoteView = remoteViewMap.get(remoteViewId);
            if (cameraPreview == null || remoteView == null || activeCameraPreviewView == null || activeRemoteSurfaceView == null) {
                throw new RuntimeException("Restored video views are not registered");
            }

            cameraPreview.attachCameraPreviewView(activeCameraPreviewView);
            remoteView.attachRemoteSurfaceView(activeRemoteSurfaceView);

            // The remote view gets full-screen params before the refresh, so doRefreshView
            // restores those params after its one-pixel shrink.
            switchStreamerView(null, activeRemoteSurfaceView);

            refreshVideoView(localViewId, false);
            refreshVideoView(remoteViewId, true);
            Log.d(TAG, "rebindVideoViews completed localViewId=" + localViewId + " remoteViewId=" + remoteViewId);
        } catch (Exception e) {
            Log.e(TAG, "rebindVideoViews failed: " + e.getMessage());
            throw new RuntimeException("Failed to rebind video views", e);
        }
    }

    @Override
    public void startFaceDetect() {
        Log.i(TAG, "onFaceDetect++++++++++++++ startFaceDetect");
        // These face-detection calls silently do nothing while the streamer is not initialized.
        if (liveMainStreamer != null) {
            liveMainStreamer.startDetect();
        }
    }

    @Override
    public void stopFaceDetect() {
    }

    @Override
    public void pauseFaceDetect() {
        if (liveMainStreamer != null) {
            liveMainStreamer.pauseDetect();
        }
    }

    @Override
    public void resumeFaceDetect() {
        if (liveMainStreamer != null) {
            liveMainStreamer.resumeDetect();
        }
    }

    @Override
    public void setOnFaceDetectListener(OnFaceDetectListener listener) {
        // Only the listener's hash code is logged. When the streamer is null the listener is
        // dropped, not kept for later.
        Log.i(TAG, "onFaceDetect++++++++++++++ setOnFaceDetectListener Listener=" + (listener != null ? listener.hashCode() : "null"));
        if (liveMainStreamer != null) {
            liveMainStreamer.setOnFaceDetectListener(listener);
        }
    }

    @Override
    public void updateResourceDetector(List<Pair<Integer, String>> resourceCodeAndPaths) {
        if (liveMainStreamer != null) {
            liveMainStreamer.updateResourceDetector(resourceCodeAndPaths);
        }
    }

    @Override
    public void setVideoEffects(FilterParam filterParam, AmsListenerImpl amsListener) {
        try {
            // A null streamer makes this a no-op instead of an error.
            if (liveMainStreamer != null) {
                liveMainStreamer.setVideoEffects(filterParam, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to call setVideoEffects", e);
        }
    }

    @Override
    public void enterRoom(String roomId, String remoteUserId, int viewId, int remoteViewId) {
        try {
            // A non-negative viewId enters a video room named 1v1_video_ plus roomId, with the
            // registered preview root (null if the id is not registered); a negative viewId enters
            // 1v1_audio_ plus roomId without a view. For example, roomId 42 with viewId 0 gives
            // 1v1_video_42.
            Log.d(TAG, "enterRoom: " + roomId + ", remoteUid: " + remoteUserId + ", viewId: " + viewId + ", remoteViewId: " + remoteViewId);
            if (viewId >= 0) {
                ViewGroup cameraPreviewRootView = getCameraPreviewRootView(viewId);
                liveMainStreamer.enterRoom(0, "1v1_video_" + roomId, cameraPreviewRootView);
            } else {
                liveMainStreamer.enterRoom(0, "1v1_audio_" + roomId, null);
            }
            // Low-light enhancement and denoise are turned on for both kinds of room.
            liveMainStreamer.enableLowlightEnhancement(true);
            liveMainStreamer.enableVideoDenoise(true);
            // No call starts when remoteUserId is empty. With a negative remoteViewId the call
            // starts without a view; otherwise the registered view is required, becomes the active
            // remote view and is set to full screen. A missing view throws after the room has
            // already been entered.
            if (!TextUtils.isEmpty(remoteUserId)) {
                if (remoteViewId >= 0) {
                    SurfaceView remoteSurfaceView = getRemoteSurfaceView(remoteViewId);
                    if (remoteSurfaceView == null) {
                        throw new RuntimeException("RemoteView not found for viewId: " + remoteViewId);
                    }
                    activeRemoteSurfaceView = remoteSurfaceView;
                    liveMainStreamer.start1v1Call(remoteUserId, remoteSurfaceView);
                    switchStreamerView(null, remoteSurfaceView);
                } else {
                    liveMainStreamer.start1v1Call(remoteUserId, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to call enterRoom:" + e.getMessage(), e);
        }
    }

    @Override
    public void exitRoom(int viewId, int remoteViewId, boolean tempExit) {
        Log.e(TAG, "exitRoom: viewId=" + viewId + ", remoteViewId=" + remoteViewId + ", keepCameraPreview=" + tempExit);
        try {
            // tempExit true keeps the registrations and active views so rebindVideoViews can
            // reattach them; false unregisters both ids and clears the active views before the
            // engine exits.
            if (!tempExit) {
                unregisterCameraPreview(viewId);
                unregisterRemoteView(remoteViewId);
                activeCameraPreviewView = null;
                activeRemoteSurfaceView = null;
            }
            // The engine receives the same tempExit flag; a null streamer skips only this step.
            if (liveMainStreamer != null) {
                liveMainStreamer.exitRoom(tempExit);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to call exitRoom", e);
        }
    }

    @Override
    public void setVoiceMute(boolean mute) {
        try {
            if (liveMainStreamer == null) {
                Log.w(TAG, "setVoiceMute: liveMainStreamer is null, ignoring call");
                return;
            }
            liveMainStreamer.setVoiceMute(mute);
        } catch (Exception e) {
            Log.e(TAG, "setVoiceMute failed: " + e.getMessage(), e);
            throw new RuntimeException("Failed to call setVoiceMute: " + e.getMessage(), e);
        }
    }

    @Override
    public void setAudioOutput(Context context, boolean speakerOn) {
        // Goes straight to AudioDeviceUtils with the given context, so it works whether or not
        // liveMainStreamer has been initialized.
        AudioDeviceUtils.setSpeakerphoneOn(context, speakerOn);
    }

    @Override
    public void muteLocalAudio(boolean mute) {
        try {
            if (liveMainStreamer == null) {
                Log.w(TAG, "muteLocalAudio: liveMainStreamer is null, ignoring call");
                return;
            }
            liveMainStreamer.muteLocalAudio(mute);
        } catch (Exception e) {
            Log.e(TAG, "muteLocalAudio failed: " + e.getMessage(), e);
            throw new RuntimeException("Failed to call muteLocalAudio: " + e.getMessage(), e);
        }
    }

    @Override
    public void enableCamera(boolean enable) {
        try {
            if (liveMainStreamer == null) {
                Log.w(TAG, "enableCamera: liveMainStreamer is null, ignoring call");
                return;
            }
            liveMainStreamer.enableCamera(enable);
        } catch (Exception e) {
            Log.e(TAG, "enableCamera failed: enable=" + enable + ", error=" + e.getMessage(), e);
            throw new RuntimeException("Failed to call enableCamera: " + e.getMessage(), e);
        }
    }

    @Override
    public void switchCamera() {
        try {
            if (liveMainStreamer == null) {
                Log.w(TAG, "switchCamera: liveMainStreamer is null, ignoring call");
                return;
            }
            liveMainStreamer.switchCamera();
        } catch (Exception e) {
            Log.e(TAG, "switchCamera failed: " + e.getMessage(), e);
            throw new RuntimeException("Failed to call switchCamera: " + e.getMessage(), e);
        }
    }

    @Override
    public void setAppName(String appName) {
        try {
            // The StreamContext setters here pass their values to the shared singleton initialized
            // in the constructor and wrap any failure; they do not need initLiveMainStreamer.
            streamContext.setAppName(appName);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setAppName", e);
        }
    }

    @Override
    public void setVersionName(String versionName) {
        try {
            streamContext.setVersionName(versionName);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setVersionName", e);
        }
    }

    @Override
    public void setLanguageCode(String languageCode) {
        try {
            streamContext.setLanguageCode(languageCode);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setLanguageCode", e);
        }
    }

    @Override
    public void setUserId(String userId) {
        try {
            Log.d(TAG, "setUserId: " + userId);
            streamContext.setUserId(userId);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setUserId", e);
        }
    }

    @Override
    public void setCountryCode(String countryCode) {
        try {
            streamContext.setCountryCode(countryCode);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setCountryCode", e);
        }
    }

    @Override
    public void setAppDomain(String appDomain) {
        try {
            streamContext.setAppDomain(appDomain);
        } catch (Exception e) {
            throw new RuntimeException("Failed to call setAppDomain", e);
        }
    }

    @Override
    public void setAmsListener(AmsListenerImpl amsListener) {
        try {
            if (liveMainStreamer == null) {
                Log.w(TAG, "setAmsListener: liveMainStreamer is null, ignoring call");
                return;
            }
            liveMainStreamer.setStreamerListener(amsListener);
        } catch (Exception e) {
            Log.e(TAG, "setAmsListener failed: " + e.getMessage(), e);
            throw new RuntimeException("Failed to call setAmsListener: " + e.getMessage(), e);
        }
    }

    @Override
    public void switchToSmallWindow(int viewId) {
        try {
            Log.d(TAG, "switchToSmallWindow: viewId=" + viewId);

            // A missing view is only logged here, unlike in enterRoom. switchStreamerView swallows
            // its own errors, so this catch mainly covers the lookup.
            SurfaceView remoteSurfaceView = getRemoteSurfaceView(viewId);
            if (remoteSurfaceView != null) {
                switchStreamerView(remoteSurfaceView, null);
            } else {
                Log.e(TAG, "RemoteView not found for viewId: " + viewId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in switchToSmallWindow: " + e.getMessage());
            throw new RuntimeException("Failed to switch to small window", e);
        }
    }

    @Override
    public void switchToFullScreen(int viewId) {
        try {
            Log.d(TAG, "switchToFullScreen: viewId=" + viewId);

            SurfaceView remoteSurfaceView = getRemoteSurfaceView(viewId);
            if (remoteSurfaceView != null) {
                switchStreamerView(null, remoteSurfaceView);
            } else {
                Log.e(TAG, "RemoteView not found for viewId: " + viewId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in switchToFullScreen: " + e.getMessage());
            throw new RuntimeException("Failed to switch to full screen", e);
        }
    }

    @Override
    public void switchViewMode(int viewId, boolean isSmallWindow) {
        try {
            Log.d(TAG, "switchViewMode: viewId=" + viewId + ", isSmallWindow=" + isSmallWindow);

            // isSmallWindow true applies the corner-window params and false the full-screen
            // params, the same as switchToSmallWindow and switchToFullScreen.
            SurfaceView remoteSurfaceView = getRemoteSurfaceView(viewId);
            if (remoteSurfaceView != null) {
                if (isSmallWindow) {
                    switchStreamerView(remoteSurfaceView, null);
                } else {
                    switchStreamerView(null, remoteSurfaceView);
                }
            } else {
                Log.e(TAG, "RemoteView not found for viewId: " + viewId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in switchViewMode: " + e.getMessage());
            throw new RuntimeException("Failed to switch view mode", e);
        }
    }

    @Override
    public String getStreamEngineSDKVersion() {
        // There is no null check. Before initLiveMainStreamer or after deinit this throws
        // NullPointerException directly, not wrapped like the other calls.
        return liveMainStreamer.getStreamEngineSDKVersion();
    }
}
