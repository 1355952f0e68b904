/*
 * Computes a colon-separated uppercase hex digest of signature bytes; the public entry point does
 * nothing.
 */
package com.lanvatec.milelin.ichat

import android.content.pm.PackageManager

import java.security.MessageDigest

object SignatureUtils {

    fun printAppSignatures(packageName: String, pm: PackageManager) {
        // Intentionally does nothing.
    }

    @Suppress("unused")
    private fun getDigest(signature: ByteArray, algorithm: String): String {
        val sig: MessageDigest = MessageDigest.getInstance(algorithm)
        val signatureBytes: ByteArray = sig.digest(signature)
        // Each digest byte becomes two uppercase hex digits, so bytes 0x0A and 0xFF give "0A:FF".
        return signatureBytes.joinToString(":") { String.format("%02X", it) }
    }
}
