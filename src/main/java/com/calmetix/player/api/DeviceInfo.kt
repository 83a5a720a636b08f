/*
 * Holds a serializable snapshot of a device's platform, hardware, memory, disk, network and
 * capability details.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable

/**
 * Only platform and capabilities have no defaults, so decoding fails when either is missing.
 */
@Serializable
data class DeviceInfo(
    val platform: String,
    val osVersion: String? = null,
    val model: String? = null,
    val manufacturer: String? = null,
    val uptimeSeconds: Long? = null,
    val memTotalBytes: Long? = null,
    val memFreeBytes: Long? = null,
    val diskTotalBytes: Long? = null,
    val network: DeviceNetwork? = null,
    val capabilities: List<String>,
    val notes: List<String> = emptyList(),
)
