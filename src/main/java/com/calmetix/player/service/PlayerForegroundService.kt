package com.calmetix.player.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import com.calmetix.player.PlayerRepository
import com.calmetix.player.analytics.PlayEvent
import com.calmetix.player.analytics.PlayTracker
import com.calmetix.player.api.CalmeTixApi
import com.calmetix.player.api.HeartbeatRequest
import com.calmetix.player.api.ManifestResponse
import com.calmetix.player.api.PairingCodeExpiredException
import com.calmetix.player.api.PlayEventsBatchRequest
import com.calmetix.player.api.PlaybackErrorRequest
import com.calmetix.player.api.RealtimeClient
import com.calmetix.player.api.UnauthorizedException
import com.calmetix.player.api.ZoneManifest
import com.calmetix.player.auth.DeviceTokenStore
import com.calmetix.player.cache.CacheManager
import com.calmetix.player.cache.ManifestStore
import com.calmetix.player.remote.DeviceInfoCollector
import com.calmetix.player.update.UpdateManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pairs the screen, keeps the manifest and its media cached, sends heartbeats, runs remote
 * commands and uploads play analytics, from onCreate until onDestroy. Every failure is logged,
 * shown on PlayerRepository.statusMessage and retried on the next turn; a 401 goes back to pairing.
 */
class PlayerForegroundService : Service() {

    /** A realtime "command" event: heartbeat now. */
    internal val heartbeatSignal = Channel<Unit>(Channel.CONFLATED)
    /** A realtime "manifest" event or a remote command: sync the manifest now. */
    internal val wakeSignal = Channel<Unit>(Channel.CONFLATED)

    internal val api = CalmeTixApi()
    internal lateinit var cacheManager: CacheManager
    private lateinit var tokens: DeviceTokenStore
    private lateinit var manifestStore: ManifestStore
    private lateinit var commands: RemoteCommands
    private val playTracker = PlayTracker()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val realtime = RealtimeClient { type, _ ->
        when (type) {
            "command" -> heartbeatSignal.trySend(Unit)
            "manifest" -> wakeSignal.trySend(Unit)
            else -> Log.i(TAG, "realtime event $type ignored")
        }
    }

