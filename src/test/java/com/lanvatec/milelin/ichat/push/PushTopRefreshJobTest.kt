/*
 * Checks top refresh for pushtype 100001 ranked by ctr: each screen-on reposts the best
 * notification with a click payload whose refresh_count grows, until Dart disables the feature.
 * Two pushes with ctr 0.2 and 0.5 are posted; only high (0.5) is refreshed, to 1 and then 2. After
 * disableTopRefresh, a screen-on leaves it at 2.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PushTopRefreshJobTest : PushJobTest() {
    private val channel = "ichat/native_push"

    /**
     * Maps each posted notification's idempotency key to the refresh_count in its click intent's
     * native_push_top_refresh_click extra, or to null when that extra is absent.
     */
    private fun refreshCounts() = posted().associate { notification ->
        notification.notification.extras.getString("ichat.native_push.idempotency_key") to
            shadowOf(notification.notification.contentIntent).savedIntent
                .getStringExtra("native_push_top_refresh_click")?.let { JSONObject(it).optInt("refresh_count") }
    }

    private fun screenOn() {
        // The short sleep lets the wall clock pass the 1 ms interval_ms since the last refresh.
        Thread.sleep(5)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        settle()
    }

    @Test
    fun screenOnRepostsTheBestClickThroughUntilDisabled() {
        call(channel, "syncAnalyticsContext", mapOf("endpoint" to server.trackUrl(), "uid" to 7))
        val config = mapOf("group" to "exp1", "top_refresh_enabled" to true, "rules" to mapOf("sort_mode" to "ctr",
            "interval_ms" to 1, "daily_limit" to 5, "refresh_pushtype" to listOf("100001")))
        assertEquals(true, call(channel, "setTopRefreshServerSettings", mapOf("ownerUid" to 7, "config" to config)).value)
        for ((key, ctr) in listOf("low" to 0.2, "high" to 0.5)) {
            push(key, JSONObject().put("ui_type", 2).put("category", "100001").put("ctr", ctr)
                .put("ctr_available", true).put("ctr_stat_date", 20240101))
        }
        assertEquals(mapOf("low" to null, "high" to null), refreshCounts())

        screenOn()
        assertEquals(mapOf("low" to null, "high" to 1), refreshCounts())
        screenOn()
        assertEquals(mapOf("low" to null, "high" to 2), refreshCounts())

        assertEquals(true, call(channel, "disableTopRefresh").value)
        screenOn()
        assertEquals(mapOf("low" to null, "high" to 2), refreshCounts())
    }
}
