/*
 * Prepares the SDK's remote configuration and cached libraries. update picks the first reachable
 * central server, which also records the libs checksum. Then, for both the plain and the ag-
 * configuration, it reuses or downloads a signed config zip and probes its domains to set a base
 * URL in SdkConfig. A background thread then refreshes game_libs.zip into the cache directory that
 * CacheWebViewClient serves from. State flows through the SdkConfig singleton, Prefs and the
 * static remoteLibsMd5, so pickServer must run before updateLibs, and each updateConfig before its
 * selectDomain.
 */
package net.syrodex.sdk;

import android.content.Context;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;

public class GameUpdater {

    public static final String TAG = "NetUtils";

    private static final String[] SERVERS = new String[]{
        "https://central.server-one.example/central",
        "https://central.server-two.example/central",
        "https://central.server-three.example/central"
    };
    private static final String libsVersionKey = "KEY_LIBS_VERSION";
    private static final String configVersionKey = "KEY_CONFIG_VER";
    private static final String configKey = "KEY_CONFIG";
    /**
     * Body of game_libs.json from the chosen server; pickServer sets it and updateLibs compares it
     * with the stored libs version.
     */
    private static String remoteLibsMd5 = "";

    public static boolean update(final Context context) {

        // The system property syrodex.central.url replaces the placeholder servers.
        String central = System.getProperty("syrodex.central.url");
        // Servers are tried in order and the first that answers wins. If none answers, neither
        // config is fetched and no libs update starts.
        String server = pickServer(central != null ? new String[]{central} : SERVERS);
        if (server == null) {
            Logger.debug("Cannot access server list");
            return false;
        }

        SdkConfig.getInstance().setCentralUrl(server);

        // Each selectDomain reads the list that its updateConfig just stored, so a failed config
        // skips the domain probe for that side.
        boolean serverConfigReady = updateConfig(context, false);
        if (serverConfigReady) {
            serverConfigReady = selectDomain(false);
        }

        boolean specialConfigReady = updateConfig(context, true);
        if (specialConfigReady) {
            specialConfigReady = selectDomain(true);
        }

        // The libs refresh is not awaited. The return value reflects only the two configs and is
        // true if either side is ready.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateLibs(context);
            }
        }).start();

        return serverConfigReady || specialConfigReady;
    }

    private static boolean updateLibs(final Context context) {

        // Only the plain game list is checked; if no game in it has cache set, nothing is
        // downloaded.
        if (!hasEnabledGame()) {
            Logger.info("no cache game configured, skip libs download");
            return true;
        }

        String centralUrl = SdkConfig.getInstance().getCentralUrl();

        String oldVer = Prefs.getPref(context, libsVersionKey,  "");
        // A matching stored version skips the download. The new checksum is stored only after a
        // verified unzip, so a failed run is retried on the next update.
        if (oldVer.equals(remoteLibsMd5)) {
            // version not change
            Logger.info("libs version not change" + oldVer);
            return true;
        }

        String url = centralUrl + "game_libs.zip";
        String zipFile = CachePaths.downDir + "game_libs.zip";
        FileDownloader.download(url, CachePaths.downDir, "game_libs.zip", new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(long downloaded, long total) {
            }

            @Override
            public void onComplete() {
                Logger.info("download success");
            }

            @Override
            public void onError(String err) {
                Logger.debug("download failed : " + err);
            }
        });

        // validate zip file
        File downFile = new File(zipFile);
        // The checksum is taken as soon as download returns. A file that does not hash to the
        // server's value stops here without unzipping, leaving the old libs in place.
        String fileMd5 = NexusUtils.fileMd5(downFile);
        Logger.info("zip file md5: " + fileMd5);

        if (!fileMd5.equals(remoteLibsMd5)) {
            Logger.error("server md5: " + remoteLibsMd5);
            return false;
        }

        // Unpacks into CachePaths.cacheDir, where CacheWebViewClient looks files up by URL path,
        // then removes the zip.
        ZipExtractor.unzip(zipFile, CachePaths.cacheDir);
        NexusUtils.deleteRecursively(downFile);
        Logger.info("Unzip completed");

        Prefs.putPref(context, libsVersionKey, remoteLibsMd5);

        return false;
    }

    /**
     * Fetches the checksum for the plain or ag- config. When it is unchanged and the stored config
     * still parses and verifies, the stored config is reused; otherwise the zip is downloaded,
     * checked, unzipped and applied. Config text and version go into Prefs only after applyConfig
     * succeeds, so a failure keeps the previous pair.
     */
    private static boolean updateConfig(final Context context, boolean specialConfig) {

        String centralUrl = SdkConfig.getInstance().getCentralUrl();
        String platform = SdkConfig.getInstance().getPlatform();
        if (platform == null) {
            Logger.debug("Set platform name first.");
            return false;
        }
        boolean isTest = SdkConfig.getInstance().isTest();

        String urlPrefix = String.format("%s%s%s/", centralUrl, specialConfig ? "ag-" : "", platform);

        String verFile, zipUrl, binName;
        String url, configDir, localVerKey;

        if (isTest) {
            // use test config
            verFile = urlPrefix + "ver_test.json";
            zipUrl = urlPrefix + "test.zip";
            binName = "test.bin";
        } else {
            // use production config
            verFile = urlPrefix + "ver_prod.json";
            zipUrl = urlPrefix + "prod.zip";
            binName = "prod.bin";
        }
        // The response body, which httpGet joins without line breaks, is taken as the checksum of
        // the config zip.
        url = verFile + timeSlot();
        String serverMd5 = httpGet(url);
        if (serverMd5 == null) {
            // cannot connect to server
            Logger.debug("Get server version failed:" + verFile);
            return false;
        }

        // The ag side uses separate keys, KEY_CONFIG_ag and KEY_CONFIG_VER_ag, so the two configs
        // do not overwrite each other.
        String configKeyName = configKey + (!specialConfig ? "" : "_ag");
        localVerKey = configVersionKey + (!specialConfig ? "" : "_ag");

        String oldVer = Prefs.getPref(context, localVerKey,  "");
        if (oldVer.equals(serverMd5)) {
            // version not change
            Logger.info("config version not change" + oldVer);

            String offlineConfig = Prefs.getPref(context, configKeyName, "");
            // If the stored config fails to parse or verify, control falls through to a fresh
            // download with the same checksum.
            if (offlineConfig != null && applyConfig(specialConfig, offlineConfig)) {
                // offline config is available and valid
                Logger.info("config validate pass:" + serverMd5);
                // success
                return true;                
            }
        }

        // The zip is named after the server checksum and placed in cfg/ or ag_cfg/ under downDir.
        configDir = CachePaths.downDir + (!specialConfig ? "cfg/" : "ag_cfg/");
        String zipName = serverMd5 + ".zip";
        String zipFile = configDir + zipName;

        // A leftover file of the same name is removed first, so the exists check after the
        // download passes only for a newly written file.
        File f = new File(zipFile);
        if (f.exists()) {
            Logger.debug("config file already exist" + zipFile);
            try {
                f.delete();
            } catch (Exception e) {
                Logger.debug("Delete file failed:" + zipFile);
            }
        }

        // Appending the checksum as v= makes the zip URL change whenever the config changes.
        FileDownloader.download(zipUrl + "?v=" + serverMd5, configDir, zipName, new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(long downloaded, long total) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(String err) {
            }
        });
        if (!f.exists()) {
            Logger.debug("config file not exist" + zipFile);
            return false;
        }

        String configFile = configDir + binName;
        String fileMd5 = NexusUtils.fileMd5(f);
        Logger.info("config md5: " + fileMd5);
        // Rejects a zip whose content does not hash to the published checksum.
        if (!fileMd5.equals(serverMd5)) {
            Logger.debug("config md5 not match:" + serverMd5);
            return false;
        }

        // then unzip
        if (!ZipExtractor.unzip(zipFile, configDir)) {
            return false;
        }

        // then validate config file
        f = new File(configFile);
        if (!f.exists()) {
            Logger.debug("config file not exist" + configFile);
            return false;
        }

        // url is reused here to hold the config text read from the bin file. That text is both
        // applied and stored in Prefs.
        url = NexusUtils.readDecoFile(f);
        // parse to json
        if (!applyConfig(specialConfig, url)) {
            Logger.debug("config to JSON failed:" + configFile);
            return false;
        }

        Prefs.putPref(context, configKeyName, url);

        Prefs.putPref(context, localVerKey, serverMd5);
        return true;
    }

    /**
     * True when the plain game list has at least one non-null game with cache set.
     */
    private static boolean hasEnabledGame() {
        ServerConfig list = SdkConfig.getInstance().getGameList();
        if (list == null || list.games == null) {
            return false;
        }

        for (GameInfo item : list.games) {
            if (item != null && item.cache) {
                return true;
            }
        }
        return false;
    }

    public static boolean selectDomain(boolean specialConfig) {

        ServerConfig gameList;
        if (specialConfig) {
            gameList = SdkConfig.getInstance().getAgGameList();
        } else {
            gameList = SdkConfig.getInstance().getGameList();
        }

        if (gameList == null ||
                gameList.games == null ||
                gameList.games.isEmpty()) {
            Logger.error("No game list configured.");
            return false;
        }

        GameInfo item = gameList.games.get(0);
        if (item == null ||
                item.models == null ||
                item.models.isEmpty()) {
            Logger.error("No game version configured.");
            return false;
        }

        List<String> domainList = gameList.domains;
        if (domainList == null || domainList.isEmpty()) {
            Logger.error("No domains configured.");
            return false;
        }

        boolean isDebug = false;
        String model = item.models.get(0);

        for (int k = 0; k < 2; ++k) {
            isDebug = k == 0;

            for (int i = domainList.size() - 1; i >= 0; --i) {
                String domain = domainList.get(i);
                String url = UrlBuilder.build(isDebug, domain, gameList.dir, item.dir, model);
                String checkUrl = url + "index.json";

                String result = httpGet(checkUrl);
                if (result != null && !result.isEmpty() && !result.contains("403")) {
                    String selUrl = (isDebug ? "https://" : "http://") + domain;
                    if (specialConfig) {
                        SdkConfig.getInstance().setAgUrl(selUrl);
                    } else {
                        SdkConfig.getInstance().setGameUrl(selUrl);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * verifySign reads the list from SdkConfig, so the parsed list must be stored there before the
     * check runs.
     */
    private static boolean applyConfig(boolean specialConfig, String configStr) {
        // parse to json
        try {
            ServerConfig config = ServerConfig.parse(configStr);

            if (specialConfig) {
                SdkConfig.getInstance().setAgGameList(config);
            } else {
                SdkConfig.getInstance().setGameList(config);
            }

        } catch (JSONException e) {
            Logger.error("config to json fail:" + e.getMessage());
            return false;
        }

        return SdkConfig.getInstance().verifySign(specialConfig);
    }

    /**
     * Returns the first server whose game_libs.json answers 200 and keeps that body as
     * remoteLibsMd5. Returns null when none answers.
     */
    private static String pickServer(String[] servers) {
        for (String server : servers) {
            String url = server + "/game_libs.json";
            String remoteMd5 = httpGet(url);
            if (remoteMd5 != null) {
                remoteLibsMd5 = remoteMd5;
                return server;
            }
        }
        return null;
    }

    /**
     * Returns the body of a 200 response, with lines concatenated and no separators. Any other
     * status or an IOException gives null. Connecting and reading each time out after 5 seconds,
     * and the connection is wrapped by Firebase Performance monitoring.
     */
    public static String httpGet(String url) {
        String result = null;
        try {
            URL obj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    reader.close();
                    is.close();
                    conn.disconnect();
                }
                result = sb.toString();
            }
        } catch (IOException e) {
            Logger.debug("httpGet error url: " + url);
            Logger.debug("httpGet error: " + e.getMessage());
            return null;
        }
        return result;
    }

    /**
     * Appends the current minute count since the epoch, so the URL changes once a minute; for
     * example, 125,000 ms gives ?v=2.
     */
    private static String timeSlot() {
        final long t = 1000 * 60;
        return "?v=" + (System.currentTimeMillis() / t);
    }

}
