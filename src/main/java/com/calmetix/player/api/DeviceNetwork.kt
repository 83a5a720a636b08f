package com.calmetix.player.api

import kotlinx.serialization.Serializable

/**
 * The device's current network state: connection [type], optional Wi-Fi signal
 * strength in percent, and optional local IP address.
 */
@Serializable
data class DeviceNetwork(
    val type: String,
    val wifiSignalPercent: Int? = null,
    val localIp: String? = null,
)
