package com.calmetix.player

import android.os.SystemClock
import com.calmetix.player.api.ManifestResponse
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * State shared by MainActivity, the services and the remote commands. The service sets the flows
 * and MainActivity shows them; MainActivity sets the bridges that reach into its WebView, and until
 * it does they answer null, an empty list, nothing and false.
 */
object PlayerRepository {
    val pairingCode = MutableStateFlow<String?>(null)
    val manifest = MutableStateFlow<ManifestResponse?>(null)
    val statusMessage = MutableStateFlow("Starting…")

    /** True between MainActivity's onStart and onStop; read by the watchdog. */
    @Volatile var activityVisible = false

    /** elapsedRealtime of the last motion sensor event, or null when there was none. */
    @Volatile var lastMotionAt: Long? = null
        private set

    fun recordMotion() {
        lastMotionAt = SystemClock.elapsedRealtime()
    }

    @Volatile var captureScreenshot: suspend () -> ByteArray? = { null }
    @Volatile var drainPlaybackErrors: suspend () -> List<String> = { emptyList() }
    @Volatile var reloadPlayer: () -> Unit = {}
    @Volatile var setAudioVolume: suspend (Int) -> Boolean = { false }
}
