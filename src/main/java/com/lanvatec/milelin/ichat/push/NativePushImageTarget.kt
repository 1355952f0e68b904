/*
 * Sets the maximum width and height for each target: 256 by 256 for avatars, 1024 by 512 for big
 * pictures.
 */
package com.lanvatec.milelin.ichat.push

enum class NativePushImageTarget(val maxWidth: Int, val maxHeight: Int) {
    AVATAR(256, 256),
    BIG_PICTURE(1024, 512)
}
