/*
 * Serializable value holding a zone's key, name, and its xPct, yPct, widthPct and heightPct
 * doubles.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable

@Serializable
data class Zone(
    val key: String,
    val name: String,
    val xPct: Double,
    val yPct: Double,
    val widthPct: Double,
    val heightPct: Double,
)
