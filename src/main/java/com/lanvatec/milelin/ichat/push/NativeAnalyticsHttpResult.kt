/*
 * The outcome of one analytics HTTP post: a status code or a network failure.
 */
package com.lanvatec.milelin.ichat.push

sealed interface NativeAnalyticsHttpResult {
    data class Response(val statusCode: Int) : NativeAnalyticsHttpResult
    data object NetworkFailure : NativeAnalyticsHttpResult
}
