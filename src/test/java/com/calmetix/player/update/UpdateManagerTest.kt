/*
 * Tests UpdateManager's download, SHA-512 check and install prompt, and the install receiver's
 * handling of a pending user action. apply serves an update offer for version 0.5.0 pointing at
 * /apk and runs a single check with a fresh api client, so each test controls only the checksum it
 * sends.
 */
package com.calmetix.player.update

import android.content.Intent
import android.content.pm.PackageInstaller
import com.calmetix.player.FakeServer
import com.calmetix.player.api.CalmeTixApi
import com.calmetix.player.resetPlayerState
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val server = FakeServer()
    private val app = RuntimeEnvironment.getApplication()
    private val apk = "apk bytes".toByteArray()

    @Before
    fun setUp() {
        resetPlayerState()
        // The offered APK is these fixed bytes.
        server.routes["/apk"] = { MockResponse().setBody(Buffer().write(apk)) }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun apply(sha512: String) {
        // The sha512 field is Base64 of the raw digest, not hex.
        server.json("/v1/update", """{"updateAvailable":true,"version":"0.5.0","downloadUrl":"${server.url}/apk","sha512":"$sha512"}""")
        runBlocking { UpdateManager(app).checkAndApply(CalmeTixApi(server.url), "tok") }
    }

    @Test
    fun verifiedUpdateOpensTheInstallPrompt() {
        // The checksum is computed from the same bytes the server sends, so verification passes.
        apply(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(apk)))
        val prompt = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, prompt.action)
        assertEquals("application/vnd.android.package-archive", prompt.type)
        // The APK reaches the installer through a content URI under the app's file provider
        // authority.
        assertTrue(prompt.data.toString().startsWith("content://com.calmetix.player.fileprovider/"))
    }

    @Test
    fun checksumMismatchThrowsAndDeletesTheDownload() {
        // This Base64 value is not the digest of the APK bytes, so verification fails with
        // IOException.
        assertThrows(IOException::class.java) { apply("d3Jvbmc=") }
        // The download's file name carries the offered version, and the file must be gone after
        // the failure.
        assertFalse(File(app.cacheDir, "updates/calmetix-player-0.5.0.apk").exists())
    }

    @Test
    fun installResultNeedingTheUserStartsItsConfirmation() {
        // A status that needs user action must start the confirmation intent carried in
        // EXTRA_INTENT.
        UpdateInstallReceiver().onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, Intent("confirm")))
        assertEquals("confirm", shadowOf(app).nextStartedActivity.action)
    }
}
