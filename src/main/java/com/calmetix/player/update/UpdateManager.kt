/*
 * Asks the API whether an update exists and downloads it into a versioned file under the app
 * cache. It then hashes the file and compares the hash with the server's checksum before anything
 * is installed. The install paths are tried in order: a PackageInstaller session when the app is
 * device owner, then RootInstaller, then a system install prompt. Install results are not awaited
 * here, so success is reported by the session receiver, the root script or the user.
 */
package com.calmetix.player.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import com.calmetix.player.admin.CalmeTixDeviceAdminReceiver
import com.calmetix.player.api.CalmeTixApi
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Downloads and installs player updates. A Device Owner app installs APKs without any user prompt via
 * the `PackageInstaller` session API; otherwise a root install is tried, then the user-confirmation
 * prompt. Each update is checksum-verified (SHA-512) before installing.
 */
class UpdateManager(private val context: Context) {

    private val updatesDir = File(context.cacheDir, "updates")

    /** Checks for an update and, if one exists and its checksum matches, installs it. */
    suspend fun checkAndApply(api: CalmeTixApi, deviceToken: String) {
        val info = api.checkUpdate(deviceToken, "0.4.0")
        val downloadUrl = info.downloadUrl
        val expectedSha512 = info.sha512
        // A missing URL or checksum is treated like no update, so nothing is downloaded.
        if (!info.updateAvailable || downloadUrl == null || expectedSha512 == null) return

        Log.i(TAG, "update available: ${info.version}")
        updatesDir.mkdirs()
        // The file name carries the version, so version 1.2 is stored at
        // updates/calmetix-player-1.2.apk.
        val apkFile = File(updatesDir, "calmetix-player-${info.version}.apk")

        api.downloadAbsoluteTo(downloadUrl, apkFile)

        val actualSha512 = sha512Base64(apkFile)
        // Comparison is exact text equality, so the server must send the same single-line standard
        // Base64 form. On a mismatch the file is deleted before throwing, so the bad download
        // stays out of the cache.
        if (actualSha512 != expectedSha512) {
            apkFile.delete()
            throw IOException("update checksum mismatch — expected $expectedSha512, got $actualSha512")
        }

        if (CalmeTixDeviceAdminReceiver.isDeviceOwner(context)) {
            installSilently(apkFile)
        } else if (RootInstaller.installAndRelaunch(context, apkFile)) {
            Log.i(TAG, "installed ${info.version} as root, relaunching")
        } else {
            // Fallback when neither device owner nor root: prompt the user with a standard install intent.
            Log.w(TAG, "not device owner — falling back to the user-confirmation install prompt")
            installViaUserPrompt(apkFile)
        }
    }

    private fun sha512Base64(file: File): String {
        val digest = MessageDigest.getInstance("SHA-512")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read: Int
            while (input.read(buffer).also { read = it } != -1) {
                digest.update(buffer, 0, read)
            }
        }
        // A 64-byte SHA-512 digest encodes to 88 Base64 characters, and NO_WRAP keeps them free of
        // line breaks.
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP)
    }

    private fun installSilently(apkFile: File) {
        val packageInstaller = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
        }
        val sessionId = packageInstaller.createSession(params)
        val session = packageInstaller.openSession(sessionId)

        session.use { s ->
            apkFile.inputStream().use { input ->
                s.openWrite("update", 0, apkFile.length()).use { output ->
                    input.copyTo(output)
                    // Flushes the written bytes to storage before the session is committed.
                    s.fsync(output)
                }
            }
            val intent = Intent(context, UpdateInstallReceiver::class.java)
            // Using sessionId as the request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras to the broadcast.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            // The commit returns at once, and UpdateInstallReceiver gets the outcome later.
            s.commit(pendingIntent.intentSender)
        }
        Log.i(TAG, "silent install session $sessionId committed")
    }

    private fun installViaUserPrompt(apkFile: File) {
        // The authority must match the declared provider, or no URI can be built for the cached
        // file.
        val apkUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // NEW_TASK is needed to start an activity from a non-activity context. The read grant
            // lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    companion object {
        private const val TAG = "UpdateManager"
    }
}
