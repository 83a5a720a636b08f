/*
 * Serializable outcome of a command, keyed by commandId and status; message and free-form JSON
 * data are optional.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class CommandResultRequest(
  val commandId: String,
  val status: String,
  val message: String? = null,
  val data: JsonObject? = null
)
