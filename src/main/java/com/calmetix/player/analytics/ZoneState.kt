package com.calmetix.player.analytics

import com.calmetix.player.api.ManifestSlide

/**
 * Per-zone tracking state.
 */
internal data class ZoneState(
    var playlistId: String? = null,
    var slides: List<ManifestSlide> = emptyList(),
    var playlistStartedAt: String? = null,
    var currentSlideId: String? = null,
    var currentSlideType: String? = null,
    var currentSlideStartedAt: Long? = null // epoch millis
)
