// Stand-in for the zorro RTC engine SDK (media.ushow.zorro): no media, no network.
// Calls succeed; joining, leaving and PK answer with the observer callback the caller waits for,
// built from the call's own inputs and posted on the main looper.
package media.ushow.zorro;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RtcEngine {
    /** Resolves a host name to addresses for the engine. */
    public interface ExternalDNS {
        String[] lookup(String host);
    }

    private static volatile ExternalDNS externalDNS;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> broadcasters = new LinkedHashSet<>();
    private volatile IRtcEngineObserver observer;
    private String channel;
    private String uid;
    private int role;

    private RtcEngine(RtcEngineConfig config) {
        this.observer = config.observer;
    }

    public static RtcEngine create(RtcEngineConfig config) {
        return new RtcEngine(config);
    }

    public static void setExternalDNS(ExternalDNS dns) {
        externalDNS = dns;
    }

    public static SurfaceView createRendererView(Application application) {
        return new SurfaceView(application);
    }

    public static String getSdkVersion() {
        return "zorro-stand-in";
    }

    public static void removeSdkDumpFiles() {}

    private void post(Runnable callback) {
        main.post(() -> {
            if (observer != null) {
                callback.run();
            }
        });
    }

    public void setObserver(IRtcEngineObserver observer) { this.observer = observer; }

    public synchronized int joinChannel(String token, String channel, String extraInfo, String uid) {
        this.channel = channel;
        this.uid = uid;
        if (role == 1) {
            broadcasters.add(uid);
        }
        post(() -> observer.onJoinChannelSuccess(channel, uid, 0));
        return 0;
    }

    public int preloadChannel(String channel, String extraInfo, String uid) { return 0; }

    public synchronized int leaveChannel() {
        channel = null;
        broadcasters.clear();
        post(() -> observer.onLeaveChannel());
        return 0;
    }

    public synchronized int setClientRole(int role) {
        this.role = role;
        if (uid != null) {
            if (role == 1) {
                broadcasters.add(uid);
            } else {
                broadcasters.remove(uid);
            }
        }
        return 0;
    }

    public synchronized String[] getBroadcasters() { return broadcasters.toArray(new String[0]); }

    public int startChannelPk(String pkRoomId, String pkId, int state) {
        post(() -> observer.onStartChannelPkSuccess(pkRoomId, 0));
        return 0;
    }

    public int stopChannelPk() { return 0; }

    public int startLivePk(String roomId, String userId, String extraInfo) {
        post(() -> observer.onStartLivePkSuccess(roomId, userId, 0));
        return 0;
    }

    public int stopLivePk() { return 0; }

    public int startOrUpdateMultiPk(List<ChannelMediaInfo> channels, String pkId) {
        for (ChannelMediaInfo info : new ArrayList<>(channels)) {
            post(() -> observer.onStartMultiPkSuccess(info.channelId, info.uid, pkId, 0));
        }
        return 0;
    }

    public int stopMultiPk(String pkId) { return 0; }

    public int setParameters(String parameters) { return 0; }
    public int setChannelProfile(int profile) { return 0; }
    public int setKtvType(int type) { return 0; }
    public int setAudioProfile(int profile) { return 0; }
    public int setAudioSource(boolean external, int sampleRate, int channels) { return 0; }
    public int setVideoSource(boolean external, int width, int height) { return 0; }
    public int setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) { return 0; }
    public int setupLocalVideo(VideoCanvas canvas) { return 0; }
    public int setupRemoteVideo(VideoCanvas canvas) { return 0; }
    public int pushExternalVideoFrame(ZorroVideoFrame frame) { return 0; }
    public int sendMediaSideInfo(byte[] data) { return 0; }
    public int muteLocalAudioStream(boolean mute) { return 0; }
    public int muteRemoteAudioStream(String uid, boolean mute) { return 0; }
    public boolean setAudioPlayVolume(int volume) { return true; }
    public int setRemoteAudioStreamVolume(String uid, int volume) { return 0; }
    public int enableGroupMode(boolean enable) { return 0; }
    public int setGroupID(int groupId) { return 0; }
    public int setLiveTranscoding(LiveTranscoding transcoding) { return 0; }
    public int addPublishStreamUrl(ArrayList<String> urls, boolean transcodingEnabled) { return 0; }
    public int removePublishStreamUrl(ArrayList<String> urls) { return 0; }
    public int startSing() { return 0; }
    public int stopSing() { return 0; }
    public int enableAEC(boolean enable) { return 0; }
    public int enableAGC(boolean enable) { return 0; }
    public int enableANS(boolean enable) { return 0; }
    public int enableAudioAudit(boolean enable) { return 0; }
    public int enableAudioVolumeIndication(int intervalMs) { return 0; }
    public int setAECMode(int mode) { return 0; }
    public int setANSMode(int mode) { return 0; }
    public int setAudioBitrate(int bitrate) { return 0; }
    public int setAudioRoute(int route) { return 0; }
    public int blockUser(String uid, boolean block, int type) { return 0; }
    public int updateExtraInfo(String extraInfo) { return 0; }
    public int sendDebugMessage(String to, String data) { return 0; }
    public int enableVideo() { return 0; }
    public int disableVideo() { return 0; }
}
