/*
 * Posts an analytics request's wireBody over an instrumented HttpURLConnection and maps the
 * outcome to a result. Every HTTP status, including error codes, becomes Response. Any exception,
 * from the URL, the cast, timeouts or I/O, is logged with the endpoint host and exception class
 * name and becomes NetworkFailure. The connection is disconnected on both paths, so post never
 * throws an Exception subclass to its caller.
 */
package com.lanvatec.milelin.ichat.push

import com.google.firebase.perf.network.FirebasePerfUrlConnection

import java.net.HttpURLConnection
import java.net.URL

/**
 * Android transport for Native Push analytics upload; posts the request's wire body.
 */
class HttpUrlConnectionNativeAnalyticsTransport : NativeAnalyticsTransport {
    override fun post(request: NativeAnalyticsHttpRequest): NativeAnalyticsHttpResult {
        return try {
            // Firebase Performance instrumentation wraps the connection; a non-HTTP URL fails the
            // cast and lands in the catch below.
            val connection = FirebasePerfUrlConnection.instrument(
                URL(request.endpoint).openConnection(),
            ) as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.doOutput = true
                connection.useCaches = false
                request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                // Fixed-length streaming sends the exact byte count as Content-Length without
                // buffering, and it must be set before the output stream opens.
                connection.setFixedLengthStreamingMode(request.wireBody.size)
                connection.outputStream.use { it.write(request.wireBody) }
                NativeAnalyticsHttpResult.Response(connection.responseCode)
            } finally {
                // The finally block disconnects even when writing or reading the status throws,
                // before the outer catch runs.
                connection.disconnect()
            }
        } catch (error: Exception) {
            NativePushAnalyticsDiagnostics.warn(
                stage = "http_failure",
                "host" to NativePushAnalyticsDiagnostics.endpointHost(request.endpoint),
                "error" to error::class.java.simpleName,
            )
            NativeAnalyticsHttpResult.NetworkFailure
        }
    }

    companion object {
        /**
         * Timeouts are in milliseconds: 3 seconds to connect and 5 seconds per read.
         */
        private const val CONNECT_TIMEOUT_MS = 3_000
        private const val READ_TIMEOUT_MS = 5_000
    }
}
