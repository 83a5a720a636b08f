/*
 * Drives WatchdogService on Robolectric's main looper, advancing fake time to check that
 * MainActivity is started only after the player has been hidden for about thirty seconds, and
 * never while it is visible.
 */
package com.calmetix.player.watchdog

import android.os.Looper
import com.calmetix.player.MainActivity
import com.calmetix.player.PlayerRepository
import com.calmetix.player.resetPlayerState
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchdogServiceTest {
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * The main looper is advanced by hand with idleFor, so the service's posted work runs only
     * when the test moves the clock.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * Shared PlayerRepository state is reset before each test so visibility flags from earlier
     * tests cannot leak in.
     */
    @Before
    fun setUp() = resetPlayerState()

    @Test
    fun restartsThePlayerAfterTwoHiddenChecksOnly() {
        PlayerRepository.activityVisible = true
        val service = Robolectric.buildService(WatchdogService::class.java).create()
        looper.idleFor(Duration.ofSeconds(31))
        assertNull(app.nextStartedActivity)
        PlayerRepository.activityVisible = false
        // Fifteen hidden seconds must not yet trigger a restart; nextStartedActivity also removes
        // what it returns, so the next check sees only new starts.
        looper.idleFor(Duration.ofSeconds(15))
        assertNull(app.nextStartedActivity)
        looper.idleFor(Duration.ofSeconds(15))
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
        service.destroy()
    }
}
