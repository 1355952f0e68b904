/*
 * Common string fields of a push event; pushId and category may be omitted.
 */
package com.lanvatec.milelin.ichat.push

data class NativePushEventCommon(
    val uniqueId: String,
    val rInfo: String,
    val logTraceExt: String,
    val actionUrl: String,
    val pushId: String = "",
    val category: String = "",
)
