/*
 * Serializable command with a required command string, an optional id, and an arbitrary JSON
 * payload; both optional fields default to null.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class HeartbeatCommand(
    val id: String? = null,
    val command: String,
    val payload: JsonElement? = null,
)
