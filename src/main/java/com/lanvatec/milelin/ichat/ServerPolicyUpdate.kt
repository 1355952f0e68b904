/*
 * Three results of a server policy update: store raw text with a version, withdraw, or keep.
 */
package com.lanvatec.milelin.ichat

sealed interface ServerPolicyUpdate {
    data class Store(val raw: String, val version: Int) : ServerPolicyUpdate
    data object Withdraw : ServerPolicyUpdate
    data object Keep : ServerPolicyUpdate
}
