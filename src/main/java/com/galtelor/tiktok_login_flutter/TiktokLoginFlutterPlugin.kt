/*
 * Connects a Flutter method channel named "tiktok_login_flutter" to the TikTok Open SDK login
 * flow. Dart calls "authorize", and the plugin answers that call only with whether the request was
 * handed to the SDK. The login outcome arrives later: TikTok returns through a new intent,
 * onNewIntent parses it against the stored redirectUri, and the plugin invokes "onAuthCallback" on
 * Dart with a result map. Failures before launch go through the same callback. The activity
 * lifecycle overrides keep activity, binding and the new-intent listener in step, and authorize
 * must run first so that authApi, redirectUri and codeVerifier are set.
 */
package com.galtelor.tiktok_login_flutter

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.tiktok.open.sdk.auth.AuthApi
import com.tiktok.open.sdk.auth.AuthRequest
import com.tiktok.open.sdk.auth.AuthResponse
import com.tiktok.open.sdk.auth.utils.PKCEUtils
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class TiktokLoginFlutterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.NewIntentListener {
    private lateinit var channel: MethodChannel
    private var activity: Activity? = null;
    private var activityBinding: ActivityPluginBinding? = null;


    /**
     * Created on the first successful authorize; while it is null, onNewIntent gets a null
     * response and returns false.
     */
    private var authApi: AuthApi? = null
    /**
     * Regenerated on every authorize and sent back in each response map, so a second authorize
     * before TikTok replies replaces the verifier the first reply is paired with.
     */
    private var codeVerifier: String? = null
    private var redirectUri: String? = null
    /**
     * Bound to the main looper so every channel.invokeMethod runs on the main thread, whatever
     * thread reports the result.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel =
            MethodChannel(flutterPluginBinding.binaryMessenger, "tiktok_login_flutter")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // "authorize" is the only supported method name.
        if (call.method == "authorize") authorize(call, result) else result.notImplemented()

    }

    /**
     * Completes result with true only when the request reaches AuthApi. Every failure path first
     * posts an errorMsg through onAuthCallback and then completes with false, so Dart sees the
     * failure both ways.
     */
    private fun authorize(call: MethodCall, result: Result) {
        try {

            // The cast is unchecked. Non-map arguments become null, which gives the default scope
            // and fails the clientKey check below.
            val arguments: Map<String, Any?>? = call.arguments as? Map<String, Any?>
            val scope: String = arguments?.get("scope") as? String ?: "user.info.basic"
            val clientKey: String? = arguments?.get("clientKey") as? String
            // Written to the field before validation, so even a rejected call replaces the
            // redirectUri that a pending onNewIntent would use.
            redirectUri = arguments?.get("redirectUri") as? String


            // A local copy is needed so the null check smart-casts; the field can change on
            // reattachment.
            val currentActivity = activity
            if (currentActivity == null) {
                onAuthCallback(
                    getResultMap(
                        errorMsg = "currentActivity isNull"
                    )
                )
                result.success(false)
                return
            }

            // Checks run in the order activity, installed app, clientKey, redirectUri, then
            // verifier, and the first failure ends the call. Only the not-installed failure
            // carries an errorCode.
            val isTikTokInstalled =
                TikTokAppCheckUtil.isTikTokAppInstalled(currentActivity)
            println("TikTok installed: $isTikTokInstalled, authorize scope = $scope clientKey = $clientKey redirectUri = $redirectUri isTikTokInstalled = $isTikTokInstalled")

            if (!isTikTokInstalled) {
                onAuthCallback(
                    getResultMap(
                        errorMsg = "TikTok app is not installed",
                        errorCode = error_code_not_installed
                    )
                )
                result.success(false)
                return
            }

            println("tictok oauthorize scope = $scope clientKey = $clientKey redirectUri = $redirectUri")

            if (clientKey.isNullOrEmpty()) {
                onAuthCallback(
                    getResultMap(
                        errorMsg = "clinetKey isNullOrEmpty"
                    )
                )
                result.success(false)
                return
            }

            if (redirectUri.isNullOrEmpty()) {
                onAuthCallback(
                    getResultMap(
                        errorMsg = "redirectUri isNullOrEmpty"
                    )
                )

                result.success(false)
                return
            }

                  // A fresh PKCE verifier is generated for each request, and the AuthRequest takes
                  // it.
                  codeVerifier = PKCEUtils.generateCodeVerifier()

                  if (codeVerifier.isNullOrEmpty()) {
                      onAuthCallback(
                          getResultMap(
                              errorMsg = "codeVerifier isNullOrEmpty"
                          )
                      )
                      result.success(false)
                      return
                  }

            // The two !! operators rely on the non-empty checks above, which ran on the same
            // fields in this call.
            val request = AuthRequest(
                clientKey,
                scope,
                this.redirectUri!!,
                this.codeVerifier!!
            )

            // Rebound to the new activity on configuration-change reattachment, and cleared
            // only in onDetachedFromActivity.
            if (authApi == null) {
                authApi = AuthApi(currentActivity)
            }
            println("tictok authApi = $authApi  scope = $scope redirectUri = $redirectUri")
            // The TikTok app is launched, and its reply comes back through onNewIntent rather than
            // here.
            authApi?.authorize(request, AuthApi.AuthMethod.TikTokApp)

            result.success(true)
        } catch (e: Exception) {
            // e.message.toString() turns a null message into the text "null" rather than a null
            // errorMsg.
            onAuthCallback(
                getResultMap(
                    errorMsg = e.message.toString()
                )
            )
            result.success(false)
        }
    }


    /**
     * Every key is always present and unused ones are null, so Dart receives the same eight keys
     * for successes and errors alike.
     */
    private fun getResultMap(
        authCode: String? = null,
        state: String? = null,
        grantedPermissions: String? = null,
        codeVerifier: String? = null,
        errorMsg: String? = null,
        errorCode: Int? = null,
        authError: String? = null,
        authErrorDescription: String? = null
    ) = mapOf<String, Any?>(
        "authCode" to authCode,
        "state" to state,
        "grantedPermissions" to grantedPermissions,
        "codeVerifier" to codeVerifier,
        "errorMsg" to errorMsg,
        "errorCode" to errorCode,
        "authError" to authError,
        "authErrorDescription" to authErrorDescription
    )

    private fun handleAuthResponse(response: AuthResponse?) {
        println("tictok onNewIntent handleAuthResponse = $response")
        // codeVerifier comes from the field set by authorize, not from the response.
        val resultMap = getResultMap(
            authCode = response?.authCode,
            state = response?.state,
            grantedPermissions = response?.grantedPermissions,
            codeVerifier = this.codeVerifier,
            errorMsg = response?.errorMsg,
            errorCode = response?.errorCode,
            authError = response?.authError,
            authErrorDescription = response?.authErrorDescription
        )
        println("tictok onNewIntent handleAuthResponse isSuccess = ${response?.isSuccess}")
        onAuthCallback(resultMap)
    }

    private fun onAuthCallback(resultMap: Map<String, Any?>) {
        // Posting defers the call. When authorize runs on the main thread, the callback is sent
        // after result.success has returned. Exceptions are only printed and never reach the
        // caller.
        mHandler.post {
            try {
                channel.invokeMethod("onAuthCallback", resultMap)
            } catch (e: Exception) {
                println("tictok onNewIntent invokeMethod error = ${e.message}")
            }
        }
    }


    override fun onNewIntent(intent: Intent): Boolean {
        return try {
            println("tictok onNewIntent Intent = $intent")
            // If authApi is null, the safe call skips the argument, so redirectUri!! is not
            // evaluated and the response is null.
            val response = authApi?.getAuthResponseFromIntent(intent, this.redirectUri!!)
            println("tictok onNewIntent response = $response")

            if (response == null) {
                // Returning false leaves the intent for other listeners.
                return false
            }
            handleAuthResponse(response)

            true
        } catch (e: Exception) {
            // A thrown exception, such as a null redirectUri with a live authApi, is treated as
            // "not handled".
            false
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Clears authApi so the next authorize builds a new one on the next activity; codeVerifier and
     * redirectUri are kept.
     */
    override fun onDetachedFromActivity() {
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
        activity = null
        authApi = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // activityBinding is normally already null after onDetachedFromActivityForConfigChanges,
        // so this removal then does nothing.
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = binding
        activity = binding.activity
        if (authApi != null) {
            // An existing authApi is rebuilt on the new activity; one that was never created stays
            // null.
            authApi = AuthApi(binding.activity)
        }
        binding.addOnNewIntentListener(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activityBinding = binding
        this.activity = binding.activity
        this.activityBinding?.addOnNewIntentListener(this)
    }

    /**
     * Unlike onDetachedFromActivity, this keeps authApi so onReattachedToActivityForConfigChanges
     * can rebuild it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeOnNewIntentListener(this)
        activityBinding = null
        activity = null
    }

    companion object {
        /**
         * Sent as errorCode only when the TikTok app is missing.
         */
        const val error_code_not_installed = -11000
    }

}
