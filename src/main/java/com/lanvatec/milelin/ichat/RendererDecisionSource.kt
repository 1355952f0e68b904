/*
 * Names the origins a renderer decision can report as its source.
 */
package com.lanvatec.milelin.ichat

enum class RendererDecisionSource {
    EMERGENCY,
    DEVELOPER_OVERRIDE,
    SERVER_POLICY,
    LOCAL_BLACKLIST,
    DEFAULT,
}
