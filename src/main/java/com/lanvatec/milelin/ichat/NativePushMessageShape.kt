/*
 * Holds two string values, fields and urlFields, with data-class equality and copy.
 */
package com.lanvatec.milelin.ichat

internal data class NativePushMessageShape(
    val fields: String,
    val urlFields: String
)
