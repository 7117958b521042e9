package dev.ralvilia.tv

import kotlinx.serialization.Serializable

/**
 * Metadata describing a discovered TV device.
 * Every field except `name` defaults to "".
 */
@Serializable
data class TvDeviceInfo(
    val name: String,
    val modelName: String = "",
    val vendorName: String = "",
    val serialNumber: String = "",
    val udn: String = "",
    val macAddress: String = "",
    val softwareVersion: String = "",
)
