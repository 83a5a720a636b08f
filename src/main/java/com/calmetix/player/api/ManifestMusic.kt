package com.calmetix.player.api

import kotlinx.serialization.Serializable

/**
 * Music configuration from the playlist manifest.
 */
@Serializable
data class ManifestMusic(
    val playlistId: String,
    val playlistName: String? = null,
    val shuffle: Boolean = false,
    val shuffleSeed: String? = null,
    val streamUrl: String? = null,
    val tracks: List<ManifestAudioTrack> = emptyList()
)
