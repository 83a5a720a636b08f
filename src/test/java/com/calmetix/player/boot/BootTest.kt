/*
 * Tests the start-on-boot logic: BootStart's status ranking and prompt rule, the boot and
 * package-replaced receivers, and the setup screen's home button. Each status step grants one more
 * capability to the same app, so the first test's assertions must run in order, each later route
 * outranking the earlier ones.
 */
package com.calmetix.player.boot

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.Button
import com.calmetix.player.MainActivity
import com.calmetix.player.R
import com.calmetix.player.descendants
import com.calmetix.player.admin.CalmeTixDeviceAdminReceiver
import com.calmetix.player.boot.BootStart.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class BootTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun statusFollowsTheStrongestReadyRoute() {
        // With nothing granted, the device needs setup.
        assertEquals(Status.NEEDS_SETUP, BootStart.status(app))
        BootStart.setHomeAliasEnabled(app, true)
        assertEquals(Status.READY_HOME_APP, BootStart.status(app))
        // The overlay permission outranks the home alias while the alias stays enabled, and device
        // ownership then outranks both.
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(Status.READY_OVERLAY, BootStart.status(app))
        val policy = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(policy).setDeviceOwner(ComponentName(app, CalmeTixDeviceAdminReceiver::class.java))
        assertEquals(Status.READY_DEVICE_OWNER, BootStart.status(app))
    }

    @Test
    fun autoPromptsOnlyAnUnreadyUnpairedDeviceOnce() {
        // Only the case that is unready, unpaired and not yet prompted returns true; each later
        // line flips exactly one of those three.
        assertTrue(BootStart.shouldAutoPrompt(Status.NEEDS_SETUP, paired = false, promptShown = false))
        assertFalse(BootStart.shouldAutoPrompt(Status.READY_OVERLAY, paired = false, promptShown = false))
        assertFalse(BootStart.shouldAutoPrompt(Status.NEEDS_SETUP, paired = true, promptShown = false))
        assertFalse(BootStart.shouldAutoPrompt(Status.NEEDS_SETUP, paired = false, promptShown = true))
    }

    @Test
    fun receiversStartThePlayerOnlyOnTheirAction() {
        for ((receiver, action) in listOf(
            BootReceiver() to Intent.ACTION_BOOT_COMPLETED,
            UpdatedReceiver() to Intent.ACTION_MY_PACKAGE_REPLACED,
        )) {
            // An unrelated action must start nothing before the real action is tried.
            receiver.onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
            assertNull(shadowOf(app).nextStartedActivity)
            receiver.onReceive(app, Intent(action))
            val started = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            // A receiver starts the activity from a non-activity context, so the intent needs
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
    }

    @Test
    fun homeButtonTogglesTheAliasAndItsLabel() {
        val activity = Robolectric.buildActivity(StartOnBootActivity::class.java).setup().get()
        // first throws when no button carries the label, so looking a button up also asserts which
        // label is showing.
        fun button(label: Int) =
            descendants(activity.window.decorView).filterIsInstance<Button>().first { it.text == app.getString(label) }
        button(R.string.boot_home_enable).performClick()
        assertTrue(BootStart.isHomeAliasEnabled(app))
        // After enabling, the same button shows the disable label.
        button(R.string.boot_home_disable).performClick()
        assertFalse(BootStart.isHomeAliasEnabled(app))
        // Looking up the enable label again asserts that the label switched back.
        button(R.string.boot_home_enable)
    }
}
