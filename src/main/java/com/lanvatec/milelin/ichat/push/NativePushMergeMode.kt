/*
 * Pairs each merge mode with the lowercase string used as its wire value.
 */
package com.lanvatec.milelin.ichat.push

enum class NativePushMergeMode(val wireValue: String) {
    OFF("off"), SINGLE("single"), GROUP("group")
}
