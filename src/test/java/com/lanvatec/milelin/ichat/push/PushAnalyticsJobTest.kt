/*
 * Drives the analytics path end to end. Dart syncs an upload context through the push channel, and
 * pushes and a tap create events. The tap's click event goes back to Dart and is acknowledged,
 * while the remaining events reach the local collector only after it stops answering 503. Log
 * lines under the NativePushAnalytics tag show when the immediate drains are done and the worker
 * has scheduled a retry. The collector is then switched to 200, and the uploaded batch's gzip
 * encoding, HMAC-SHA1 signature and event list are checked.
 */
package com.lanvatec.milelin.ichat.push

import android.util.Base64
import java.util.zip.GZIPInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PushAnalyticsJobTest : PushJobTest() {
    @Test
    fun eventsAreRecordedAndTheWorkerUploadsSignedGzippedBatches() {
        val channel = "ichat/native_push"
        // An ftp endpoint is rejected with the invalid_analytics_context code, while the collector
        // URL with uid, sid and deviceId is accepted.
        assertEquals("invalid_analytics_context", call(channel, "syncAnalyticsContext", mapOf("endpoint" to "ftp://x")).code)
        assertEquals(true, call(channel, "syncAnalyticsContext",
            mapOf("endpoint" to server.trackUrl(), "uid" to 7, "sid" to 3, "deviceId" to "dev-1")).value)
        server.status = 503
        push("u1")
        // With push_show_limit set to 1, only one notification stays posted after this push, and
        // the uploaded batch later holds one app_push_notice_remove beside the two show events.
        push("u2", JSONObject().put("push_show_limit", 1))
        val tapped = posted().single()
        controller.newIntent(shadowOf(tapped.notification.contentIntent).savedIntent)
        settle()

        // The click event is not uploaded; it is queued for Dart and comes back with the receipt
        // fields that ackEvents needs.
        val events = call(channel, "consumePendingEvents").value as List<*>
        val click = events.single() as Map<*, *>
        assertEquals("app_push_notice_click", click["eventName"])
        val receipt = click.filterKeys { it in PushTapJobTest.RECEIPT }
        assertEquals("acked", ((call(channel, "ackEvents", mapOf("receipts" to listOf(receipt))).value as List<*>).single() as Map<*, *>)["status"])

        // Every attempt so far met 503 and kept its events; the worker retries after its 10 s backoff.
        val analytics = { logs("NativePushAnalytics") }
        // Waits until each dispatch request has a matching immediate drain finish and the worker
        // has reported a retry, so the log count taken next covers every failed attempt.
        settle(until = { analytics().count { it.startsWith("stage=dispatch_requested") } ==
            analytics().count { it.startsWith("stage=drain_finish trigger=immediate") } &&
            analytics().any { it == "stage=worker_finish result=retry" } }, millis = 5_000)
        // Only log lines after this index belong to the phase where the collector answers 200.
        val failed = analytics().size
        server.status = 200
        settle(until = { "stage=worker_finish result=success" in analytics().drop(failed) }, millis = 20_000)
        val afterwards = analytics().drop(failed)
        // The successful upload is run by the worker, draining at most five batches.
        assertEquals("stage=drain_start trigger=worker maxBatches=5", afterwards.first { it.startsWith("stage=drain_start") })
        // Five events are expected: two receives, two shows and one remove, because the click went
        // to Dart instead.
        assertTrue(afterwards.any { it.startsWith("stage=http_response status=200 events=5") })
        val batch = server.requests().last()
        assertEquals("gzip", batch.headers["Content-Encoding"])
        val body = GZIPInputStream(batch.body.inputStream()).readBytes()
        // The sign header must be the Base64 HMAC-SHA1, without line wrapping, of the inflated
        // body keyed with the uploader's signing key, so the check uses the uncompressed bytes.
        val mac = Mac.getInstance("HmacSHA1").apply {
            init(SecretKeySpec(NativePushAnalyticsUploader.SIGNING_KEY.toByteArray(), "HmacSHA1"))
        }
        assertEquals(Base64.encodeToString(mac.doFinal(body), Base64.NO_WRAP), batch.headers["sign"])
        val json = JSONObject(String(body))
        // The numeric uid 7 given to syncAnalyticsContext is uploaded as the string "7".
        assertEquals("7", json.getString("report_uid"))
        val uploaded = (0 until json.getJSONArray("events").length()).map { json.getJSONArray("events").getJSONObject(it).getString("event") }
        // The names are compared after sorting, so the check does not depend on the order of
        // events within the batch.
        assertEquals(listOf("app_push_notice_receive", "app_push_notice_receive", "app_push_notice_remove",
            "app_push_notice_show", "app_push_notice_show"), uploaded.sorted())
    }
}
