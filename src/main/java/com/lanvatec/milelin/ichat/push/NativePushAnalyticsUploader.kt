/*
 * Uploads queued push analytics events in batches and sets up the background work that runs those
 * uploads. drain claims batches from the event store. upload sends each batch as one signed JSON
 * request built by buildRequest. The HTTP outcome then decides whether the claims are acknowledged
 * or released back to the store. The RETRY or DRAINED result tells the caller whether events
 * remain. The top-level helpers wait on a latch for scheduling, watch a WorkManager enqueue
 * operation from the main thread, hand upload and scheduling to separate executors, and build the
 * network-constrained work request.
 */
package com.lanvatec.milelin.ichat.push

import android.os.Build
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

/**
 * Keeps no mutable state of its own. Every batch goes through the injected stores and transport,
 * and clock is injectable so a request's client_timestamp can be fixed.
 */
internal class NativePushAnalyticsUploader(
    private val contextStore: NativePushAnalyticsContextStore,
    private val eventStore: NativePushEventStore,
    private val transport: NativeAnalyticsTransport = HttpUrlConnectionNativeAnalyticsTransport(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // Each loop turn claims one batch. An empty claim ends the drain early, and the first batch
    // whose upload returns RETRY stops the loop, so no later batch is sent in this call. With
    // maxBatches 5 and more than five non-empty claims available, five batches go out and the
    // final pending check gives RETRY. A maxBatches of zero or less sends nothing and only checks
    // for pending events.
    fun drain(
        maxBatches: Int = MAX_BATCHES_PER_DRAIN,
        trigger: String = "direct",
    ): NativePushDrainResult {
        NativePushAnalyticsDiagnostics.info(
            "drain_start",
            "trigger" to trigger,
            "maxBatches" to maxBatches,
        )
        repeat(maxBatches) { batchIndex ->
            val events = eventStore.claimNativeEvents()
            if (events.isEmpty()) {
                // An empty claim while hasNativeEvents still reports events returns RETRY, so the
                // caller runs again instead of seeing DRAINED.
                val hasPendingEvents = eventStore.hasNativeEvents()
                val result = if (hasPendingEvents) {
                    NativePushDrainResult.RETRY
                } else {
                    NativePushDrainResult.DRAINED
                }
                NativePushAnalyticsDiagnostics.info(
                    "claim",
                    "trigger" to trigger,
                    "batch" to batchIndex,
                    "result" to "empty",
                    "pending" to hasPendingEvents,
                )
                NativePushAnalyticsDiagnostics.info(
                    "drain_finish",
                    "trigger" to trigger,
                    "result" to result.name.lowercase(Locale.ROOT),
                )
                return result
            }
            NativePushAnalyticsDiagnostics.info(
                "claim",
                "trigger" to trigger,
                "batch" to batchIndex,
                "result" to "claimed",
                "events" to events.size,
                "eventNames" to events.map { it.eventName }.distinct().joinToString(","),
            )
            // A single failed batch ends the whole drain. Batches already uploaded in earlier
            // turns stay acknowledged.
            if (upload(events) == NativePushDrainResult.RETRY) {
                NativePushAnalyticsDiagnostics.info(
                    "drain_finish",
                    "trigger" to trigger,
                    "result" to "retry",
                )
                return NativePushDrainResult.RETRY
            }
        }
        // Reached only after all maxBatches turns claimed a batch and none returned RETRY.
        // Leftover events still turn the result into RETRY.
        val hasPendingEvents = eventStore.hasNativeEvents()
        val result = if (hasPendingEvents) {
            NativePushDrainResult.RETRY
        } else {
            NativePushDrainResult.DRAINED
        }
        NativePushAnalyticsDiagnostics.info(
            "drain_finish",
            "trigger" to trigger,
            "result" to result.name.lowercase(Locale.ROOT),
            "pending" to hasPendingEvents,
        )
        return result
    }

    // Loads the analytics context on each call, so every half of a split request is built from the
    // current context. Returns RETRY whenever the events were released or any acknowledgement came
    // back stale.
    private fun upload(events: List<NativePushEventClaim>): NativePushDrainResult {
        val analyticsContext = contextStore.load()
        val request = buildRequest(analyticsContext, events, clock())
        NativePushAnalyticsDiagnostics.info(
            "http_start",
            "host" to NativePushAnalyticsDiagnostics.endpointHost(request.endpoint),
            "path" to NativePushAnalyticsDiagnostics.endpointPath(request.endpoint),
            "context" to analyticsContext.source,
            "events" to events.size,
            "eventNames" to events.map { it.eventName }.distinct().joinToString(","),
            "bodyBytes" to request.body.size,
            "wireBytes" to request.wireBody.size,
            "gzip" to request.headers.containsKey("content-encoding"),
            "deviceId" to NativePushAnalyticsDiagnostics.presence(analyticsContext.deviceId),
            "appsflyerId" to NativePushAnalyticsDiagnostics.presence(analyticsContext.appsFlyerId),
            "firebaseId" to NativePushAnalyticsDiagnostics.presence(analyticsContext.firebaseId),
        )
        // NetworkFailure means no HTTP status arrived, so the batch is released for a later
        // attempt.
        when (val result = transport.post(request)) {
            NativeAnalyticsHttpResult.NetworkFailure -> {
                NativePushAnalyticsDiagnostics.warn(
                    "http_response",
                    "result" to "network_failure",
                    "events" to events.size,
                    "action" to "retry",
                )
                return retain(events)
            }
            is NativeAnalyticsHttpResult.Response -> {
                return when {
                    // Branch order matters. 401, 403, 408 and 429 are tested before the generic
                    // 400..499 branch, so they are retained rather than dropped. Any other 4xx,
                    // such as 400 or 404, is acknowledged and logged as drop. Statuses below 200
                    // and 300..399 reach the else branch and are retained.
                    result.statusCode in 200..299 -> {
                        logHttpResponse(result.statusCode, events.size, "ack")
                        acknowledge(events)
                    }
                    // Payload too large: upload each half on its own.
                    result.statusCode == HTTP_PAYLOAD_TOO_LARGE && events.size > 1 -> {
                        logHttpResponse(result.statusCode, events.size, "split")
                        // For 7 events splitIndex is 3, giving halves of 3 and 4. Splitting
                        // repeats while a half still gets 413 and holds more than one event. A
                        // single event that gets 413 falls through to the 4xx branch and is
                        // acknowledged.
                        val splitIndex = events.size / 2
                        val left = upload(events.subList(0, splitIndex))
                        // The right half is uploaded even when the left half returned RETRY. The
                        // batch is DRAINED only if both halves are.
                        val right = upload(events.subList(splitIndex, events.size))
                        if (left == NativePushDrainResult.RETRY || right == NativePushDrainResult.RETRY) {
                            NativePushDrainResult.RETRY
                        } else {
                            NativePushDrainResult.DRAINED
                        }
                    }
                    // Authorization rejections keep the events by releasing them instead of
                    // acknowledging them.
                    result.statusCode == HTTP_UNAUTHORIZED || result.statusCode == HTTP_FORBIDDEN -> {
                        logHttpResponse(result.statusCode, events.size, "retry")
                        retain(events)
                    }
                    result.statusCode == HTTP_REQUEST_TIMEOUT ||
                        result.statusCode == HTTP_TOO_MANY_REQUESTS ||
                        result.statusCode >= 500 -> {
                        logHttpResponse(result.statusCode, events.size, "retry")
                        retain(events)
                    }
                    result.statusCode in 400..499 -> {
                        logHttpResponse(result.statusCode, events.size, "drop")
                        acknowledge(events)
                    }
                    else -> {
                        logHttpResponse(result.statusCode, events.size, "retry")
                        retain(events)
                    }
                }
            }
        }
    }

    // Only 2xx statuses log at info level. Every other status, including a 413 that led to a
    // split, logs as a warning.
    private fun logHttpResponse(statusCode: Int, events: Int, action: String) {
        if (statusCode in 200..299) {
            NativePushAnalyticsDiagnostics.info(
                "http_response",
                "status" to statusCode,
                "events" to events,
                "action" to action,
            )
        } else {
            NativePushAnalyticsDiagnostics.warn(
                "http_response",
                "status" to statusCode,
                "events" to events,
                "action" to action,
            )
        }
    }

    // ACKED and ALREADY_ACKED both count as done. A single STALE result makes the whole batch
    // report RETRY, although the other receipts were still sent to ackEvents.
    private fun acknowledge(events: List<NativePushEventClaim>): NativePushDrainResult {
        val ackResults = eventStore.ackEvents(events.map(NativePushEventClaim::receipt))
        NativePushAnalyticsDiagnostics.info(
            "ack",
            "events" to events.size,
            "acked" to ackResults.count { it.status == NativePushAckStatus.ACKED },
            "alreadyAcked" to ackResults.count { it.status == NativePushAckStatus.ALREADY_ACKED },
            "stale" to ackResults.count { it.status == NativePushAckStatus.STALE },
        )
        return if (ackResults.any { it.status == NativePushAckStatus.STALE }) {
            NativePushDrainResult.RETRY
        } else {
            NativePushDrainResult.DRAINED
        }
    }

    // Always returns RETRY, whether or not releaseEvents succeeded. The Boolean only picks the log
    // level.
    private fun retain(events: List<NativePushEventClaim>): NativePushDrainResult {
        val retained = eventStore.releaseEvents(events.map(NativePushEventClaim::receipt))
        val result = if (retained) "success" else "failure"
        if (retained) {
            NativePushAnalyticsDiagnostics.info(
                "release",
                "events" to events.size,
                "result" to result,
            )
        } else {
            NativePushAnalyticsDiagnostics.warn(
                "release",
                "events" to events.size,
                "result" to result,
            )
        }
        return NativePushDrainResult.RETRY
    }

    // Requires a non-empty list. report_uid and report_sid come only from the first event's
    // identity, so a batch mixing identities is reported under the first one. nowMs becomes whole
    // seconds as a string, for example 12345678 gives "12345".
    internal fun buildRequest(
        analyticsContext: NativePushAnalyticsContext,
        events: List<NativePushEventClaim>,
        nowMs: Long,
    ): NativeAnalyticsHttpRequest {
        require(events.isNotEmpty())
        val identity = events.first().identity
        val json = JSONObject()
            .put("app_name", analyticsContext.appName)
            .put("platform", "Android")
            .put("os_version", Build.VERSION.RELEASE.orEmpty())
            .put("device_type", "phone")
            .put("app_language", analyticsContext.appLanguage)
            .put("x-app-language", analyticsContext.appLanguage)
            .put("device_id", analyticsContext.deviceId)
            .put("uuid", analyticsContext.deviceId)
            .put("install_mark", analyticsContext.installMark)
            .put("app_version", analyticsContext.appVersion)
            .put("app_version_code", analyticsContext.appVersionCode)
            .put("appsflyer_id", analyticsContext.appsFlyerId)
            .put("firebase_id", analyticsContext.firebaseId)
            .put("client_timestamp", (nowMs / 1000L).toString())
            .put("box_total_length", events.size.toString())
            .put("box_priority", "high")
            .put("report_uid", identity.uid.toString())
            .put("report_sid", identity.sid.toString())
            .put("analytics_pipeline", "worker_v1")
            .put("events", JSONArray().apply {
                events.forEach { event -> put(event.toWireEvent()) }
            })
        // The signature is computed over these uncompressed bytes even when the wire body is
        // gzipped.
        val body = json.toString().toByteArray(Charsets.UTF_8)
        // Only bodies strictly larger than GZIP_THRESHOLD_BYTES are compressed. A 1024-byte body
        // is sent as is, while a 1025-byte body is gzipped and gets content-encoding, which upload
        // reads to log the gzip flag.
        val shouldGzip = body.size > GZIP_THRESHOLD_BYTES
        val wireBody = if (shouldGzip) body.gzip() else body
        // linkedMapOf keeps insertion order, so these headers come first, followed by the optional
        // ones added below.
        val headers = linkedMapOf(
            "accept-encoding" to "gzip",
            "content-type" to "application/json; charset=UTF-8",
            "sign" to body.sign(),
            "User-Agent" to analyticsContext.userAgent,
            "app-language" to analyticsContext.appLanguage,
            "x-app-language" to analyticsContext.appLanguage,
            "x-device-language" to analyticsContext.appLanguage,
            "locale" to analyticsContext.appLanguage,
            "app-build-number" to analyticsContext.appVersionCode,
        )
        if (shouldGzip) {
            headers["content-encoding"] = "gzip"
        }
        // Identity headers are added only for non-blank values, while the JSON body always carries
        // those fields, even when empty.
        if (analyticsContext.deviceId.isNotBlank()) {
            headers["X-Device-Id"] = analyticsContext.deviceId
        }
        if (analyticsContext.appsFlyerId.isNotBlank()) {
            headers["X-Appsflyer-Id"] = analyticsContext.appsFlyerId
            headers["X-Appsflyer_Id"] = analyticsContext.appsFlyerId
        }
        if (analyticsContext.firebaseId.isNotBlank()) {
            headers["X-Firebase-Id"] = analyticsContext.firebaseId
            headers["X-Firebase_Id"] = analyticsContext.firebaseId
        }
        return NativeAnalyticsHttpRequest(
            endpoint = analyticsContext.endpoint,
            body = body,
            wireBody = wireBody,
            headers = headers,
        )
    }

    // event_extra starts with page and then copies every parameter except one keyed page, so the
    // claim's own page always wins. timezone is the default zone's offset at the event's creation
    // time in hours, for example 19800000 ms gives 5.5. dt is in seconds, while dt_ms and
    // dt_device carry the same milliseconds. The event-level uuid is the record id, unlike the
    // body-level uuid, which is the device id.
    private fun NativePushEventClaim.toWireEvent(): JSONObject {
        val eventExtra = JSONObject().put("page", page)
        parameters.forEach { (key, value) ->
            if (key != "page") eventExtra.put(key, value)
        }
        val timezone = TimeZone.getDefault().getOffset(createdAtMs).toDouble() /
            TimeUnit.HOURS.toMillis(1L).toDouble()
        return JSONObject()
            .put("event", eventName)
            .put("event_extra", eventExtra)
            .put("uid", identity.uid)
            .put("uid_str", identity.uid.toString())
            .put("is_guest", identity.isGuest)
            .put("dt", createdAtMs / 1000L)
            .put("dt_ms", createdAtMs)
            .put("dt_device", createdAtMs)
            .put("timezone", timezone)
            .put("uuid", recordId)
    }

    // HMAC-SHA1 keyed with the UTF-8 bytes of SIGNING_KEY, Base64 encoded without line wrapping so
    // it fits in a single header value. A new Mac is created on each call.
    private fun ByteArray.sign(): String {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(SIGNING_KEY.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        return Base64.encodeToString(mac.doFinal(this), Base64.NO_WRAP)
    }

    // The GZIPOutputStream is closed before toByteArray is read, so the gzip trailer is already
    // written into bytes. Reading before the close would return an incomplete stream.
    private fun ByteArray.gzip(): ByteArray {
        return ByteArrayOutputStream().use { bytes ->
            GZIPOutputStream(bytes).use { it.write(this) }
            bytes.toByteArray()
        }
    }

    companion object {
        const val SIGNING_KEY = "YOUR_SIGNING_KEY"
        const val GZIP_THRESHOLD_BYTES = 1024
        private const val MAX_BATCHES_PER_DRAIN = 5
        private const val HTTP_UNAUTHORIZED = 401
        private const val HTTP_FORBIDDEN = 403
        private const val HTTP_REQUEST_TIMEOUT = 408
        private const val HTTP_PAYLOAD_TOO_LARGE = 413
        private const val HTTP_TOO_MANY_REQUESTS = 429
    }
}

/**
 * Passes a done callback that counts down a one-shot latch, then blocks for up to timeoutMillis.
 * Returns true only if done ran in time. A timeout gives false, and an interrupt while waiting is
 * caught by runCatching and also gives false. Calling done again after the first time has no
 * further effect.
 */
internal fun awaitNativePushAnalyticsSchedule(
    timeoutMillis: Long,
    schedule: (done: () -> Unit) -> Unit,
): Boolean {
    val completed = CountDownLatch(1)
    schedule(completed::countDown)
    return runCatching { completed.await(timeoutMillis, TimeUnit.MILLISECONDS) }
        .getOrDefault(false)
}

/**
 * Calls onDurableScheduleFinished when the enqueue operation reaches SUCCESS or FAILURE, removing
 * the observer first so it cannot fire again; other states are ignored. lateinit lets the observer
 * lambda refer to itself for removal. A failure to attach or a rejected post also invokes the
 * callback.
 */
internal fun observeWorkEnqueueState(state: LiveData<Operation.State>, onDurableScheduleFinished: () -> Unit) {
    lateinit var observer: Observer<Operation.State>
    observer = Observer { workState ->
        when (workState) {
            is Operation.State.SUCCESS -> {
                state.removeObserver(observer)
                NativePushAnalyticsDiagnostics.info("work_enqueue", "result" to "persisted")
                onDurableScheduleFinished()
            }
            is Operation.State.FAILURE -> {
                state.removeObserver(observer)
                NativePushAnalyticsDiagnostics.warn(
                    "work_enqueue",
                    "result" to "failure",
                    "error" to workState.throwable.javaClass.simpleName,
                )
                onDurableScheduleFinished()
            }
        }
    }
    // LiveData observers must be attached on the main thread.
    val attach: () -> Unit = {
        runCatching { state.observeForever(observer) }.onFailure { error ->
            NativePushAnalyticsDiagnostics.warn(
                "work_enqueue",
                "result" to "observe_failure",
                "error" to error.javaClass.simpleName,
            )
            onDurableScheduleFinished()
        }
    }

    // On the main thread the observer is attached synchronously. Otherwise attach is posted to the
    // main looper, and a post that returns false means the looper refused it, so the callback runs
    // at once.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        attach()
    } else if (!Handler(Looper.getMainLooper()).post(attach)) {
        NativePushAnalyticsDiagnostics.warn(
            "work_enqueue",
            "result" to "observer_post_rejected",
        )
        onDurableScheduleFinished()
    }
}

/**
 * Hands upload and schedule to their own executors, upload first. Neither waits for the other, so
 * on separate threads they can run at the same time.
 */
internal fun dispatchNativePushAnalyticsAsync(
    uploadExecutor: Executor,
    schedulerExecutor: Executor,
    upload: () -> Unit,
    schedule: () -> Unit,
) {
    uploadExecutor.execute(upload)
    schedulerExecutor.execute(schedule)
}

/**
 * Requires a connected network and backs off exponentially from 10 seconds. On SDK 31 and above
 * the request is expedited and falls back to normal work when expedited quota runs out. sdkInt is
 * a parameter, so either branch can be built on any device.
 */
internal fun buildNativePushAnalyticsWorkRequest(sdkInt: Int = Build.VERSION.SDK_INT): OneTimeWorkRequest {
    val request = OneTimeWorkRequest.Builder(NativePushAnalyticsWorker::class.java)
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build(),
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
    if (sdkInt >= 31) {
        request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
    }
    return request.build()
}
