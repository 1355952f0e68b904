// Stand-in for the game SDK's outside servers: the central server (game list, game package, signed configs), the game host and the event log.
package net.syrodex.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The game SDK's servers on this machine: the central server (/central: game_libs.json and
 * game_libs.zip, the game package; {platform}/ and ag-{platform}/ ver_*.json and the config zips
 * holding test.bin/prod.bin), the game host (/games/pond/..., /ag/lucky/...) and the event log
 * (POST /api/event). Configs are signed for the given platform and app key; badSign signs them
 * wrongly.
 */
public final class GameServer {
    static {
        // The SDK probes each game domain over https first; a request that is not plain HTTP is
        // dropped after a second instead of waiting for the client's read timeout.
        System.setProperty("sun.net.httpserver.maxReqTime", "1");
    }

    public final List<String> events = new ArrayList<>();
    private final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();
    private final HttpServer server;

    public GameServer(int port, String platform, String appKey, boolean badSign) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String domain = "127.0.0.1:" + server.getAddress().getPort();
        Map<String, byte[]> game = new HashMap<>();
        game.put("games/pond/full/index.html", html("Pond"));
        game.put("games/pond/hd/index.html", html("Pond HD"));
        game.put("games/pond/full/game.js", bytes("QNBridge.ready();"));
        game.put("ag/lucky/half/index.html", html("Lucky"));
        game.put("ag/lucky/full/index.html", html("Lucky"));
        for (Map.Entry<String, byte[]> e : game.entrySet()) {
            files.put("/" + e.getKey(), e.getValue());
        }
        files.put("/games/pond/full/index.json", bytes("[\"index.html\",\"game.js\"]"));
        files.put("/ag/lucky/half/index.json", bytes("[\"index.html\"]"));
        byte[] libs = zip(game);
        files.put("/central/game_libs.zip", libs);
        files.put("/central/game_libs.json", bytes(md5(libs)));
        String pond = "{\"dir\":\"pond\",\"gameId\":1,\"models\":[\"full\",\"hd\"],\"name\":\"Pond\",\"nameEn\":\"Pond\",\"ver\":3,\"sort\":1,\"cache\":true}";
        String lucky = "{\"dir\":\"lucky\",\"gameId\":7,\"models\":[\"half\",\"full\"],\"name\":\"Lucky\",\"nameEn\":\"Lucky\",\"ver\":1,\"sort\":1}";
        // badSign only appends one character to the salt, so both the platform signature and the
        // ag- signature come out wrong for the given platform and app key, while the configs stay
        // otherwise identical.
        String salt = "SIGN_SALT" + (badSign ? "x" : "");
        String sign = md5(bytes(platform + appKey + salt));
        String agSign = md5(bytes("ag-" + platform + appKey + salt));
        putConfig(platform, config("games", sign, domain, pond));
        putConfig("ag-" + platform, config("ag", agSign, domain, lucky));
        server.createContext("/", this::handle);
    }

    private static String config(String dir, String sign, String domain, String game) {
        return "{\"code\":\"0\",\"dir\":\"" + dir + "\",\"sign\":\"" + sign + "\",\"domains\":[\"" + domain
                + "\"],\"games\":[" + game + "]}";
    }

    private void putConfig(String dir, String json) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        entries.put("test.bin", bytes(json));
        entries.put("prod.bin", bytes(json));
        byte[] zip = zip(entries);
        for (String env : new String[]{"test", "prod"}) {
            files.put("/central/" + dir + "/" + env + ".zip", zip);
            files.put("/central/" + dir + "/ver_" + env + ".json", bytes(md5(zip)));
        }
    }

    /** Serves (or replaces) a file. */
    public void put(String path, String content) {
        files.put(path, bytes(content));
    }

    public GameServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the SDK's placeholder hosts at this server. */
    public GameServer use() {
        System.setProperty("syrodex.central.url", url() + "/central");
        System.setProperty("syrodex.event.url", url() + "/api/event");
        return this;
    }

    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Every POST, whatever its path, is logged as an event and answered 200 with no body. Any
        // other method gets 404 for a path not in the files map and the file otherwise, and HEAD
        // sends only the file's length.
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (events) {
                events.add(body);
            }
            exchange.sendResponseHeaders(200, -1);
        } else if (!files.containsKey(path)) {
            exchange.sendResponseHeaders(404, -1);
        } else if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(files.get(path).length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            byte[] body = files.get(path);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] html(String title) {
        return bytes("<html><head><title>" + title + "</title><script src=\"game.js\"></script></head><body></body></html>");
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
