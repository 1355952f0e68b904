// Stand-in for the zorro RTC engine SDK (media.ushow.zorro): no media, no network.
package media.ushow.zorro;

public abstract class IRtcEngineObserver {
    public static class AudioVolumeInfo {
        public String uid;
        public int level;
    }

    public static class LocalAudioStats {
        public int sentBitrateKbps;
        public int packetLossRate;
        public int rttMs;
    }

    public static class LocalVideoStats {
        public int sentBitrateKbps;
        public int sentFrameRate;
        public int packetLossRate;
    }

    public static class RemoteAudioStats {
        public String uid;
        public int receivedBitrateKbps;
        public int audioLossRate;
        public int e2eDelayMs;
        public int frozenCount;
        public int frozenRate;
        public int totalFrozenTimeMs;
    }

    public static class RemoteVideoStats {
        public String uid;
        public int receivedBitrateKbps;
        public int decoderOutputFrameRate;
        public int packetLossRate;
        public int e2eDelayMs;
        public int frozenCount;
        public int frozenRate;
        public int totalFrozenTimeMs;
    }

    public static class RtcStats {
        public LocalAudioStats localAudioStats = new LocalAudioStats();
        public LocalVideoStats localVideoStats = new LocalVideoStats();
        public RemoteAudioStats[] remoteAudioStats = new RemoteAudioStats[0];
        public RemoteVideoStats[] remoteVideoStats = new RemoteVideoStats[0];
    }

    public void onJoinChannelSuccess(String channel, String uid, int elapsed) {}
    public void onLeaveChannel() {}
    public void onUserJoined(String uid, String channel, int elapsed, String extraInfo) {}
    public void onUserOffline(String uid, String channel) {}
    public void onFirstRemoteAudioFrame(String uid) {}
    public void onFirstRemoteVideoFrame(String uid) {}
    public void onFirstRemoteVideoFrameRendered(String uid) {}
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers) {}
    public void onRtcStats(RtcStats stats) {}
    public void onError(int error, String msg) {}
    public void onVideoKeyFrameRequest() {}
    public void onVideoEncodingRateSet(int bitrateKbps, int fps) {}
    public void onVideoSEIData(int msgType, byte[] msgData) {}
    public void onMediaSideInfo(String userId, byte[] msgData) {}
    public void onConnectionStateChanged(int state, int reason) {}
    public void onStartLivePkSuccess(String roomId, String userId, int elapsed) {}
    public void onStartMultiPkSuccess(String roomId, String userId, String channelId, int elapsed) {}
    public void onStartMultiPkError(String roomId, String userId, String channelId, int error) {}
    public void onStartChannelPkSuccess(String channelId, int elapsed) {}
    public void onUserEnableVideo(String uid, boolean enable) {}
    public void onExtraInfoUpdated(String userId, String extraInfo) {}
    public void onDebugMessageReceived(String from, String data) {}
    public void onMediaConnectionChanged(String uid, String state) {}
}
