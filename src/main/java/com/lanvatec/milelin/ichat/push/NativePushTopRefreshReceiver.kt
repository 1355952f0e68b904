/*
 * Handles screen-on broadcasts by running one screen check off the main thread while goAsync keeps
 * the broadcast open. A queued flag drops screen-on events that arrive while a check is still
 * outstanding. An 8-second main-looper timeout finishes the broadcast if the worker is slow. The
 * worker's finally block, or an executor rejection, clears the flag and finishes the broadcast,
 * and finish() ensures it completes only once.
 */
package com.lanvatec.milelin.ichat.push

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.lanvatec.milelin.ichat.NativePushBroadcastPendingResult
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

internal class NativePushTopRefreshReceiver(
    private val executor: Executor = NativePushStorageWorker.executor,
    private val checkScreen: ((Context) -> Unit)? = null,
    private val startAsync: (() -> NativePushBroadcastPendingResult)? = null,
) : BroadcastReceiver() {
    private val queued = AtomicBoolean()
    private val handler = Handler(Looper.getMainLooper())

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored. compareAndSet lets only one check be outstanding, so a
        // second screen-on that arrives while queued is true is dropped.
        if (intent.action != Intent.ACTION_SCREEN_ON || !queued.compareAndSet(false, true)) return
        // startAsync replaces goAsync when supplied. If creating the pending result throws, the
        // flag is released so a later screen-on can try again.
        val pendingResult = runCatching {
            (startAsync?.invoke() ?: NativePushBroadcastPendingResult(goAsync()::finish))
        }.getOrElse { queued.set(false); return }
        val finished = AtomicBoolean()
        // Set by the timeout so that a worker that starts late skips the check entirely.
        val timedOut = AtomicBoolean()

        // Finishes the pending broadcast at most once, whichever path gets there first.
        fun finish() {
            if (finished.compareAndSet(false, true)) pendingResult.finish()
        }

        val timeout = Runnable {
            timedOut.set(true)
            finish()
        }
        // After 8,000 ms the broadcast is finished even if the worker has not run. queued stays
        // true until the worker's finally block runs.
        handler.postDelayed(timeout, 8_000L)
        val appContext = context.applicationContext
        runCatching {
            executor.execute {
                try {
                    if (!timedOut.get()) {
                        checkScreen?.invoke(appContext)
                            ?: NativePushTopRefreshRuntime.get(appContext).checkScreen()
                    }
                } catch (error: Exception) {
                    Log.w("NativePushTopRefresh", "screen_check_failed ${error.javaClass.simpleName}")
                } finally {
                    // Cancels the timeout so it cannot fire after the broadcast has already been
                    // finished here.
                    handler.removeCallbacks(timeout)
                    queued.set(false)
                    finish()
                }
            }
        }.onFailure {
            // The executor rejected the task, so no worker will clear the flag or finish the
            // broadcast, and this block does both instead.
            handler.removeCallbacks(timeout)
            queued.set(false)
            finish()
        }
    }

    companion object {
        /**
         * Keeps the application context with the receiver so that resetForTest can unregister
         * exactly what was registered.
         */
        private var registration: Pair<Context, NativePushTopRefreshReceiver>? = null

        @Synchronized
        fun register(application: Application) {
            if (registration != null) return
            // Registered once per process and kept app-local.
            val receiver = NativePushTopRefreshReceiver()
            ContextCompat.registerReceiver(
                application,
                receiver,
                IntentFilter(Intent.ACTION_SCREEN_ON),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            registration = application to receiver
        }

        @Synchronized
        internal fun resetForTest() {
            registration?.let { (context, receiver) -> context.unregisterReceiver(receiver) }
            registration = null
        }
    }
}
