/*
 * Decides which trim levels count as pressure, matches exit records by process and time window,
 * and converts kilobytes to bytes.
 */
package com.lanvatec.milelin.ichat

object RoomMemoryPolicy {
  fun isPressure(level: Int) = level in setOf(5, 10, 15, 60, 80)
  fun matches(process: String, main: String, time: Long, start: Long, end: Long) =
    process == main && time in start..end
  fun kbBytes(kb: Long) = if (kb > 0) kb * 1024 else -1L
}
