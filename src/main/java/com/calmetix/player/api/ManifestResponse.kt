/*
 * Describes a screen's manifest payload as a kotlinx.serialization data class, with screenId as
 * the only field without a default.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable

/**
 * Keys absent from the payload take these defaults on decoding, so zones becomes an empty map and
 * rotate180 becomes false.
 */
@Serializable
data class ManifestResponse(
    val screenId: String,
    val zoneLayout: ZoneLayout? = null,
    val zones: Map<String, ZoneManifest> = emptyMap(),
    val rotate180: Boolean = false,
    val edgeInsets: EdgeInsets? = null,
    val videoWall: VideoWallInfo? = null,
    val serverTime: String? = null,
    val clockOffsetMs: Long? = null,
    val motion: MotionConfig? = null,
    val audio: ManifestAudio? = null,
)
