/*
 * Shared test harness for the player. ScriptedWebView records page calls, and HostedPlayer
 * launches MainActivity with the services it requests and a page reported as loaded. FakeServer
 * answers the player's HTTP and realtime traffic, while waitFor and await advance the main looper
 * as they poll. resetPlayerState must run before each test, because the cache singletons,
 * repository values and recorded scripts are static and outlive a test's application context.
 * Tests set routes and the token first, then build a HostedPlayer or service, then wait on scripts
 * or recorded requests.
 */
package com.calmetix.player

import android.app.Activity
import android.app.Service
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.calmetix.player.cache.CacheDatabase
import com.calmetix.player.cache.CacheManager
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView runs no page: this records each script MainActivity sends and answers it. */
@Implements(WebView::class)
class ScriptedWebView : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        // The script is recorded before the callback runs, so anything the callback triggers
        // already sees it in the list.
        scripts += script
        // The callback is answered synchronously with whatever answer returns for this script.
        callback?.onReceiveValue(answer(script))
    }

    companion object {
        /**
         * Static across tests, so resetPlayerState clears it; a copy-on-write list lets readers
         * iterate while scripts are appended.
         */
        val scripts = CopyOnWriteArrayList<String>()
        /**
         * The default answers every script with the JSON text null.
         */
        @Volatile var answer: (String) -> String = { "null" }
    }
}

/** [view] and every view below it. */
fun descendants(view: View): Sequence<View> = sequenceOf(view) +
    ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { descendants(group.getChildAt(it)) } }
        ?: emptySequence())

/** The WebView in [activity]'s views, its page reported loaded as a real WebView would. */
fun loadedWebView(activity: Activity): WebView {
    // Takes the first WebView in a depth-first walk from the decor view; first throws if the
    // activity has none.
    val webView = descendants(activity.window.decorView).filterIsInstance<WebView>().first()
    // Robolectric never finishes loading a page, so the client's onPageFinished is called by hand
    // with the last loaded URL.
    shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
    return webView
}

/** MainActivity launched, the services it asked for started and its page reported loaded, as the host does. */
class HostedPlayer {
    /**
     * setup drives the activity through create, start and resume, so any services it starts are
     * queued before the next property initialises.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Pops the started-service queue until it returns null and creates each service from its
     * component class. Declaration order matters: services are created before the page is reported
     * loaded.
     */
    private val services = generateSequence { shadowOf(activity.application).nextStartedService }.map { intent ->
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
    }.toList()
    val webView = loadedWebView(activity)

    /**
     * Only the services are destroyed; the activity is left as it is.
     */
    fun stop() = services.forEach { it.destroy() }
}

/** Waits up to 15 s for [condition], running the main looper's work meanwhile. */
fun waitFor(what: String, condition: () -> Boolean) {
    // 300 tries with a 50 ms sleep each give roughly 15 s, plus the time spent idling the looper.
    repeat(300) {
        // The condition is checked before idling, so a condition that is already true returns
        // without running queued work.
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Forgets the singletons a test's app context built, so each test starts with its own files. */
fun resetPlayerState() {
    for (type in listOf(CacheManager::class.java, CacheDatabase::class.java)) {
        // Nulls the private static instance field by reflection, so the next get builds a
        // singleton over this test's files.
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    // Repository values are static, so without this a previous test's code or manifest would be
    // seen by the next test.
    PlayerRepository.pairingCode.value = null
    PlayerRepository.manifest.value = null
    ScriptedWebView.scripts.clear()
    ScriptedWebView.answer = { "null" }
}

/**
 * The player's server for tests: answers each path from [routes] (404 when absent), records every
 * request, and speaks Engine.IO long-polling under /socket.io/ so RealtimeClient can connect.
 */
class FakeServer : Dispatcher() {
    /**
     * Each route is a factory, so every request gets a fresh MockResponse, and a lambda can count
     * its calls and vary its answer.
     */
    val routes = mutableMapOf<String, () -> MockResponse>()
    /**
     * Every non-realtime request in arrival order, appended from the server's threads.
     */
    private val received = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Requests already returned by await, so repeated awaits on one path step through its requests
     * one at a time.
     */
    private val taken = mutableSetOf<RecordedRequest>()
    /**
     * Messages held for the player's next long poll.
     */
    private val realtime = LinkedBlockingQueue<String>()
    private val server = MockWebServer().also { it.setDispatcher(this); it.start() }
    /**
     * The trailing slash is trimmed so that paths such as /v1/manifest can be appended directly.
     */
    val url: String = server.url("/").toString().trimEnd('/')

    /** Points the player's settings here and answers the calls that every paired session makes. */
    fun servePlayer() {
        // The player's settings read these properties, so they must be set before the player is
        // built.
        System.setProperty("calmetix.api", url)
        System.setProperty("calmetix.realtime", url)
        json("/v1/manifest", """{"screenId":"s"}""")
        json("/v1/heartbeat", """{"ok":true}""")
        json("/v1/update", """{"updateAvailable":false}""")
        for (path in listOf("/v1/commands/result", "/v1/play-events", "/v1/playback-errors")) json(path, "{}")
    }

    fun json(path: String, body: String, code: Int = 200) {
        // Replaces any earlier route for the same path.
        routes[path] = { MockResponse().setResponseCode(code).setBody(body) }
    }

    /** The next request to [path] (without its query) not yet taken, waiting up to [seconds]. */
    fun await(path: String, seconds: Long = 15): RecordedRequest {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // taken.add returns false for a request already handed out, so that request is
            // skipped.
            received.firstOrNull { it.path.substringBefore('?') == path && taken.add(it) }?.let { return it }
            // Idling the main looper lets posted callbacks run while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        throw AssertionError("no request to $path")
    }

    /** Sends a Socket.IO "event" message to the connected player. */
    fun push(eventJson: String) = realtime.put("42[\"event\",$eventJson]")

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Queries are ignored when matching, so /v1/pair/status?code=C1 is answered by the
        // /v1/pair/status route.
        val path = request.path.substringBefore('?')
        // Realtime traffic is answered before recording, so await never sees it.
        if (path == "/socket.io/") return engineIo(request)
        received += request
        return routes[path]?.invoke() ?: MockResponse().setResponseCode(404)
    }

    /**
     * Engine.IO long polling in three cases. A POST carries packets from the player. A GET without
     * sid opens the session with no upgrades and a 60 s ping interval and timeout. A GET with sid
     * waits up to one second for a queued message, or else answers 6, the noop packet.
     */
    private fun engineIo(request: RecordedRequest): MockResponse = MockResponse().setBody(
        when {
            request.method == "POST" -> {
                // A body starting with 40 is the Socket.IO connect packet, which is acknowledged
                // by queuing a 40 reply carrying a sid for the next poll.
                if (request.body.readUtf8().startsWith("40")) realtime.put("40{\"sid\":\"s\"}")
                "ok"
            }
            "sid=" !in request.path -> "0{\"sid\":\"e\",\"upgrades\":[],\"pingInterval\":60000,\"pingTimeout\":60000}"
            else -> realtime.poll(1, TimeUnit.SECONDS) ?: "6"
        },
    )

    override fun shutdown() = try {
        server.shutdown()
    } catch (e: IOException) {
        // A long poll of the realtime client may still hold a connection thread.
    }
}
