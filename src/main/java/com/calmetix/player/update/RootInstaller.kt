package com.calmetix.player.update

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit

/** Root installer: installs the update with `pm install` through a root shell instead of as device
 *  owner, then relaunches the player once the install has succeeded. */
internal object RootInstaller {
    private const val TAG = "RootInstaller"

    /** `su` prefixes to try in order; each is probed with `id`, and the first one that yields uid 0
     *  is used. A failed probe falls through to the next prefix. */
    private fun suCommand(): List<String>? {
        for (prefix in listOf(listOf("su", "0", "sh", "-c"), listOf("su", "-c"))) {
            try {
                val process = ProcessBuilder(prefix + "id")
                    .redirectErrorStream(true)
                    .start()
                // A probe that hangs is killed after 10 seconds, so one stuck prefix cannot stall
                // the search for the next.
                if (!process.waitFor(10, TimeUnit.SECONDS)) {
                    process.destroy()
                    continue
                }
                val out = process.inputStream.bufferedReader().readText()
                // A zero exit alone is not enough: the output must show uid=0, so a shell running
                // as another user is rejected.
                if (process.exitValue() == 0 && out.contains("uid=0")) return prefix
            } catch (e: Exception) {
                continue
            }
        }
        return null
    }

    /**
     * Installs the cached artifact over this package and relaunches the player through its launcher
     * activity. Returns false when no root shell is available or the install failed; returns true
     * when the install is still running after the wait bound.
     */
    fun installAndRelaunch(context: Context, apkFile: File): Boolean {
        val prefix = suCommand() ?: return false
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Without a launcher component, the relaunch step becomes `true`, a no-op that keeps the
        // script's `&&` chain valid.
        val relaunch = launchIntent?.component?.flattenToShortString()?.let { "am start -n $it" } ?: "true"
        // The APK is copied to a world-readable staging path for `pm install`; the staged copy is
        // removed afterwards.
        val staged = "/data/local/tmp/calmetix-update.apk"
        // Relaunch only if the install succeeded; the install output goes to the log file.
        // Single quotes in the path are escaped so the path stays one shell word.
        val script = "cp '${apkFile.absolutePath.replace("'", "'\\''")}' $staged && chmod 644 $staged " +
            "&& pm install -r $staged > /data/local/tmp/calmetix-update.log 2>&1; " +
            "r=$?; rm -f $staged; [ \$r -eq 0 ] && $relaunch; exit \$r"
        return try {
            // The whole script is one argument after the prefix, so the root shell parses it,
            // including the redirects and `;`.
            val process = ProcessBuilder(prefix + script)
                .redirectErrorStream(true)
                .start()
            // Wait for the install (bounded); past the bound it is assumed still running.
            if (!process.waitFor(3, TimeUnit.MINUTES)) {
                Log.w(TAG, "root install still running after 3 minutes")
                // Reporting true keeps the caller from opening the user prompt while the install
                // may still complete.
                return true
            }
            val out = process.inputStream.bufferedReader().readText().trim()
            val ok = process.exitValue() == 0
            if (!ok) Log.w(TAG, "root install failed (${process.exitValue()}): $out")
            ok
        } catch (e: Exception) {
            Log.w(TAG, "root install failed", e)
            false
        }
    }
}
