/*
 * Serializable update-check result; only updateAvailable is required, and the other fields default
 * to null when their keys are absent.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckUpdateResponse(
  val updateAvailable: Boolean,
  val version: String? = null,
  val downloadUrl: String? = null,
  val sha512: String? = null,
  val fileSizeBytes: Long? = null,
  val releaseNotes: String? = null
)
