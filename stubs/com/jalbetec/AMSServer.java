// Stand-in for the streaming SDK's outside servers under "ams.server": config (/sfu_lb/ams/v1), QoS thresholds (/qos/live/quality) and records (POST /qos/...), COS credentials (/api/tcos/log) and action tracking (/track/...), each answered with the plainest body the SDK accepts: no settings of its own.
package com.jalbetec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 (a free port) for the SDK's hosts. GET /sfu_lb/ams/v1 answers a
 * config with an empty engineParameter (ConfigManager keeps every value at INVALID_VALUE); GET
 * /qos/live/quality the v1 quality tiers with no thresholds of their own (the QoS checker takes
 * its defaults from the stream's video parameter); GET /api/tcos/log empty bucket, region and
 * temporary keys (the COS store keeps the log in its own folder); a POST under /qos/ and a GET
 * under /track/ an empty 200; anything else 404. Each request is recorded, and printed as
 * {@code <- server ...} when echo is on.
 */
public final class AMSServer implements AutoCloseable {
    /** One request the server received. */
    public static final class Request {
        public String method;
        public String path;
        public String query;
        public String body;
    }

    public volatile boolean echo;
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public AMSServer() throws IOException {
        bodies.put("/sfu_lb/ams/v1", "{\"engineParameter\":{}}");
        bodies.put("/qos/live/quality", "{\"v1\":{\"hd\":{},\"mid\":{},\"normal\":{}}}");
        bodies.put("/api/tcos/log", "{\"cos\":{\"bucket\":\"\",\"region\":\"\",\"appid\":\"\"},"
                + "\"credentials\":{\"TmpSecretId\":\"\",\"TmpSecretKey\":\"\",\"Token\":\"\"}}");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Answers path with body from now on (a test's own answer for one branch). */
    public AMSServer put(String path, String body) {
        bodies.put(path, body);
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the SDK's hosts ("ams.server") at this server. */
    public AMSServer use() {
        System.setProperty("ams.server", url());
        return this;
    }

    /** The next request, or null after 10 s. */
    public Request take() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        if (url().equals(System.getProperty("ams.server"))) {
            System.clearProperty("ams.server");
        }
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.query = exchange.getRequestURI().getRawQuery();
        request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String body = bodies.get(request.path);
        if (body == null && ("POST".equals(request.method) && request.path.startsWith("/qos/")
                || request.path.startsWith("/track/"))) {
            body = "";
        }
        requests.add(request);
        int status = body == null ? 404 : 200;
        if (echo) {
            System.out.println("<- server " + request.method + " " + request.path
                    + (request.query == null ? "" : "?" + request.query)
                    + (request.body.isEmpty() ? "" : " " + request.body.length() + " bytes") + ", answered " + status);
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
