/*
 * Serializable crop rectangle whose position and size fields are Double values.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable

@Serializable
data class SlideCropRect(
  val xPct: Double,
  val yPct: Double,
  val widthPct: Double,
  val heightPct: Double,
)
