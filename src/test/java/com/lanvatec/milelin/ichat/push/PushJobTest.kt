package com.lanvatec.milelin.ichat.push

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Intent
import android.service.notification.StatusBarNotification
import com.lanvatec.milelin.ichat.DartProbe
import com.lanvatec.milelin.ichat.MainActivity
import com.lanvatec.milelin.ichat.PushConsole
import com.lanvatec.milelin.ichat.SafeFirebaseMessagingService
import java.util.zip.GZIPInputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * The app as it starts, for the push jobs: MainActivity launched (its engine binds the push
 * channels), notifications allowed, the analytics endpoint placeholder pointed at a local
 * collector. The push singletons are process-wide while Robolectric gives each test a new
 * Application, so they are reset through the code's own test hooks first.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PushJobTest {
    protected lateinit var server: PushServers
    protected lateinit var controller: ActivityController<MainActivity>
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApp() {
        server = PushServers()
        System.setProperty("ichat.analytics.endpoint", server.trackUrl())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NativePushBridge.resetForTest()
        NativePushTopRefreshRuntime.resetForTest()
        NativePushMergeSettings.resetForTest()
        NativePushConversationAggregation.resetForTest()
        NativeGroupedChatNotifications.resetForTest()
        NativePushAppState.resetForTest()
        app.registerActivityLifecycleCallbacks(NativePushAppState)
        // The receiver registered on an earlier test's Application can't be unregistered from it any more.
        runCatching { NativePushTopRefreshReceiver.resetForTest() }.onFailure {
            NativePushTopRefreshReceiver::class.java.getDeclaredField("registration").apply { isAccessible = true }.set(null, null)
        }
        NativePushTopRefreshReceiver.register(app)
        DartProbe.listen(false)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stopServer() = server.stop()

    protected fun call(channel: String, method: String, arguments: Any? = null): DartProbe.Reply =
        DartProbe.call(controller.get().flutterEngine!!.dartExecutor, channel, method, arguments)

    protected fun background() {
        controller.pause().stop()
        PushConsole.processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
    }

    /** An FCM data message as the messaging service receives it. */
    protected fun push(uniqueId: String, message: JSONObject = JSONObject(), vararg data: Pair<String, String>) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("google.message_id", "m-$uniqueId")
            .putExtra("push_schema_version", "1")
            .putExtra("title", "Alice")
            .putExtra("body", "Hello")
            .putExtra("message", message.put("unique_id", uniqueId).toString())
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        val before = logs("SafeFcmService").size
        Robolectric.buildService(SafeFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        // Until the processor logs its outcome (a foreground message is shown from a media thread).
        settle(until = { logs("SafeFcmService").drop(before).any { "result=accepted" !in it } }, millis = 5_000)
    }

    /** The analytics batches the collector received, inflated when gzipped, with the event names of each. */
    protected fun uploadedEvents(): List<String> = server.requests().flatMap { request ->
        val body = if (request.headers["Content-Encoding"] == "gzip") GZIPInputStream(request.body.inputStream()).readBytes() else request.body
        JSONObject(String(body)).getJSONArray("events").let { events -> (0 until events.length()).map { events.getJSONObject(it).getString("event") } }
    }

    protected fun posted(): List<StatusBarNotification> =
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications.toList()

    protected fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** Runs the main looper while background work (media, storage, uploads) finishes. */
    protected fun settle(until: () -> Boolean = { false }, millis: Long = 600) {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline && !until()) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }
}
