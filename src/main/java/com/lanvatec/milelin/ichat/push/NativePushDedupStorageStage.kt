/*
 * Names the persistence step whose failed write or delete produced a StorageFailure.
 */
package com.lanvatec.milelin.ichat.push

enum class NativePushDedupStorageStage {
    MIGRATION_NATIVE_WRITE,
    MIGRATION_LEGACY_DELETE,
    MIGRATION_MARKER_WRITE,
    ENTRY_WRITE
}
