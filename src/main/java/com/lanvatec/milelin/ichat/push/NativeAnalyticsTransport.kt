/*
 * A single-method contract that sends an analytics request and reports its result.
 */
package com.lanvatec.milelin.ichat.push

fun interface NativeAnalyticsTransport {
    fun post(request: NativeAnalyticsHttpRequest): NativeAnalyticsHttpResult
}
