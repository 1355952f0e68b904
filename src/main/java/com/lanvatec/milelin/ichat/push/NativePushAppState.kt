/*
 * Tracks whether the app is in the foreground by counting started and resumed activities from
 * lifecycle callbacks. The counts only move after register has been called with the Application,
 * and later register calls are ignored. The counters are atomic, so isForeground can be read from
 * any thread, and a pause or stop at zero leaves the count at zero.
 */
package com.lanvatec.milelin.ichat.push

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal object NativePushAppState : Application.ActivityLifecycleCallbacks {
    private val registered = AtomicBoolean(false)
    private val startedActivities = AtomicInteger(0)
    private val resumedActivities = AtomicInteger(0)

    fun register(application: Application) {
        // compareAndSet lets only the first caller register, so repeated or concurrent calls
        // cannot add the callbacks twice and double-count each activity.
        if (registered.compareAndSet(false, true)) {
            application.registerActivityLifecycleCallbacks(this)
        }
    }

    /**
     * Foreground means: an Activity is started and there exists at least one
     * resumed Activity.
     */
    val isForeground: Boolean
        get() = startedActivities.get() > 0 && resumedActivities.get() > 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) {
        startedActivities.incrementAndGet()
    }

    override fun onActivityResumed(activity: Activity) {
        resumedActivities.incrementAndGet()
    }

    override fun onActivityPaused(activity: Activity) {
        decrementWithoutGoingNegative(resumedActivities)
    }

    override fun onActivityStopped(activity: Activity) {
        decrementWithoutGoingNegative(startedActivities)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    /**
     * Loops until its compare-and-set wins. For example, if another thread changes 2 to 3 between
     * get and set, the loop rereads 3 and stores 2. At 0 it returns with no change.
     */
    private fun decrementWithoutGoingNegative(counter: AtomicInteger) {
        var current: Int
        do {
            current = counter.get()
            if (current == 0) return
        } while (!counter.compareAndSet(current, current - 1))
    }

    /**
     * Clears only the counts; the registered flag stays set.
     */
    internal fun resetForTest() {
        startedActivities.set(0)
        resumedActivities.set(0)
    }

    internal fun startedCountForTest(): Int = startedActivities.get()
    internal fun resumedCountForTest(): Int = resumedActivities.get()
}
