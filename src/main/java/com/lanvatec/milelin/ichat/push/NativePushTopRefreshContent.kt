package com.lanvatec.milelin.ichat.push

import org.json.JSONObject
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Extracts a top-refresh conversion signal only when every optional field has
 * the expected type and range. Malformed metric values are ignored rather than
 * used to reject the content.
 */
internal data class NativePushTopRefreshContent(
    val category: String,
    val ctr: Double,
    val ctrAvailable: Boolean,
    val ctrStatDate: Int,
    /**
     * Analytics push type and UI type; [parse] leaves them at their defaults.
     */
    val pushType: String = "",
    val uiType: Int = 0,
) {
    companion object {
        fun parse(json: JSONObject?): NativePushTopRefreshContent? {
            if (json == null) return null
            // A missing or non-string category rejects the whole content, unlike the metric
            // fields.
            val category = json.opt("category") as? String ?: return null
            if (!isTopRefreshCategory(category)) return null
            val ctr =
                (json.opt("ctr") as? Number)
                    ?.toDouble()
                    ?.takeIf { it.isFinite() && it >= 0.0 }
            val statDate = topRefreshInteger(json.opt("ctr_stat_date"))
                ?.takeIf { isCalendarDate(it) }
            val available = json.opt("ctr_available")
            // Only the JSON boolean true counts; the string "true" or the number 1 leaves the
            // content ineligible.
            val eligible = available == true && ctr != null && statDate != null
            // When ineligible, ctr and the date are zeroed so partial metrics never reach callers.
            return NativePushTopRefreshContent(
                category = category,
                ctr = if (eligible) requireNotNull(ctr) else 0.0,
                ctrAvailable = eligible,
                ctrStatDate = if (eligible) requireNotNull(statDate).toInt() else 0,
            )
        }

        /** Accepts only real yyyyMMdd dates. */
        private fun isCalendarDate(value: Long): Boolean {
            // The range runs from 10000101 (1000-01-01) to 99991231 (9999-12-31).
            if (value !in 10_000_101L..99_991_231L) return false
            return runCatching {
                val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))
                // In non-lenient mode, timeInMillis throws for dates such as 20230230 instead of
                // rolling over into March.
                calendar.isLenient = false
                calendar.clear()
                // For example, 20240315 splits into year 2024, zero-based month 2 (March) and day
                // 15.
                calendar.set(
                    (value / 10_000).toInt(),
                    ((value / 100) % 100).toInt() - 1,
                    (value % 100).toInt(),
                )
                calendar.timeInMillis
            }.isSuccess
        }
    }
}
