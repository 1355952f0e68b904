package com.lanvatec.milelin.ichat.push

/**
 * All private native-push preference/file operations share one process-wide
 * mutex.
 */
internal object NativePushStorageLock {
    /**
     * Callers must synchronize on this same instance, because a separate lock object would not
     * exclude them.
     */
    val lock = Any()
}
