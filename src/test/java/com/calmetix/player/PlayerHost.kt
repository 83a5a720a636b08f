/*
 * Polls a hosted player every 100 ms of wall time and advances the main looper by the same amount
 * each pass. It prints only what changed since the previous pass.
 */
package com.calmetix.player

import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs the player on Robolectric, its host here, for `-Dplayer.seconds` (default 600) against the
 * server named by -Dcalmetix.api and -Dcalmetix.realtime (see the README). It does the host's part
 * only, and prints what the screen shows: the diagnostic text and each call MainActivity makes to
 * the page. No page runs here, so each call's answer is null.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptedWebView::class])
class PlayerHost {
    @Test
    fun run() {
        val player = HostedPlayer()
        // With the default of 600 the loop ends 600,000 ms after it starts; a property that is not
        // a number throws before the loop begins.
        val end = System.currentTimeMillis() + (System.getProperty("player.seconds") ?: "600").toLong() * 1000
        var shown = 0
        var screen = ""
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // shown counts the scripts already printed, so only scripts added during this pass are
            // printed, each cut to 400 characters.
            ScriptedWebView.scripts.drop(shown).forEach { println("page <- ${it.take(400)}") }
            shown = ScriptedWebView.scripts.size
            // Only visible TextViews count, joined with " | ", and the line is printed only when
            // that text differs from the previous pass.
            val now = descendants(player.activity.window.decorView).filterIsInstance<TextView>()
                .filter { it.isShown }.joinToString(" | ") { it.text }
            if (now != screen) println("screen: $now")
            screen = now
        }
        player.stop()
    }
}
