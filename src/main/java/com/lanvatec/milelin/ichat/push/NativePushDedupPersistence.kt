/*
 * Reads and writes dedup entries as encoded strings in separate legacy and native slots, plus a
 * migration-complete flag.
 */
package com.lanvatec.milelin.ichat.push

internal interface NativePushDedupPersistence {
    fun isMigrationComplete(): Boolean
    fun markMigrationComplete(): Boolean
    fun readLegacyEntries(): String?
    fun readNativeEntries(): String?
    fun writeNativeEntries(encoded: String): Boolean
    fun removeLegacyEntries(): Boolean
}
