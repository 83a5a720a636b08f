/*
 * Serializable report of app version and cache and free-disk byte counts, with optional
 * currentSlideId, motionAgoMs and deviceInfo fields that default to null.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatRequest(
    val appVersion: String,
    val cacheSizeBytes: Long,
    val freeDiskBytes: Long,
    val currentSlideId: String? = null,
    val motionAgoMs: Long? = null,
    val deviceInfo: DeviceInfo? = null,
)
