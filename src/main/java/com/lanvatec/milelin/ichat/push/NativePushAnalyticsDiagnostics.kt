/*
 * Writes analytics events as a single space-separated line of key=value pairs under one log tag.
 * Its helpers reduce endpoints and identifiers to short summaries for logging.
 */
package com.lanvatec.milelin.ichat.push

import android.util.Log
import java.net.URI

object NativePushAnalyticsDiagnostics {
    const val TAG = "NativePushAnalytics"

    fun info(
        stage: String,
        vararg fields: Pair<String, Any?>,
    ) {
        Log.i(TAG, message(stage, fields))
    }

    /**
     * Because error follows a vararg, callers must pass it by name.
     */
    fun warn(
        stage: String,
        vararg fields: Pair<String, Any?>,
        error: Throwable? = null,
    ) {
        val message = message(stage, fields)
        if (error == null) {
            Log.w(TAG, message)
        } else {
            Log.w(TAG, message, error)
        }
    }

    fun presence(value: String): String = if (value.isBlank()) "missing" else "present"

    /**
     * Returns "invalid" when the text fails to parse or has no host; endpointPath falls back to
     * "/" in the same way.
     */
    fun endpointHost(endpoint: String): String {
        return runCatching { URI(endpoint).host }
            .getOrNull()
            ?.takeIf(String::isNotBlank)
            ?: "invalid"
    }

    fun endpointPath(endpoint: String): String {
        return runCatching { URI(endpoint).path }
            .getOrNull()
            ?.takeIf(String::isNotBlank)
            ?: "/"
    }

    /**
     * Example: stage "context_sync" with result "success" gives "stage=context_sync
     * result=success"; a null value prints as "null".
     */
    private fun message(
        stage: String,
        fields: Array<out Pair<String, Any?>>,
    ): String {
        return (listOf("stage=$stage") + fields.map { "${it.first}=${it.second}" })
            .joinToString(" ")
    }
}
