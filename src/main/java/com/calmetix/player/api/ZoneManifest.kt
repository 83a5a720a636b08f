/*
 * Serializable playlist state for a zone; every field has a default, so missing keys decode as
 * null or an empty slide list.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable

@Serializable
data class ZoneManifest(
    val playlistId: String? = null,
    val playlistName: String? = null,
    val slides: List<ManifestSlide> = emptyList(),
    val playlistStartedAt: String? = null,
    val reshuffleSeed: String? = null
)
