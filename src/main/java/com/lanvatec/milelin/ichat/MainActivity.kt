/*
 * Hosts the Flutter UI and connects native services to each engine it attaches. Before the engine
 * starts, getFlutterShellArgs runs startup preparation and sets the Impeller flag from a renderer
 * decision. configureFlutterEngine binds the push bridge, a room-memory channel, three native ad
 * factories and three method channels, and cleanUpFlutterEngine releases them again. Push intents
 * go to the bridge both on cold start and on later intents. Facebook session clearing runs on a
 * single-thread executor, and its reply goes back to the main thread only while the same engine
 * attachment is still current, which a generation counter tracks.
 */
package com.lanvatec.milelin.ichat

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Window
import androidx.core.view.WindowCompat
import app.meedu.flutter_facebook_auth.FlutterFacebookAuthPlugin
import com.lanvatec.milelin.hardware.hardwareInfo.yearclass.StartUpInfo
import com.lanvatec.milelin.ichat.push.NativePushBridge
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.google.firebase.provider.FirebaseInitProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import io.flutter.plugins.videoplayer.VideoPlayerCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity: FlutterActivity() {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker runs clear requests one at a time. cleanUpFlutterEngine shuts it down, and
     * configureFlutterEngine replaces it when the next engine attaches.
     */
    private var facebookSessionExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var facebookSessionChannel: MethodChannel? = null
    private var roomMemoryChannel: RoomMemoryChannel? = null
    /**
     * This is false from cleanup until the next configure, and every posted Facebook reply checks
     * it before answering.
     */
    @Volatile
    private var facebookSessionAttached: Boolean = false
    /**
     * Raised on every attach and every detach, so a stale reply cannot slip through. For example,
     * a reply captured at 3 is dropped after cleanup raises the value to 4, and still dropped
     * after a new engine attaches and raises it to 5.
     */
    @Volatile
    private var facebookSessionGeneration: Int = 0
    /**
     * Holds the token returned by bind and passes it to unbind, so only this activity's binding is
     * released. It is null while no engine is bound.
     */
    private var nativePushBindingGeneration: Long? = null

    override fun getFlutterShellArgs(): FlutterShellArgs {
        val args = super.getFlutterShellArgs()
        // Startup preparation runs on every call, ahead of resolving the renderer.
        ApplicationStartup.prepare(application)
        val decision = RendererBootstrap.resolve(applicationContext)
        when (decision.renderer) {
            FlutterRenderer.IMPELLER -> {
                // Impeller is forced on only for a developer override. Any other Impeller decision
                // leaves the arguments from super unchanged.
                if (decision.source == RendererDecisionSource.DEVELOPER_OVERRIDE) {
                    args.remove("--enable-impeller=false")
                    args.add("--enable-impeller=true")
                    Log.w(
                        "RendererPolicy",
                        "Using Impeller source=${decision.source} rule=${decision.ruleId} for ${Build.MANUFACTURER}/${Build.MODEL}/${Build.DEVICE}",
                    )
                }
            }

            // Skia is forced whatever the decision source is: any enabling flag is removed and an
            // explicit disable is added.
            FlutterRenderer.SKIA -> {
                args.remove("--enable-impeller=true")
                args.add("--enable-impeller=false")
                Log.w(
                    "RendererPolicy",
                    "Using Skia source=${decision.source} rule=${decision.ruleId} for ${Build.MANUFACTURER}/${Build.MODEL}/${Build.DEVICE}",
                )
            }
        }
        return args;
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        // requestFeature has to come before the content view is set, which happens in
        // super.onCreate, so it stays above that call.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // This applies only above TIRAMISU. The listener removes the splash view at once instead
        // of animating its exit.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            splashScreen.setOnExitAnimationListener { provider -> provider.remove() }
        }

        println("AppTime = MainActivity OnCreate = " + System.currentTimeMillis())
        super.onCreate(savedInstanceState)
        // The launch intent is handled as a cold start, while onNewIntent hands on later intents
        // as warm ones.
        consumeNativePushIntent(intent, isColdStart = true)
        println("AppTime = MainActivity OnCreated = " + System.currentTimeMillis())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Calling setIntent makes later getIntent calls return this newest intent rather than the
        // launch one.
        setIntent(intent)
        consumeNativePushIntent(intent, isColdStart = false)
    }

    override fun onResume() {
        println("AppTime = MainActivity onResume = " + System.currentTimeMillis())
        super.onResume()
        try {
            // Times are recorded only on the first resume; every later resume just increments the
            // counter. A missing Firebase startup time is stored as 0, and any exception is
            // swallowed so recording metrics cannot break onResume.
            if (StartUpInfo.activityResumeTime <= 0L) {
                StartUpInfo.appLaunchTime = FirebaseInitProvider.getStartupTime()?.epochMillis ?: 0L
                StartUpInfo.activityResumeTime = System.currentTimeMillis()
            }
            StartUpInfo.activityOnResumeNum += 1L
        } catch (e: Exception) {
        }
        println("AppTime = MainActivity onResume = " + System.currentTimeMillis())
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        nativePushBindingGeneration = NativePushBridge.Companion.get(applicationContext)
            .bind(flutterEngine.dartExecutor.binaryMessenger)
        // Disposes any earlier channel in case configure runs again without cleanup in between.
        roomMemoryChannel?.dispose()
        roomMemoryChannel = RoomMemoryChannel(flutterEngine.dartExecutor.binaryMessenger, applicationContext)
        GoogleMobileAdsPlugin.registerNativeAdFactory(
            flutterEngine, "myAdFactory", MySingleNativeAdFactory(layoutInflater)
        )
        GoogleMobileAdsPlugin.registerNativeAdFactory(
            flutterEngine, "myDoubleAdFactory", MyDoubleNativeAdFactory(layoutInflater)
        )
        GoogleMobileAdsPlugin.registerNativeAdFactory(
            flutterEngine, "myChatAdFactory", MyChatNativeAdFactory(layoutInflater)
        )
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "ichat/video_compat")
            .setMethodCallHandler { call, result ->
                if (call.method == "setMtkSoftDecodeEnabled") {
                    // When the "enabled" argument is missing, soft decoding is enabled.
                    val enabled = call.argument<Boolean>("enabled") ?: true
                    VideoPlayerCompat.setSoftDecodeEnabled(enabled)
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }

        // Restart executor if previous engine detach shut it down.
        if (facebookSessionExecutor.isShutdown) {
            facebookSessionExecutor = Executors.newSingleThreadExecutor()
        }
        facebookSessionAttached = true
        facebookSessionGeneration += 1
        // Captures the generation of this attachment so replies can later be matched against it.
        val channelGeneration = facebookSessionGeneration
        facebookSessionChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/facebook_session")
        facebookSessionChannel?.setMethodCallHandler { call, result ->
            if (call.method != "clearSessionInBackground") {
                result.notImplemented()
                return@setMethodCallHandler
            }

            // SDK initialization and logout run off the main thread. The result is delivered only
            // through mainHandler, because channel replies belong on the platform thread.
            facebookSessionExecutor.execute {
                try {
                    if (!FacebookSdk.isInitialized()) {
                        FacebookSdk.sdkInitialize(applicationContext)
                    }
                    // The reply is true when a token existed and logout was called, and false when
                    // there was nothing to clear.
                    val hadToken = AccessToken.getCurrentAccessToken() != null
                    if (hadToken) {
                        LoginManager.getInstance().logOut()
                    }
                    mainHandler.post {
                        // Engine may be detached while background work is running.
                        if (!facebookSessionAttached || facebookSessionGeneration != channelGeneration) {
                            Log.w("FBSession", "skip success callback after engine detached")
                            return@post
                        }
                        result.success(hadToken)
                    }
                } catch (e: Exception) {
                    Log.e("FBSession", "clearSessionInBackground failed", e)
                    mainHandler.post {
                        // The error reply applies the same stale-attachment guard as the success
                        // reply.
                        if (!facebookSessionAttached || facebookSessionGeneration != channelGeneration) {
                            Log.w("FBSession", "skip error callback after engine detached")
                            return@post
                        }
                        result.error("FB_SESSION_CLEAR_FAIL", e.message, null)
                    }
                }
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app/fb_plugin_recovery")
            .setMethodCallHandler { call, result ->
                if (call.method != "ensureReady") {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
                try {
                    if (!FacebookSdk.isInitialized()) {
                        FacebookSdk.sdkInitialize(applicationContext)
                    }
                    // SDK initialization runs first if needed, then a new auth plugin instance is
                    // added to this engine. On success the reply is true; any exception becomes
                    // FB_RECOVERY_FAIL.
                    flutterEngine.plugins.add(FlutterFacebookAuthPlugin())
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("FBRecovery", "ensureReady failed", e)
                    result.error("FB_RECOVERY_FAIL", e.message, null)
                }
            }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        nativePushBindingGeneration?.let { generation ->
            NativePushBridge.Companion.get(applicationContext).unbind(generation)
        }
        nativePushBindingGeneration = null
        facebookSessionAttached = false
        // Raising the generation and clearing the flag here makes any reply still queued from the
        // executor drop itself.
        facebookSessionGeneration += 1
        facebookSessionChannel?.setMethodCallHandler(null)
        facebookSessionChannel = null
        // shutdownNow stops queued work and interrupts a running clear; the next configure builds
        // a new executor.
        facebookSessionExecutor.shutdownNow()
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "myAdFactory")
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "myDoubleAdFactory")
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "myChatAdFactory")
        roomMemoryChannel?.dispose()
        roomMemoryChannel = null
        // super is called last, after this activity's own bindings and factories are released.
        super.cleanUpFlutterEngine(flutterEngine)
    }

    private fun consumeNativePushIntent(source: Intent, isColdStart: Boolean) {
        // The bridge instance is looked up from the application context on each call.
        NativePushBridge.Companion.get(applicationContext)
            .consumeIntent(applicationContext, source, isColdStart)
    }
}
