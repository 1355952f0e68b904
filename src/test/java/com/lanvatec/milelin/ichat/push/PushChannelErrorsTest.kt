/*
 * Checks how the two push channels answer calls they cannot serve. An unknown method gets not
 * implemented, and a missing or wrongly typed argument gets invalid_arguments naming that
 * argument. A numeric recordId and a string ownerUid both count as missing.
 */
package com.lanvatec.milelin.ichat.push

import org.junit.Assert.assertEquals
import org.junit.Test

class PushChannelErrorsTest : PushJobTest() {
    @Test
    fun badCallsAnswerAsTheBridgeSays() {
        val push = "ichat/native_push"
        val local = "ichat/native_push/local_notifications"
        assertEquals("not implemented", call(push, "nothing").toString())
        // All other receipt fields are present, so the error names only idempotencyKey.
        assertEquals("error invalid_arguments idempotencyKey required",
            call(push, "ackPush", mapOf("recordId" to "r", "generation" to "g", "claimToken" to "c")).toString())
        assertEquals("error invalid_arguments recordId required",
            call(push, "ackEvents", mapOf("receipts" to listOf(mapOf("recordId" to 1)))).toString())
        assertEquals("error invalid_arguments ownerUid required", call(push, "setTopRefreshServerSettings", mapOf("ownerUid" to "7")).toString())
        assertEquals("error invalid_arguments title required", call(local, "showLocalChatNotification", mapOf("body" to "Hi")).toString())
        assertEquals("not implemented", call(local, "nothing").toString())
    }
}
