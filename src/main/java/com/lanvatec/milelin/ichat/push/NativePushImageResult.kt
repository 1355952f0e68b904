/*
 * Models a load outcome as either Success holding a Bitmap or Failure holding a reason; being
 * sealed, it lets a when cover both cases.
 */
package com.lanvatec.milelin.ichat.push

import android.graphics.Bitmap

sealed interface NativePushImageResult {
    data class Success(val bitmap: Bitmap) : NativePushImageResult
    data class Failure(val reason: NativePushImageFailure) : NativePushImageResult
}
