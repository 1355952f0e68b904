/*
 * Records a room session's memory context and reports memory pressure, memory samples and how the
 * previous run ended. initialize must run first: it registers for trim callbacks and queues a load
 * of the saved checkpoint into previous on the worker thread. execute dispatches requests.
 * probePressure goes through the shared RoomPressureProbe, and every other method runs on the
 * single worker thread. Results and pressure events are posted to the main thread. At an exits
 * call, the checkpoint left by the earlier run is checked against Android exit records to describe
 * how that run ended.
 */
package com.lanvatec.milelin.ichat

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Room memory observability: pressure callbacks, memory samples and exit records.
 */
object RoomMemoryMonitor : ComponentCallbacks2 {
  /**
   * Because this executor has one thread, preference access and the previous field stay ordered.
   * The load queued by initialize runs before any later execute task.
   */
  private val worker = Executors.newSingleThreadExecutor()
  private val probeWorker = Executors.newSingleThreadExecutor()
  /**
   * Each block swallows its own failure, so a partial map still reaches the probe. The probe then
   * grades the map as valid, partial or unavailable.
   */
  private val pressureProbe = RoomPressureProbe(probeWorker, SystemClock::elapsedRealtime, SystemClock::elapsedRealtimeNanos) {
    val values = mutableMapOf<String, Any>()
    try {
      val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val info = ActivityManager.MemoryInfo()
      manager.getMemoryInfo(info)
      values += mapOf(
        "avail_mem" to info.availMem, "total_mem" to info.totalMem,
        "threshold" to info.threshold, "low_memory" to info.lowMemory,
      )
    } catch (_: Exception) {}
    try {
      val runtime = Runtime.getRuntime()
      values["java_heap_used"] = runtime.totalMemory() - runtime.freeMemory()
      values["java_heap_max"] = runtime.maxMemory()
    } catch (_: Exception) {}
    values
  }
  private val main = Handler(Looper.getMainLooper())
  private val listeners = mutableSetOf<(Map<String, Any?>) -> Unit>()
  /**
   * Gives the process start as wall-clock time. Current time minus uptime is the boot moment, and
   * adding the process's own start in elapsed time gives the start. It is saved with each
   * checkpoint and is the upper bound when matching exit timestamps.
   */
  private val startMs = System.currentTimeMillis() - SystemClock.elapsedRealtime() + Process.getStartElapsedRealtime()
  private lateinit var app: Context
  private var initialized = false
  private var previous: JSONObject? = null
  private var lastWarning = 0L
  private var lastLevel = 0

  @Synchronized fun initialize(context: Context) {
    if (initialized) return
    initialized = true
    app = context.applicationContext
    app.registerComponentCallbacks(this)
    // If the checkpoint is missing or cannot be parsed, previous stays null, and exits then
    // reports nothing.
    worker.execute { previous = try { JSONObject(store().getString("context", "") ?: "") } catch (_: Exception) { null } }
  }
  private fun store() = app.getSharedPreferences("room_memory_observability", Context.MODE_PRIVATE)
  fun listen(listener: (Map<String, Any?>) -> Unit) {
    listeners += listener
    // A listener added within 5 seconds of a pressure event gets the last level immediately, on
    // the calling thread.
    if (SystemClock.elapsedRealtime() - lastWarning < 5_000 && lastLevel != 0) listener(mapOf("pressure" to true, "level" to lastLevel))
  }
  fun unlisten(listener: (Map<String, Any?>) -> Unit) { listeners -= listener }

  /**
   * Only levels accepted by RoomMemoryPolicy.isPressure are recorded and broadcast. The listener
   * set is copied before iterating, so callbacks may add or remove listeners.
   */
  private fun warn(level: Int) {
    if (!RoomMemoryPolicy.isPressure(level)) return
    lastLevel = level; lastWarning = SystemClock.elapsedRealtime()
    main.post { listeners.toList().forEach { it(mapOf("pressure" to true, "level" to level)) } }
  }
  override fun onTrimMemory(level: Int) = warn(level)
  /**
   * onLowMemory is reported as level 80, the value of TRIM_MEMORY_COMPLETE.
   */
  override fun onLowMemory() = warn(80)
  override fun onConfigurationChanged(config: Configuration) {}

