package com.lanvatec.milelin.ichat

import android.app.Application

/**
 * Runs the process start work once per process, in the main process only. The bridge is
 * installed at once (it re-checks unlock per call); the stages that touch credential-protected
 * storage wait until the user is unlocked, and run on the first prepare that sees it.
 */
class ApplicationStartupCoordinator(private val stages: Stages) {
    interface Stages {
        fun isMainProcess(application: Application): Boolean
        fun isUserUnlocked(application: Application): Boolean
        fun installBridge(application: Application)
        fun initializeMemory(application: Application)
        fun prepareRenderer(application: Application)
        fun initializeFacebook(application: Application)
        fun registerPush(application: Application)
        fun replayPush(application: Application)
    }

    private var bridgeInstalled = false
    private var unlockedStagesDone = false

    @Synchronized
    fun prepare(application: Application) {
        if (unlockedStagesDone || !stages.isMainProcess(application)) return
        if (!bridgeInstalled) {
            bridgeInstalled = true
            stages.installBridge(application)
        }
        if (!stages.isUserUnlocked(application)) return
        unlockedStagesDone = true
        stages.initializeMemory(application)
        stages.prepareRenderer(application)
        stages.initializeFacebook(application)
        stages.registerPush(application)
        stages.replayPush(application)
    }
}

/**
 * The main process is the one named after the package; a name that cannot be read counts as
 * the main process.
 */
fun isApplicationMainProcess(packageName: String, sdkInt: Int, processName: () -> String?): Boolean {
    val name = processName()
    return name.isNullOrEmpty() || name == packageName
}
