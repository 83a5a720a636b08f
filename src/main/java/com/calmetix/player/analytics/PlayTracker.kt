package com.calmetix.player.analytics

import com.calmetix.player.api.ManifestResponse
import com.calmetix.player.api.ManifestSlide
import java.time.Instant

/**
 * Tracks which slide is currently showing in each zone and emits PlayEvent
 * entries when the slide changes.
 */
class PlayTracker {
    private val zones: MutableMap<String, ZoneState> = mutableMapOf()
    private val pending: MutableList<PlayEvent> = mutableListOf()

    /**
     * Update our zone/slide model from manifest data.
     * Does NOT emit plays — emits only when a slide advance is detected in check().
     */
    fun updateManifest(manifest: ManifestResponse) {
        // Zones the manifest no longer has are dropped, so their slides stop being reported.
        zones.keys.retainAll(manifest.zones.keys)
        for ((zoneIndex, zone) in manifest.zones) {
            // Existing state is kept, so a manifest refresh does not reset the current slide or
            // emit a play.
            val z = zones.getOrPut(zoneIndex) { ZoneState() }
            z.playlistId = zone.playlistId
            z.slides = zone.slides
            z.playlistStartedAt = zone.playlistStartedAt
        }
    }

    /**
     * Compute which slide of a zone's playlist is visible at [now].
     * Returns the currently-visible slide index, or null if there are no slides.
     */
    private fun computeCurrentSlideIndex(
        slides: List<ManifestSlide>,
        playlistStartedAt: String,
        now: Long
    ): Int? {
        if (slides.isEmpty()) return null

        // Durations under one second count as one second, so a non-empty list always has a
        // positive total. Durations of 10, 0 and 5 give 10000, 1000 and 5000 ms, 16000 in total.
        val durationsMs = slides.map { it.durationSeconds.coerceAtLeast(1) * 1000L }
        val totalMs = durationsMs.sum()
        if (totalMs <= 0L) return null

        // A malformed timestamp throws here and ends the whole check() pass.
        val startMs = Instant.parse(playlistStartedAt).toEpochMilli()
        // Kotlin's % keeps the dividend's sign, so a time before the start gives a negative
        // offset. With a 16000 ms total, 3000 ms early gives -3000, then 13000, which is slide 2.
        var offset = (now - startMs) % totalMs
        if (offset < 0) offset += totalMs

        var cumulative = 0L
        for (i in slides.indices) {
            cumulative += durationsMs[i]
            if (offset < cumulative) return i
        }
        return 0
    }

    /**
     * Check each zone for slide changes.
     */
    fun check(now: Long = System.currentTimeMillis()) {
        for ((zoneIndex, z) in zones) {
            val playlistStartedAt = z.playlistStartedAt ?: continue
            if (z.slides.isEmpty()) continue

            val idx = computeCurrentSlideIndex(z.slides, playlistStartedAt, now) ?: continue
            val currentSlide = z.slides[idx]

            if (currentSlide.id != z.currentSlideId) {
                // Slide changed — emit the finished slide's play event
                val prevSlideId = z.currentSlideId
                val prevType = z.currentSlideType
                val prevStartedAt = z.currentSlideStartedAt

                // The first slide seen in a zone has no earlier slide, so nothing is emitted.
                if (prevSlideId != null && prevStartedAt != null) {
                    pending.add(
                        PlayEvent(
                            slideId = prevSlideId,
                            playlistId = z.playlistId,
                            zoneIndex = zoneIndex,
                            slideType = prevType,
                            startedAt = Instant.ofEpochMilli(prevStartedAt).toString(),
                            durationMs = now - prevStartedAt
                        )
                    )
                }

                z.currentSlideId = currentSlide.id
                z.currentSlideType = currentSlide.type
                // Durations count from the check() that noticed the change, so their accuracy
                // depends on how often check() runs.
                z.currentSlideStartedAt = now
            }
        }
    }

    /** Drain all pending play events. */
    fun drain(): List<PlayEvent> {
        val result = pending.toList()
        pending.clear()
        return result
    }

    /**
     * Get the current slide ID from the primary zone (lowest zone index).
     */
    fun primaryCurrentSlideId(): String? =
        zones.minByOrNull { it.key }?.value?.currentSlideId
}
