/*
 * Serializable request body that carries many play events together in one list.
 */
package com.calmetix.player.api

import com.calmetix.player.analytics.PlayEvent
import kotlinx.serialization.Serializable

@Serializable
data class PlayEventsBatchRequest(
    val events: List<PlayEvent>,
)
