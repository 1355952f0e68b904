/*
 * Pairs the image target that failed with the reason the loader reported.
 */
package com.lanvatec.milelin.ichat

import com.lanvatec.milelin.ichat.push.NativePushImageFailure
import com.lanvatec.milelin.ichat.push.NativePushImageTarget

data class NativePushMediaFailure(
    val target: NativePushImageTarget,
    val reason: NativePushImageFailure
)
