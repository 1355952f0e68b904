/*
 * Opens instrumented HTTPS-only connections with redirects and caching disabled, wrapped as
 * NativePushConnection; other schemes are rejected.
 */
package com.lanvatec.milelin.ichat.push

import com.google.firebase.perf.network.FirebasePerfUrlConnection

import java.net.URL

import javax.net.ssl.HttpsURLConnection

internal class HttpsNativePushConnectionFactory : NativePushConnectionFactory {
    override fun open(url: URL): NativePushConnection {
        val connection = FirebasePerfUrlConnection.instrument(url.openConnection())
            .let { it as? HttpsURLConnection }
            ?: throw IllegalArgumentException("Only HTTPS connections are allowed")

        // Redirects are not followed automatically, so callers receive the 3xx response itself.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        return AndroidNativePushConnection(connection)
    }
}
