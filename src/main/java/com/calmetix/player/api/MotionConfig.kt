/*
 * Serializable motion settings in which every field except triggered has a default, so decoded
 * input need only supply triggered.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable

@Serializable
data class MotionConfig(
    val holdSeconds: Int = 30,
    val minSeconds: Int = 0,
    val minCm: Int? = null,
    val maxCm: Int? = null,
    val finishVideo: Boolean = false,
    val triggered: ZoneManifest,
)
