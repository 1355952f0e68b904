package net.syrodex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class NexusUtils {

    /** Name under which the game page reaches JsBridge. */
    public static final String JS_BRIDGE_NAME = "QNBridge";

    /** Lowercase hex MD5 of the UTF-8 bytes. */
    public static String md5(String text) {
        MessageDigest digest = newMd5();
        return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Lowercase hex MD5 of the file's bytes; "" when it is missing or unreadable. */
    public static String fileMd5(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        MessageDigest digest = newMd5();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        } catch (IOException e) {
            Logger.debug("fileMd5 failed: " + e.getMessage());
            return "";
        }
        return toHex(digest.digest());
    }

    private static MessageDigest newMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static void deleteRecursively(File file) {
        SyroDexSDK.deleteRecursively(file);
    }

    /**
     * Reads a downloaded config file. The file is handed on as it is stored (no decoding is done
     * here); "" when it cannot be read.
     */
    public static String readDecoFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error("read config failed: " + e.getMessage());
            return "";
        }
    }

    /** Lowercase extension after the last dot of the last path segment, or null if none. */
    public static String getFileExtension(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        if (dot <= slash || dot == path.length() - 1) {
            return null;
        }
        return path.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String getMimeType(String ext) {
        switch (ext) {
            case "html":
            case "htm":
                return "text/html";
            case "js":
                return "application/javascript";
            case "css":
                return "text/css";
            case "json":
                return "application/json";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "svg":
                return "image/svg+xml";
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            case "ogg":
                return "audio/ogg";
            case "wasm":
                return "application/wasm";
            case "txt":
                return "text/plain";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * Prepares a game WebView: scripts and storage on, game files served through
     * CacheWebViewClient, and the page's calls routed to api through JsBridge.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public static void setupWebView(boolean isAg, Activity activity, WebView webView, SyroDexApi api) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new CacheWebViewClient(activity, api, isAg));
        webView.addJavascriptInterface(new JsBridge(activity, api), JS_BRIDGE_NAME);
    }
}
