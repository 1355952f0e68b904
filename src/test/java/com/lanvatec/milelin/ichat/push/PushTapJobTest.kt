/*
 * Checks that a tapped notification reaches Dart whether the activity is already running or is
 * started by the tap. A warm tap delivers the content intent to the live activity; Dart then hears
 * pushAvailable and claims the push with consumePendingPushes, and acking it with its receipt
 * empties the queue. The second notification's intent then launches a fresh activity, and that
 * claim is marked as a cold start candidate.
 */
package com.lanvatec.milelin.ichat.push

import com.lanvatec.milelin.ichat.DartProbe
import com.lanvatec.milelin.ichat.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTapJobTest : PushJobTest() {
    @Test
    fun tappedNotificationReachesDartWarmAndCold() {
        push("u1")
        push("u2")
        // Sorting by idempotency key puts u1 before u2, so first and second match push order
        // whatever order the manager lists them in.
        val (second, first) = posted().sortedBy { it.notification.extras.getString("ichat.native_push.idempotency_key") }
            .let { it[1] to it[0] }
        controller.newIntent(shadowOf(first.notification.contentIntent).savedIntent)
        settle(until = { "ichat/native_push pushAvailable null" in DartProbe.received() })
        assertTrue(DartProbe.received().contains("ichat/native_push pushAvailable null"))

        val pending = call("ichat/native_push", "consumePendingPushes").value as List<*>
        val claim = pending.single() as Map<*, *>
        assertEquals("u1", claim["idempotencyKey"])
        assertEquals(false, claim["isColdStartCandidate"])
        // Only the receipt fields are sent back with the ack.
        assertEquals("acked", call("ichat/native_push", "ackPush", claim.filterKeys { it in RECEIPT }).value)
        assertEquals(emptyList<Any>(), call("ichat/native_push", "consumePendingPushes").value)

        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(second.notification.contentIntent).savedIntent).setup()
        // DartProbe keeps what it heard across activities, so the cold launch shows up as the
        // second pushAvailable.
        settle(until = { DartProbe.received().count { it == "ichat/native_push pushAvailable null" } == 2 })
        val cold = call("ichat/native_push", "consumePendingPushes").value as List<*>
        assertEquals(true, (cold.single() as Map<*, *>)["isColdStartCandidate"])
    }

    companion object {
        /**
         * These are the four fields a claim must echo to be acknowledged; the analytics and token
         * tests reuse the same set.
         */
        val RECEIPT = setOf("recordId", "generation", "claimToken", "idempotencyKey")
    }
}
