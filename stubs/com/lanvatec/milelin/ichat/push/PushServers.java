// Stand-in for the push jobs' outside servers: the push image host (HTTPS, a PNG at any path) and the analytics collector (records each upload; ichat.analytics.endpoint points at it).
package com.lanvatec.milelin.ichat.push;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Servers on this machine for the push jobs: an HTTPS server with a PNG (the image loader takes
 * HTTPS only; its throwaway self-signed certificate, made with the JDK's keytool, is trusted by
 * this JVM's HTTPS connections) and an HTTP collector for the analytics upload.
 */
public final class PushServers {
    /** One request the collector received. */
    public static final class Request {
        public final String path;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final byte[] body;

        Request(String path, byte[] body) {
            this.path = path;
            this.body = body;
        }
    }

    public final List<Request> requests = new ArrayList<>();
    public volatile int status = 200;
    public volatile boolean echo;
    private final HttpServer http;
    private final HttpsServer https;

    public PushServers() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path and method is recorded and answered with the current status and no body. The
        // upload is kept as received and never decoded, whatever its Content-Encoding.
        http.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Request request = new Request(exchange.getRequestURI().getPath(), body);
            exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name, values.get(0)));
            synchronized (requests) {
                requests.add(request);
            }
            if (echo) {
                System.out.println("<- server " + request.path + " " + body.length + " bytes, "
                        + request.headers.get("Content-Encoding") + ", answered " + status);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        http.start();

        SSLContext ssl = selfSignedContext();
        // Sets the socket factory for every HttpsURLConnection in this JVM. Its trust store holds
        // only this certificate, so other HTTPS hosts fail the handshake in the same process.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        byte[] png = png(96, 64);
        // Every path, whatever name was given to imageUrl, gets the same solid-color 96 by 64 PNG.
        https.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        https.start();
    }

    /** The analytics collector's URL. */
    public String trackUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/track";
    }

    /** An image URL on the HTTPS server. */
    public String imageUrl(String name) {
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/" + name + ".png";
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, 0x6C4BFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("push-test", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "local", "-keyalg", "EC",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
