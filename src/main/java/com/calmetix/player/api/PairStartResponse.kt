/*
 * Serializable value whose two string fields have no defaults, so decoding requires both.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable

@Serializable
data class PairStartResponse(
    val pairingCode: String,
    val expiresAt: String,
)
