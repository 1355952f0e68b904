/*
 * Carries an analytics upload's endpoint, headers and body bytes; the transport sends wireBody.
 */
package com.lanvatec.milelin.ichat.push

data class NativeAnalyticsHttpRequest(
    val endpoint: String,
    val body: ByteArray,
    val wireBody: ByteArray,
    val headers: Map<String, String>,
)
