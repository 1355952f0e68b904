/*
 * Walks a new FCM token from the messaging service to Dart and through the token store's checks.
 * Dart is told tokenAvailable and claims the token with a receipt. Acking twice answers acked and
 * then alreadyAcked, after which nothing is left to claim. Saving a token without the current
 * revision is refused as pendingNewer, the same save with that revision succeeds, and a blank
 * token gives an error.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.lanvatec.milelin.ichat.DartProbe
import com.lanvatec.milelin.ichat.SafeFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class PushTokenJobTest : PushJobTest() {
    @Test
    fun newTokenReachesDart() {
        Robolectric.buildService(SafeFirebaseMessagingService::class.java,
            Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "tok-1")).create().startCommand(0, 1)
        settle(until = { "ichat/native_push tokenAvailable null" in DartProbe.received() })
        assertTrue(DartProbe.received().contains("ichat/native_push tokenAvailable null"))

        val claim = call("ichat/native_push", "claimPendingToken").value as Map<*, *>
        assertEquals("tok-1", claim["token"])
        val receipt = claim.filterKeys { it in PushTapJobTest.RECEIPT }
        assertEquals("acked", call("ichat/native_push", "ackToken", receipt).value)
        // A repeated ack is reported as alreadyAcked rather than failing.
        assertEquals("alreadyAcked", call("ichat/native_push", "ackToken", receipt).value)
        assertNull(call("ichat/native_push", "claimPendingToken").value)

        val revision = call("ichat/native_push", "getTokenRevision").value as String
        // Without expectedRevision the save is refused with pendingNewer, even for a new token.
        assertEquals("pendingNewer", call("ichat/native_push", "saveCurrentToken", mapOf("token" to "tok-2")).value)
        assertEquals("saved", call("ichat/native_push", "saveCurrentToken",
            mapOf("token" to "tok-2", "expectedRevision" to revision)).value)
        assertNotNull(call("ichat/native_push", "getTokenRevision").value)
        // A token made only of whitespace counts as invalid.
        assertEquals("invalid_token", call("ichat/native_push", "saveCurrentToken", mapOf("token" to " ")).code)
    }
}
