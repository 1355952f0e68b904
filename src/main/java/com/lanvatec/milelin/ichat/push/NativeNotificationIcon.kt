/*
 * Pairs a drawable resource id with its resource-name string and a manifest metadata key naming a
 * notification icon.
 */
package com.lanvatec.milelin.ichat.push

internal data class NativeNotificationIcon(
    val resourceId: Int,
    val resourceName: String,
    val foregroundMetadataName: String
) {
    /**
     * The map carries only the two strings; resourceId is left out.
     */
    fun toMap(): Map<String, String> {
        return mapOf(
            "resourceName" to resourceName,
            "foregroundMetadataName" to foregroundMetadataName
        )
    }
}
