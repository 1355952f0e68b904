/*
 * Builds one TLS SSLContext over the platform's default X509 trust manager. Its socket factory
 * goes either to an OkHttp builder or to HttpsURLConnection as the process-wide default. The
 * synchronized setup runs once and both methods share its result; any exception leaves the
 * caller's current TLS setup unchanged.
 */
package com.jalbetec.utils;

import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * TLS setup of the SDK's HTTP clients: the platform's trusted certificates, checked as usual.
 */
public class HttpsTrustManager {
    private static X509TrustManager trustManager;
    private static SSLContext sslContext;

    private static synchronized void setup() throws Exception {
        if (sslContext != null) {
            return;
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trusted certificates.
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                trustManager = (X509TrustManager) tm;
            }
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trustManager}, null);
        // Assigned only after init succeeds, so a failed setup leaves it null and the next call
        // tries again.
        sslContext = context;
    }

    public static void verifyOkhttp(OkHttpClient.Builder builder) {
        try {
            setup();
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (Exception e) {
            // The client keeps OkHttp's default TLS setup.
        }
    }

    public static void verifyHttpURLConnection() {
        try {
            setup();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            // Connections keep the default socket factory.
        }
    }
}
