/*
 * Stores push dedup entries as one encoded string in a private preferences file, and reads or
 * removes an older entry kept in a second preferences file. It also keeps a flag that records
 * whether the older entry has been migrated. Each write first saves the key's current raw value,
 * then commits synchronously. If that commit returns false, a second synchronous edit puts the
 * saved value back, or removes the key when there was none, and the method returns false.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/** 基于 `SharedPreferences` 的实现。 */
internal class SharedPreferencesNativePushDedupPersistence(
    context: Context,
) : NativePushDedupPersistence {
    /**
     * The application context is kept so this object holds no reference to a shorter-lived context
     * such as an activity.
     */
    private val applicationContext =
        context.applicationContext

    private val nativePreferences =
        applicationContext
            .getSharedPreferences(
                NATIVE_PREFERENCES_NAME,
                Context.MODE_PRIVATE,
            )

    /**
     * This file is only read from and has one key removed; nothing is ever written to it.
     */
    private val legacyPreferences =
        applicationContext
            .getSharedPreferences(
                LEGACY_PREFERENCES_NAME,
                Context.MODE_PRIVATE,
            )

    override fun readNativeEntries(): String? =
        nativePreferences.safeGetString(
            NATIVE_ENTRIES_KEY,
        )

    override fun readLegacyEntries(): String? =
        legacyPreferences.safeGetString(
            LEGACY_ENTRIES_KEY,
        )

    override fun isMigrationComplete(): Boolean =
        try {
            // An absent key reads as false, so a fresh install reports the migration as not done.
            nativePreferences.getBoolean(
                NATIVE_MIGRATION_KEY,
                false,
            )
        } catch (_: ClassCastException) {
            // A non-Boolean value under the flag key is reported as not migrated instead of
            // throwing.
            false
        }

    override fun writeNativeEntries(
        encoded: String,
    ): Boolean {
        // The raw value is read through `all` so its stored type is kept for the rollback. It is
        // null when the key is absent.
        val previous =
            nativePreferences.all[NATIVE_ENTRIES_KEY]

        // `commit` writes synchronously and returns false when the write to disk fails.
        if (
            nativePreferences.edit()
                .putString(
                    NATIVE_ENTRIES_KEY,
                    encoded,
                )
                .commit()
        ) {
            return true
        }

        // The result of the rollback commit is ignored; the caller sees false either way.
        nativePreferences.edit(
            commit = true,
        ) {
            restorePreviousValue(
                key = NATIVE_ENTRIES_KEY,
                value = previous,
            )
        }

        return false
    }

    override fun removeLegacyEntries(): Boolean {
        // If the key is absent, `previous` is null, and a failed removal leads the rollback to
        // remove it again.
        val previous =
            legacyPreferences.all[LEGACY_ENTRIES_KEY]

        if (
            legacyPreferences.edit()
                .remove(LEGACY_ENTRIES_KEY)
                .commit()
        ) {
            return true
        }

        legacyPreferences.edit(
            commit = true,
        ) {
            restorePreviousValue(
                key = LEGACY_ENTRIES_KEY,
                value = previous,
            )
        }

        return false
    }

    override fun markMigrationComplete(): Boolean {
        // The same snapshot, commit and rollback steps as the two writes above, applied to the
        // flag key.
        val previous =
            nativePreferences.all[NATIVE_MIGRATION_KEY]

        if (
            nativePreferences.edit()
                .putBoolean(
                    NATIVE_MIGRATION_KEY,
                    true,
                )
                .commit()
        ) {
            return true
        }

        nativePreferences.edit(
            commit = true,
        ) {
            restorePreviousValue(
                key = NATIVE_MIGRATION_KEY,
                value = previous,
            )
        }

        return false
    }

    /** 提交失败时写回原先的值；没有原值或类型不支持时删除该键。 */
    @Suppress("UNCHECKED_CAST")
    private fun SharedPreferences.Editor.restorePreviousValue(
        key: String,
        value: Any?,
    ) {
        // For example, if the earlier value was "abc", it is restored with putString; a Set is
        // cast to Set<String> because that is the only set type preferences store.
        when (value) {
            null -> remove(key)
            is String -> putString(key, value)
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            is Set<*> -> putStringSet(key, value as Set<String>)
            else -> remove(key)
        }
    }

    companion object {
        private const val NATIVE_PREFERENCES_NAME =
            "native_push_dedup_store"

        /**
         * This file name and the "flutter." key prefix match those used by Flutter's
         * shared_preferences plugin on Android.
         */
        private const val LEGACY_PREFERENCES_NAME =
            "FlutterSharedPreferences"

        private const val NATIVE_ENTRIES_KEY =
            "entries_v1"

        private const val LEGACY_ENTRIES_KEY =
            "flutter.push_dedup_store"

        /**
         * The flag lives in the native file, so removing the legacy key does not affect it.
         */
        private const val NATIVE_MIGRATION_KEY =
            "flutter_store_migrated_v1"
    }
}
