/*
 * Pairs a JSON object with a flag marking malformed input.
 */
package com.lanvatec.milelin.ichat.push

import org.json.JSONObject

internal data class ParsedJsonObject(
    val value: JSONObject,
    val malformed: Boolean
)
