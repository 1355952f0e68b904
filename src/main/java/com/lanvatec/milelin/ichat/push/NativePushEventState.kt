/*
 * Bundles stored event, observation and receipt JSON with a flag saying the stored state needs
 * repair.
 */
package com.lanvatec.milelin.ichat.push

import org.json.JSONArray
import org.json.JSONObject

internal data class NativePushEventState(
    val events: JSONArray,
    val observations: JSONObject,
    val receipts: JSONObject,
    val needsRepair: Boolean,
)
