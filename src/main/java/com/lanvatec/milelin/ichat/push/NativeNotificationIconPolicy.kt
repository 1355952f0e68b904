/*
 * Chooses the notification small icon from the device maker. Two fixed icon descriptions are built
 * once. select checks the reported manufacturer and brand against a single name and returns the
 * colour icon or the monochrome one.
 */
package com.lanvatec.milelin.ichat.push

import android.os.Build
import com.lanvatec.milelin.ichat.R

internal object NativeNotificationIconPolicy {
    private val monochrome = NativeNotificationIcon(
        resourceId = R.drawable.ic_notification,
        resourceName = "@drawable/ic_notification",
        foregroundMetadataName = "com.google.firebase.messaging.default_notification_icon"
    )

    private val color = NativeNotificationIcon(
        resourceId = R.drawable.ic_notification_color,
        resourceName = "@drawable/ic_notification_color",
        foregroundMetadataName = "com.lanvatec.milelin.ichat.notification.color_icon"
    )

    fun select(
        manufacturer: String? = Build.MANUFACTURER,
        brand: String? = Build.BRAND
    ): NativeNotificationIcon {
        // Null becomes empty, whitespace is trimmed and case is ignored, so " Realme " or "REALME"
        // in either field picks the colour icon. When neither field matches, including both being
        // null, the monochrome icon is returned.
        return if (
            manufacturer.orEmpty().trim().equals("realme", ignoreCase = true) ||
            brand.orEmpty().trim().equals("realme", ignoreCase = true)
        ) {
            color
        } else {
            monochrome
        }
    }
}
