/*
 * Answers whether a named permission is granted; a lambda can implement it.
 */
package com.lanvatec.milelin.ichat.push

internal fun interface NativeNotificationPermission {
    fun isGranted(permission: String): Boolean
}
