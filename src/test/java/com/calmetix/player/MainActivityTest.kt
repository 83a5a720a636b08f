/*
 * Drives MainActivity through HostedPlayer against a FakeServer, with ScriptedWebView recording
 * every call the activity makes to the page. It then checks what reaches the page, what is posted
 * to the server and which activities are started. Each test resets the shared player state and
 * serves the pairing and manifest routes first. Only then does it store or clear a device token
 * and launch the player, because the token decides whether the player pairs or plays.
 */
package com.calmetix.player

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.view.KeyEvent
import android.view.WindowManager
import com.calmetix.player.admin.CalmeTixDeviceAdminReceiver
import com.calmetix.player.auth.DeviceTokenStore
import com.calmetix.player.boot.StartOnBootActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptedWebView::class])
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server on its own port.
     */
    private val server = FakeServer()
    private val app = RuntimeEnvironment.getApplication()
    private var player: HostedPlayer? = null

    @Before
    fun setUp() {
        resetPlayerState()
        // servePlayer must run first, because the json calls below replace its routes; the
        // manifest here therefore reports screen-7 instead of servePlayer's default.
        server.servePlayer()
        server.json("/v1/pair/start", """{"pairingCode":"ABC123","expiresAt":"x"}""")
        server.json("/v1/pair/status", """{"claimed":false}""")
        server.json("/v1/manifest", """{"screenId":"screen-7"}""")
    }

    @After
    fun tearDown() {
        // player stays null when a test fails before launching, hence the safe call.
        player?.stop()
        server.shutdown()
    }

    @Test
    fun unpairedPlayerShowsItsCodeAndPromptsForStartOnBootOnce() {
        val activity = start(token = null).activity

        // The pairing code reaches the page asynchronously, so waitFor idles the main looper until
        // the script shows up.
        waitFor("the code on the page") { "window.setPairingCode(\"ABC123\")" in ScriptedWebView.scripts }
        assertEquals(StartOnBootActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A second launch on the same app must not prompt again: the first prompt is remembered,
        // so the fresh activity starts nothing.
        player!!.stop()
        player = HostedPlayer()
        assertNull(shadowOf(player!!.activity).nextStartedActivity)
    }

    @Test
    fun manifestGoesToThePageAndPageErrorsToTheServer() {
        // The page answers the drain script with one queued error and every other script with
        // null; the player must post that error as a message body.
        ScriptedWebView.answer = { if ("__drainPlaybackErrors" in it) """["video failed: v.mp4"]""" else "null" }
        start()

        waitFor("the manifest on the page") { ScriptedWebView.scripts.any { it.startsWith("window.setManifest(") && "screen-7" in it } }
        assertEquals("""{"message":"video failed: v.mp4"}""", server.await("/v1/playback-errors").body.readUtf8())
    }

    @Test
    fun motionKeyIsRecordedAndItsBandSentToThePage() {
        val activity = start().activity

        // Ctrl+Alt+F12 pressed down is the motion key: the page must receive band 5 and the
        // repository must stamp the motion time.
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F12, 0, KeyEvent.META_CTRL_ON or KeyEvent.META_ALT_ON))

        assertTrue("window.motionDetected && window.motionDetected(5)" in ScriptedWebView.scripts)
        assertNotNull(PlayerRepository.lastMotionAt)
    }

    @Test
    fun setupScreenOpensOnMenuAndOnOkHeldTwoSeconds() {
        val activity = start().activity
        // nextStartedActivity pops the queue, so each call sees only activities started since the
        // previous check.
        fun opened() = shadowOf(activity).nextStartedActivity?.component?.className == StartOnBootActivity::class.java.name

        // KeyEvent takes downTime, eventTime, action, code and repeat: this OK press is held for
        // 1000 ms and must not open setup, while the repeat at eventTime 2000 reaches two seconds
        // and does.
        activity.dispatchKeyEvent(KeyEvent(0, 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        assertTrue(!opened())
        activity.dispatchKeyEvent(KeyEvent(0, 2000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1))
        assertTrue(opened())
        // MENU released is consumed, so dispatch returns true, and it opens the setup screen once
        // more.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)))
        assertTrue(opened())
    }

    @Test
    fun kioskKeepsTheScreenOnAndAllowsLockTaskAsDeviceOwner() {
        val admin = ComponentName(app, CalmeTixDeviceAdminReceiver::class.java)
        val policy = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Device ownership is set before launch, because the activity checks it while it starts.
        shadowOf(policy).setDeviceOwner(admin)
        val activity = start().activity

        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(app.packageName in policy.getLockTaskPackages(admin))
    }

    /**
     * Stores the token before building the player, because the activity and its services read it
     * at start; null makes the player pair, and the default makes it play.
     */
    private fun start(token: String? = "tok"): HostedPlayer {
        DeviceTokenStore(app).deviceToken = token
        return HostedPlayer().also { player = it }
    }
}
