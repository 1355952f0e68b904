/*
 * Decodes image bytes in two steps: bounds first, then a downsampled, nullable Bitmap.
 */
package com.lanvatec.milelin.ichat.push

import android.graphics.Bitmap

internal interface NativePushBitmapDecoder {
    fun decodeBounds(bytes: ByteArray): NativePushImageBounds
    fun decodeSampled(bytes: ByteArray, sampleSize: Int): Bitmap?
}
