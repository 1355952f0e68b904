/*
 * Exercises the local notifications channel and the notification icon query. Merge mode starts
 * off, becomes single once server settings enable merging with style 1, and a group override wins
 * over both; an override without a mode is refused. A local chat notification shown in group mode
 * appears as the message plus its conversation's summary, both titled with the sender.
 */
package com.lanvatec.milelin.ichat.push

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PushLocalNotificationsJobTest : PushJobTest() {
    @Test
    fun localNotificationsChannelAnswers() {
        val channel = "ichat/native_push/local_notifications"
        assertEquals("off", (call(channel, "getChatMergeSettings").value as Map<*, *>)["effectiveMode"])
        assertEquals(true, call(channel, "setChatMergeServerSettings", mapOf("pushMerge" to true, "mergeStyle" to 1)).value)
        assertEquals("single", (call(channel, "getChatMergeSettings").value as Map<*, *>)["effectiveMode"])
        assertEquals("group", (call(channel, "setChatMergeOverride", mapOf("mode" to "group")).value as Map<*, *>)["effectiveMode"])
        assertEquals("invalid_arguments", call(channel, "setChatMergeOverride").code)

        assertEquals(true, call(channel, "showLocalChatNotification",
            mapOf("title" to "Bob", "body" to "Hi", "conversationId" to "c9", "messageId" to "im-1")).value)
        // Posting can finish after the call returns, so the loop waits until both notifications
        // are there.
        settle(until = { posted().size == 2 })
        // In group mode the message comes with its conversation's group summary.
        assertEquals(listOf(false, true), posted().map { it.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0 }.sorted())
        assertTrue(posted().all { it.notification.extras.getCharSequence(Notification.EXTRA_TITLE) == "Bob" })
    }

    @Test
    fun notificationIconAnswers() {
        // The icon is reported as a drawable resource name together with the Firebase default
        // notification icon metadata key.
        assertEquals(mapOf("resourceName" to "@drawable/ic_notification",
            "foregroundMetadataName" to "com.google.firebase.messaging.default_notification_icon"),
            call("ichat/native_push", "getNotificationIcon").value)
    }
}
