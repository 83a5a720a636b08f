/*
 * Holds one manifest object as a kotlinx-serializable value, with an id, a type string and four
 * Double placement values, plus optional type-specific content.
 */
package com.calmetix.player.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only id, type and the four placement Doubles have no defaults, so decoding fails if any is
 * missing; missing optional fields become null, or false for locked, loop and playSound.
 */
@Serializable
data class ManifestObject(
    val id: String,
    val type: String,
    val xPct: Double,
    val yPct: Double,
    val widthPct: Double,
    val heightPct: Double,
    val locked: Boolean = false,
    val contentHash: String? = null,
    val url: String? = null,
    val mimeType: String? = null,
    val fileSizeBytes: Long? = null,
    val textContent: TextContent? = null,
    val fontUrl: String? = null,
    val webpageUrl: String? = null,
    val streamUrl: String? = null,
    val videoInputLabel: String? = null,
    val widgetType: String? = null,
    val widgetConfig: JsonObject? = null,
    val cropRect: SlideCropRect? = null,
    val focus: String? = null,
    val loop: Boolean = false,
    val playSound: Boolean = false,
)
