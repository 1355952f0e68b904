/*
 * Decides whether a load policy permits loading an image for a given target.
 */
package com.lanvatec.milelin.ichat.push

enum class NativePushImageLoadPolicy {
    FOREGROUND_RICH_MEDIA,
    BACKGROUND_DEFAULT_CHAT_AVATAR;

    fun allows(target: NativePushImageTarget): Boolean = when (this) {
        FOREGROUND_RICH_MEDIA -> true
        // The background policy admits only avatars, so BIG_PICTURE yields false here.
        BACKGROUND_DEFAULT_CHAT_AVATAR -> target == NativePushImageTarget.AVATAR
    }
}
