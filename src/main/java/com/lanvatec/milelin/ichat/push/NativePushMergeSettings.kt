/*
 * Holds the push-merge mode as server-supplied flags plus a local override, stored in private
 * SharedPreferences and mirrored in fields guarded by a read-write lock. Readers call snapshot()
 * to get the effective mode with a version number, then pass it back to runIfCurrent, which runs
 * work only if neither has changed since. updateServer and setOverride both go through replace,
 * which under the write lock persists the new values, updates the fields and, when the effective
 * mode changes, bumps the version and cancels owned or aggregated notifications. One instance per
 * process is shared through get.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

internal class NativePushMergeSettings private constructor(context: Context) {

    /**
     * Only the application context is kept; it serves both the preferences and the notification
     * gateways built in replace.
     */
    private val appContext = context.applicationContext

    private val preferences: SharedPreferences =
        appContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )

    private val guard = ReentrantReadWriteLock()

    /**
     * Keys reported through trackAggregationKey; a concurrent set because adding takes no lock. It
     * is invalidated and emptied only when the effective mode changes.
     */
    private val aggregationKeys = ConcurrentHashMap.newKeySet<String>()

    /**
     * In memory only: starts at 0 in every process and rises by one on each effective-mode change,
     * so snapshots taken before a change no longer match.
     */
    private var version = 0L

    /**
     * Defaults to false when nothing is stored, so a fresh install following the server starts as
     * OFF.
     */
    private var serverEnabled =
        preferences.getBoolean(KEY_ENABLED, false)

    // 0 = group, 1 = single.
    private var serverStyle =
        if (preferences.getInt(KEY_STYLE, 0) == 1) 1 else 0

    /**
     * A missing stored string, or one outside OVERRIDES, reads as follow; for example, a stored
     * "auto" becomes follow.
     */
    private var overrideMode =
        preferences
            .getString(KEY_OVERRIDE, OVERRIDE_FOLLOW)
            ?.takeIf(OVERRIDES::contains)
            ?: OVERRIDE_FOLLOW

    /**
     * A fixed override wins outright, and only follow consults the server fields. Example: follow
     * with enabled true and style 1 gives SINGLE, and enabled false gives OFF whatever the style.
     * Callers must already hold the lock.
     */
    private fun effectiveMode(): NativePushMergeMode =
        when (overrideMode) {
            OVERRIDE_OFF -> NativePushMergeMode.OFF
            OVERRIDE_SINGLE -> NativePushMergeMode.SINGLE
            OVERRIDE_GROUP -> NativePushMergeMode.GROUP
            else ->
                if (!serverEnabled) {
                    NativePushMergeMode.OFF
                } else if (serverStyle == 1) {
                    NativePushMergeMode.SINGLE
                } else {
                    NativePushMergeMode.GROUP
                }
        }

    /**
     * Mode and version are read under one read lock, so the pair always describes a single
     * settings state.
     */
    fun snapshot(): NativePushMergeSnapshot =
        guard.read {
            NativePushMergeSnapshot(
                mode = effectiveMode(),
                version = version,
            )
        }

    /**
     * Runs task while still holding the read lock, so a write from another thread cannot change
     * the mode until task returns. Returns false without running task when the snapshot's version
     * or mode differs from the current ones.
     */
    fun runIfCurrent(
        snapshot: NativePushMergeSnapshot,
        task: () -> Unit,
    ): Boolean =
        guard.read {
            if (
                snapshot.version == version &&
                snapshot.mode == effectiveMode()
            ) {
                task()
                true
            } else {
                false
            }
        }

    /**
     * Null keys are ignored.
     */
    fun trackAggregationKey(key: String?) {
        key?.let(aggregationKeys::add)
    }

    /**
     * Any style other than 1 is stored as 0. The override is kept, so a fixed override keeps
     * server changes from affecting the effective mode.
     */
    fun updateServer(enabled: Boolean, style: Int) {
        replace(
            enabledValue = enabled,
            styleValue = if (style == 1) 1 else 0,
            overrideValue = null,
        )
    }

    /**
     * Throws IllegalArgumentException for strings outside OVERRIDES; the server values are kept.
     */
    fun setOverride(mode: String) {
        require(mode in OVERRIDES) {
            "unknown merge override"
        }

        replace(
            enabledValue = null,
            styleValue = null,
            overrideValue = mode,
        )
    }

    private fun replace(
        enabledValue: Boolean?,
        styleValue: Int?,
        overrideValue: String?,
    ) {
        // write releases this thread's read holds before locking and restores them afterwards.
        guard.write {
            // Captured before any field changes so it can be compared with the mode that the new
            // values produce.
            val previousMode = effectiveMode()

            // A null argument keeps the current value; this is how updateServer leaves the
            // override untouched and setOverride leaves the server fields untouched.
            val enabled = enabledValue ?: serverEnabled
            val style = styleValue ?: serverStyle
            val override = overrideValue ?: overrideMode

            // When nothing changes, nothing is written to storage, the version is not bumped and
            // nothing is cancelled.
            if (
                enabled == serverEnabled &&
                style == serverStyle &&
                override == overrideMode
            ) {
                return@write
            }

            // Applies the same rules as effectiveMode to the candidate values, because the fields
            // are not assigned yet.
            val nextMode =
                when (override) {
                    OVERRIDE_OFF -> NativePushMergeMode.OFF
                    OVERRIDE_SINGLE -> NativePushMergeMode.SINGLE
                    OVERRIDE_GROUP -> NativePushMergeMode.GROUP
                    else ->
                        if (!enabled) {
                            NativePushMergeMode.OFF
                        } else if (style == 1) {
                            NativePushMergeMode.SINGLE
                        } else {
                            NativePushMergeMode.GROUP
                        }
                }

            // Active notifications are listed only when the mode will change; otherwise the empty
            // list is never read.
            val activeSnapshot =
                if (previousMode != nextMode) {
                    AndroidNativeNotificationGateway(appContext).activeNotifications()
                } else {
                    emptyList()
                }

            // commit writes synchronously and reports success; the fields below change only after
            // storage has accepted all three values.
            val committed =
                preferences
                    .edit()
                    .putBoolean(KEY_ENABLED, enabled)
                    .putInt(KEY_STYLE, style)
                    .putString(KEY_OVERRIDE, override)
                    .commit()

            // On failure this throws IllegalStateException and leaves the fields, the version and
            // the notifications as they were.
            check(committed) {
                "merge settings persistence failed"
            }

            serverEnabled = enabled
            serverStyle = style
            overrideMode = override

            // Bumping the version makes every earlier snapshot fail in runIfCurrent.
            if (previousMode != nextMode) {
                version += 1

                // Filtering and cancelling run inside NativeGroupedChatNotifications.withLock,
                // using the list taken before the commit.
                NativeGroupedChatNotifications.withLock {
                    // A notification counts as owned when its extras carry the owner flag as true
                    // or when it has an aggregation key.
                    val owned =
                        activeSnapshot.filter {
                            it.notification
                                ?.extras
                                ?.getBoolean(EXTRA_OWNER) == true ||
                                it.aggregationKey != null
                        }

                    val gateway =
                        AndroidNativeNotificationGateway(appContext)

                    // Each owned notification is cancelled, and its aggregation key, which may be
                    // null, is passed to invalidate.
                    owned.forEach { active ->
                        gateway.cancel(active.identity)
                        NativePushConversationAggregation.invalidate(active.aggregationKey)
                    }
                }

                // Every key tracked via trackAggregationKey is then invalidated and the set
                // emptied; this also covers keys whose notifications are no longer shown.
                aggregationKeys.forEach(NativePushConversationAggregation::invalidate)
                aggregationKeys.clear()
            }
        }
    }

    /**
     * Reports the raw stored values next to the resulting mode's wire value, all read under one
     * lock.
     */
    fun toMap(): Map<String, Any?> =
        guard.read {
            mapOf(
                "pushMerge" to serverEnabled,
                "mergeStyle" to serverStyle,
                "override" to overrideMode,
                "effectiveMode" to effectiveMode().wireValue,
            )
        }

    companion object {
        const val PREFERENCES_NAME = "native_push_merge_settings"

        private const val KEY_ENABLED = "push_merge"
        private const val KEY_STYLE = "merge_style"
        private const val KEY_OVERRIDE = "override"

        private const val EXTRA_OWNER = "native_push_chat_owned"

        private const val OVERRIDE_FOLLOW = "follow"
        private const val OVERRIDE_OFF = "off"
        private const val OVERRIDE_SINGLE = "single"
        private const val OVERRIDE_GROUP = "group"

        private val OVERRIDES =
            setOf(
                OVERRIDE_FOLLOW,
                OVERRIDE_OFF,
                OVERRIDE_SINGLE,
                OVERRIDE_GROUP,
            )

        @Volatile
        private var instance: NativePushMergeSettings? = null

        /**
         * Double-checked: the volatile read skips locking once the instance is set, and the second
         * check inside synchronized keeps two threads from each building one. Only the first
         * caller's context is used.
         */
        fun get(context: Context): NativePushMergeSettings =
            instance ?: synchronized(this) {

                instance ?: NativePushMergeSettings(context)
                    .also { instance = it }
            }

        /**
         * Drops the singleton, so the next get builds a fresh instance that rereads preferences
         * and restarts the version at 0.
         */
        internal fun resetForTest() {
            instance = null
        }
    }
}
