// Stand-in for the zorro RTC engine SDK (media.ushow.zorro): no media, no network.
package media.ushow.zorro;

import android.app.Application;

public class RtcEngineConfig {
    public static class LogConfig {
        public String filePath;
        public int maxFileSizeInMB;
    }

    public final Application application;
    public final IRtcEngineObserver observer;
    public final String appId;
    public final String token;
    public final LogConfig logConfig;

    public RtcEngineConfig(Application application, IRtcEngineObserver observer, String appId, String token, LogConfig logConfig) {
        this.application = application;
        this.observer = observer;
        this.appId = appId;
        this.token = token;
        this.logConfig = logConfig;
    }
}
