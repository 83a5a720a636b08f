/*
 * Builds a scrollable setup screen in code and refreshes its status text and visible options from
 * BootStart every time the activity resumes. buildLayout fills the lateinit view fields and render
 * reads them, so buildLayout must run in onCreate before the first onResume. The overlay and Home
 * buttons may drop screen pinning before sending the user to system settings, and they record that
 * in unpinned. The back key and the done button both leave through finishToPlayer, which returns
 * that flag as a result extra.
 */
package com.calmetix.player.boot

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.calmetix.player.MainActivity
import com.calmetix.player.R

/**
 * The player's start-on-boot setup screen:
 *
 *  * a plain-language status line
 *  * one button that opens the system's "draw over other apps" switch
 *  * a secondary Home option
 *  * one "back to the player" button
 */
class StartOnBootActivity : Activity() {

    private lateinit var statusText: TextView
    private lateinit var overlayButton: Button
    private lateinit var overlayNote: TextView
    private lateinit var homeButton: Button
    private lateinit var homeNote: TextView
    private lateinit var doneButton: Button

    /**
     * Set once openOverlaySettings reports failure and never cleared, so the note keeps the
     * missing-settings text for the rest of this activity's life unless the low-RAM text takes
     * precedence.
     */
    private var overlaySettingsMissing = false
    /**
     * Becomes true only after stopLockTask returns without throwing, and it is reported back
     * through EXTRA_UNPINNED.
     */
    private var unpinned = false

