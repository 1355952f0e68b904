// Stand-in for the zorro RTC engine SDK (media.ushow.zorro): no media, no network.
package media.ushow.zorro;

import android.graphics.Rect;
import java.util.ArrayList;
import java.util.List;

public class LiveTranscoding {
    public static class TranscodingUser {
        public final String uid;
        public final boolean video;
        public final int x;
        public final int y;
        public final int width;
        public final int height;
        public final int zOrder;
        public final int slotIndex;
        public final int volume;

        public TranscodingUser(String uid, boolean video, int x, int y, int width, int height, int zOrder, int slotIndex, int volume) {
            this.uid = uid;
            this.video = video;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.zOrder = zOrder;
            this.slotIndex = slotIndex;
            this.volume = volume;
        }
    }

    public int audioChannels;
    public int audioSampleRate;
    public int audioBitrateKbps;
    public int width;
    public int height;
    public int videoFramerate;
    public int videoBitrateKbps;
    public int videoGop;
    public Rect streamScope;
    public boolean videoEnhance;
    public boolean withLayout;
    public boolean withSoundLevel;
    public String userdata;
    public String videoBackgroundUrl;
    public final List<TranscodingUser> users = new ArrayList<>();

    public LiveTranscoding(int audioChannels, int audioSampleRate, int audioBitrateKbps, int width, int height,
                           int videoFramerate, int videoBitrateKbps, int videoGop, Rect streamScope) {
        this.audioChannels = audioChannels;
        this.audioSampleRate = audioSampleRate;
        this.audioBitrateKbps = audioBitrateKbps;
        this.width = width;
        this.height = height;
        this.videoFramerate = videoFramerate;
        this.videoBitrateKbps = videoBitrateKbps;
        this.videoGop = videoGop;
        this.streamScope = streamScope;
    }

    public void addUser(TranscodingUser user) {
        users.add(user);
    }
}
