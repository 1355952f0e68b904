// Stand-in for the zorro RTC engine SDK (media.ushow.zorro): no media, no network.
package media.ushow.zorro;

import java.nio.ByteBuffer;

public class ZorroVideoFrame {
    public final ByteBuffer buffer;
    public final int width;
    public final int height;
    public final long timestampMs;
    public final int rotation;

    public ZorroVideoFrame(ByteBuffer buffer, int width, int height, long timestampMs, int rotation) {
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.timestampMs = timestampMs;
        this.rotation = rotation;
    }
}
