/*
 * Three states a reservation can take: current, superseded or invalidated.
 */
package com.lanvatec.milelin.ichat.push

internal enum class NativePushReservationState {
    CURRENT,
    SUPERSEDED,
    INVALIDATED,
}
