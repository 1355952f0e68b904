/*
 * Wraps one HttpsURLConnection behind NativePushConnection, forwarding timeouts, response
 * metadata, the body stream and disconnect directly to it. Set the timeouts before connect() or
 * before any response property is read.
 */
package com.lanvatec.milelin.ichat.push

import java.io.InputStream

import javax.net.ssl.HttpsURLConnection

internal class AndroidNativePushConnection(
    private val connection: HttpsURLConnection,
) : NativePushConnection {
    override var connectTimeoutMs: Int
        get() = connection.connectTimeout
        set(value) {
            connection.connectTimeout = value
        }

    override var readTimeoutMs: Int
        get() = connection.readTimeout
        set(value) {
            connection.readTimeout = value
        }

    /**
     * Reading the response code implicitly connects and sends the request if connect() has not
     * run.
     */
    override val responseCode: Int
        get() = connection.responseCode

    override val contentType: String?
        get() = connection.contentType

    /**
     * Is -1 when the server sends no usable Content-Length.
     */
    override val contentLength: Long
        get() = connection.contentLengthLong

    override fun connect() {
        connection.connect()
    }

    override fun header(name: String): String? = connection.getHeaderField(name)

    override fun inputStream(): InputStream = connection.inputStream

    override fun disconnect() {
        connection.disconnect()
    }
}
