/*
 * Wraps a NativePushTopRefreshCoordinator with the current user id and decides which server policy
 * it may hold, and for which owner. A server policy for a uid other than the current one is parked
 * in pending until identityChanged confirms that uid. disable suspends the current owner until a
 * positive new uid arrives. Every policy change goes through apply, which flags server-sourced
 * changes so that report forwards the config-resolved event only for those. The companion keeps
 * one process-wide instance and runs display and removal work on a worker executor.
 */
package com.lanvatec.milelin.ichat.push

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.TimeZone
import java.util.concurrent.Executor

internal class NativePushTopRefreshRuntime(
    context: Context,
    gateway: NativeNotificationGateway = AndroidNativeNotificationGateway(context),
    clock: () -> Long = System::currentTimeMillis,
    timeZone: () -> TimeZone = { TimeZone.getDefault() },
    private val scheduleAnalytics: () -> Unit = {
        NativePushAnalyticsDispatcher.onEventsPersisted(context.applicationContext)
    },
) {
    private val store = NativePushTopRefreshStore(context)
    private val events = NativePushEventStore(context)
    // The starting uid comes from the stored analytics identity, and a value of zero or less means
    // no known user.
    private var uid = NativePushAnalyticsContextStore(context).currentIdentity().uid
    // report drops notification_top_config_resolved unless serverResolution is set, and it
    // schedules analytics only when enqueueTopRefresh returns true.
    private val core = NativePushTopRefreshCoordinator(
        store = store,
        gateway = gateway,
        clock = clock,
        timeZone = timeZone,
        notificationBoundary = { action -> NativeNotificationMutation.withLock(action) },
        report = { name, common, params ->
            if ((name != "notification_top_config_resolved" || serverResolution) &&
                events.enqueueTopRefresh(name, common, params)
            ) scheduleAnalytics()
        },
    )
    // Holds a server policy whose owner differs from uid, kept until identityChanged switches to
    // that owner.
    private var pending: Pair<Long, NativePushTopRefreshPolicy>? = null
    private var identityConfirmed = false
    private var serverResolution = false
    // Set by disable. Server updates for this owner are rejected until identityChanged receives a
    // positive uid.
    private var suspendedOwner: Long? = null

    init {
        // Start from an empty policy unless the stored state belongs to the current user.
        if (uid <= 0L || store.state.ownerUid != uid) {
            apply(NativePushTopRefreshPolicy(), uid)
        }
    }

    internal val sizeForTest: Int get() = core.size
    internal val stateForTest: NativePushTopRefreshState get() = store.state

    fun updateServer(ownerUid: Long, policy: NativePushTopRefreshPolicy): Boolean {
        // A non-positive owner also discards any deferred policy and resets the coordinator to an
        // empty policy for the current uid.
        if (ownerUid <= 0L) {
            NativePushTopRefreshDiagnostics.log(
                "config_sync", "result" to "rejected", "reason" to "invalid_owner",
            )
            pending = null
            apply(NativePushTopRefreshPolicy(), uid)
            return false
        }
        if (suspendedOwner == ownerUid) {
            NativePushTopRefreshDiagnostics.log(
                "config_sync", "result" to "rejected", "reason" to "suspended_owner",
            )
            return false
        }
        if (ownerUid != uid) {
            // A mismatch is rejected outright only once identity is confirmed, uid is nonzero and
            // nobody is suspended, and otherwise it is deferred. For example, before any
            // identityChanged with stored uid 5, an update for owner 7 sets pending to (7, policy)
            // and applies an empty policy for 5.
            if (identityConfirmed && uid != 0L && suspendedOwner == null) {
                NativePushTopRefreshDiagnostics.log(
                    "config_sync", "result" to "rejected", "reason" to "owner_mismatch",
                )
                return false
            }
            pending = ownerUid to policy
            NativePushTopRefreshDiagnostics.log(
                "config_sync", "result" to "deferred", "reason" to "awaiting_identity",
            )
            apply(NativePushTopRefreshPolicy(), uid) // Do not adopt an owner before identity.
            return false
        }
        // The owner matches, so the policy is applied as server-sourced and the config-resolved
        // event can be reported.
        apply(policy, ownerUid, fromServer = true)
        return true
    }

    fun disable() {
        suspendedOwner = uid
        pending = null
        apply(NativePushTopRefreshPolicy(), uid)
    }

    fun identityChanged(newUid: Long) {
        val firstConfirmation = !identityConfirmed
        identityConfirmed = true
        if (newUid == uid) {
            // On the first confirmation of an unchanged uid, a policy deferred for another owner
            // is dropped, unless an owner is suspended.
            if (firstConfirmation && suspendedOwner == null) pending = null
            return
        }

        uid = newUid
        // pending is honoured only when its owner is the new uid. For example, pending (7, p) with
        // newUid 7 first clears the coordinator and then applies p as a server policy.
        val next = pending?.takeIf { it.first == newUid }
        pending = null
        // A uid of zero or less leaves any suspension in place.
        if (newUid > 0L) suspendedOwner = null
        // The previous owner's state is replaced with an empty policy before any deferred policy
        // is applied.
        apply(NativePushTopRefreshPolicy(), newUid)
        next?.let { apply(it.second, newUid, fromServer = true) }
    }

    private fun apply(
        policy: NativePushTopRefreshPolicy,
        owner: Long,
        fromServer: Boolean = false,
    ) {
        // Read by `report` during `replacePolicy`; reset in `finally` even if it throws.
        serverResolution = fromServer
        try {
            core.replacePolicy(policy, owner)
        } finally {
            serverResolution = false
        }
    }

    fun checkScreen() = core.onScreenOn()

    companion object {
        private var executor: Executor = NativePushStorageWorker.executor

        @Volatile
        private var instance: NativePushTopRefreshRuntime? = null

        fun get(context: Context): NativePushTopRefreshRuntime =
            instance ?: synchronized(this) {
                instance ?: NativePushTopRefreshRuntime(context.applicationContext).also {
                    instance = it
                }
            }

        fun enqueueDisplayed(
            context: Context,
            identity: NativeNotificationIdentity,
            token: String,
            channelId: String,
            content: NativePushTopRefreshContent?,
            common: NativePushEventCommon,
            displayedAtMs: Long,
            prepare: (Notification, NativePushTopRefreshStamp?) -> NativePushTopRefreshPrepared,
        ) {
            // When a runtime already exists, a null content is still passed to the coordinator.
            if (instance == null && content == null) {
                // Without a runtime and without content there is nothing to track.
                NativePushTopRefreshDiagnostics.log(
                    "candidate_skip",
                    "delivery_hash" to NativePushPayload.stableNotificationId(token),
                    "notification_id" to identity.id,
                    "reason" to "runtime_uninitialized_missing_content",
                )
                return
            }

            val appContext = context.applicationContext
            // Runs on the worker, and get there creates the runtime if it is still missing.
            dispatch {
                get(appContext).core.onDisplayed(
                    identity, token, channelId, content, common, prepare, displayedAtMs,
                )
            }
        }

        fun enqueueRemoval(intent: Intent?) {
            // Without an existing runtime the removal is ignored, and no runtime is created for
            // it.
            val runtime = instance ?: return
            if (intent == null || intent.getBooleanExtra("native_chat_group_summary", false)) return
            // Int.MIN_VALUE marks a missing id, so intents without an id are ignored.
            val id = intent.getIntExtra("native_push_notification_id", Int.MIN_VALUE)
            if (id == Int.MIN_VALUE) return
            val identity = NativeNotificationIdentity(
                intent.getStringExtra("native_push_notification_tag"), id,
            )
            val sourceId = intent.getStringExtra("ichat.native_push.idempotency_key")
            dispatch { runtime.core.remove(identity, sourceId) }
        }

        // Runs the task on the worker executor; failures are logged, never thrown.
        private fun dispatch(task: () -> Unit) {
            // The outer runCatching covers the executor rejecting the task, and the inner one
            // covers the task itself failing on the worker.
            runCatching {
                executor.execute {
                    runCatching(task).onFailure { reportFailure(it) }
                }
            }.onFailure { reportFailure(it) }
        }

        private fun reportFailure(error: Throwable) {
            Log.w("NativePushTopRefresh", "worker_failed ${error.javaClass.simpleName}")
        }

        internal fun installForTest(runtime: NativePushTopRefreshRuntime, worker: Executor) {
            instance = runtime
            executor = worker
        }

        internal fun resetForTest() {
            instance = null
            executor = NativePushStorageWorker.executor
        }
    }
}