    override fun onCreate() {
        super.onCreate()
        startForegroundWithChannel(NOTIFICATION_ID, "player", "Playing content")
        cacheManager = CacheManager.get(this)
        tokens = DeviceTokenStore(this)
        manifestStore = ManifestStore(this)
        commands = RemoteCommands(this)
        scope.launch { run() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        realtime.disconnect()
        super.onDestroy()
    }

    private suspend fun run() {
        playSaved()
        while (true) {
            val token = tokens.deviceToken ?: pair()
            try {
                realtime.connect(token)
            } catch (e: Exception) {
                Log.w(TAG, "realtime not connected", e)
            }
            try {
                coroutineScope {
                    launch { contentLoop(token) }
                    launch { heartbeatLoop(token) }
                    launch { analyticsLoop(token) }
                    launch { updateLoop(token) }
                }
            } catch (e: UnauthorizedException) {
                Log.w(TAG, "token rejected, pairing again", e)
                realtime.disconnect()
                tokens.deviceToken = null
                PlayerRepository.manifest.value = null
                manifestStore.clear()
                status("This screen was unpaired. Pairing again…")
            }
        }
    }

    /** Shows codes until one is claimed; stores and returns the device token. */
    private suspend fun pair(): String {
        while (true) {
            val code = attempt("Pairing") { api.pairStart().pairingCode }
            if (code == null) {
                delay(RETRY_MS)
                continue
            }
            PlayerRepository.pairingCode.value = code
            status("Enter the code $code in the dashboard to pair this screen.")
            while (true) {
                val answer = try {
                    attempt("Pairing") { api.pairStatus(code) }
                } catch (e: PairingCodeExpiredException) {
                    status("The code $code expired. Getting a new one…")
                    break
                }
                val token = answer?.deviceToken
                if (answer != null && answer.claimed && token != null) {
                    tokens.deviceToken = token
                    PlayerRepository.pairingCode.value = null
                    status("Paired. Loading content…")
                    return token
                }
                delay(PAIR_POLL_MS)
            }
        }
    }

    private suspend fun contentLoop(token: String) {
        while (true) {
            if (attempt("Content sync") { syncManifest(token) } == null) playSaved()
            withTimeoutOrNull(SYNC_INTERVAL_MS, WakeSignalWait(this))
        }
    }

    private suspend fun syncManifest(token: String) {
        val manifest = localize(api.manifest(token), token)
        manifestStore.save(manifest)
        publish(manifest)
        status("Playing.")
    }

    /** Plays the saved manifest, reduced to what is cached here. */
    private suspend fun playSaved() {
        val saved = manifestStore.load() ?: return
        publish(ManifestStore.keepOnlyCached(saved, cacheManager::isCached))
    }

    private fun publish(manifest: ManifestResponse) {
        PlayerRepository.manifest.value = manifest
        synchronized(playTracker) { playTracker.updateManifest(manifest) }
    }

    private suspend fun localize(manifest: ManifestResponse, token: String): ManifestResponse = manifest.copy(
        zones = manifest.zones.mapValues { localize(it.value, token) },
        motion = manifest.motion?.let { it.copy(triggered = localize(it.triggered, token)) },
        audio = manifest.audio?.let { audio ->
            audio.copy(music = audio.music?.let { music ->
                music.copy(tracks = music.tracks.map {
                    it.copy(url = local(it.url, it.contentHash, it.fileSizeBytes, it.mimeType, token)!!)
                })
            })
        },
    )

    private suspend fun localize(zone: ZoneManifest, token: String): ZoneManifest = zone.copy(
        slides = zone.slides.map { slide ->
            slide.copy(objects = slide.objects.map {
                it.copy(
                    url = local(it.url, it.contentHash, it.fileSizeBytes, it.mimeType, token),
                    fontUrl = local(it.fontUrl, null, null, null, token),
                )
            })
        },
    )

    /** Makes [url]'s file local through the cache and returns its local URL; null stays null. */
    private suspend fun local(url: String?, hash: String?, size: Long?, mimeType: String?, token: String): String? {
        if (url == null || url.startsWith(ManifestStore.LOCAL_MEDIA_PREFIX)) return url
        val localHash = if (hash != null) {
            cacheManager.ensureCached(hash, url, size, mimeType, token)
            hash
        } else {
            cacheManager.ensureCachedUnknownHash(url, mimeType, token).first
        }
        return ManifestStore.LOCAL_MEDIA_PREFIX + localHash
    }

    private suspend fun heartbeatLoop(token: String) {
        while (true) {
            attempt("Heartbeat") { heartbeat(token) }
            withTimeoutOrNull(HEARTBEAT_INTERVAL_MS, HeartbeatSignalWait(this))
        }
    }

    private suspend fun heartbeat(token: String) {
        val errors = bridge { PlayerRepository.drainPlaybackErrors() }.orEmpty()
        for (message in errors) api.playbackError(token, PlaybackErrorRequest(message))
        val response = api.heartbeat(
            token,
            HeartbeatRequest(
                appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "?",
                cacheSizeBytes = cacheManager.totalCacheSizeBytes(),
                freeDiskBytes = filesDir.usableSpace,
                currentSlideId = synchronized(playTracker) { playTracker.primaryCurrentSlideId() },
                motionAgoMs = PlayerRepository.lastMotionAt?.let { SystemClock.elapsedRealtime() - it },
                deviceInfo = DeviceInfoCollector(this).collect(),
            ),
        )
        for (command in response.commands) commands.handle(token, command)
    }

    private suspend fun analyticsLoop(token: String) {
        val batch = mutableListOf<PlayEvent>()
        while (true) {
            attempt("Play tracking") {
                batch += synchronized(playTracker) {
                    playTracker.check()
                    playTracker.drain()
                }
            }
            if (batch.isNotEmpty() && attempt("Play events") { api.playEvents(token, PlayEventsBatchRequest(batch.toList())) } != null) {
                batch.clear()
            }
            delay(ANALYTICS_INTERVAL_MS)
        }
    }

    private suspend fun updateLoop(token: String) {
        while (true) {
            attempt("Update check") { UpdateManager(this).checkAndApply(api, token) }
            delay(UPDATE_INTERVAL_MS)
        }
    }

    /**
     * Runs [block]; any failure but a 401, a cancellation or an expired code is logged and shown,
     * and gives null so the caller retries on its next turn.
     */
    private suspend fun <T> attempt(what: String, block: suspend () -> T): T? = try {
        block()
    } catch (e: Exception) {
        if (e is UnauthorizedException || e is CancellationException || e is PairingCodeExpiredException) throw e
        Log.w(TAG, "$what failed", e)
        status("$what failed: ${e.message}. Retrying…")
        null
    }

    private fun status(message: String) {
        Log.i(TAG, message)
        PlayerRepository.statusMessage.value = message
    }

    companion object {
        private const val TAG = "PlayerService"
        private const val NOTIFICATION_ID = 1
        private const val RETRY_MS = 10_000L
        private const val PAIR_POLL_MS = 3_000L
        private const val SYNC_INTERVAL_MS = 5 * 60_000L
        private const val HEARTBEAT_INTERVAL_MS = 60_000L
        private const val ANALYTICS_INTERVAL_MS = 1_000L
        private const val UPDATE_INTERVAL_MS = 6 * 60 * 60_000L
    }
}
