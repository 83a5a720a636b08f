/*
 * Serializable named layout holding its zones, with aspect ratio defaulting to 16 / 9.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable

@Serializable
data class ZoneLayout(
    val id: String,
    val name: String,
    val zones: List<Zone>,
    val aspectRatio: String = "16 / 9"
)
