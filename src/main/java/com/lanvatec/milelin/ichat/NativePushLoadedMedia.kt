/*
 * Holds the optional avatar and big-picture bitmaps plus every recorded load failure.
 */
package com.lanvatec.milelin.ichat

import android.graphics.Bitmap

data class NativePushLoadedMedia(
    val largeIcon: Bitmap?,
    val bigPicture: Bitmap?,
    val failures: List<NativePushMediaFailure>
)
