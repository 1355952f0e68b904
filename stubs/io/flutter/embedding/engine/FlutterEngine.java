// Stand-in for Flutter's FlutterEngine: no Dart VM and no rendering. It owns the in-process
// messenger, the plugins (attached to the engine and, while there is one, to the activity) and
// the platform views, and keeps the shell arguments it was started with.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.platform.PlatformViewsController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine {
    private final Context context;
    private final List<String> shellArgs;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController;
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final Plugins plugins;
    private ActivityBinding activityBinding;

    public FlutterEngine(Context context) {
        this(context, new String[0]);
    }

    public FlutterEngine(Context context, String[] dartVmArgs) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.shellArgs = Arrays.asList(dartVmArgs == null ? new String[0] : dartVmArgs);
        this.platformViewsController = new PlatformViewsController(this.context, dartExecutor);
        this.plugins = new Plugins();
    }

    public DartExecutor getDartExecutor() { return dartExecutor; }

    public PluginRegistry getPlugins() { return plugins; }

    public PlatformViewsController getPlatformViewsController() { return platformViewsController; }

    public FlutterRenderer getRenderer() { return renderer; }

    /** The shell arguments the engine was started with. */
    public List<String> getShellArgs() { return shellArgs; }

    /**
     * Flutter's FlutterEngine has no such method. There, an activity attaches through
     * getActivityControlSurface().attachToActivity, which also takes the activity's Lifecycle.
     */
    public void attachToActivity(Activity activity) {
        detachFromActivity();
        activityBinding = new ActivityBinding(activity);
        platformViewsController.attachToActivity(activity);
        for (FlutterPlugin plugin : plugins.snapshot()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    /**
     * Only the final detach exists here, so the config-change callbacks of ActivityAware are never
     * called. Flutter calls them when an attached activity is recreated for a configuration
     * change.
     */
    public void detachFromActivity() {
        if (activityBinding == null) {
            return;
        }
        for (FlutterPlugin plugin : plugins.snapshot()) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
        platformViewsController.detachFromActivity();
    }

    public void onNewIntent(Intent intent) {
        if (activityBinding != null) {
            for (io.flutter.plugin.common.PluginRegistry.NewIntentListener listener : new ArrayList<>(activityBinding.newIntentListeners)) {
                if (listener.onNewIntent(intent)) {
                    break;
                }
            }
        }
    }

    public void destroy() {
        detachFromActivity();
        plugins.removeAll();
        platformViewsController.disposeAll();
    }

    private final class Plugins implements PluginRegistry {
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> map = new LinkedHashMap<>();
        private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(context, FlutterEngine.this);

        synchronized List<FlutterPlugin> snapshot() {
            return new ArrayList<>(map.values());
        }

        @Override
        public void add(FlutterPlugin plugin) {
            synchronized (this) {
                if (map.containsKey(plugin.getClass())) {
                    io.flutter.Log.w("FlutterEngine", "Attempted to register plugin (" + plugin + ") but it was already registered with this FlutterEngine.");
                    return;
                }
                map.put(plugin.getClass(), plugin);
            }
            plugin.onAttachedToEngine(binding);
            // Flutter's add also attaches ServiceAware, BroadcastReceiverAware and
            // ContentProviderAware plugins; this stub handles only ActivityAware.
            if (plugin instanceof ActivityAware && activityBinding != null) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        @Override
        public synchronized boolean has(Class<? extends FlutterPlugin> pluginClass) {
            return map.containsKey(pluginClass);
        }

        @Override
        public synchronized FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return map.get(pluginClass);
        }

        @Override
        public void remove(Class<? extends FlutterPlugin> pluginClass) {
            FlutterPlugin plugin;
            synchronized (this) {
                plugin = map.remove(pluginClass);
            }
            if (plugin == null) {
                return;
            }
            if (plugin instanceof ActivityAware && activityBinding != null) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(binding);
        }

        @Override
        public void removeAll() {
            for (FlutterPlugin plugin : snapshot()) {
                remove(plugin.getClass());
            }
        }
    }

    private static final class ActivityBinding implements ActivityPluginBinding {
        private final Activity activity;
        final List<io.flutter.plugin.common.PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();

        ActivityBinding(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() { return activity; }

        @Override
        public void addOnNewIntentListener(io.flutter.plugin.common.PluginRegistry.NewIntentListener listener) {
            newIntentListeners.add(listener);
        }

        @Override
        public void removeOnNewIntentListener(io.flutter.plugin.common.PluginRegistry.NewIntentListener listener) {
            newIntentListeners.remove(listener);
        }
    }
}
