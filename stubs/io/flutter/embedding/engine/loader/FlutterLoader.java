// Stand-in for Flutter's FlutterLoader: there is no native engine to load; it records the
// initialization and the shell arguments it was completed with.
package io.flutter.embedding.engine.loader;

import android.content.Context;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FlutterLoader {
    private volatile boolean started;
    private volatile boolean initialized;
    private volatile List<String> shellArgs = Collections.emptyList();

    public void startInitialization(Context applicationContext) {
        started = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
        if (!initialized) {
            shellArgs = args == null ? Collections.<String>emptyList() : Arrays.asList(args.clone());
            initialized = true;
        }
    }

    public boolean initialized() { return initialized; }

    public List<String> initializationArgs() { return shellArgs; }
}
