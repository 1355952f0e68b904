/*
 * Describes a notification channel by its id and an optional sound resource name.
 */
package com.lanvatec.milelin.ichat.push

data class NativeNotificationChannelSpec(
    val id: String,
    val soundResourceName: String?,
)
