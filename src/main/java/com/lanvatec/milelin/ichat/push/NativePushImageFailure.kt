/*
 * Lists the distinct reasons an image load can fail, and NativePushImageResult.Failure carries one
 * of them.
 */
package com.lanvatec.milelin.ichat.push

enum class NativePushImageFailure {
    BACKGROUND_NOT_ALLOWED,
    DEADLINE_EXCEEDED,
    INVALID_URL,
    NON_HTTPS,
    TOO_MANY_REDIRECTS,
    INVALID_REDIRECT,
    HTTP_STATUS,
    UNSUPPORTED_MIME,
    BODY_TOO_LARGE,
    UNSAFE_BOUNDS,
    DECODE_FAILED,
    OUT_OF_MEMORY,
    NETWORK_ERROR
}
