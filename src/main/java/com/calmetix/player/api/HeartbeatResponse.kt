/*
 * Models a serializable heartbeat reply carrying a success flag and commands.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to ok=false and an empty command list.
 */
@Serializable
data class HeartbeatResponse(
    val ok: Boolean = false,
    val commands: List<HeartbeatCommand> = emptyList(),
)
