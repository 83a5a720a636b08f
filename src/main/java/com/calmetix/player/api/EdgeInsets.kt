package com.calmetix.player.api

import kotlinx.serialization.Serializable

/**
 * Padding in pixels, one value per edge (top, right, bottom, left, in that order).
 */
@Serializable
data class EdgeInsets(
    val topPx: Int = 0,
    val rightPx: Int = 0,
    val bottomPx: Int = 0,
    val leftPx: Int = 0,
)
