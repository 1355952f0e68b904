/*
 * Holds a notification's optional tag and its id; the aggregation key just returns the tag.
 */
package com.lanvatec.milelin.ichat.push

internal data class NativeNotificationIdentity(
    val tag: String?,
    val id: Int
) {
    val aggregationKey: String? get() = tag
}
