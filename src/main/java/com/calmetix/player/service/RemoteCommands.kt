package com.calmetix.player.service

import android.os.Build
import android.util.Base64
import android.util.Log
import com.calmetix.player.PlayerRepository
import com.calmetix.player.accessibility.RemoteAccessibilityService
import com.calmetix.player.admin.CalmeTixDeviceAdminReceiver
import com.calmetix.player.api.CommandResultRequest
import com.calmetix.player.api.HeartbeatCommand
import com.calmetix.player.remote.AppRestarter
import com.calmetix.player.remote.LogCollector
import com.calmetix.player.remote.RemoteLogic
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A call over a bridge into the player page answers within 10 s, or counts as no answer. */
internal suspend fun <T> bridge(call: suspend () -> T): T? = withTimeoutOrNull(10_000L) { call() }

/** Runs the commands that a heartbeat returns and answers each one that has an id. */
internal class RemoteCommands(private val service: PlayerForegroundService) {

    suspend fun handle(token: String, command: HeartbeatCommand) {
        val offered = RemoteLogic.capabilities(
            sdkInt = Build.VERSION.SDK_INT,
            isDeviceOwner = CalmeTixDeviceAdminReceiver.isDeviceOwner(service),
            accessibilityConnected = RemoteAccessibilityService.isConnected(),
        ).capabilities
        val result = if (command.command !in offered) {
            Result("unsupported", "not available on this device")
        } else {
            try {
                run(command)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "command ${command.command} failed", e)
                Result("error", e.message ?: e.javaClass.simpleName)
            }
        }
        Log.i(TAG, "command ${command.command}: ${result.status} ${result.message.orEmpty()}")
        val id = command.id
        if (id != null) service.api.commandResult(token, CommandResultRequest(id, result.status, result.message, result.data))
        if (command.command == "restart_app" && result.status == "ok") AppRestarter.restart(service)
    }

    private suspend fun run(command: HeartbeatCommand): Result = when (command.command) {
        "refresh" -> {
            service.wakeSignal.trySend(Unit)
            PlayerRepository.reloadPlayer()
            Result("ok")
        }
        "screenshot" -> png(bridge { PlayerRepository.captureScreenshot() })
        "screenshot_full" -> png(RemoteAccessibilityService.screenshotPng())
        "reboot" -> {
            CalmeTixDeviceAdminReceiver.reboot(service)
            Result("ok")
        }
        "restart_app" -> Result("ok", "restarting")
        "clear_cache" -> {
            val freed = service.cacheManager.clearAll()
            service.wakeSignal.trySend(Unit)
            Result("ok", "freed ${RemoteLogic.formatBytes(freed)}")
        }
        "collect_logs" -> Result("ok", data = JsonObject(mapOf("logs" to JsonPrimitive(LogCollector.collect()))))
        "volume" -> {
            val volume = RemoteLogic.volumeFromPayload(command.payload)
            when {
                volume == null -> Result("error", "payload needs a volume from 0 to 100")
                bridge { PlayerRepository.setAudioVolume(volume) } == true -> Result("ok", "volume $volume")
                else -> Result("error", "the player page did not apply the volume")
            }
        }
        else -> Result("unsupported", "unknown command")
    }

    private fun png(bytes: ByteArray?): Result =
        if (bytes == null) Result("error", "no screenshot could be taken")
        else Result("ok", data = JsonObject(mapOf("png" to JsonPrimitive(Base64.encodeToString(bytes, Base64.NO_WRAP)))))

    private class Result(val status: String, val message: String? = null, val data: JsonObject? = null)

    companion object {
        private const val TAG = "RemoteCommands"
    }
}
