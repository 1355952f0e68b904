/*
 * Connects the Flutter side of the app to native push storage through two method channels: one for
 * token, push and event hand-off, and one for local chat notifications. Click intents are copied,
 * parsed on a worker executor, validated and queued in the delivery store; a new insert then posts
 * "pushAvailable" and "eventsAvailable" to Dart. Calls from Dart on the main channel run on the
 * same executor, and their replies are posted back to the main thread. Every bind, unbind and test
 * bind increments bindGeneration. Queued work and pending notifications compare the value they
 * captured against it, so nothing reaches a channel that has since been replaced.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lanvatec.milelin.ichat.firebaseNotificationClickData
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Stores are passed as factories and wrapped in lazy delegates, so no store is built until first
 * use. Every collaborator can be injected, which lets tests replace the executor, the click
 * handler and the providers.
 */
class NativePushBridge internal constructor(
    deliveryStoreFactory: () -> NativePushDeliveryStore,
    eventStoreFactory: () -> NativePushEventStore,
    analyticsContextStoreFactory: () -> NativePushAnalyticsContextStore? = { null },
    private val onAnalyticsContextSynced: () -> Unit = {},
    private val localChatPresenter: ((Map<*, *>) -> Unit)? = null,
    private val mergeSettingsProvider: (() -> NativePushMergeSettings)? = null,
    private val executor: Executor = storageExecutor,
    private val notificationClickHandler: (Context, Intent) -> Unit = { context, intent ->
        NativePushDismissReceiver.invalidateAndCancel(context, intent)
    },
    private val topRefreshProvider: (() -> NativePushTopRefreshRuntime)? = null
) {
    // Wraps stores that are already built in constant factories, so both constructors share the
    // same lazy initialisation path.
    internal constructor(
        deliveryStore: NativePushDeliveryStore,
        eventStore: NativePushEventStore,
        analyticsContextStore: NativePushAnalyticsContextStore? = null,
        onAnalyticsContextSynced: () -> Unit = {},
        localChatPresenter: ((Map<*, *>) -> Unit)? = null,
        mergeSettingsProvider: (() -> NativePushMergeSettings)? = null,
        executor: Executor = storageExecutor,
        notificationClickHandler: (Context, Intent) -> Unit = { context, intent ->
            NativePushDismissReceiver.invalidateAndCancel(context, intent)
        },
        topRefreshProvider: (() -> NativePushTopRefreshRuntime)? = null
    ) : this(
        { deliveryStore },
        { eventStore },
        { analyticsContextStore },
        onAnalyticsContextSynced,
        localChatPresenter,
        mergeSettingsProvider,
        executor,
        notificationClickHandler,
        topRefreshProvider
    )

    // Uses the default synchronized lazy mode, so the main thread and the worker can both read it
    // and the store is still created only once.
    private val deliveryStore: NativePushDeliveryStore by lazy(deliveryStoreFactory)
    private val eventStore: NativePushEventStore by lazy(eventStoreFactory)
    private val analyticsContextStore: NativePushAnalyticsContextStore? by lazy(
        analyticsContextStoreFactory
    )
    // Dart notifications and method-call replies are posted through this handler so that they
    // reach the channel on the main looper.
    private val mainHandler = Handler(Looper.getMainLooper())
    // Holds weak references so that messengers of engines that have gone away can be collected.
    // The list is only used to tell whether bind sees a messenger for the second time.
    private val knownMessengers = mutableListOf<WeakReference<BinaryMessenger>>()

    // Written only inside synchronized(this). It is also volatile so that reads outside the lock
    // see the latest channel.
    @Volatile private var channel: MethodChannel? = null
    private var localNotificationsChannel: MethodChannel? = null
    // dispatchCall reads this without the lock on the binder thread, the worker and the main
    // thread, which is why it is volatile. Any change means that work captured under an older
    // value is rejected or dropped.
    @Volatile private var bindGeneration = 0L
    @Volatile private var testInvoker: ((String, Any?) -> Unit)? = null

    // Every factory captures only the application context. After an analytics context sync
    // succeeds, the analytics dispatcher is scheduled.
    constructor(context: Context) : this(
        deliveryStoreFactory = applicationFactory(context) {
            NativePushDeliveryStore(it)
        },
        eventStoreFactory = applicationFactory(context) {
            NativePushEventStore(it)
        },
        analyticsContextStoreFactory = applicationFactory(context) {
            NativePushAnalyticsContextStore(it)
        },
        onAnalyticsContextSynced = applicationFactory(context) {
            NativePushAnalyticsDispatcher.schedule(it)
        },
        localChatPresenter = NativeLocalChatNotification.presenter(context),
        mergeSettingsProvider = applicationFactory(context) { NativePushMergeSettings.get(it) },
        topRefreshProvider = applicationFactory(context) { NativePushTopRefreshRuntime.get(it) }
    )

    // Returns the new generation so that the caller can later pass it to unbind. For example, if
    // bind returns 3 and another bind then raises the generation to 4, unbind(3) does nothing.
    fun bind(messenger: BinaryMessenger): Long {
        // The channel object is built outside the lock; only the swap of state happens while
        // holding it.
        val nextChannel = MethodChannel(messenger, CHANNEL)
        val binding = synchronized(this) {
            // The old handlers are detached first, so the previous channels stop dispatching into
            // this bridge.
            channel?.setMethodCallHandler(null)
            localNotificationsChannel?.setMethodCallHandler(null)
            val generation = ++bindGeneration
            channel = nextChannel
            testInvoker = null
            nextChannel.setMethodCallHandler { call, result ->
                dispatchCall(call, result, generation)
            }
            // The messenger's background task queue runs local-notification calls off the main
            // thread, so those handlers can reply directly without the executor.
            val localChannel = MethodChannel(
                messenger,
                LOCAL_NOTIFICATIONS_CHANNEL,
                StandardMethodCodec.INSTANCE,
                messenger.makeBackgroundTaskQueue()
            )
            localChannel.setMethodCallHandler(::handleLocalNotificationCall)
            localNotificationsChannel = localChannel
            // Cleared references are pruned before the lookup so that the list does not grow with
            // dead engines.
            knownMessengers.removeAll { it.get() == null }
            val alreadyKnown = knownMessengers.any { it.get() === messenger }
            if (!alreadyKnown) knownMessengers += WeakReference(messenger)
            generation to alreadyKnown
        }
        // A fresh "tokenAvailable" is sent only when the same messenger is bound again, and only
        // after the lock is released; the first bind of a messenger sends nothing.
        if (binding.second) notifyTokenAvailable()
        return binding.first
    }

    // With a null argument the teardown always happens. With a value, it happens only if no later
    // bind has taken place, so a stale caller cannot detach a newer binding.
    fun unbind(expectedGeneration: Long? = null) {
        synchronized(this) {
            if (expectedGeneration != null && expectedGeneration != bindGeneration) {
                return
            }
            // Raising the generation makes queued calls, pending replies and posted notifications
            // from the old binding reject or drop themselves.
            ++bindGeneration
            channel?.setMethodCallHandler(null)
            localNotificationsChannel?.setMethodCallHandler(null)
            localNotificationsChannel = null
            channel = null
            testInvoker = null
        }
    }

    // Replaces both channels with an in-process invoker. notifyDart then calls the invoker instead
    // of invokeMethod, and the generation bump invalidates earlier work.
    internal fun bindForTest(invoker: (String, Any?) -> Unit) {
        synchronized(this) {
            channel?.setMethodCallHandler(null)
            localNotificationsChannel?.setMethodCallHandler(null)
            localNotificationsChannel = null
            ++bindGeneration
            channel = null
            testInvoker = invoker
        }
    }

    // True means only that a binding existed and the post was accepted. The message can still be
    // dropped if the binding changes before the main thread runs it.
    fun notifyPushAvailable(): Boolean = notifyDart("pushAvailable")

    fun notifyTokenAvailable(): Boolean = notifyDart("tokenAvailable")

    fun notifyEventsAvailable(): Boolean = notifyDart("eventsAvailable")

    // The intent is copied so that later changes by the caller do not reach the worker, and only
    // the application context is kept. Failures to schedule and failures while running are logged
    // but not thrown.
    fun consumeIntent(context: Context, intent: Intent?, isColdStart: Boolean) {
        if (intent == null) return
        val appContext = context.applicationContext
        val workerIntent = Intent(intent)
        try {
            executor.execute {
                try {
                    consumeIntentOnWorker(appContext, workerIntent, isColdStart)
                } catch (error: Exception) {
                    Log.w(TAG, "native_push_click_deliver result=failed", error)
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "native_push_click_deliver result=scheduling_failed", error)
        }
    }

    // OPEN and REPLY intents carry the native payload as a JSON string extra; every other action
    // is treated as a Firebase notification click.
    private fun consumeIntentOnWorker(context: Context, intent: Intent, isColdStart: Boolean) {
        if (intent.action == ACTION_OPEN || intent.action == ACTION_REPLY) {
            // This runs for every OPEN or REPLY intent, even when the raw data is missing or not
            // valid JSON.
            notificationClickHandler(context, intent)
            val rawData = intent.getStringExtra(EXTRA_RAW_DATA) ?: return
            val values = try {
                // The JSON is parsed again for each key, and optString turns non-string values
                // into strings; a nested object, for example, becomes its JSON text.
                JSONObject(rawData).keys().asSequence().associateWith { JSONObject(rawData).optString(it) }
            } catch (_: Exception) {
                Log.w(TAG, "native_push_click_deliver source=native result=invalid_payload")
                return
            }
            val accepted = enqueueIntentPayload(
                values,
                isColdStart,
                intent.getStringExtra(EXTRA_IDEMPOTENCY_KEY),
                NativePushTopRefreshStamp.parse(
                    intent.getStringExtra("native_push_top_refresh_click")
                )
            )
            Log.i(
                TAG,
                "native_push_click_deliver source=native result=${
                    if (accepted) "queued" else "rejected"
                }"
            )
            return
        }
        // When no click data can be extracted, the intent is ignored without logging.
        val values = firebaseNotificationClickData(intent) ?: return
        val accepted = enqueueLegacyNotificationIntentPayload(values, isColdStart)
        Log.i(
            TAG,
            "native_push_click_deliver source=firebase result=${if (accepted) "queued" else "rejected"}"
        )
    }

    // The caller must supply the idempotency key; it is trimmed, and a blank key rejects the
    // payload. For example, " abc " is passed to the parser as "abc", and the parsed payload must
    // report exactly "abc" or it is rejected.
    internal fun enqueueIntentPayload(
        rawData: Map<String, String>,
        isColdStart: Boolean,
        resolvedIdempotencyKey: String? = null,
        topRefreshStamp: NativePushTopRefreshStamp? = null
    ): Boolean {
        val expectedKey = resolvedIdempotencyKey?.trim()?.takeIf(String::isNotEmpty) ?: return false
        val payload = NativePushPayload.parse(rawData, expectedKey, 0L)
            .let { it as? NativePushDecision.Accepted }
            ?.payload ?: return false
        if (payload.idempotencyKey != expectedKey) return false
        return enqueueParsedPayload(payload, isColdStart, topRefreshStamp)
    }

    // Unlike the native path, this one checks no external idempotency key and carries no
    // top-refresh stamp.
    internal fun enqueueLegacyNotificationIntentPayload(
        rawData: Map<String, String>,
        isColdStart: Boolean
    ): Boolean {
        val payload = NativePushPayload.parseLegacyNotificationClick(rawData)
            .let { it as? NativePushDecision.Accepted }
            ?.payload ?: return false
        return enqueueParsedPayload(payload, isColdStart)
    }

    // Returns false only when storage fails, so the caller logs "rejected" in that case alone.
    private fun enqueueParsedPayload(
        payload: NativePushPayload,
        isColdStart: Boolean,
        topRefreshStamp: NativePushTopRefreshStamp? = null
    ): Boolean {
        val common = payload.toEventCommon()
        // A stamp is kept only when it matches the payload: by category if it has one, otherwise
        // by a non-empty legacy push id. For example, a stamp with category "x" on a payload with
        // category "y" is discarded, and the defaults built for category "y" are used. The
        // category defaults take priority over the legacy push-id defaults, and a payload with
        // neither gets an empty map.
        val topRefresh = topRefreshStamp
            ?.takeIf { stamp ->
                if (stamp.category.isNotEmpty()) {
                    stamp.category == payload.topRefresh?.category
                } else {
                    stamp.pushId.isNotEmpty() &&
                        stamp.pushId == payload.legacyTopRefreshPushId
                }
            }
            ?.parameters()
            ?: payload.topRefresh?.let { category ->
                mapOf(
                    "category" to category.category,
                    "notification_top_refreshed" to "false",
                    "last_refresh_time" to "0",
                    "refresh_count" to "0",
                    "experiment_group" to ""
                )
            }
            ?: payload.legacyTopRefreshPushId
                .takeIf(String::isNotEmpty)
                ?.let {
                    mapOf(
                        "push_id" to it,
                        "notification_top_refreshed" to "false",
                        "last_refresh_time" to "0",
                        "refresh_count" to "0",
                        "experiment_group" to ""
                    )
                }
            ?: emptyMap()
        // INSERTED wakes both the push and event consumers. A duplicate still reports success, so
        // repeated clicks on one notification are accepted without a second delivery.
        return when (
            deliveryStore.enqueuePushWithClick(
                payload.idempotencyKey,
                payload.rawData,
                isColdStart,
                common,
                payload.inAppNotification == true,
                topRefresh
            )
        ) {
            NativePushEnqueueResult.INSERTED -> {
                notifyPushAvailable()
                notifyEventsAvailable()
                true
            }
            NativePushEnqueueResult.DUPLICATE_PENDING,
            NativePushEnqueueResult.ALREADY_HANDLED -> true
            // On a storage failure neither consumer is woken, and the click is reported as
            // rejected.
            NativePushEnqueueResult.STORAGE_FAILURE -> false
        }
    }

    // The binding is read under the lock, the message is posted, and the binding is checked again
    // on the main thread. A bind or unbind in between makes the post return without calling Dart.
    // When both a test invoker and a channel are present, the test invoker is used.
    private fun notifyDart(method: String): Boolean {
        val (generation, currentChannel, invoker) = synchronized(this) {
            NotificationBinding(bindGeneration, channel, testInvoker)
        }
        // With nothing bound, nothing is posted and false is returned.
        if (currentChannel == null && invoker == null) return false
        return mainHandler.post {
            val isCurrent = synchronized(this) {
                generation == bindGeneration && channel === currentChannel && testInvoker === invoker
            }
            if (!isCurrent) return@post
            if (invoker != null) invoker(method, null) else currentChannel?.invokeMethod(method, null)
        }
    }

    // Runs on the executor, and its replies go through the guarded result from dispatchCall. An
    // IllegalArgumentException, including one from requireNotNull when a provider is missing, is
    // reported as "invalid_arguments" with its message. Any other exception is reported only by
    // its class name.
    private fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "claimPendingToken" -> result.success(
                    deliveryStore.claimToken(
                        call.argument<Boolean>("forceCurrent") == true
                    )?.toMap()
                )
                "ackToken" -> result.success(deliveryStore.ackToken(receipt(call)).wireValue)
                "consumePendingPushes" -> result.success(deliveryStore.claimPushes().map { it.toMap() })
                "ackPush" -> result.success(
                    deliveryStore.ackPush(receipt(call, requireIdempotency = true)).wireValue
                )
                "consumePendingEvents" -> result.success(eventStore.claimEvents().map { it.toMap() })
                "setTopRefreshServerSettings" -> {
                    // An ownerUid that topRefreshInteger cannot convert fails the call with
                    // invalid_arguments.
                    val uid = topRefreshInteger(call.argument<Any?>("ownerUid"))
                        ?: throw IllegalArgumentException("ownerUid required")
                    // A missing config is passed on as null, so NativePushTopRefreshPolicy.parse
                    // receives no JSON object.
                    val config = call.argument<Map<*, *>>("config")
                    result.success(
                        requireNotNull(topRefreshProvider).invoke().updateServer(
                            uid,
                            NativePushTopRefreshPolicy.parse(config?.let(::JSONObject))
                        )
                    )
                }
                "disableTopRefresh" -> {
                    requireNotNull(topRefreshProvider).invoke().disable()
                    result.success(true)
                }
                "syncAnalyticsContext" -> {
                    val value = call.arguments as? Map<*, *>
                        ?: throw IllegalArgumentException("analytics context required")
                    val store = analyticsContextStore
                        ?: throw IllegalArgumentException("analytics context store unavailable")
                    // A rejected sync leaves the identity and the dispatcher untouched.
                    if (!store.sync(value)) {
                        result.error(
                            "invalid_analytics_context",
                            "valid endpoint required",
                            null
                        )
                    } else {
                        // The top-refresh runtime is told about the new uid before the analytics
                        // callback runs. Without a provider this step is skipped rather than
                        // failing.
                        topRefreshProvider?.invoke()?.identityChanged(
                            store.currentIdentity().uid
                        )
                        onAnalyticsContextSynced()
                        result.success(true)
                    }
                }
                "ackEvents" -> {
                    // A missing receipts list becomes empty, so ackEvents is called with no
                    // receipts. A malformed entry fails the whole call.
                    val receipts = call.argument<List<Map<String, Any?>>>("receipts")
                        .orEmpty().map { receiptFromMap(it) }
                    result.success(eventStore.ackEvents(receipts).map {
                        mapOf(
                            "recordId" to it.receipt.recordId,
                            "generation" to it.receipt.generation,
                            "claimToken" to it.receipt.claimToken,
                            "status" to it.status.wireValue
                        )
                    })
                }
                "saveCurrentToken" -> {
                    // A missing token is passed as an empty string, and the store decides whether
                    // it is INVALID.
                    val token = call.argument<String>("token").orEmpty()
                    val expectedRevision = call.argument<String>("expectedRevision")
                    when (val saveResult = deliveryStore.saveCurrentToken(
                        token,
                        expectedRevision
                    )) {
                        NativePushTokenSaveResult.SAVED,
                        NativePushTokenSaveResult.UNCHANGED,
                        NativePushTokenSaveResult.PENDING_NEWER -> {
                            result.success(saveResult.wireValue)
                        }
                        NativePushTokenSaveResult.INVALID -> result.error(
                            "invalid_token",
                            "token required",
                            null
                        )
                        NativePushTokenSaveResult.STORAGE_FAILURE -> result.error(
                            "storage_failure",
                            "token persistence failed",
                            null
                        )
                    }
                }
                "getTokenRevision" -> result.success(deliveryStore.getTokenRevision())
                else -> result.notImplemented()
            }
        } catch (error: IllegalArgumentException) {
            result.error("invalid_arguments", error.message, null)
        } catch (error: Exception) {
            result.error("native_push_error", error.javaClass.simpleName, null)
        }
    }

    // getNotificationIcon is answered directly on the calling thread. Every other method is handed
    // to the executor, and its reply goes through a wrapper that settles only once and posts to
    // the main thread.
    private fun dispatchCall(call: MethodCall, result: MethodChannel.Result, generation: Long) {
        if (call.method == "getNotificationIcon") {
            // A binding that changed since this handler was installed gets an error instead of an
            // icon.
            if (bindGeneration == generation) {
                result.success(NativeNotificationIconPolicy.select().toMap())
            } else {
                rejectChangedBinding(result)
            }
            return
        }
        // Shared by the three reply methods, so the first reply wins whichever one it is.
        val settled = AtomicBoolean(false)
        fun complete(action: () -> Unit) {
            // Any later success, error or notImplemented on the same call is ignored.
            if (!settled.compareAndSet(false, true)) return
            mainHandler.post {
                // The generation is checked again when the reply runs. A rebind that happens while
                // the store is working turns the reply into a binding-changed error.
                if (bindGeneration == generation) {
                    action()
                } else {
                    rejectChangedBinding(result)
                }
            }
        }
        val guarded = object : MethodChannel.Result {
            override fun success(value: Any?) = complete { result.success(value) }

            override fun error(
                code: String,
                message: String?,
                details: Any?
            ) = complete { result.error(code, message, details) }

            override fun notImplemented() = complete { result.notImplemented() }
        }
        try {
            executor.execute {
                // The generation is also checked before any store work starts, so calls queued
                // under an old binding never touch storage.
                if (bindGeneration == generation) {
                    handleCall(call, guarded)
                } else {
                    rejectChangedBinding(guarded)
                }
            }
        } catch (error: Exception) {
            // If the executor refuses the task, the call is still answered once, through the same
            // guarded path.
            guarded.error("native_push_error", error.javaClass.simpleName, null)
        }
    }

    private fun rejectChangedBinding(result: MethodChannel.Result) {
        result.error(
            "native_push_binding_changed",
            "native push binding changed",
            null
        )
    }

    // Runs on the background task queue and replies directly. Missing providers, arguments or
    // presenter surface as invalid_arguments, because requireNotNull throws
    // IllegalArgumentException.
    private fun handleLocalNotificationCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        try {
            when (call.method) {
                "getChatMergeSettings" -> result.success(
                    requireNotNull(mergeSettingsProvider).invoke().toMap()
                )
                "showLocalChatNotification" -> {
                    val arguments = call.arguments as? Map<*, *>
                        ?: throw IllegalArgumentException("chat notification arguments required")
                    val presenter = localChatPresenter
                        ?: throw IllegalArgumentException("local presenter unavailable")
                    presenter(arguments)
                    result.success(true)
                }
                "setChatMergeOverride" -> {
                    val settings = requireNotNull(mergeSettingsProvider).invoke()
                    // A missing mode fails with invalid_arguments before any override is applied.
                    settings.setOverride(requireNotNull(call.argument<String>("mode")))
                    result.success(settings.toMap())
                }
                "setChatMergeServerSettings" -> {
                    val settings = requireNotNull(mergeSettingsProvider).invoke()
                    // mergeStyle is accepted as any Number and truncated by toInt; 2.0 from Dart
                    // becomes 2.
                    settings.updateServer(
                        enabled = requireNotNull(call.argument<Boolean>("pushMerge")),
                        style = requireNotNull(call.argument<Number>("mergeStyle")).toInt()
                    )
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        } catch (error: IllegalArgumentException) {
            result.error("invalid_arguments", error.message, null)
        } catch (error: Exception) {
            result.error("local_notification_error", error.javaClass.simpleName, null)
        }
    }

    // The arguments must be a map. The idempotency key is required only when requireIdempotency is
    // set, which here is ackPush alone.
    private fun receipt(call: MethodCall, requireIdempotency: Boolean = false): NativePushReceipt {
        val arguments = call.arguments as? Map<*, *>
            ?: throw IllegalArgumentException("receipt arguments required")
        val value = receiptFromMap(arguments)
        if (requireIdempotency && value.idempotencyKey.isNullOrBlank()) {
            throw IllegalArgumentException("idempotencyKey required")
        }
        return value
    }

    // recordId, generation and claimToken must be strings, and a value of any other type fails
    // like a missing one. idempotencyKey is optional, and a non-string value becomes null.
    private fun receiptFromMap(arguments: Map<*, *>): NativePushReceipt {
        return NativePushReceipt(
            recordId = arguments["recordId"] as? String
                ?: throw IllegalArgumentException("recordId required"),
            generation = arguments["generation"] as? String
                ?: throw IllegalArgumentException("generation required"),
            claimToken = arguments["claimToken"] as? String
                ?: throw IllegalArgumentException("claimToken required"),
            idempotencyKey = arguments["idempotencyKey"] as? String
        )
    }

    // Snapshot of the binding taken before posting to the main thread.
    private data class NotificationBinding(
        val generation: Long,
        val channel: MethodChannel?,
        val testInvoker: ((String, Any?) -> Unit)?
    )

    // Holds the channel names, the intent actions and extras, the default executor and the
    // process-wide singleton.
    companion object {
        private const val TAG = "NativePush"
        const val CHANNEL = "ichat/native_push"
        const val LOCAL_NOTIFICATIONS_CHANNEL =
            "ichat/native_push/local_notifications"
        const val ACTION_OPEN = "ichat.native_push.OPEN"
        const val ACTION_REPLY = "ichat.native_push.REPLY"
        const val EXTRA_RAW_DATA = "ichat.native_push.raw_data"
        const val EXTRA_IDEMPOTENCY_KEY = "ichat.native_push.idempotency_key"
        private val storageExecutor: Executor = NativePushStorageWorker.executor
        /**
         * Volatile so that the unlocked first read in get sees a fully published bridge.
         */
        @Volatile private var instance: NativePushBridge? = null

        // Captures only the application context so the factory does not retain the caller's context.
        private fun <T> applicationFactory(context: Context, create: (Context) -> T): () -> T {
            val applicationContext = context.applicationContext
            return { create(applicationContext) }
        }

        /**
         * Double-checked locking, so concurrent first calls still create only one bridge, built
         * from the application context.
         */
        fun get(context: Context): NativePushBridge = instance ?: synchronized(this) {
            instance ?: NativePushBridge(context.applicationContext).also { instance = it }
        }

        /**
         * Unbinds without an expected generation, so any current binding is torn down before the
         * singleton is cleared.
         */
        internal fun resetForTest() {
            instance?.unbind()
            instance = null
        }
    }
}
