package com.calmetix.player.api

import kotlinx.serialization.Serializable

/**
 * Videowall info block.
 */
@Serializable
data class VideoWallInfo(
    val rows: Int,
    val cols: Int,
    val row: Int,
    val col: Int,
)
