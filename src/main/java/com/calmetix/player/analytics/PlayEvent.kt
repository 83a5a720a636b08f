package com.calmetix.player.analytics

import kotlinx.serialization.Serializable

/** One finished showing of a slide in a zone, as PlayTracker saw it. */
@Serializable
data class PlayEvent(
    val slideId: String,
    val playlistId: String? = null,
    val zoneIndex: String,
    val slideType: String? = null,
    val startedAt: String,
    val durationMs: Long,
)
