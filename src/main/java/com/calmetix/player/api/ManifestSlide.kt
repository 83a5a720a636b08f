/*
 * Holds one manifest slide as serializable data; absent animation or objects decode as null or
 * empty.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable

@Serializable
data class ManifestSlide(
    val id: String,
    val order: Int,
    val durationSeconds: Int,
    val type: String,
    val animation: String? = null,
    val objects: List<ManifestObject> = emptyList(),
)
