/*
 * Control enters at initializeSkiaBeforeAnyEngine, which skips everything while
 * isRendererUserUnlocked is false. Otherwise it resolves a decision and starts the loader only for
 * SKIA. resolve is synchronized and keeps its first decision and a telemetry map in volatile
 * fields, so later calls and decisionTelemetry reuse them. Inputs are Build fields, a GPU value
 * and server policy cached in RendererPolicyStore, and a developer mode stored in Flutter's shared
 * preferences.
 */
package com.lanvatec.milelin.ichat

import android.content.Context
import android.os.Build
import android.util.Log
import io.flutter.FlutterInjector

/**
 * Decides the Flutter renderer once per process and, when Skia is chosen,
 * initializes the FlutterLoader with Impeller disabled before any engine exists.
 */
object RendererBootstrap {

    // Resolved once per process; later callers reuse the same decision.
    @Volatile
    private var processDecision: RendererDecision? = null

    /**
     * Written together with processDecision inside resolve, and null until the first resolve call
     * completes.
     */
    @Volatile
    private var processTelemetry: Map<String, Any?>? = null

    fun initializeSkiaBeforeAnyEngine(context: Context) {
        initializeFlutterLoaderWhenUnlocked(
            userUnlocked = isRendererUserUnlocked(context),
            resolve = { resolve(context) },
        ) { arguments ->
            val appContext = context.applicationContext
            val loader = FlutterInjector.instance().flutterLoader()
            // startInitialization has to run before ensureInitializationComplete, which receives
            // the Impeller-disabling arguments.
            loader.startInitialization(appContext)
            loader.ensureInitializationComplete(appContext, arguments)
            Log.i(
                TAG,
                "FlutterLoader initialized with Skia before first engine",
            )
        }
    }

    @Synchronized
    fun resolve(context: Context): RendererDecision {
        // After the first call, the stored decision is returned and the context is ignored, so the
        // decision stays fixed for the life of the process.
        processDecision?.let { return it }

        val appContext = context.applicationContext
        val store = RendererPolicyStore(appContext)
        val now = System.currentTimeMillis()
        val device = deviceInfo(store)
        val policy = store.cachedServerPolicy(now)
        // The stored value is read under the flutter. key prefix that Flutter's shared_preferences
        // plugin uses, and it is null when never set.
        val developerMode = AndroidRendererPolicy.loadDeveloperMode(
            runtimeDiagnosticsEnabled = false,
            readStoredValue = {
                context
                    .getSharedPreferences(
                        "FlutterSharedPreferences",
                        Context.MODE_PRIVATE,
                    )
                    .getString("flutter.developer_renderer_mode", null)
            },
        )
        val decision = AndroidRendererPolicy.resolve(
            device = device,
            remotePolicy = policy,
            appVersion = 64811852,
            nowMillis = now,
            emergencyForceSkia = false,
            developerMode = developerMode,
        )
        // Both fields are set while the lock is held and before resolve returns, so the
        // requireNotNull in decisionTelemetry holds after its resolve call.
        processDecision = decision
        // Enum names are lowercased, so a renderer of SKIA is reported as "skia".
        processTelemetry = mapOf(
            "renderer_requested" to decision.renderer.name.lowercase(),
            "source" to decision.source.name.lowercase(),
            "rule_id" to decision.ruleId,
            "reason" to decision.reason,
            "expire_at" to decision.expireAt,
            "sdk" to device.sdk,
            "manufacturer" to device.manufacturer,
            "model" to device.model,
            "device" to device.device,
            "hardware" to device.hardware,
            "gpu" to device.gpu,
            "app_version" to 64811852,
            "policy_version" to policy?.version,
            "developer_mode" to developerMode.storageValue,
        )
        store.saveDecision(decision)
        Log.i(
            TAG,
            "requested=${decision.renderer} source=${decision.source} " +
                "rule=${decision.ruleId} sdk=${device.sdk} " +
                "model=${device.model} gpu=${device.gpu ?: "uncached"} " +
                "policy=${policy?.version ?: "none"}",
        )
        return decision
    }

    fun decisionTelemetry(context: Context): Map<String, Any?> {
        resolve(context)
        return requireNotNull(processTelemetry)
    }

    private const val TAG = "RendererPolicy"

    /**
     * SOC_MANUFACTURER and SOC_MODEL exist only from API 31 (S); on older devices those fields are
     * null.
     */
    private fun deviceInfo(store: RendererPolicyStore): RendererDeviceInfo {
        val fingerprint = Build.FINGERPRINT
        return RendererDeviceInfo(
            sdk = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            device = Build.DEVICE,
            hardware = Build.HARDWARE,
            board = Build.BOARD,
            // Only a GPU value cached earlier for this build fingerprint is
            // used; nothing is probed on the startup path.
            gpu = store.cachedGpu(fingerprint),
            socManufacturer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Build.SOC_MANUFACTURER
            } else {
                null
            },
            socModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Build.SOC_MODEL
            } else {
                null
            },
        )
    }
}

/**
 * Returns before resolve when the user is locked, so no decision is computed or cached until a
 * later call made after unlock.
 */
internal fun initializeFlutterLoaderWhenUnlocked(
    userUnlocked: Boolean,
    resolve: () -> RendererDecision,
    initialize: (Array<String>) -> Unit,
) {
    if (!userUnlocked) return
    initializeFlutterLoaderForRenderer(
        decision = resolve(),
        initialize = initialize,
    )
}

internal fun initializeFlutterLoaderForRenderer(
    decision: RendererDecision,
    initialize: (Array<String>) -> Unit,
) {
    // Only SKIA causes any initialization; for every other renderer this function calls nothing.
    if (decision.renderer == FlutterRenderer.SKIA) {
        initialize(arrayOf("--enable-impeller=false"))
    }
}
