/*
 * Serializable request body for a playback error, with one required message field.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackErrorRequest(
    val message: String,
)
