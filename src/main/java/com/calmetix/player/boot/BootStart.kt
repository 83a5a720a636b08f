package com.calmetix.player.boot

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.calmetix.player.admin.CalmeTixDeviceAdminReceiver

/** Which route brings the player up after a reboot, and the switches that set one up. */
object BootStart {
    private const val TAG = "BootStart"
    private const val PREFS = "boot_start"
    private const val KEY_PROMPT_SHOWN = "promptShown"
    private const val HOME_ALIAS = "com.calmetix.player.HomeAlias"

    enum class Status(val ready: Boolean) {
        READY_DEVICE_OWNER(true),
        READY_OVERLAY(true),
        READY_HOME_APP(true),
        READY_OLD_ANDROID(true),
        NEEDS_SETUP(false),
    }

    fun status(context: Context): Status = when {
        CalmeTixDeviceAdminReceiver.isDeviceOwner(context) -> Status.READY_DEVICE_OWNER
        Settings.canDrawOverlays(context) -> Status.READY_OVERLAY
        isHomeAliasEnabled(context) && isHomeApp(context) -> Status.READY_HOME_APP
        // Below Android 10 the boot receiver may start the player's activity by itself.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q -> Status.READY_OLD_ANDROID
        else -> Status.NEEDS_SETUP
    }

    /** The setup screen opens by itself once, on an unpaired device whose start on boot is not ready. */
    fun shouldAutoPrompt(status: Status, paired: Boolean, promptShown: Boolean): Boolean =
        !status.ready && !paired && !promptShown

    fun promptShown(context: Context): Boolean = prefs(context).getBoolean(KEY_PROMPT_SHOWN, false)

    fun markPromptShown(context: Context) {
        prefs(context).edit().putBoolean(KEY_PROMPT_SHOWN, true).apply()
    }

    /** Low-RAM devices never grant "display over other apps" from Android 10 on. */
    fun overlayUnavailable(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice

    /** Opens the system's overlay permission screen; false when the device has none. */
    fun openOverlaySettings(context: Context): Boolean = open(
        context,
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")),
    )

    fun isHomeAliasEnabled(context: Context): Boolean =
        context.packageManager.getComponentEnabledSetting(homeAlias(context)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    fun setHomeAliasEnabled(context: Context, enabled: Boolean) {
        context.packageManager.setComponentEnabledSetting(
            homeAlias(context),
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }

    fun openHomeSettings(context: Context): Boolean = open(context, Intent(Settings.ACTION_HOME_SETTINGS))

    private fun isHomeApp(context: Context): Boolean =
        context.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )?.activityInfo?.packageName == context.packageName

    private fun homeAlias(context: Context) = ComponentName(context.packageName, HOME_ALIAS)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun open(context: Context, intent: Intent): Boolean = try {
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "no system screen for ${intent.action}", e)
        false
    }
}
