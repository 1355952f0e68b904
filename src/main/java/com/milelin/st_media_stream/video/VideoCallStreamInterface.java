/*
 * Declares the operations of a video-call stream layer: setup and identity (init, user id, app
 * name and domain, version, language and country), engine parameters and cache info, local preview
 * startup with detection callbacks, binding and refreshing of views by view id, corner radius and
 * window mode of views, filters and face-detection control, room entry and exit, audio mute and
 * output routing, camera control, cache cleanup and teardown.
 */
package com.milelin.st_media_stream.video;

import android.content.Context;
import android.util.Pair;

import com.milelin.st_media_stream.listeners.AmsListenerImpl;
import com.lorrenia.detector.ISafetyReviewDetectorCallback;
import com.lorrenia.stvideosdk.core.common.OnFaceDetectListener;
import com.lorrenia.stvideosdk.core.filter.FilterParam;

import java.util.List;
import java.util.Map;

public interface VideoCallStreamInterface {
    void init(Context context, String userId);
    void initStreamerUserId(Context context, String userId);
    void setUserId(String userId);
    void setAppName(String appName);
    void setAppDomain(String domain);
    void setVersionName(String versionName);
    void setAudioModeCommunication();
    void setLanguageCode(String languageCode);

    void setCountryCode(String countryCode);
    void initLiveMainStreamer();

    Map<String, Object> getCacheInfo();
    void setSystemAudioInfo(String audioInfo);
    void setStreamerStreamEngineParameter(String params);
    /**
     * Takes the view id, the full-body detection flag, a safety-review JSON path and a binary
     * path, plus a listener and a detector callback for results.
     */
    void startCameraPreview(Context context, int viewId, boolean useFullBodyDetect, String safeReviewJsonFilePath, String binaryPath, AmsListenerImpl amsListener,ISafetyReviewDetectorCallback detectorCallback);
    /**
     * Rebinds local and remote views together, given both view ids, the remote user id and whether
     * the camera is on.
     */
    void rebindVideoViews(Context context, int localViewId, int remoteViewId, String remoteUserId, boolean cameraEnabled);
    void refreshVideoView(int viewId, boolean isRemote);

    /**
     * The radius is in dp, the same unit the views' setCornerRadius takes.
     */
    void setVideoViewCornerRadius(int viewId, boolean isRemote, float cornerRadiusDp);
    void switchViewMode(int viewId, boolean isSmallWindow);
    void switchToSmallWindow(int viewId);
    void switchToFullScreen(int viewId);

    void muteLocalAudio(boolean mute);
    void updateResourceDetector(List<Pair<Integer,String>> resourceInfos);

    void setAmsListener(AmsListenerImpl amsListener);

    void setOnFaceDetectListener(OnFaceDetectListener onFaceDetectListener);

    void setVideoEffects(FilterParam filterParam, AmsListenerImpl amsListener);

    void enterRoom(String roomId, String remoteUserId, int viewId, int remoteViewId);

    /**
     * Takes an age limit in hours.
     */
    void cleanCacheFiles(int maxAgeHours);

    /**
     * Takes both view ids and a tempExit flag.
     */
    void exitRoom(int viewId, int remoteViewId, boolean tempExit);

    void pauseFaceDetect();

    void stopFaceDetect();

    void startFaceDetect();

    void resumeFaceDetect();
    void deinit();
    void enableCamera(boolean enable);
    void switchCamera();
    void setVoiceMute(boolean mute);

    void setAudioOutput(Context context, boolean speakerOn);

    String getStreamEngineSDKVersion();
}
