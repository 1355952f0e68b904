/*
 * Serves Google Play age signals to Flutter over the "age_check" channel: "getAge" queries a real
 * manager built from the current activity's application context, while "fakeAge" builds a result
 * from a caller-supplied age and replays it through the fake manager. Both paths answer with the
 * same fixed-key map from getResultMap, with err_code 0 on success and a negative plugin code
 * otherwise. Failures and cancellations go through result.success, not result.error. The activity
 * field follows the ActivityAware callbacks, and the real manager is created on the first "getAge"
 * call and then reused.
 */
package com.example.google_play_age

import android.app.Activity
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result

/** GooglePlayAgePlugin */
class GooglePlayAgePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {


  /**
   * These codes fill err_code and are set by this plugin, separate from the native code reported
   * in native_err_code.
   */
  companion object {
    /** 成功 */
    const val errorCodeSuccess = 0
    /** 页面已经销毁 */
    const val errorCodePageDestroy = -11000
    /** 失败 */
    const val errorCodeFailed = -11001
    /** 用户取消 */
    const val errorCodeCancel = -11002;

    /** Passes the status values 0..5 and any other value through unchanged. */
    fun mapUserStatus(status: Int?): Int? {
      // A null status stays null rather than defaulting to a number.
      if (status == null) return null
      // Each value maps to itself, so 3 returns 3 and 42 returns 42.
      return when (status) {
        0 -> 0
        1 -> 1
        2 -> 2
        3 -> 3
        4 -> 4
        5 -> 5
        else -> status
      }
    }
  }

  private lateinit var channel: MethodChannel
  /**
   * Created lazily in getAge and kept for later calls; no detach callback clears it.
   */
  private var ageSignalsManager: AgeSignalsManager? = null
  /**
   * Null before attach and after onDetachedFromActivity, which makes getAge answer with
   * errorCodePageDestroy.
   */
  private var activity: Activity? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "age_check")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getAge" -> getAge(result)
      "fakeAge" -> getAgeFake(call, result)
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) { activity = binding.activity }
  /**
   * Keeps the old activity during a configuration change; reattachment then replaces it.
   */
  override fun onDetachedFromActivityForConfigChanges() { }
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) { activity = binding.activity }
  override fun onDetachedFromActivity() { activity = null }

  // ── 真机方法 ──
  private fun getAge(result: Result) {
    // A local copy keeps the null check valid for the rest of the method.
    val act = activity
    if (act == null) {
      result.success(getResultMap(errCode = errorCodePageDestroy))
      return
    }
    if (ageSignalsManager == null) {
      // Uses the application context, so the cached manager does not hold the activity itself.
      ageSignalsManager = AgeSignalsManagerFactory.create(act.applicationContext)
    }
    ageSignalsManager?.checkAgeSignals(
      AgeSignalsRequest.builder().build()
    )?.addOnSuccessListener { ageResult ->
      result.success(buildSuccessMap(ageResult))
    }?.addOnFailureListener { e ->
      val nativeCode = try {
        (e as? AgeSignalsException)?.errorCode
          ?: e.javaClass.getMethod("getErrorCode").invoke(e) as? Int
      } catch (_: Exception) { null }
      // The native code comes from AgeSignalsException, or else from a reflective getErrorCode
      // call, and is null when that lookup throws or does not return an Int.
      result.success(getResultMap(
        errCode = errorCodeFailed,
        errMessage = e.message,
        err5Code = nativeCode
      ))
    }?.addOnCanceledListener {
      result.success(getResultMap(errCode = errorCodeCancel))
    }
  }

  // ── 模拟方法（使用官方 FakeAgeSignalsManager） ──
  private fun getAgeFake(call: MethodCall, result: Result) {
    val args = call.arguments as? Map<String, Any?>
    // Falls back to 19 when arguments are missing or fakeAge is not an Int.
    val age = (args?.get("fakeAge") as? Int) ?: 19
    // For example, age 18 gives status 0 and age 17 gives status 1.
    val os_status = if (age >= 18) 0 else 1

    val fakeManager = FakeAgeSignalsManager()
    val fakeResult = AgeSignalsResult.builder()
      .setUserStatus(os_status)
      .setAgeLower(age).setAgeUpper(age)
      .setInstallId("fake_install_id")
      .build()
    // Must be set before checkAgeSignals so that the fake returns this result.
    fakeManager.setNextAgeSignalsResult(fakeResult)

    fakeManager.checkAgeSignals(AgeSignalsRequest.builder().build())
      ?.addOnSuccessListener { ageResult ->
        result.success(buildSuccessMap(ageResult))
      }?.addOnFailureListener { e ->
        result.success(getResultMap(
          errCode = errorCodeFailed,
          errMessage = e.message
        ))
      }?.addOnCanceledListener {
        result.success(getResultMap(errCode = errorCodeCancel))
      }
  }

  // ── 公共方法 ──
  private fun buildSuccessMap(ageResult: AgeSignalsResult): Map<String, Any?> {
    // The approval date is sent as epoch milliseconds through Date.time, and err_code is 0.
    return getResultMap(
      installId = ageResult.installId(),
      userStatus = mapUserStatus(ageResult.userStatus()),
      ageLower = ageResult.ageLower(),
      ageUpper = ageResult.ageUpper(),
      mostRecentApprovalDate = ageResult.mostRecentApprovalDate()?.time,
      errCode = errorCodeSuccess
    )
  }

  /**
   * Every map carries all eight keys, with null for unset values, so the Dart side always sees the
   * same key set.
   */
  private fun getResultMap(
    installId: String? = null,
    userStatus: Int? = null,
    ageLower: Int? = null,
    ageUpper: Int? = null,
    mostRecentApprovalDate: Long? = null,
    errCode: Int? = null,
    errMessage: String? = null,
    err5Code: Int? = null
  ): Map<String, Any?> = mapOf(
    "install_id" to installId,
    "user_status" to userStatus,
    "age_lower" to ageLower,
    "age_upper" to ageUpper,
    "most_recent_approval_date" to mostRecentApprovalDate,
    "err_code" to errCode,
    "err_message" to errMessage,
    "native_err_code" to err5Code
  )
}
