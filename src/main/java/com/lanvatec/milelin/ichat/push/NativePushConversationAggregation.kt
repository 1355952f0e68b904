/*
 * Hands out numbered reservations for notifications, with one counter entry per key in a
 * concurrent map and each entry stamped with a generation from a shared counter. reserve bumps a
 * conversation's count, and independent stores a standalone count under a per-notification key.
 * Callers then check stateOf, or wrap display work in runIfCurrent, which runs it only while their
 * generation is still the stored one. invalidate marks a key stale, reserveCleared lets the
 * invalidated holder restart, and complete drops independent entries.
 */
package com.lanvatec.milelin.ichat.push

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal object NativePushConversationAggregation {
    private const val LOCK_STRIPES = 32

    // 按键哈希分段的锁池。
    private val locks: Array<Any> = Array(LOCK_STRIPES) { Any() }
    /**
     * Shared by all keys, so every Entry gets a unique, increasing generation and a reservation
     * matches only the entry it created.
     */
    private val nextGeneration = AtomicLong()
    private val entries = ConcurrentHashMap<String, Entry>()

    // 已失效的条目不提供可用计数。
    private fun Entry.usableCount(): Int? = if (invalidated) null else count

    fun reserve(
        identity: NativeNotificationIdentity,
        activeNotifications: () -> List<NativeActiveNotification>
    ): NativePushConversationReservation {
        // Throws IllegalArgumentException when the identity has no tag.
        val key = NativePushConversationIdentity.aggregationKey(identity)
        val recovered = entries[key]?.usableCount()
        var recoveryFailed = false
        // Active notifications are scanned only when there is no usable entry, for example when
        // nothing is stored yet or the entry is invalidated; the callback runs before any stripe
        // lock is taken.
        val active = if (recovered == null) {
            try {
                @Suppress("TooGenericExceptionCaught")
                activeNotifications().firstOrNull {
                    // Both identity and key must match; a negative stored count is clamped to 0,
                    // and no match gives 0.
                    it.identity == identity && it.aggregationKey == key
                }?.aggregationCount?.coerceAtLeast(0) ?: 0
            } catch (_: Exception) {
                recoveryFailed = true
                null
            }
        } else {
            null
        }

        lateinit var entry: Entry
        var recoveryCompleted = false
        synchronized(lockFor(key)) {
            entries.compute(key) { _, current ->
                val currentCount = current?.usableCount()
                // Set only when the scan failed and the key is still empty and not invalidated, so
                // the flag means the count really fell back to 1.
                recoveryCompleted = recoveryFailed &&
                    currentCount == null &&
                    current?.invalidated != true
                // For example, a stored count of 4 gives 5, and no entry with an active
                // notification showing 3 gives 4; an invalidated entry restarts at 1 and ignores
                // the scanned value.
                entry = Entry(
                    count = (
                        if (current?.invalidated == true) {
                            1
                        } else {
                            (currentCount ?: active ?: 0) + 1
                        }
                        ),
                    generation = nextGeneration.incrementAndGet()
                )
                entry
            }
        }
        return NativePushConversationReservation(
            identity = identity,
            aggregationKey = key,
            count = entry.count,
            generation = entry.generation,
            recoveryFailed = recoveryCompleted
        )
    }

    fun independent(
        identity: NativeNotificationIdentity,
        count: Int
    ): NativePushConversationReservation {
        val reservation = NativePushConversationReservation(
            identity = identity,
            aggregationKey = null,
            count = count.coerceAtLeast(1),
            generation = nextGeneration.incrementAndGet()
        )
        synchronized(lockFor(reservation.orderingKey)) {
            entries[reservation.orderingKey] = Entry(
                count = reservation.count,
                generation = reservation.generation
            )
        }
        return reservation
    }

    fun stateOf(
        reservation: NativePushConversationReservation
    ): NativePushReservationState {
        val entry = entries[reservation.orderingKey]
        return when {
            // A missing entry falls through to SUPERSEDED, and only the reservation whose entry
            // was invalidated sees INVALIDATED.
            entry?.generation == reservation.generation ->
                NativePushReservationState.CURRENT
            entry?.invalidated == true &&
                entry.invalidatedGeneration == reservation.generation ->
                NativePushReservationState.INVALIDATED
            else -> NativePushReservationState.SUPERSEDED
        }
    }

    fun reserveCleared(
        reservation: NativePushConversationReservation
    ): NativePushConversationReservation? {
        val key = reservation.orderingKey
        return synchronized(lockFor(key)) {
            var restored: Entry? = null
            entries.compute(key) { _, current ->
                if (current?.invalidated != true ||
                    current.invalidatedGeneration != reservation.generation
                ) {
                    current
                } else {
                    // An aggregated conversation restarts at 1, while an independent reservation
                    // keeps its own count, at least 1.
                    val count =
                        if (reservation.aggregationKey == null) {
                            reservation.count.coerceAtLeast(1)
                        } else {
                            1
                        }
                    Entry(
                        count = count,
                        generation = nextGeneration.incrementAndGet()
                    ).also { restored = it }
                }
            }
            restored?.let {
                NativePushConversationReservation(
                    identity = reservation.identity,
                    aggregationKey = reservation.aggregationKey,
                    count = it.count,
                    generation = it.generation
                )
            }
        }
    }

    // compute 与展示副作用共用同一锁，保证检查到展示不会被旧任务穿插。
    fun runIfCurrent(
        reservation: NativePushConversationReservation,
        task: () -> Unit
    ): NativePushReservationState {
        return synchronized(lockFor(reservation.orderingKey)) {
            val state = stateOf(reservation)
            // The task runs only for CURRENT, but the state is returned either way, so callers can
            // tell SUPERSEDED from INVALIDATED.
            if (state == NativePushReservationState.CURRENT) {
                task()
            }
            state
        }
    }

    fun complete(reservation: NativePushConversationReservation) {
        // Conversation entries are kept, so later reserve calls continue from their count; data
        // class equality also requires the stored entry not to be invalidated.
        if (reservation.aggregationKey != null) return
        // 仅清理同一代次的条目。
        entries.remove(reservation.orderingKey, Entry(reservation.count, reservation.generation))
    }

    fun invalidate(aggregationKey: String?) {
        if (aggregationKey == null) return
        // Each call writes a new generation with count 0. For example, an entry at generation 5
        // becomes generation 6 with invalidatedGeneration 5, and a second call gives generation 7,
        // still with 5.
        entries.compute(aggregationKey) { _, current ->
            Entry(
                count = 0,
                generation = nextGeneration.incrementAndGet(),
                invalidated = true,
                invalidatedGeneration = when {
                    // 已失效时保留最初失效的代次。
                    current?.invalidated == true ->
                        current.invalidatedGeneration
                    current != null -> current.generation
                    // 尚无条目时也写入失效标记。
                    else -> null
                }
            )
        }
    }

    internal fun resetForTest() {
        entries.clear()
    }

    /**
     * Mixes the high hash bits into the low ones and masks with 31, giving a stripe index from 0
     * to 31 even for negative hash codes; the mask works because LOCK_STRIPES is a power of two.
     */
    private fun lockFor(key: String): Any =
        locks[key.hashCode().let { it xor (it ushr 16) } and (LOCK_STRIPES - 1)]

    private data class Entry(
        val count: Int,
        val generation: Long,
        val invalidated: Boolean = false,
        val invalidatedGeneration: Long? = null
    )
}
