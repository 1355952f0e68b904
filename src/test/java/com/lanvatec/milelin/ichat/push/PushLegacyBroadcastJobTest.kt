/*
 * Checks the older receive broadcast path while the app is in the background. A notification-style
 * message sent as an ordinary broadcast must record exactly one receive and one show event, read
 * from the collector's uploads. Sending the same intent again, with the same message id and unique
 * id, must add no events.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class PushLegacyBroadcastJobTest : PushJobTest() {
    @Test
    fun legacyReceiveBroadcastRecordsReceiveAndShow() {
        background()
        val broadcast = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .putExtra("google.message_id", "m-9").putExtra("gcm.n.e", "1")
            .putExtra("gcm.n.title", "Sale").putExtra("gcm.n.body", "50% off")
            .putExtra("push_schema_version", "1")
            .putExtra("message", JSONObject().put("unique_id", "u9").put("ui_type", 2).toString())
        app.sendBroadcast(broadcast)
        settle(until = { uploadedEvents().size == 2 })
        assertEquals(listOf("app_push_notice_receive", "app_push_notice_show"), uploadedEvents().sorted())

        app.sendBroadcast(broadcast)
        settle()
        assertEquals("the same delivery is recorded once", 2, uploadedEvents().size)
    }
}
