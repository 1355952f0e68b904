/*
 * Decodes push image bytes with BitmapFactory, first measuring dimensions and then decoding a
 * downsampled bitmap.
 */
package com.lanvatec.milelin.ichat.push

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal class AndroidNativePushBitmapDecoder : NativePushBitmapDecoder {
    override fun decodeBounds(bytes: ByteArray): NativePushImageBounds {
        val options = BitmapFactory.Options().apply {
            // Only outWidth and outHeight are filled and no pixels are allocated; bytes that
            // cannot be decoded leave them at -1.
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        return NativePushImageBounds(width = options.outWidth, height = options.outHeight)
    }

    override fun decodeSampled(bytes: ByteArray, sampleSize: Int): Bitmap? {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            // A sample size of 4 yields a bitmap with a quarter of the width and height.
            inSampleSize = sampleSize
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }
}
