/*
 * Checks remote commands delivered in the first heartbeat response to a HostedPlayer; each command
 * is run and its result posted to /v1/commands/result. run wires the heartbeat route, launches the
 * player and gathers one result per command keyed by commandId, so results may arrive in any
 * order. ScriptedWebView's answer supplies the page's reply where a command needs one.
 */
package com.calmetix.player.service

import com.calmetix.player.FakeServer
import com.calmetix.player.HostedPlayer
import com.calmetix.player.ScriptedWebView
import com.calmetix.player.auth.DeviceTokenStore
import com.calmetix.player.cache.CacheManager
import com.calmetix.player.remote.RestartActivity
import com.calmetix.player.resetPlayerState
import com.calmetix.player.waitFor
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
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
class RemoteCommandsTest {
    private val server = FakeServer()
    private val app = RuntimeEnvironment.getApplication()
    private var player: HostedPlayer? = null

    @Before
    fun setUp() {
        resetPlayerState()
        server.servePlayer()
        // A stored token makes the player skip pairing and go straight to heartbeats.
        DeviceTokenStore(app).deviceToken = "tok"
    }

    @After
    fun tearDown() {
        player?.stop()
        server.shutdown()
    }

    @Test
    fun commandsFromTheHeartbeatAreRunAndAnswered() {
        // The page answers true only to the setAudioVolume(40) script; every other script gets
        // null.
        ScriptedWebView.answer = { script -> if ("setAudioVolume(40)" in script) "true" else "null" }
        val results = run(
            """{"id":"v1","command":"volume","payload":{"volume":40}}""",
            """{"id":"v2","command":"volume","payload":{"volume":"loud"}}""",
            """{"id":"logs","command":"collect_logs"}""",
            """{"id":"shot","command":"screenshot"}""",
            """{"id":"boot","command":"reboot"}""",
            """{"id":"again","command":"restart_app"}""",
        )

        assertEquals("ok", results.status("v1"))
        assertTrue("window.setAudioVolume ? window.setAudioVolume(40) : false" in ScriptedWebView.scripts)
        // A volume that is not a number is reported as an error.
        assertEquals("error", results.status("v2"))
        assertTrue("RemoteCommands" in results.data("logs", "logs"))
        assertTrue(results.data("shot", "png").isNotEmpty())
        // reboot is answered unsupported instead of being run.
        assertEquals("unsupported", results.status("boot"))
        assertEquals("ok", results.status("again"))
        // The restart is started only after its result is sent, so the test waits for it.
        waitFor("the restart after its answer") {
            shadowOf(app).nextStartedActivity?.component?.className == RestartActivity::class.java.name
        }
    }

    @Test
    fun clearCacheEmptiesTheCacheAndItsIndex() {
        val cache = CacheManager.get(app)
        server.routes["/media/a"] = { MockResponse().setBody(Buffer().writeUtf8("12345")) }
        // Five cached bytes with a declared size of 5, which the clear_cache message must report.
        runBlocking { cache.ensureCached(PlayerServiceTest.sha256("12345".toByteArray()), "${server.url}/media/a", 5, null, null) }

        val results = run("""{"id":"c","command":"clear_cache"}""")

        assertEquals("freed 5 B", results.getValue("c")["message"]!!.jsonPrimitive.content)
        assertEquals(0L, runBlocking { cache.totalCacheSizeBytes() })
        // localFile's parent is the cache directory, so the name passed does not matter.
        assertTrue(cache.localFile("x").parentFile!!.list()!!.isEmpty())
    }

    /** Hands [commands] to the player in its first heartbeat and collects the results by id. */
    private fun run(vararg commands: String): Map<String, JsonObject> {
        // Counts heartbeats so that only the first response carries the commands; later ones carry
        // none, so no command runs twice.
        var beats = 0
        server.routes["/v1/heartbeat"] = {
            MockResponse().setBody(if (beats++ == 0) """{"ok":true,"commands":[${commands.joinToString(",")}]}""" else """{"ok":true}""")
        }
        player = HostedPlayer()
        // One await per command, each returning the next unseen result request; results are keyed
        // by commandId, not by arrival order.
        return commands.associate {
            val result = Json.parseToJsonElement(server.await("/v1/commands/result").body.readUtf8()).jsonObject
            result["commandId"]!!.jsonPrimitive.content to result
        }
    }

    /**
     * getValue throws NoSuchElementException when no result had this id.
     */
    private fun Map<String, JsonObject>.status(id: String) = getValue(id)["status"]!!.jsonPrimitive.content

    private fun Map<String, JsonObject>.data(id: String, key: String) =
        getValue(id)["data"]!!.jsonObject[key]!!.jsonPrimitive.content
}
