/*
 * Abstracts an HTTP-style connection: set the timeouts, connect, read the status, headers and body
 * stream, then disconnect. responseCode, connect and inputStream may throw IOException.
 */
package com.lanvatec.milelin.ichat.push

import java.io.IOException
import java.io.InputStream

internal interface NativePushConnection {
    var connectTimeoutMs: Int
    var readTimeoutMs: Int
    val contentLength: Long
    val contentType: String?

    @get:Throws(IOException::class)
    val responseCode: Int

    @Throws(IOException::class)
    fun connect()
    fun header(name: String): String?

    @Throws(IOException::class)
    fun inputStream(): InputStream
    fun disconnect()
}
