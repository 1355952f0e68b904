/*
 * Bundles the push analytics values into one immutable object with data-class equality, hashing
 * and copy.
 */
package com.lanvatec.milelin.ichat.push

/**
 * All twelve constructor values are required; every one except identity is a non-null String.
 */
data class NativePushAnalyticsContext(
    val endpoint: String,
    val appName: String,
    val appLanguage: String,
    val deviceId: String,
    val installMark: String,
    val appVersion: String,
    val appVersionCode: String,
    val userAgent: String,
    val appsFlyerId: String,
    val firebaseId: String,
    val identity: NativePushAnalyticsIdentity,
    val source: String
)
