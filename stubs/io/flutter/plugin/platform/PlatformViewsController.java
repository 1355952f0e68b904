// Stand-in for Flutter's PlatformViewsController: the platform view registry of an engine. As in
// Flutter, Dart creates and disposes views through method calls on "flutter/platform_views"
// (create {id, viewType, params}, dispose {id}); a created view is added to the activity's
// Flutter view container.
package io.flutter.plugin.platform;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import io.flutter.plugin.common.BinaryMessenger;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController implements PlatformViewRegistry {
    public static final String CHANNEL = "flutter/platform_views";

    private final Context applicationContext;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private Activity activity;

    public PlatformViewsController(Context applicationContext, BinaryMessenger messenger) {
        this.applicationContext = applicationContext;
        messenger.setMethodCallHandler(CHANNEL, (call, result) -> {
            Number id = call.argument("id");
            if ("create".equals(call.method)) {
                try {
                    createView(id.intValue(), call.argument("viewType"), call.argument("params"));
                    result.success(id.intValue());
                } catch (IllegalStateException e) {
                    result.error("error", e.getMessage(), null);
                }
            } else if ("dispose".equals(call.method)) {
                disposeView(id.intValue());
                result.success(null);
            } else {
                result.notImplemented();
            }
        }, null);
    }

    @Override
    public synchronized boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    }

    public void attachToActivity(Activity activity) { this.activity = activity; }

    public void detachFromActivity() { this.activity = null; }

    public PlatformView createView(int id, String viewType, Object params) {
        PlatformViewFactory factory;
        synchronized (this) {
            factory = factories.get(viewType);
            if (factory == null) {
                throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
            }
            if (views.containsKey(id)) {
                throw new IllegalStateException("Trying to create an already created platform view, view id: " + id);
            }
        }
        // Params reach the factory as sent, where Flutter first decodes them with the factory's
        // create-args codec.
        PlatformView view = factory.create(activity != null ? activity : applicationContext, id, params);
        synchronized (this) {
            views.put(id, view);
        }
        // Flutter sizes and positions the view from Dart's create arguments. Here it is added to
        // the activity's content view without layout parameters, and only when it has no parent
        // yet.
        View root = activity == null ? null : activity.findViewById(android.R.id.content);
        View embedded = view.getView();
        if (root instanceof ViewGroup && embedded != null && embedded.getParent() == null) {
            ((ViewGroup) root).addView(embedded);
            view.onFlutterViewAttached(root);
        }
        return view;
    }

    public synchronized PlatformView getView(int id) { return views.get(id); }

    public void disposeView(int id) {
        PlatformView view;
        synchronized (this) {
            view = views.remove(id);
        }
        if (view == null) {
            return;
        }
        View embedded = view.getView();
        if (embedded != null && embedded.getParent() instanceof ViewGroup) {
            ((ViewGroup) embedded.getParent()).removeView(embedded);
            view.onFlutterViewDetached();
        }
        view.dispose();
    }

    public void disposeAll() {
        Integer[] ids;
        synchronized (this) {
            ids = views.keySet().toArray(new Integer[0]);
        }
        for (Integer id : ids) {
            disposeView(id);
        }
    }
}
