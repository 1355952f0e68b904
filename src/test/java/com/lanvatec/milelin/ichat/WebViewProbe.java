/*
 * Finds WebViews by walking the activity's decor view tree. It then either invokes a named
 * JavaScript interface method by reflection with JSON arguments, or prints urls that changed since
 * the last print. The shown map keeps the last printed url per WebView, so each load prints once.
 */
package com.lanvatec.milelin.ichat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.shadows.ShadowLooper;

/** The web page's side for the start console: calls JavaScript interfaces and shows the urls native code loads. */
public final class WebViewProbe {
    /**
     * Weak keys let WebViews that are no longer referenced drop out of the map.
     */
    private static final Map<WebView, String> shown = new WeakHashMap<>();

    private WebViewProbe() {}

    /** `js <interface> <method> [json array]`: the page of a WebView on screen calls a JavaScript interface method. */
    public static String js(Activity activity, String spec) throws Exception {
        // At most three parts, so the JSON array may contain spaces.
        String[] parts = spec.split("\\s+", 3);
        if (parts.length < 2) {
            return "usage: js <interface> <method> [json array]";
        }
        // The third part must parse to a JSON array; without it the method is looked up with no
        // arguments.
        List<?> args = parts.length > 2 ? (List<?>) DartProbe.parse(parts[2]) : new ArrayList<>();
        // The first WebView with the named interface decides the outcome: if none of its methods
        // match, later WebViews are not tried.
        for (WebView webView : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            Object bridge = shadowOf(webView).getJavascriptInterface(parts[0]);
            if (bridge == null) {
                continue;
            }
            for (Method method : bridge.getClass().getMethods()) {
                // Matches by name and argument count only; the first public method that fits is
                // invoked.
                if (method.getName().equals(parts[1]) && method.getParameterCount() == args.size()) {
                    Object[] values = args.toArray();
                    for (int i = 0; i < values.length; i++) {
                        // Parsed numbers may not be doubles, so double parameters get an explicit
                        // conversion (3 becomes 3.0); other values are passed as parsed.
                        if (method.getParameterTypes()[i] == double.class) {
                            values[i] = ((Number) values[i]).doubleValue();
                        }
                    }
                    method.setAccessible(true);
                    method.invoke(bridge, values);
                    // Runs main-looper work the call posted before answering ok.
                    ShadowLooper.idleMainLooper();
                    return "ok";
                }
            }
            return "no method " + parts[1] + " with " + args.size() + " arguments";
        }
        return "no WebView with the interface " + parts[0];
    }

    /** Prints `-> webview <url>` for each WebView on screen whose last loaded url changed. */
    public static void printLoads(Activity activity) {
        for (WebView webView : webViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            String url = shadowOf(webView).getLastLoadedUrl();
            // put returns the previous url, so a line prints only when the url differs from the
            // last one shown, including the very first load.
            if (url != null && !url.equals(shown.put(webView, url))) {
                System.out.println("-> webview " + url);
            }
        }
    }

    /**
     * Depth-first, so WebViews come in view-tree order; children of a WebView are not searched.
     */
    private static List<WebView> webViews(View view, List<WebView> out) {
        if (view instanceof WebView) {
            out.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
