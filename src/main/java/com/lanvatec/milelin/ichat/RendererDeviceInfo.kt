/*
 * Immutable snapshot of the platform version and nullable hardware, SoC and GPU identification
 * strings.
 */
package com.lanvatec.milelin.ichat

data class RendererDeviceInfo(
    val sdk: Int,
    val manufacturer: String?,
    val model: String?,
    val device: String?,
    val hardware: String?,
    val board: String?,
    val socManufacturer: String?,
    val socModel: String?,
    val gpu: String?
)
