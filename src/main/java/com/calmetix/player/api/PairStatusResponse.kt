package com.calmetix.player.api

import kotlinx.serialization.Serializable

/**
 * Pairing status of the screen. Every field may be left out of the
 * payload and then falls back to its default.
 */
@Serializable
data class PairStatusResponse(
    val claimed: Boolean = false,
    val screenId: String? = null,
    val deviceToken: String? = null,
    val error: String? = null,
)
