/*
 * Checks that PlayTracker forgets a zone once a manifest refresh no longer contains it, both in
 * drained events and in the primary current slide.
 */
package com.calmetix.player.analytics

import com.calmetix.player.api.ManifestResponse
import com.calmetix.player.api.ManifestSlide
import com.calmetix.player.api.ZoneManifest
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class PlayTrackerTest {
    private val start = "2026-01-01T00:00:00Z"
    /**
     * Epoch milliseconds of the playlist start shared by every zone, so check(t0) is the first
     * instant of each playlist.
     */
    private val t0 = Instant.parse(start).toEpochMilli()

    private fun zone(vararg slideIds: String) =
        ZoneManifest(playlistStartedAt = start, slides = slideIds.map { ManifestSlide(it, 0, 1, "image") })

    @Test
    fun zoneDroppedByARefreshIsNoLongerReported() {
        val tracker = PlayTracker()
        tracker.updateManifest(ManifestResponse("s", zones = mapOf("a" to zone("a1", "a2"), "b" to zone("b1", "b2"))))
        // The first check at the playlist start sees both zones; the second, one second later,
        // runs after zone a was removed.
        tracker.check(t0)
        tracker.updateManifest(ManifestResponse("s", zones = mapOf("b" to zone("b1", "b2"))))
        tracker.check(t0 + 1000)

        assertEquals(listOf("b"), tracker.drain().map { it.zoneIndex })
        // One second after the start, with the slide arguments zone uses, zone b has moved on to
        // its second slide.
        assertEquals("b2", tracker.primaryCurrentSlideId())
    }
}
