/*
 * Keeps one Socket.IO connection authenticated with a device token and relays incoming "event"
 * payloads to a callback. connect first tears down any earlier socket, registers listeners, starts
 * connecting and then stores the socket; disconnect later removes those listeners and closes it.
 */
package com.calmetix.player.api

import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import java.net.URISyntaxException

/**
 * Socket.IO client that authenticates with the device token and forwards
 * each "event" message's type and optional command to [onEvent].
 */
class RealtimeClient(
    private val onEvent: (type: String, command: String?) -> Unit,
) {
    private var socket: Socket? = null

    @Throws(URISyntaxException::class)
    fun connect(deviceToken: String) {
        // Clears any previous socket so that calling connect again does not leave an older
        // connection running.
        disconnect()
        val opts = IO.Options.builder()
            .setAuth(mapOf("token" to deviceToken))
            .setReconnection(true)
            .build()
        // The "calmetix.realtime" system property, when set, replaces the default server URL.
        val s = IO.socket(System.getProperty("calmetix.realtime") ?: "https://realtime.player.example", opts)

        s.on(Socket.EVENT_CONNECT) { Log.i(TAG, "realtime connected") }
        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            Log.w(TAG, "realtime connect error: ${args.firstOrNull()}")
        }
        s.on("event") { args ->
            val body = (args.firstOrNull() as? JSONObject) ?: return@on
            val type = body.optString("type")
            val command = if (body.has("command")) body.optString("command") else null
            Log.i(TAG, "realtime event received: type=$type command=$command")
            onEvent(type, command)
        }
        s.connect()
        socket = s
    }

    fun disconnect() {
        // Detaches every registered handler before closing the connection.
        socket?.off()
        socket?.disconnect()
        socket = null
    }

    companion object { private const val TAG = "RealtimeClient" }
}
