/*
 * Defers creation of the real BetterPlayer plugin until a channel call needs it. On engine attach
 * this object becomes the handler of "better_player_channel". It answers "init" without loading
 * anything, and on the first other call builds the delegate through the factory, attaches it to
 * the engine and to any current activity, then forwards calls to it. The engine and activity
 * bindings are kept so the delegate can be attached late, and lifecycle events reach the delegate
 * only once it exists.
 */
package uz.shs.better_player_plus;

import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class LazyBetterPlayerPlugin
        implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    private static final String TAG = "LazyBetterPlayer";

    /**
     * Supplies the delegate; the public constructor loads it by class name through reflection,
     * while the package-private constructor accepts any other factory.
     */
    interface DelegateFactory {
        FlutterPlugin create() throws ReflectiveOperationException;
    }

    private final DelegateFactory factory;
    private MethodChannel channel;
    private FlutterPluginBinding engineBinding;
    private ActivityPluginBinding activityBinding;
    /**
     * Non-null only after a successful attach, and checked to implement both MethodCallHandler and
     * ActivityAware, so the casts in the forwarding methods hold.
     */
    private FlutterPlugin delegate;

    public LazyBetterPlayerPlugin() {
        this(LazyBetterPlayerPlugin::createDelegate);
    }

    LazyBetterPlayerPlugin(DelegateFactory factory) {
        this.factory = factory;
    }

    private static FlutterPlugin createDelegate() throws ReflectiveOperationException {
        return (FlutterPlugin) Class
                .forName("uz.shs.better_player_plus.BetterPlayerPlugin")
                .getDeclaredConstructor()
                .newInstance();
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        engineBinding = binding;
        channel = new MethodChannel(binding.getBinaryMessenger(), "better_player_channel");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        FlutterPluginBinding binding = engineBinding;
        // Null after onDetachedFromEngine, so calls arriving after teardown get an error instead
        // of loading a delegate with no engine.
        if (binding == null) {
            result.error("better_player_detached", "BetterPlayer is detached from the engine", null);
            return;
        }

        final FlutterPlugin loadedDelegate = delegate;
        // "init" alone does not force the real plugin to be loaded.
        if (loadedDelegate == null && "init".equals(call.method)) {
            result.success(null);
            return;
        }

        // Load failures, including LinkageError from missing classes, are returned to Dart as an
        // error; delegate stays null, so the next call tries again.
        if (loadedDelegate == null) {
            try {
                attachDelegate();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                Log.e(TAG, "Could not initialize BetterPlayer", error);
                result.error(
                        "better_player_init_failed",
                        "Could not initialize BetterPlayer",
                        null);
                return;
            }
        }

        ((MethodChannel.MethodCallHandler) delegate).onMethodCall(call, result);
    }

    private void attachDelegate() throws ReflectiveOperationException {
        FlutterPlugin loadedDelegate = null;
        boolean activityAttached = false;
        try {
            loadedDelegate = factory.create();
            // Checked before any attach, so a delegate of the wrong type is never half attached.
            if (!(loadedDelegate instanceof MethodChannel.MethodCallHandler)
                    || !(loadedDelegate instanceof ActivityAware)) {
                throw new IllegalStateException(
                        "BetterPlayer delegate does not implement its lifecycle contract");
            }
            loadedDelegate.onAttachedToEngine(engineBinding);

            ActivityPluginBinding binding = activityBinding;
            if (binding != null) {
                // Set before the call so that, if onAttachedToActivity throws, cleanup still
                // detaches the delegate from the activity.
                activityAttached = true;
                ((ActivityAware) loadedDelegate).onAttachedToActivity(binding);
            }
            delegate = loadedDelegate;
        } finally {
            // A null delegate here means a step after create threw; undo the partial attach, then
            // let the exception propagate to onMethodCall.
            if (delegate == null && loadedDelegate != null) {
                detachDelegate(loadedDelegate, engineBinding, activityAttached);
            }
            // Runs on both success and failure, so this object stays the channel's handler even if
            // the delegate's engine attach registered its own.
            channel.setMethodCallHandler(this);
        }
    }

    private static void detachDelegate(
            FlutterPlugin loadedDelegate,
            FlutterPluginBinding binding,
            boolean activityAttached) {
        // Each step has its own try, so a failing activity detach still lets the engine detach
        // run; errors are only logged.
        if (activityAttached && loadedDelegate instanceof ActivityAware) {
            try {
                ((ActivityAware) loadedDelegate).onDetachedFromActivity();
            } catch (RuntimeException | LinkageError error) {
                Log.e(TAG, "Could not detach BetterPlayer activity", error);
            }
        }
        try {
            loadedDelegate.onDetachedFromEngine(binding);
        } catch (RuntimeException | LinkageError error) {
            Log.e(TAG, "Could not detach BetterPlayer engine", error);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Fields are cleared first, so a delegate that throws while detaching is not kept and
        // later calls see the detached state.
        FlutterPlugin loadedDelegate = delegate;
        delegate = null;
        engineBinding = null;
        try {
            if (loadedDelegate != null) {
                // A non-null activity binding means the delegate was attached to that activity.
                detachDelegate(loadedDelegate, binding, activityBinding != null);
            }
        } finally {
            activityBinding = null;
            if (channel != null) {
                channel.setMethodCallHandler(null);
                channel = null;
            }
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Kept even while no delegate exists, so attachDelegate can attach a late delegate to the
        // current activity.
        activityBinding = binding;
        if (delegate != null) {
            ((ActivityAware) delegate).onAttachedToActivity(binding);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Cleared during a configuration change, so a delegate loaded before reattach does not
        // attach to the old activity.
        activityBinding = null;
        if (delegate != null) {
            ((ActivityAware) delegate).onDetachedFromActivityForConfigChanges();
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activityBinding = binding;
        if (delegate != null) {
            ((ActivityAware) delegate).onReattachedToActivityForConfigChanges(binding);
        }
    }

    @Override
    public void onDetachedFromActivity() {
        activityBinding = null;
        if (delegate != null) {
            ((ActivityAware) delegate).onDetachedFromActivity();
        }
    }
}
