package com.calmetix.player.api

import kotlinx.serialization.Serializable

/**
 * Inline text content with its font size, colours and optional text direction.
 */
@Serializable
data class TextContent(
  val text: String,
  val fontSize: Int,
  val color: String,
  val backgroundColor: String,
  val direction: String? = null,
)
