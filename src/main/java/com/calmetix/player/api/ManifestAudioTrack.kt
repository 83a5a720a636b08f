package com.calmetix.player.api

import kotlinx.serialization.Serializable

/**
 * Audio track listed in a manifest.
 */
@Serializable
data class ManifestAudioTrack(
    val id: String,
    val name: String? = null,
    val contentHash: String? = null,
    val url: String,
    val mimeType: String? = null,
    val fileSizeBytes: Long? = null,
    /**
     * Optional track duration in milliseconds.
     */
    val durationMs: Long? = null,
)
