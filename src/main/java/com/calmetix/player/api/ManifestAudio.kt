package com.calmetix.player.api

import kotlinx.serialization.Serializable

/**
 * Audio settings from the manifest: playback volume and optional music.
 */
@Serializable
data class ManifestAudio(
    val volume: Int = 100,
    val music: ManifestMusic? = null,
)
