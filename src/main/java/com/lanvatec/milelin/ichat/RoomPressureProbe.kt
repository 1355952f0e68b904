/*
 * Shares one memory read among concurrent requests. A request is answered from the cached result
 * when that result is under a second old and no read is running. Otherwise the callback is queued,
 * and only the caller that finds no read running starts one on the executor. Each result is
 * graded, given a sequence number and timing, cached, and then delivered to every queued waiter
 * outside the lock.
 */
package com.lanvatec.milelin.ichat

import java.util.concurrent.Executor
import kotlin.ranges.coerceAtLeast

class RoomPressureProbe(
  private val executor: Executor,
  private val elapsedMs: () -> Long,
  private val elapsedNanos: () -> Long,
  private val read: () -> Map<String, Any?>,
) {
  private val lock = Object()
  private var inFlight = false
  private var sequence = 0L
  private var last: Map<String, Any?>? = null
  private val waiters = ArrayList<(Map<String, Any?>) -> Unit>()

  fun request(done: (Map<String, Any?>) -> Unit) {
    val fresh = synchronized(lock) {
      val cached = last
      val observedMs = cached?.get("elapsed_ms") as Long?
      val age = if (cached == null || observedMs == null) null else elapsedMs() - observedMs
      // Reuse the last sample while it is less than a second old
      if (!inFlight && cached != null && age != null && age in 0 until 1_000) {
        cached + ("sample_age_ms" to age)
      } else {
        waiters += done
        // A read is already running, and this callback will be served by it.
        if (inFlight) return
        inFlight = true
        null
      }
    }
    if (fresh != null) { done(fresh); return }

    executor.execute {
      var values = emptyMap<String, Any?>()
      val startedMs = elapsedMs()
      val startedNanos = elapsedNanos()
      try { values = read() } catch (_: Exception) { values = emptyMap() }
      // The system fields need a non-negative avail_mem, a positive threshold and a Boolean
      // low_memory.
      val externalValid = (values["avail_mem"] as? Long).let { it != null && it >= 0 } &&
        (values["threshold"] as? Long).let { it != null && it > 0 } &&
        values["low_memory"] is Boolean
      val runtimeTotal = values["java_heap_used"] as? Long
      val runtimeMax = values["java_heap_max"] as? Long
      // For example, 40 MB used of a 256 MB maximum is valid. Use above the maximum, or a maximum
      // of 0, is not.
      val runtimeValid = runtimeTotal != null && runtimeMax != null && runtimeMax > 0 &&
        runtimeTotal in 0..runtimeMax
      val status = when {
        externalValid && runtimeValid -> "valid"
        externalValid || runtimeValid -> "partial"
        else -> "unavailable"
      }
      val results: Map<String, Any?>
      val pending: List<(Map<String, Any?>) -> Unit>
      synchronized(lock) {
        sequence += 1
        results = values + mapOf(
          "status" to status,
          "sample_seq" to sequence,
          "elapsed_ms" to startedMs,
          "duration_us" to ((elapsedNanos() - startedNanos) / 1_000).coerceAtLeast(0),
        )
        // elapsed_ms is the read's start time, so the cache age counts from when the read began.
        last = results
        inFlight = false
        pending = waiters.toList()
        waiters.clear()
      }
      pending.forEach {
        // Each waiter gets its own sample_age_ms, measured from the read's start.
        it(results + ("sample_age_ms" to (elapsedMs() - startedMs).coerceAtLeast(0)))
      }
    }
  }
}
