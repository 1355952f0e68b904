/*
 * Opens a NativePushConnection for a URL and may throw IOException.
 */
package com.lanvatec.milelin.ichat.push

import java.io.IOException
import java.net.URL

internal fun interface NativePushConnectionFactory {
    @Throws(IOException::class)
    fun open(url: URL): NativePushConnection
}
