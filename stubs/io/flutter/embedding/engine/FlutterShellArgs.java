// Stand-in for Flutter's FlutterShellArgs: the ordered set of switches handed to the engine.
package io.flutter.embedding.engine;

import android.content.Intent;
import java.util.LinkedHashSet;
import java.util.Set;

public class FlutterShellArgs {
    private final Set<String> args = new LinkedHashSet<>();

    public FlutterShellArgs(String[] args) {
        for (String arg : args) {
            this.args.add(arg);
        }
    }

    /**
     * Ignores the intent, unlike Flutter, which turns its extras into switches.
     */
    public static FlutterShellArgs fromIntent(Intent intent) {
        return new FlutterShellArgs(new String[0]);
    }

    public void add(String arg) { args.add(arg); }

    public void remove(String arg) { args.remove(arg); }

    public String[] toArray() { return args.toArray(new String[0]); }
}
