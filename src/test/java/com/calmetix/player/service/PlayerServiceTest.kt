/*
 * Runs PlayerForegroundService directly against a FakeServer and covers pairing, manifest
 * download, media caching with hash checks, and offline start from a saved manifest. It also
 * covers heartbeats, re-pairing after 401 and play-event upload. Tests observe the service only
 * through PlayerRepository, DeviceTokenStore, ManifestStore, the cache and the requests FakeServer
 * recorded. They wait with waitFor or await because the service works asynchronously. Routes and
 * the token are set before start, which creates the service.
 */
package com.calmetix.player.service

import com.calmetix.player.FakeServer
import com.calmetix.player.PlayerRepository
import com.calmetix.player.api.ManifestResponse
import com.calmetix.player.auth.DeviceTokenStore
import com.calmetix.player.cache.CacheDirPathHandler
import com.calmetix.player.cache.CacheManager
import com.calmetix.player.cache.ManifestStore
import com.calmetix.player.cache.ManifestStore.Companion.LOCAL_MEDIA_PREFIX
import com.calmetix.player.resetPlayerState
import com.calmetix.player.waitFor
import java.security.MessageDigest
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    private val server = FakeServer()
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<PlayerForegroundService>? = null
    /**
     * Fixed bytes served at /media/a.png; pngHash is their SHA-256 in lowercase hex, the form used
     * by contentHash and local URLs.
     */
    private val png = "png bytes".toByteArray()
    private val pngHash = sha256(png)

    @Before
    fun setUp() {
        resetPlayerState()
        server.servePlayer()
        // Served in every test, though only tests whose manifest names it fetch it.
        server.routes["/media/a.png"] = { MockResponse().setBody(Buffer().write(png)) }
    }

    @After
    fun tearDown() {
        service?.destroy()
        server.shutdown()
    }

    @Test
    fun pairsUntilClaimedAndReplacesAnExpiredCode() {
        var codes = 0
        var polls = 0
        // Each pair/start hands out the next code, C1 and then C2.
        server.routes["/v1/pair/start"] = { MockResponse().setBody("""{"pairingCode":"C${++codes}","expiresAt":"x"}""") }
        // Poll 1 answers 410, which makes the player request a new code; poll 2 is unclaimed;
        // every later poll claims the screen with token tok.
        server.routes["/v1/pair/status"] = {
            when (++polls) {
                1 -> MockResponse().setResponseCode(410)
                2 -> MockResponse().setBody("""{"claimed":false}""")
                else -> MockResponse().setBody("""{"claimed":true,"screenId":"s","deviceToken":"tok"}""")
            }
        }
        start(token = null)

        assertEquals("/v1/pair/status?code=C1", server.await("/v1/pair/status").path)
        assertEquals("/v1/pair/status?code=C2", server.await("/v1/pair/status").path)
        assertEquals("C2", PlayerRepository.pairingCode.value)
        // Once the screen is claimed, the manifest request carries the new token, the token is
        // stored and the pairing code is cleared.
        assertEquals("Bearer tok", server.await("/v1/manifest").getHeader("Authorization"))
        assertEquals("tok", DeviceTokenStore(app).deviceToken)
        assertNull(PlayerRepository.pairingCode.value)
    }

    @Test
    fun cachesManifestMediaAndPublishesLocalUrls() {
        val song = "song bytes".toByteArray()
        server.routes["/media/song.mp3"] = { MockResponse().setBody(Buffer().write(song)) }
        // The image gives a contentHash, the text object has no URL, and the music track gives no
        // hash, so its local name is the SHA-256 of its downloaded bytes.
        server.json("/v1/manifest", manifest(
            """{"id":"o1","type":"image","xPct":0,"yPct":0,"widthPct":50,"heightPct":50,"contentHash":"$pngHash","url":"${server.url}/media/a.png"},
               {"id":"o2","type":"text","xPct":50,"yPct":0,"widthPct":50,"heightPct":50}""",
            """"audio":{"music":{"playlistId":"m","tracks":[{"id":"t","url":"${server.url}/media/song.mp3"}]}},""",
        ))
        start()

        val manifest = awaitManifest()
        val objects = manifest.zones.getValue("main").slides[0].objects
        // Remote URLs are rewritten to LOCAL_MEDIA_PREFIX plus the hash before publishing, and an
        // object without a URL keeps null.
        assertEquals(LOCAL_MEDIA_PREFIX + pngHash, objects[0].url)
        assertNull(objects[1].url)
        assertEquals(LOCAL_MEDIA_PREFIX + sha256(song), manifest.audio!!.music!!.tracks[0].url)
        // Media downloads carry the device token.
        assertEquals("Bearer tok", server.await("/media/a.png").getHeader("Authorization"))
        assertTrue(png.contentEquals(CacheManager.get(app).localFile(pngHash).readBytes()))
        // The published manifest, local URLs included, equals the one saved for offline use.
        assertEquals(manifest, ManifestStore(app).load())
    }

    @Test
    fun mediaWhoseHashDiffersIsNotCachedNorPlayed() {
        // The hash of other bytes cannot match the served png bytes.
        val wrong = sha256("other".toByteArray())
        server.json("/v1/manifest", manifest(
            """{"id":"o1","type":"image","xPct":0,"yPct":0,"widthPct":9,"heightPct":9,"contentHash":"$wrong","url":"${server.url}/media/a.png"}""",
        ))
        start()

        server.await("/media/a.png")
        // After the mismatch, the status line reports the failure, no manifest is published and
        // nothing stays in the cache directory.
        waitFor("the failure on the status line") { "Content sync failed" in PlayerRepository.statusMessage.value }
        assertNull(PlayerRepository.manifest.value)
        // localFile's parent is the cache directory itself, so an empty listing means the
        // mismatched download did not remain.
        assertTrue(CacheManager.get(app).localFile(wrong).parentFile!!.list()!!.isEmpty())
    }

    @Test
    fun pageGetsCachedMediaAndNothingOutsideTheCache() {
        // The third and fifth arguments are null; the image mime type given here is what the
        // handler later returns.
        runBlocking { CacheManager.get(app).ensureCached(pngHash, "${server.url}/media/a.png", null, "image/png", null) }
        app.filesDir.resolve("private.txt").writeText("not media")
        val handler = CacheDirPathHandler(CacheManager.get(app))

        assertEquals("image/png", handler.handle(pngHash)!!.mimeType)
        // A relative path that climbs out of the cache directory returns null, even though the
        // file exists.
        assertNull(handler.handle("../private.txt"))
    }

    @Test
    fun offlineStartPlaysOnlyTheCachedPartOfTheSavedManifest() {
        runBlocking { CacheManager.get(app).ensureCached(pngHash, "${server.url}/media/a.png", null, "image/png", null) }
        // Four objects: one whose local hash is cached, one whose local hash is not, one still
        // remote, and one text object.
        val saved = Json.decodeFromString(ManifestResponse.serializer(), manifest(
            """{"id":"cached","type":"image","xPct":0,"yPct":0,"widthPct":9,"heightPct":9,"url":"$LOCAL_MEDIA_PREFIX$pngHash"},
               {"id":"missing","type":"image","xPct":0,"yPct":0,"widthPct":9,"heightPct":9,"url":"${LOCAL_MEDIA_PREFIX}00ff"},
               {"id":"remote","type":"video","xPct":0,"yPct":0,"widthPct":9,"heightPct":9,"url":"http://example.invalid/v.mp4"},
               {"id":"text","type":"text","xPct":0,"yPct":0,"widthPct":9,"heightPct":9}""",
        ))
        ManifestStore(app).save(saved)
        // The manifest endpoint fails with 503, so the player has to fall back to the saved
        // manifest.
        server.json("/v1/manifest", "", code = 503)
        start()

        val objects = awaitManifest().zones.getValue("main").slides[0].objects
        // Only the cached local media and the text survive; uncached local media and remote media
        // are dropped.
        assertEquals(listOf("cached", "text"), objects.map { it.id })
    }

    @Test
    fun heartbeatReportsStateAtOnceOnARealtimeCommand() {
        // A 600 s slide keeps s1 current for the whole test; with no objects there is no media, so
        // the cache size stays 0.
        server.json("/v1/manifest", manifest("", slides = """{"id":"s1","order":0,"durationSeconds":600,"type":"image"}"""))
        // Motion recorded before start gives motionAgoMs a value.
        PlayerRepository.recordMotion()
        start()
        server.await("/v1/heartbeat")
        awaitManifest()
        Thread.sleep(1500) // PlayTracker's check runs once a second.
        // The refresh command over realtime must trigger a heartbeat at once; the next await
        // returns the heartbeat after the first one, within 10 s.
        server.push("""{"type":"command","command":"refresh"}""")

        val request = server.await("/v1/heartbeat", seconds = 10)
        val body = Json.parseToJsonElement(request.body.readUtf8()).jsonObject
        // The reported version must equal exactly this string.
        assertEquals("0.4.0", body["appVersion"]!!.jsonPrimitive.content)
        assertEquals("s1", body["currentSlideId"]!!.jsonPrimitive.content)
        assertTrue(body["freeDiskBytes"]!!.jsonPrimitive.long > 0)
        assertTrue(body["motionAgoMs"]!!.jsonPrimitive.long >= 0)
        assertEquals(0L, body["cacheSizeBytes"]!!.jsonPrimitive.long)
        val capabilities = body["deviceInfo"]!!.jsonObject["capabilities"]!!.jsonArray.map { it.jsonPrimitive.content }
        assertTrue("volume" in capabilities)
    }

    @Test
    fun unauthorizedDropsTokenAndContentAndPairsAgain() {
        // Every heartbeat answers 401.
        server.json("/v1/heartbeat", "", code = 401)
        server.json("/v1/pair/start", """{"pairingCode":"NEW","expiresAt":"x"}""")
        server.json("/v1/pair/status", """{"claimed":false}""")
        start()

        server.await("/v1/pair/start")
        // The new code is published some time after pair/start is answered, so the test waits for
        // it.
        waitFor("the new code") { PlayerRepository.pairingCode.value == "NEW" }
        assertNull(DeviceTokenStore(app).deviceToken)
        assertNull(PlayerRepository.manifest.value)
        // The saved manifest is removed too, not only the published one.
        assertNull(ManifestStore(app).load())
    }

    @Test
    fun playEventsAreUploadedWhenSlidesChange() {
        // Two one-second slides make the current slide change well within await's 15 s.
        server.json("/v1/manifest", manifest("", slides = """{"id":"a","order":0,"durationSeconds":1,"type":"image"},
            {"id":"b","order":1,"durationSeconds":1,"type":"text"}"""))
        start()

        val events = Json.parseToJsonElement(server.await("/v1/play-events").body.readUtf8()).jsonObject["events"]!!.jsonArray
        val first = events[0].jsonObject
        // Which slide is reported first depends on where playback stands relative to
        // playlistStartedAt, so both are accepted.
        assertTrue(first["slideId"]!!.jsonPrimitive.content in setOf("a", "b"))
        assertEquals("main", first["zoneIndex"]!!.jsonPrimitive.content)
    }

    private fun start(token: String? = "tok") {
        DeviceTokenStore(app).deviceToken = token
        service = Robolectric.buildService(PlayerForegroundService::class.java).create()
    }

    private fun awaitManifest(): ManifestResponse {
        waitFor("a published manifest") { PlayerRepository.manifest.value != null }
        return PlayerRepository.manifest.value!!
    }

    /**
     * extra is pasted directly before zones, so it must end with a comma; playlistStartedAt is the
     * instant the manifest is built.
     */
    private fun manifest(objects: String, extra: String = "", slides: String = """{"id":"s1","order":0,"durationSeconds":10,"type":"image","objects":[$objects]}""") =
        """{"screenId":"s",$extra"zones":{"main":{"playlistId":"p","playlistStartedAt":"${Instant.now()}","slides":[$slides]}}}"""

    companion object {
        /**
         * Lowercase hex with two digits per byte, the same form as contentHash.
         */
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
