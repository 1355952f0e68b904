/*
 * Follows a background FCM data message to the notification it becomes, and the ways a message is
 * turned away. A chat message with the local server's avatar and sound bubble lands on
 * custom_notification_channel_id1 in MessagingStyle, with the fetched avatar as the sender's icon.
 * A repeated unique id, an expired sent_time with ttl, and an unparsable message then each post
 * nothing, and the service logs a result for each. The second test shows that a non-https avatar
 * URL is never fetched and leaves the sender without an icon.
 */
package com.lanvatec.milelin.ichat.push

import android.app.Notification
import android.os.Bundle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PushMessageJobTest : PushJobTest() {
    @Test
    fun dataMessageBecomesANotificationAndRepeatsExpiredAndMalformedOnesAreDropped() {
        background()
        val chat = JSONObject().put("ui_type", 0).put("avatar_url", server.imageUrl("alice"))
            .put("im_ext", JSONObject().put("conversation_id", "c1"))
        push("u1", chat, "sound" to "bubble")

        val shown = posted().single().notification
        assertEquals("custom_notification_channel_id1", shown.channelId)
        assertEquals(Notification.MessagingStyle::class.java.name, shown.extras.getString(Notification.EXTRA_TEMPLATE))
        // The last message bundle holds the sender Person under the sender_person key.
        val sender = (shown.extras.getParcelableArray(Notification.EXTRA_MESSAGES)!!.last() as Bundle)
            .getParcelable("sender_person", android.app.Person::class.java)!!
        assertNotNull("the avatar from the local server", sender.icon)

        push("u1", JSONObject(chat.toString()))
        // A sent_time of 1000 with a ttl of 60 puts the expiry near the epoch, long before now.
        push("u2", JSONObject(), "sent_time" to "1000", "ttl" to "60")
        push("u3", JSONObject(), "message" to "{not json")
        assertEquals(1, posted().size)
        // Takes the first word after result= in each log line; the first push logs accepted and
        // then shown.
        val results = logs("SafeFcmService").map { it.substringAfter("result=").substringBefore(' ') }
        assertEquals(listOf("accepted", "shown", "duplicate", "expired", "invalid_message"), results)
    }

    @Test
    fun imageOverPlainHttpIsRefused() {
        background()
        // Uses the collector's URL with its path swapped for an image, which is not https.
        push("u1", JSONObject().put("ui_type", 0).put("avatar_url", server.trackUrl().replace("/api/track", "/alice.png")))

        val sender = (posted().single().notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES)!!.last() as Bundle)
            .getParcelable("sender_person", android.app.Person::class.java)!!
        assertEquals(null, sender.icon)
        assertTrue(logs("SafeFcmService").any { "result=avatar_non_https" in it })
        assertTrue("nothing was fetched", server.requests().none { it.path.endsWith(".png") })
    }
}
