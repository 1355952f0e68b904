/*
 * Carries the chosen renderer with its source, rule id, reason and optional expiry.
 */
package com.lanvatec.milelin.ichat

data class RendererDecision(
    val renderer: FlutterRenderer,
    val source: RendererDecisionSource,
    val ruleId: String,
    val reason: String,
    val expireAt: Long? = null,
)
