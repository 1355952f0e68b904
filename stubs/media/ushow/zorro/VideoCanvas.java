// Stand-in for the zorro RTC engine SDK (media.ushow.zorro): no media, no network.
package media.ushow.zorro;

import android.view.SurfaceView;

public class VideoCanvas {
    public final SurfaceView view;
    public final String uid;

    public VideoCanvas(SurfaceView view) {
        this(view, null);
    }

    public VideoCanvas(SurfaceView view, String uid) {
        this.view = view;
        this.uid = uid;
    }
}
