/*
 * Keeps an in-memory queue of push notifications that were shown today, and when the screen turns
 * on it re-posts one of them silently with a new timestamp. The one chosen is the still-visible
 * candidate with the highest ctr. The policy, the owner uid, the daily count and the last success
 * time all live in the store. replacePolicy filters the queue, onDisplayed and remove add and drop
 * entries, and onScreenOn gates, prunes, selects and re-posts. Every decision goes through emit,
 * which writes a diagnostic line and reports an event. The public methods and the size getter are
 * synchronized on the instance, which guards the queue and the storageFailed flag.
 */
package com.lanvatec.milelin.ichat.push

import android.app.Notification
import android.app.NotificationManager
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private const val TAG = "NativePushTopRefresh"

internal class NativePushTopRefreshCoordinator(
    private val store: NativePushTopRefreshStore,
    private val gateway: NativeNotificationGateway,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val timeZone: () -> TimeZone = { TimeZone.getDefault() },
    private val notificationBoundary: (() -> Unit) -> Unit = { it() },
    private val report: (
        name: String,
        common: NativePushEventCommon?,
        parameters: Map<String, String>,
    ) -> Unit = { _, _, _ -> },
) {
    // Insertion-ordered and keyed by identity, with at most MAX_CANDIDATES entries.
    private val candidates = LinkedHashMap<NativeNotificationIdentity, Candidate>()
    // Starts true when the store reports unhealthy and is only ever set to true afterwards. While
    // it is set, onDisplayed skips with storage_failed and onScreenOn skips with invalid_config.
    private var storageFailed = !store.healthy

    val size: Int
        @Synchronized get() = candidates.size

    @Synchronized
    fun replacePolicy(policy: NativePushTopRefreshPolicy, ownerUid: Long) {
        // The stored owner is read before setPolicy, so a changed uid or a disabled policy drops
        // everything. Otherwise only categories the new policy disallows are removed.
        if (store.state.ownerUid != ownerUid || !policy.isEnabled) {
            candidates.clear()
        } else {
            candidates.entries.removeAll { !policy.allows(it.value.content.category) }
        }
        // A failed write clears the queue even when the filter above kept entries.
        if (!store.setPolicy(policy, ownerUid)) {
            storageFailed = true
            candidates.clear()
        }
        // sort_mode is always ctr, matching the comparator used in onScreenOn.
        emit(
            suffix = "config_resolved",
            common = null,
            parameters = mapOf(
                "enabled" to policy.enabled.toString(),
                "sort_mode" to "ctr",
                "interval_ms" to policy.intervalMs.toString(),
                "daily_limit" to policy.dailyLimit.toString(),
                "experiment_group" to policy.experimentGroup,
            ),
        )
    }

    @Synchronized
    fun onDisplayed(
        identity: NativeNotificationIdentity,
        token: String,
        channelId: String,
        content: NativePushTopRefreshContent?,
        common: NativePushEventCommon,
        prepare: ((Notification, NativePushTopRefreshStamp) -> NativePushTopRefreshPrepared)? = null,
        displayedAtMs: Long = clock(),
    ) {
        // The entry is removed first so that every skip path leaves this identity out of the
        // queue; only the duplicate path puts it back.
        val previous = candidates.remove(identity)
        val policy = store.state.policy
        // Local checks run first. The system queries run last inside runCatching, so any exception
        // from them becomes system_query_failed. A policy that is not enabled reports
        // invalid_config when it is also invalid.
        val skipReason = when {
            storageFailed -> "storage_failed"
            !policy.isEnabled -> if (policy.isValid()) "disabled" else "invalid_config"
            content == null -> "missing_or_invalid_content"
            !policy.allows(content.category) -> "category_not_allowed"
            else -> runCatching {
                when {
                    !gateway.areNotificationsEnabled() -> "permission_denied"
                    gateway.channelImportance(channelId) == NotificationManager.IMPORTANCE_NONE ->
                        "channel_disabled"
                    else -> null
                }
            }.getOrDefault("system_query_failed")
        }
        if (skipReason != null) {
            diagnostic(
                "candidate_skip",
                token,
                mapOf(
                    "reason" to skipReason,
                    "category" to content?.category.orEmpty(),
                    "notification_id" to identity.id.toString(),
                ),
            )
            return
        }
        // Both days are formatted with the injected time zone, so a display stamped before
        // midnight and handled after it is skipped.
        val today = day(clock())
        if (day(displayedAtMs) != today) {
            diagnostic(
                "candidate_skip",
                token,
                mapOf(
                    "reason" to "different_day",
                    "category" to content?.category.orEmpty(),
                    "notification_id" to identity.id.toString(),
                ),
            )
            return
        }
        // The same token on the same day is the same delivery shown again. The original entry
        // keeps its shownAt and refreshCount.
        if (previous?.token == token && previous.day == today) {
            candidates[identity] = previous
            diagnostic(
                "candidate_skip",
                token,
                mapOf(
                    "reason" to "duplicate_display",
                    "category" to content?.category.orEmpty(),
                    "notification_id" to identity.id.toString(),
                ),
            )
            return
        }
        // Entries from older days are dropped before the capacity check so they never count toward
        // it.
        candidates.entries.removeAll { it.value.day != today }
        // With 128 queued entries, the one with the smallest shownAt is evicted, so adding the new
        // one brings the count back to 128.
        if (candidates.size >= MAX_CANDIDATES) {
            // Evict the oldest displayed candidate to stay within capacity.
            candidates.values.minByOrNull { it.shownAt }
                ?.let { candidates.remove(it.identity) }
        }
        val candidate = Candidate(
            identity = identity,
            token = token,
            shownAt = displayedAtMs,
            day = today,
            channelId = channelId,
            content = requireNotNull(content),
            common = common,
            prepare = prepare,
        )
        candidates[identity] = candidate
        emit("candidate_enqueue", common, candidate.parameters(), deliveryKey = token)
    }

    @Synchronized
    fun remove(identity: NativeNotificationIdentity, token: String? = null) {
        // When a token is given, the entry is removed only if the queued token matches. A stale
        // removal then cannot drop a newer delivery that reuses the identity.
        if (token == null || candidates[identity]?.token == token) {
            candidates.remove(identity)
        }
    }

    @Synchronized
    fun onScreenOn(): String {
        val now = clock()
        val day = day(now)
        // A failed day roll flips storageFailed. Once the flag is set, the roll is not attempted
        // again.
        if (!storageFailed && !store.rollDay(day)) {
            storageFailed = true
        }
        val policy = store.state.policy
        val skip = when {
            storageFailed || !policy.isValid() -> "invalid_config"
            !policy.isEnabled -> "disabled"
            else -> when (runCatching { gateway.areNotificationsEnabled() }.getOrNull()) {
                null -> "system_query_failed"
                false -> "permission_denied"
                else -> when {
                    // A negative dailyLimit means no cap. For example, a limit of 3 with a
                    // dailyCount of 3 gives daily_limit.
                    policy.dailyLimit >= 0 && store.state.dailyCount >= policy.dailyLimit -> "daily_limit"
                    else -> {
                        val last = store.state.lastSuccessMs
                        when {
                            // A lastSuccessMs of zero or less means no earlier success. A clock
                            // behind the last success counts as inside the interval. For example,
                            // with an interval of 600000, last at 1000 and now at 500000, the
                            // result is interval.
                            last <= 0L -> null
                            now < last || now - last < policy.intervalMs -> "interval"
                            else -> null
                        }
                    }
                }
            }
        }
        if (skip != null) return skipScreenOn(skip)
        if (candidates.isEmpty()) return skipScreenOn("queue_empty")
        // One snapshot of the active notifications is used for pruning. If the query fails, the
        // call skips and the queue is left untouched.
        val active = runCatching {
            gateway.activeNotifications().associateBy { it.identity }
        }.getOrElse { return skipScreenOn("system_query_failed") }
        // Drops candidates from another day and candidates whose notification is gone or now
        // carries another delivery.
        candidates.entries.removeAll { (_, candidate) ->
            candidate.day != day || !active[candidate.identity].matches(candidate)
        }
        if (candidates.isEmpty()) return skipScreenOn("no_valid_candidate")
        val selectable = runCatching {
            candidates.values.filter { candidate ->
                gateway.channelImportance(candidate.channelId) != NotificationManager.IMPORTANCE_NONE
            }
        }.getOrElse { return skipScreenOn("system_query_failed") }
        // When every remaining channel is disabled, the skip reason is reported as
        // permission_denied.
        if (selectable.isEmpty()) return skipScreenOn("permission_denied")
        // minWith over descending keys picks the highest ctr, then the latest shownAt, then the
        // smallest token. For example, ctr 0.5 beats 0.3.
        val selected = selectable.minWithOrNull(
            compareByDescending<Candidate> { it.content.ctr }
                .thenByDescending { it.shownAt }
                .thenBy { it.token },
        ) ?: return skipScreenOn("no_valid_candidate")
        // The hit is emitted before the re-post is attempted, so a hit can still end in a failure
        // result.
        checkEvent(reason = null, selected = selected)
        // The new count goes into the stamp but is saved on the candidate only after success.
        val refreshCount = selected.refreshCount.increment()
        val next = NativePushTopRefreshStamp(
            selected.content.category,
            now,
            refreshCount,
            policy.experimentGroup,
        )
        // Stays candidate_changed when the fresh lookup no longer matches the selected candidate.
        var result = "candidate_changed"
        // Error code reported when the refresh throws part-way through.
        var failure = "candidate_changed"
        var prepared: NativePushTopRefreshPrepared? = null
        try {
            // With the default boundary the block runs inline. Exceptions thrown inside it reach
            // the catches below.
            notificationBoundary {
                // The shade is queried again right before posting, because it may have changed
                // since the snapshot.
                val fresh = gateway.activeNotifications()
                    .firstOrNull { it.identity == selected.identity }
                if (!fresh.matches(selected)) {
                    candidates.remove(selected.identity)
                    return@notificationBoundary
                }
                if (
                    !gateway.areNotificationsEnabled() ||
                    gateway.channelImportance(selected.channelId) ==
                    NotificationManager.IMPORTANCE_NONE
                ) {
                    result = "permission_denied"
                    return@notificationBoundary
                }
                // From here on, an exception is reported as notify_failed rather than
                // candidate_changed.
                failure = "notify_failed"
                // Re-post silently: alert once, no sound or vibration.
                val notification = requireNotNull(fresh?.notification).clone().apply {
                    `when` = now
                    flags = flags or Notification.FLAG_ONLY_ALERT_ONCE
                    defaults = defaults and Notification.DEFAULT_SOUND.inv()
                    defaults = defaults and Notification.DEFAULT_VIBRATE.inv()
                    sound = null
                    vibrate = null
                }
                // A candidate's prepare hook may wrap the clone together with the stamp; without a
                // hook the clone is posted as it is.
                prepared = selected.prepare?.invoke(notification, next)
                    ?: NativePushTopRefreshPrepared(notification = notification)
                gateway.notify(selected.identity, requireNotNull(prepared).notification)
                result = "refreshed"
            }
        } catch (e: SecurityException) {
            result = "permission_denied"
        } catch (e: Exception) {
            result = failure
            Log.w(TAG, "refresh_failed ${e.javaClass.simpleName}")
        }
        if (result != "refreshed") {
            // discard runs only on failure, for example when notify throws after prepare. Errors
            // inside discard are swallowed.
            runCatching { prepared?.discard?.invoke() }
            emit(
                suffix = "refresh_result",
                common = selected.common,
                parameters = selected.parameters() + mapOf(
                    "result" to "failure",
                    "error_code" to result,
                    "daily_count_after" to store.state.dailyCount.toString(),
                ),
                deliveryKey = selected.token,
            )
            return result
        }
        selected.refreshCount = refreshCount
        // The reported count is the saturated pre-write count plus one. A failed recordSuccess
        // only marks storage as failed, and the event still reports success.
        val dailyAfter = store.state.dailyCount.increment()
        if (!store.recordSuccess(now)) {
            storageFailed = true
        }
        emit(
            suffix = "refresh_result",
            common = selected.common,
            parameters = selected.parameters() + mapOf(
                "result" to "success",
                "error_code" to "",
                "daily_count_after" to dailyAfter.toString(),
                "experiment_group" to policy.experimentGroup,
            ),
            deliveryKey = selected.token,
        )
        return result
    }

    private fun skipScreenOn(reason: String): String {
        checkEvent(reason, selected = null)
        return reason
    }

    // A candidate is still valid only while its original, non-summary notification is shown.
    private fun NativeActiveNotification?.matches(candidate: Candidate): Boolean {
        // No active notification, or no notification object, means no match.
        val notification = this?.notification ?: return false
        // Group summaries never match, and the idempotency key in the extras must equal the
        // candidate's token.
        return notification.flags and Notification.FLAG_GROUP_SUMMARY == 0 &&
            notification.extras?.getString("ichat.native_push.idempotency_key") ==
            candidate.token
    }

    private fun checkEvent(reason: String?, selected: Candidate?) {
        emit(
            suffix = "screen_check",
            common = null,
            parameters = mapOf(
                "check_result" to if (reason == null) "hit" else "skip",
                "skip_reason" to reason.orEmpty(),
                "queue_size" to candidates.size.toString(),
                "daily_count_before" to store.state.dailyCount.toString(),
                "selected_category" to selected?.content?.category.orEmpty(),
            ),
            deliveryKey = selected?.token,
        )
    }

    // notification_tag and push_type reach reported events, but diagnostic filters them out of the
    // log line.
    private fun Candidate.parameters(): Map<String, String> = mapOf(
        "category" to content.category,
        "notification_id" to identity.id.toString(),
        "notification_tag" to identity.tag.orEmpty(),
        "push_type" to content.pushType,
        "ui_type" to content.uiType.toString(),
        "ctr" to content.ctr.toString(),
        "ctr_available" to content.ctrAvailable.toString(),
        "ctr_stat_date" to content.ctrStatDate.toString(),
    )

    // Saturating increment: at the maximum value the count stays put instead of overflowing.
    private fun Int.increment(): Int = if (this == Int.MAX_VALUE) this else this + 1

    private fun Long.increment(): Long = if (this == Long.MAX_VALUE) this else this + 1L

    private fun diagnostic(
        suffix: String,
        deliveryKey: String?,
        parameters: Map<String, String>,
    ) {
        val policy = store.state.policy
        // The raw token is never logged, only its stable id, and it is empty when there is no key.
        // These common keys come first in the merge, so parameters with the same name override
        // them.
        val keys = mapOf(
            "delivery_hash" to deliveryKey?.let { NativePushPayload.stableNotificationId(it) }
                ?.toString().orEmpty(),
            "config_valid" to policy.isValid().toString(),
            "effective_enabled" to (!storageFailed && policy.isEnabled).toString(),
            "storage_failed" to storageFailed.toString(),
            "queue_size" to candidates.size.toString(),
            "interval_ms" to policy.intervalMs.toString(),
            "daily_limit" to policy.dailyLimit.toString(),
            "daily_count" to store.state.dailyCount.toString(),
            "last_success_ms" to store.state.lastSuccessMs.toString(),
        )
        val sanitized = parameters
            .filterKeys { it != "notification_tag" && it != "push_type" }
        // Only config_resolved lines list the refresh push types.
        val config = if (suffix == "config_resolved") {
            mapOf(
                "refresh_pushtype" to policy.refreshPushTypes.joinToString(","),
                "refresh_pushtype_count" to policy.refreshPushTypes.size.toString(),
            )
        } else {
            emptyMap()
        }
        NativePushTopRefreshDiagnostics.log(
            suffix,
            *(keys + sanitized + config)
                .map { (key, value) ->
                    key to if (
                        key == "experiment_group" &&
                        value !in setOf("", "control", "exp1", "exp2")
                    ) "invalid" else value
                }
                .toTypedArray(),
        )
    }

    private fun emit(
        suffix: String,
        common: NativePushEventCommon?,
        parameters: Map<String, String>,
        deliveryKey: String? = null,
    ) {
        // The diagnostic is always written first. A failing reporter is logged with only its
        // exception class and never propagates.
        diagnostic(suffix, deliveryKey, parameters)
        runCatching {
            report(
                "notification_top_$suffix",
                common,
                parameters,
            )
        }.onFailure { Log.w(TAG, "event_persist_failed ${it.javaClass.simpleName}") }
    }

    private fun day(now: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = this@NativePushTopRefreshCoordinator.timeZone()
        }.format(Date(now))

    // refreshCount is the only mutable field and is changed only after a successful refresh.
    private data class Candidate(
        val identity: NativeNotificationIdentity,
        val token: String,
        val shownAt: Long,
        val day: String,
        val channelId: String,
        val content: NativePushTopRefreshContent,
        val common: NativePushEventCommon,
        val prepare: ((Notification, NativePushTopRefreshStamp) -> NativePushTopRefreshPrepared)?,
        var refreshCount: Int = 0,
    )

    companion object {
        // Upper bound on the queue, enforced in onDisplayed by evicting the oldest shownAt.
        const val MAX_CANDIDATES = 128
    }
}
