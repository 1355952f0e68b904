/*
 * Kinds of field diagnostic for native pushes, each with a code.
 */
package com.lanvatec.milelin.ichat.push

internal enum class NativePushDiagnostic(
    val code: String,
) {
    FIELD_CONFLICT(code = "field_conflict"),
    INVALID_OPTIONAL_FIELD(code = "invalid_optional_field"),
}
