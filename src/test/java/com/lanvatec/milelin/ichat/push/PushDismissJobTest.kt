/*
 * Checks that swiping a chat notification away clears the per-conversation state behind it. In
 * single merge mode, two pushes for one conversation fold into one notification that counts them,
 * and after a swipe the next push starts from a single message again. In group mode each push
 * posts a child beside a summary whose count drops as children are swiped, and the summary leaves
 * with the last child.
 */
package com.lanvatec.milelin.ichat.push

import android.app.Notification
import android.app.NotificationManager
import android.service.notification.StatusBarNotification
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class PushDismissJobTest : PushJobTest() {
    private val local = "ichat/native_push/local_notifications"

    private fun chat(conversation: String) =
        JSONObject().put("ui_type", 0).put("im_ext", JSONObject().put("conversation_id", conversation))

    private fun text(notification: StatusBarNotification) =
        notification.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Mirrors a user swipe: the notification leaves the manager and its delete intent is sent,
     * then the looper runs so the app's handling finishes before the next assertion.
     */
    private fun swipe(notification: StatusBarNotification) {
        app.getSystemService(NotificationManager::class.java)!!.cancel(notification.tag, notification.id)
        notification.notification.deleteIntent.send()
        settle()
    }

    @Test
    fun swipingAwayCleansTheAggregationAndTheGroupSummary() {
        call(local, "setChatMergeServerSettings", mapOf("pushMerge" to true, "mergeStyle" to 1))
        push("u1", chat("c1"))
        push("u2", chat("c1"))
        // Once a second message merges in, the text shows the count rather than the body.
        assertEquals("2 new messages", text(posted().single()))
        swipe(posted().single())
        push("u3", chat("c1"))
        assertEquals("the count starts again after the swipe", "Hello", text(posted().single()))
        swipe(posted().single())

        call(local, "setChatMergeOverride", mapOf("mode" to "group"))
        push("u4", chat("c2"))
        push("u5", chat("c2"))
        // partition splits on FLAG_GROUP_SUMMARY, putting the children first and the summary
        // second.
        val (children, summary) = posted().partition { it.notification.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
        assertEquals(listOf(2, 1), listOf(children.size, summary.size))
        assertEquals("2 new messages", text(summary.single()))
        swipe(children.first())
        assertEquals("1 new messages", text(posted().single { it.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0 }))
        swipe(posted().single { it.notification.flags and Notification.FLAG_GROUP_SUMMARY == 0 })
        assertEquals("the summary goes with the last child", 0, posted().size)
    }
}
