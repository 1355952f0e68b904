/*
 * Plugs the app's startup work into ApplicationStartupCoordinator by supplying one implementation
 * of its Stages: process detection, unlock checks, the renderer policy bridge, memory monitoring,
 * renderer preparation, Facebook SDK setup, and push registration and replay. The coordinator
 * decides when and whether each stage runs; this object only says what each stage does. prepare is
 * the single entry point, and it reuses one coordinator for the whole process.
 */
package com.lanvatec.milelin.ichat

import android.app.Application
import android.os.Build
import com.lanvatec.milelin.ichat.push.NativePushAppState
import com.lanvatec.milelin.ichat.push.NativePushStorageWorker
import com.lanvatec.milelin.ichat.push.NativePushTopRefreshReceiver
import com.lanvatec.milelin.renderer_policy_bridge.RendererPolicyBridgeDelegate
import com.lanvatec.milelin.renderer_policy_bridge.RendererPolicyBridgePlugin
import com.facebook.FacebookSdk
import java.io.File

object ApplicationStartup {
    private val coordinator = ApplicationStartupCoordinator(object :
        ApplicationStartupCoordinator.Stages {
        // Android P and later give the process name directly; older versions read
        // /proc/self/cmdline, which is NUL-separated, so the bytes before the first zero form the
        // name.
        override fun isMainProcess(application: Application) = isApplicationMainProcess(
            packageName = application.packageName,
            sdkInt = Build.VERSION.SDK_INT,
            processName = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName()
                else File("/proc/self/cmdline").readBytes()
                    .takeWhile { it != 0.toByte() }.toByteArray()
                    .toString(Charsets.UTF_8).trim()
            }
        )

        override fun isUserUnlocked(application: Application) = isRendererUserUnlocked(application)

        override fun installBridge(application: Application) {
            // Every bridge call is refused with USER_LOCKED until the user is unlocked, so no
            // policy store is touched before then.
            RendererPolicyBridgePlugin.delegate = RendererPolicyBridgeDelegate { call, result ->
                if (!isRendererUserUnlocked(application)) {
                    result.error(
                        "USER_LOCKED",
                        "Renderer policy is unavailable before unlock",
                        null
                    )
                    return@RendererPolicyBridgeDelegate
                }
                // Each call builds a fresh RendererPolicyStore: replacePolicy stamps the current
                // time, and cacheGpu pairs the GPU name with Build.FINGERPRINT. Unknown methods
                // get notImplemented.
                when (call.method) {
                    "replacePolicy" -> result.success(
                        RendererPolicyStore(application).replaceServerPolicy(
                            call.argument<String>("policy"),
                            System.currentTimeMillis()
                        )
                    )

                    "cacheGpu" -> result.success(
                        RendererPolicyStore(application).cacheGpu(
                            call.argument<String?>("gpu"),
                            Build.FINGERPRINT
                        )
                    )

                    "getDecision" ->
                        result.success(RendererBootstrap.decisionTelemetry(application))

                    else -> result.notImplemented()
                }
            }
        }

        override fun initializeMemory(application: Application) =
            RoomMemoryMonitor.initialize(application)

        override fun prepareRenderer(application: Application) =
            RendererBootstrap.initializeSkiaBeforeAnyEngine(application)

        override fun initializeFacebook(application: Application) {
            // The check stops a repeated run of this stage from initializing the SDK twice.
            if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(application)
        }

        override fun registerPush(application: Application) {
            NativePushAppState.register(application)
            NativePushTopRefreshReceiver.register(application)
        }

        override fun replayPush(application: Application) =
            NativePushStorageWorker.replayPending(application)
    })

    fun prepare(application: Application) = coordinator.prepare(application)
}
