/*
 * Serves WebView requests for game resources from the local cache directory instead of the
 * network. An intercepted URL that begins with the current game or ag base URL is mapped to a path
 * under CachePaths.cacheDir. Versioned html and js files are downloaded again when the URL's v=
 * value differs from the one stored in Prefs; other files are downloaded only when missing. The
 * version is stored after a download completes, and the file is streamed back with no-cache
 * headers. Any URL that cannot be mapped is left to the WebView's normal loading.
 */
package net.syrodex.sdk;

import android.app.Activity;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CacheWebViewClient extends WebViewClient {

    private Activity activity = null;
    private SyroDexApi api = null;
    /**
     * Chooses which SdkConfig base URL a request must start with: the ag URL when true, the game
     * URL otherwise.
     */
    private boolean isAg = false;

    public CacheWebViewClient(Activity activity, SyroDexApi api, boolean isAg) {
        this.activity = activity;
        this.api = api;
        this.isAg = isAg;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    /**
     * Both overloads route into cachedResponse, so a null from it leaves the request to the
     * default WebView handling.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse resp = cachedResponse(request.getUrl().toString());
        if (resp != null) {
            return resp;
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse resp = cachedResponse(url);
        if (resp != null) {
            return resp;
        }
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * 本应该是在线地址，走本地缓存策略
     *
     * @param urlStr 线上地址，在线地址
     * @return WebResourceResponse
     */
    private WebResourceResponse cachedResponse(String urlStr) {

        // filter out empty url
        if (urlStr == null || urlStr.isEmpty()) {
            return null;
        }

        String remotePath;
        if (isAg) {
            remotePath = SdkConfig.getInstance().getAgUrl();
        } else {
            remotePath = SdkConfig.getInstance().getGameUrl();
        }
        // no game url selected yet
        if (remotePath == null || remotePath.isEmpty()) {
            return null;
        }
        if (!urlStr.startsWith(remotePath)) {
            // 不是资源地址，走默认方式
            return null;
        }

        String filePath = urlStr.substring(remotePath.length());
        // cut off url query params: index.html?v=123 -> index.html
        int index = filePath.indexOf("?");
        if (index >= 0) {
            filePath = filePath.substring(0, index);
        }

        // get file extension from filePath; without one the WebView loads it itself
        String ext = NexusUtils.getFileExtension(filePath);
        if (ext == null) {
            return null;
        }

        String contentType = NexusUtils.getMimeType(ext);
        index = filePath.lastIndexOf("/");
        // A file directly under the base URL, such as index.html with no folder, has no slash and
        // is not served from cache. The slash position also splits directory from file name for
        // the download below.
        if (index == -1) {
            return null;
        }

        // map filePath into the local cache directory
        String cacheFilePath = CachePaths.cacheDir + filePath;
        // Rejects paths whose canonical form leaves the cache directory, for example a filePath
        // containing ../ segments.
        if (!isInsideCacheDir(cacheFilePath)) {
            return null;
        }
        if (needsDownload(urlStr, filePath, cacheFilePath)) {
            // The download target is cacheFilePath split at its last slash: the directory under
            // cacheDir plus the bare file name.
            String localFileDir = CachePaths.cacheDir + filePath.substring(0, index);
            String localFileName = filePath.substring(index+1);
            // filePath is reassigned above, so it is not effectively final; this final copy is
            // what the anonymous listener can capture.
            final String versionPath = filePath;
            FileDownloader.download(urlStr, localFileDir, localFileName, new FileDownloader.DownloadListener() {

                @Override
                public void onProgress(long downloaded, long total) {
                    downloadCallback.onProgress(downloaded, total);
                }

                @Override
                public void onComplete() {
                    // The version is recorded only on completion, so after a failed download the
                    // old stored value stays and the next request downloads again.
                    downloadCallback.onComplete();
                    // record version
                    recordVersion(versionPath, urlStr);
                }

                @Override
                public void onError(String error) {
                    downloadCallback.onError(error);
                }
            });
        }

        FileInputStream fis;
        // The file is opened right after download returns. If it is still not on disk, the
        // FileNotFoundException is logged and null hands the request back to the WebView.
        try {
            Logger.debug("Loading cached file: " + cacheFilePath);
            fis = new FileInputStream(cacheFilePath);
            return buildResponse(contentType, fis);
        } catch (FileNotFoundException e) {
            Logger.debug("Failed to load cached file: " + e.getMessage());
        }
        return null;
    }

    /**
     * Compares canonical paths, with a separator added to the base, so a sibling such as
     * qn_caches2/ does not count as inside qn_caches/. An IOException while resolving counts as
     * outside.
     */
    private static boolean isInsideCacheDir(String path) {
        try {
            String base = new File(CachePaths.cacheDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Stores the URL's version under the resource key for needsDownload to compare next time.
     * Nothing is stored when the file has no key or the activity is gone or finishing.
     */
    private void recordVersion(String filePath, String linkUrl) {
        String[] pair = parseResourceKey(filePath, linkUrl);
        if (pair == null) {
            return;
        }

        if (activity != null && !activity.isFinishing()) {
            String key = pair[0];
            String ver = pair[1];
            Prefs.putPref(activity, key, ver);
        }
    }

    /**
     * Shared listener that the per-download callbacks forward to; it acts only on errors, by
     * logging them.
     */
    FileDownloader.DownloadListener downloadCallback = new FileDownloader.DownloadListener() {

        @Override
        public void onProgress(long downloaded, long total) {
        }

        @Override
        public void onComplete(){
        }

        @Override
        public void onError(String error) {
            Logger.debug("Failed to download file: " + error);
        }
    };


    /**
     * Every type is declared as UTF-8. The headers ask the WebView not to store or reuse the
     * response.
     */
    private WebResourceResponse buildResponse(String contentType, FileInputStream fis) {
        WebResourceResponse response = new WebResourceResponse(contentType, "UTF-8", fis);

        // add cache headers for the response
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
        headers.put("Pragma", "no-cache");
        headers.put("Expires", "0");
        response.setResponseHeaders(headers);

        return response;
    }

    /**
     * Returns true when the stored version differs from the URL's v= value or the file is missing.
     * Example: stored 6 and URL v=7 give true even if the file exists. When there is no key, or
     * release() has cleared the activity, only the file's existence decides.
     */
    private boolean needsDownload(String linkUrl, String filePath, String localPath) {

        String[] pair = parseResourceKey(filePath, linkUrl);
        if (pair != null) {
            if (activity != null && !activity.isFinishing()) {
                String key = pair[0];
                String value = pair[1];
                String ver = Prefs.getPref(activity, key,  "");
                return !value.equals(ver) || !new File(localPath).exists();
            }
        }

        // no version info: download only when the local file is missing
        return !new File(localPath).exists();
    }

    /**
     * Returns {prefs key, version} for html and js files whose URL carries v= and whose path
     * matches one of the runtime patterns below. Every other file yields null and is cached
     * without version tracking.
     */
    private String[] parseResourceKey(String filePath, String linkUrl) {
        // only handle html/js files
        if (!(filePath.contains(".html") || filePath.contains(".js"))
                || !linkUrl.contains("v=")) {
            // skip css/json/img/font... files
            // skip files without version
            return null;
        }

        // index.html | index.js
        // /sdks/base.js | /sdks/webLoader.js
        // /tests/{{gameName}}/{{gameVer}}/{{fileName}}.js
        // /games/{{gameName}}/{{fileName}}.js
        boolean isRuntime =
            filePath.contains(".html")
                || filePath.contains("sdks/")
                || filePath.matches(".*tests/[^/]+/[^/]+\\.js")
                || filePath.matches(".*games/[^/]+/[^/]+\\.js")
                || filePath.contains("test.game.js")
                || filePath.contains("pod.game.js")
                || filePath.contains("libs");

        if (!isRuntime) {
            // skip other files
            return null;
        }

        String[] result = null;

        // For js, the key is the file name between the last slash before .js and .js, so
        // games/g1/main.js gives main. For html, nameEnd becomes the full length and idx stays -1;
        // after the increment the whole path is the key, e.g. models/a/index.html.
        int nameEnd = filePath.lastIndexOf(".js");
        // an html page is keyed by its whole path, as each model folder holds its own index.html
        int idx = -1;
        if (nameEnd == -1) {
            nameEnd = filePath.length();
        } else {
            idx = filePath.lastIndexOf("/", nameEnd);
        }
        if (++idx < nameEnd) {
            // key from the js file name
            String key = filePath.substring(idx, nameEnd);
            result = new String[2];
            // Keys outside sdks/ are scoped by game ID, so main becomes sdks_<gameID>_main.
            // sdks/base.js becomes sdks_base, shared by all games.
            if (!filePath.contains("sdks/")) {
                key = "sdks_" + SyroDexSDK.getGameID() + "_" + key;
            } else {
                key = "sdks_" + key;
            }
            result[0] = key;

            // The version is the text after ?v= or &v= up to the next &, so main.js?v=12&t=5 gives
            // 12. A URL whose v= has neither prefix keeps 0.
            String ver = "0";
            idx = linkUrl.indexOf("?v=");
            if (idx != -1 || (idx = linkUrl.indexOf("&v=")) != -1) {
                ver = linkUrl.substring(idx + 3);
            }

            if (ver.contains("&")) {
                idx = ver.indexOf("&");
                ver = ver.substring(0, idx);
            }
            result[1] = ver;
        }
        return result;
    }

    /**
     * After this, needsDownload falls back to file existence and recordVersion stores nothing,
     * since both check the activity.
     */
    public void release() {
        activity = null;
        api = null;
    }
}
