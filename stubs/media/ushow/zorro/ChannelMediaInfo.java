// Stand-in for the zorro RTC engine SDK (media.ushow.zorro): no media, no network.
package media.ushow.zorro;

public class ChannelMediaInfo {
    public final String channelId;
    public final String uid;

    public ChannelMediaInfo(String channelId, String uid) {
        this.channelId = channelId;
        this.uid = uid;
    }
}
