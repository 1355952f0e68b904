/*
 * Outcomes of a dedup check: first sighting, repeat, blank key, or a failed storage step.
 */
package com.lanvatec.milelin.ichat.push

sealed interface NativePushDedupResult {
    data object New : NativePushDedupResult
    data object Duplicate : NativePushDedupResult
    data object InvalidKey : NativePushDedupResult
    data class StorageFailure(
        val stage: NativePushDedupStorageStage
    ) : NativePushDedupResult
}