    /**
     * Holds the Home heading, explanation and button, which render shows or hides together;
     * homeNote is deliberately left out.
     */
    private val homeSection = mutableListOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildLayout())
        // This is only the initial focus; render may move it to doneButton when both option
        // buttons end up hidden.
        overlayButton.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // Rendering here rather than in onCreate re-reads BootStart after the user returns from
        // the system settings screens.
        render()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Routing back through finishToPlayer keeps the unpinned result and the task-root relaunch
        // on this path as well.
        finishToPlayer()
    }

    // ---- state ----------------------------------------------------------------

    private fun render() {
        val status = BootStart.status(this)

        statusText.text = getString(
            when (status) {
                BootStart.Status.READY_DEVICE_OWNER -> R.string.boot_status_device_owner
                BootStart.Status.READY_OVERLAY -> R.string.boot_status_overlay
                BootStart.Status.READY_HOME_APP -> R.string.boot_status_home_app
                BootStart.Status.READY_OLD_ANDROID -> R.string.boot_status_old_android
                BootStart.Status.NEEDS_SETUP -> R.string.boot_status_needs_setup
            },
        )
        // The colour follows status.ready, so every READY_* value shows green and NEEDS_SETUP
        // shows amber.
        statusText.setTextColor(if (status.ready) GREEN else AMBER)

        val overlayCouldHelp = !BootStart.overlayUnavailable(this)
        // The overlay button needs both setup to be required and overlay not to be unavailable,
        // while the note below depends only on setup being required.
        overlayButton.visibility =
            if (status == BootStart.Status.NEEDS_SETUP && overlayCouldHelp) View.VISIBLE else View.GONE
        overlayNote.visibility =
            if (status == BootStart.Status.NEEDS_SETUP) View.VISIBLE else View.GONE
        // The when branches are checked in order, so the low-RAM text wins even if opening the
        // settings has already failed.
        overlayNote.text = getString(
            when {
                !overlayCouldHelp -> R.string.boot_overlay_low_ram
                overlaySettingsMissing -> R.string.boot_overlay_missing
                else -> R.string.boot_overlay_steps
            },
        )

        // The Home-app option shows on Android 10 and up (except on
        // device-owner devices) and wherever it is already enabled.
        val homeAvailable = BootStart.isHomeAliasEnabled(this) ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            status != BootStart.Status.READY_DEVICE_OWNER
        // The && binds tighter than ||, so an enabled alias always shows the section. Example: on
        // Android 9 with the alias off the section hides, and on Android 10 it hides only for
        // READY_DEVICE_OWNER.
        for (view in homeSection) view.visibility = if (homeAvailable) View.VISIBLE else View.GONE
        homeButton.text = getString(
            if (BootStart.isHomeAliasEnabled(this)) R.string.boot_home_disable
            else R.string.boot_home_enable,
        )
        // This only hides the note; showing it is left to onHomeClicked, so a note set there
        // survives later renders while the section stays available.
        if (!homeAvailable) homeNote.visibility = View.GONE

        // Keep focus on something actually visible.
        if (overlayButton.visibility != View.VISIBLE &&
            homeButton.visibility != View.VISIBLE
        ) {
            // homeButton's visibility comes from the homeSection loop above, so this checks the
            // outcome of both visibility rules.
            doneButton.requestFocus()
        }
    }

    private fun onOverlayClicked() {
        // Leave screen pinning before sending the user to the system settings.
        leaveScreenPinning()
        // Pinning has already been dropped here even when the settings screen cannot be opened.
        if (!BootStart.openOverlaySettings(this)) {
            overlaySettingsMissing = true
            render()
        }
    }

    private fun onHomeClicked() {
        // The click is a toggle: the new state is the opposite of what BootStart reports now.
        val wantOn = !BootStart.isHomeAliasEnabled(this)
        BootStart.setHomeAliasEnabled(this, wantOn)
        homeNote.visibility = View.VISIBLE
        if (wantOn) {
            homeNote.text = getString(R.string.boot_home_pick)
            // Leave screen pinning before opening the Home settings.
            leaveScreenPinning()
            BootStart.openHomeSettings(this)
        } else {
            homeNote.text = getString(R.string.boot_home_off)
        }
        // Re-rendering switches the button label between enable and disable so it matches the new
        // alias state.
        render()
    }

    /** Drop screen pinning so the user can reach other apps. Remembered, so the result hands it back to the player. */
    private fun leaveScreenPinning() {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Only screen pinning is left; a full lock-task (kiosk) state is not touched.
        if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_PINNED) return
        try {
            // Best-effort; failures are ignored.
            stopLockTask()
            unpinned = true
        } catch (_: Exception) {
        }
    }

    private fun finishToPlayer() {
        // The result is always RESULT_OK, and the extra says whether pinning was dropped during
        // this visit.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_UNPINNED, unpinned))
        // When nothing is behind this activity, open the player.
        if (isTaskRoot) {
            // isTaskRoot means no activity sits beneath this one, so finishing alone would leave
            // no player on screen.
            startActivity(Intent(this, MainActivity::class.java))
        }
        finish()
    }

    // ---- layout ---------------------------------------------------------------

    private fun buildLayout(): View {
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(48), dp(32), dp(48), dp(32))
        }
        // addSection uses spaced()'s default 16dp top margin.
        fun addSection(view: View) = column.addView(view, spaced())

        column.addView(text(getString(R.string.boot_setup_title), 28f, bold = true))
        statusText = text("", 18f, bold = true).also { addSection(it) }
        addSection(text(getString(R.string.boot_explain), 16f))

        overlayButton = button(getString(R.string.boot_open_overlay_settings)) {
            onOverlayClicked()
        }
        addSection(overlayButton)
        overlayNote = text("", 15f).also { addSection(it) }

        val homeHeading = text(getString(R.string.boot_home_heading), 18f, bold = true)
        val homeExplain = text(getString(R.string.boot_home_explain), 15f)
        homeButton = button(getString(R.string.boot_home_enable)) {
            onHomeClicked()
        }
        homeNote = text("", 15f).also { it.visibility = View.GONE }
        // The note is shown on its own, so it is not part of the Home section.
        for (view in listOf(homeHeading, homeExplain, homeButton, homeNote)) {
            // The heading gets a 32dp gap to separate the Home block, and the other views get
            // 12dp.
            column.addView(view, spaced(if (view === homeHeading) 32 else 12))
            // Keeping homeNote out of homeSection stops render's visibility loop from overriding
            // it.
            if (view !== homeNote) homeSection += view
        }

        column.addView(text(getString(R.string.boot_device_owner_hint), 14f), spaced(32))

        doneButton = button(getString(R.string.boot_done)) { finishToPlayer() }
        column.addView(doneButton, spaced(24))

        return ScrollView(this).apply {
            setBackgroundColor(Color.rgb(18, 16, 28))
            isFillViewport = true
            addView(column)
        }
    }

    private fun text(value: String, sizeSp: Float, bold: Boolean = false) =
        TextView(this).apply {
            text = value
            setTextColor(Color.WHITE)
            textSize = sizeSp
            // The current typeface is passed so only the style changes to bold.
            if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
            setLineSpacing(0f, 1.2f)
        }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply {
            text = label
            isAllCaps = false
            textSize = 17f
            isFocusable = true
            setOnClickListener { onClick() }
        }

    private fun spaced(topDp: Int = 16) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(topDp) }

    /**
     * Converts dp to pixels and truncates the result, for example density 2.625 gives dp(48) =
     * 126.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        /** Set on the result when this activity had to leave screen pinning. */
        const val EXTRA_UNPINNED = "unpinned"

        // GREEN marks a ready status and AMBER marks NEEDS_SETUP in render.
        private val GREEN = Color.rgb(110, 231, 160)
        private val AMBER = Color.rgb(252, 196, 90)
    }
}