  fun execute(method: String, args: Map<*, *>?, done: (Map<String, Any?>) -> Unit) {
    // Probes skip the worker so they never wait behind preference work. The probe may answer from
    // its cache.
    if (method == "probePressure") { pressureProbe.request { values -> main.post { done(values) } }; return }
    worker.execute {
      val result: Map<String, Any?> = try { when (method) {
        "sample" -> mutableMapOf<String, Any?>("native_heap" to Debug.getNativeHeapAllocatedSize()).also {
          // Only a Boolean true reads PSS. If no record is returned, kbBytes turns the resulting 0
          // into -1.
          if (args?.get("deep") == true) {
            val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = manager.getProcessMemoryInfo(intArrayOf(Process.myPid())).firstOrNull()
            it["pss"] = RoomMemoryPolicy.kbBytes(info?.totalPss?.toLong() ?: 0L)
          }
        }
        "checkpoint" -> {
          JSONObject().also { c ->
            val keys = setOf("session_hash", "account_hash", "in_room", "time_ms", "scene", "tier", "pressure", "policy_version", "rss", "pss", "native_heap", "anim_count")
            // Keeps only listed keys whose values are numbers, Booleans or strings of up to 100
            // characters. Anything else is dropped silently.
            args?.forEach { (k, v) -> if (k is String && k in keys && (v is Number || v is Boolean || (v is String && v.length <= 100))) c.put(k, v) }
            // The pid and start time tie the checkpoint to this process, so the next run can find
            // its exit record. Saving does not change previous.
            c.put("pid", Process.myPid()).put("process_start_ms", startMs); store().edit().putString("context", c.toString()).apply()
          }
          null
        }
        "exits" -> mapOf("records" to exits())
        "clearContext" -> { previous = null; store().edit().remove("context").remove("dedupe").apply(); null }
        else -> null
      } ?: emptyMap() } catch (_: Exception) { emptyMap() }
      // A failing call or an unknown method still answers, with an empty map.
      main.post { done(result) }
    }
  }

  private fun exits(): List<Map<String, Any?>> {
    val prev = previous ?: return emptyList()
    // Exits are reported only when the earlier run's checkpoint says it was in a room.
    if (!prev.optBoolean("in_room", false)) return emptyList()
    val p = store()
    // Holds keys that have already been reported, joined with '|', so repeated calls return each
    // exit once.
    val dedupe = (p.getString("dedupe", "") ?: "").split('|').filter { it.isNotEmpty() }.toMutableList()
    val out = mutableListOf<Map<String, Any?>>()
    var supported = false
    val base = mapOf("session_hash" to prev.optString("session_hash"), "account_hash" to prev.optString("account_hash"), "pressure" to prev.optInt("pressure", -1))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val lowMemorySupported = ActivityManager.isLowMemoryKillReportSupported()
      // Asks for up to 16 records for the saved pid. A match also needs the main package process
      // and a timestamp between the checkpoint time and this process's start. If time_ms is
      // missing, its default of Long.MAX_VALUE makes that range empty.
      for (e in manager.getHistoricalProcessExitReasons(app.packageName, prev.optInt("pid", 0), 16)) {
        if (e.pid == prev.optInt("pid") && RoomMemoryPolicy.matches(e.processName, app.packageName, e.timestamp, prev.optLong("time_ms", Long.MAX_VALUE), startMs)) {
          supported = true; val key = "${e.pid}:${e.timestamp}:${e.reason}"
          if (key !in dedupe) { dedupe += key; out += base + mapOf("source" to "android_exit", "time_ms" to e.timestamp, "reason" to e.reason, "low_memory_supported" to lowMemorySupported, "rss" to RoomMemoryPolicy.kbBytes(e.rss), "pss" to RoomMemoryPolicy.kbBytes(e.pss)) }
        }
      }
    }
    // When no exit record matched, including below API 30, one suspected abnormal end is reported
    // per session and process start.
    if (!supported) {
      val key = "suspected:${prev.optString("session_hash")}:${prev.optLong("process_start_ms")}"
      if (key !in dedupe) { dedupe += key; out += base + mapOf("source" to "suspected_abnormal_end", "reason" to -1, "rss" to -1, "pss" to -1) }
    }
    // Only the newest 32 keys are kept.
    p.edit().putString("dedupe", dedupe.takeLast(32).joinToString("|")).apply()
    return out
  }
}
