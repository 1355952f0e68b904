/*
 * Callbacks for a live viewer: view size and full-screen changes, playback state, CDN failure and
 * switch timeout, streamer background state, quality changes and available qualities, mixed-stream
 * slot and volume lists, and accompaniment pause, play and stop reported per streamer.
 * onViewerExternalTopMargin is the one method that returns a value, an int, given a margin. Mask
 * display and viewport change are optional defaults.
 */
package com.jalbetec.listener;

import com.jalbetec.model.MixStreamSlotInfo;
import com.jalbetec.model.MixStreamVolumeInfo;

import java.util.List;

public interface LiveViewerListener {
    void onViewerSizeChanged(int viewWidth, int viewHeight, boolean isFullScreen, int previewMode, double screenScale);

    int onViewerExternalTopMargin(int margin);

    void onViewerStateUpdate(int state);

    void onCDNRoundFailed();

    void onStreamerBackground(boolean isBackground, long timestamp, String streamerId);

    void onSwitchCDNCandidateTimeout();

    void onQualityChanged(int quality);

    void onChangeQualityTip(int adjustTo);

    void onQualityAvailable(int[] qualTypes);

    void onMixedSlotInfo(List<MixStreamSlotInfo> slotInfos);

    void onMixedAudioVolume(List<MixStreamVolumeInfo> volumes);

    void onStreamerAccompanyPause(String streamId, Long totalDuration, Long currentPosition, String musicID, Long timestamp);

    void onStreamerAccompanyPlaying(String streamId, Long totalDuration, Long currentPosition, String musicID, Long timestamp);

    void onStreamerAccompanyStop(String streamId, Long totalDuration, Long currentPosition, String musicID, Long timestamp);

    default void onVideoMaskShow() {}

    default void onViewportChanged(int left, int top, int right, int bottom,boolean isInteract) {}
}
