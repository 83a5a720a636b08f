package com.calmetix.player

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.webkit.WebViewAssetLoader

import com.calmetix.player.admin.CalmeTixDeviceAdminReceiver
import com.calmetix.player.api.ManifestResponse
import com.calmetix.player.auth.DeviceTokenStore
import com.calmetix.player.boot.BootStart
import com.calmetix.player.boot.StartOnBootActivity
import com.calmetix.player.cache.CacheDirPathHandler
import com.calmetix.player.cache.CacheManager
import com.calmetix.player.service.PlayerForegroundService
import com.calmetix.player.watchdog.WatchdogService

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var diagnosticText: TextView
    private lateinit var bootHintText: TextView
    private var stateObservationStarted = false

    // Set while the auto-opened start-on-boot prompt is showing, so lock-task
    // is entered from the prompt's result callback instead of right away.
    private var kioskDeferred = false
    private var setupKeyHandled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        goFullscreen()

        setupWebView()
        startServices()

        if (autoPromptStartOnBoot()) {
            // Defer lock-task to this prompt's result callback instead.
            kioskDeferred = true
        } else {
            enterKioskModeIfPossible()
        }

        PlayerRepository.captureScreenshot = { captureScreenshotPng() }
        PlayerRepository.drainPlaybackErrors = { drainPlaybackErrorsFromWebView() }
        PlayerRepository.reloadPlayer = reloadPlayer
        PlayerRepository.setAudioVolume = { volume -> setAudioVolumeInWebView(volume) }
    }

    private val reloadPlayer: () -> Unit = { runOnUiThread { webView.reload() } }

    override fun onDestroy() {
        // The bridges reach into this activity's WebView, so they go back to their defaults with
        // it, unless a newer MainActivity has set its own since.
        if (PlayerRepository.reloadPlayer === reloadPlayer) {
            PlayerRepository.captureScreenshot = { null }
            PlayerRepository.drainPlaybackErrors = { emptyList() }
            PlayerRepository.reloadPlayer = {}
            PlayerRepository.setAudioVolume = { false }
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        PlayerRepository.activityVisible = true
    }

    override fun onResume() {
        super.onResume()
        updateBootHint()
    }

    // Opens the start-on-boot prompt if BootStart.shouldAutoPrompt asks for it.
    // Returns true when it actually launched the prompt, so onCreate knows
    // whether to defer lock-task.
    private fun autoPromptStartOnBoot(): Boolean {
        val paired = try {
            DeviceTokenStore(this).deviceToken != null
        } catch (e: Exception) {
            // If the pairing state can't be read, treat the device as paired.
            true
        }
        if (!BootStart.shouldAutoPrompt(BootStart.status(this), paired, BootStart.promptShown(this))) {
            return false
        }
        // Marked before launching, so the prompt never auto-opens again, even if
        // openStartOnBootSetup fails and only logs.
        BootStart.markPromptShown(this)
        openStartOnBootSetup()
        return true
    }

    /**
     * Registered in a property initializer so registration happens before the activity reaches
     * STARTED, as the result API requires.
     */
    private val startOnBootSetup: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            updateBootHint()
            // Re-enter lock-task if the setup screen reports the task was
            // unpinned, or if lock-task was deferred for the auto-prompt.
            if (it.data?.getBooleanExtra(StartOnBootActivity.EXTRA_UNPINNED, false) == true || kioskDeferred) {
                kioskDeferred = false
                enterKioskModeIfPossible()
            }
        }

    private fun openStartOnBootSetup() {
        try {
            startOnBootSetup.launch(Intent(this, StartOnBootActivity::class.java))
        } catch (e: Exception) {
            Log.w(TAG, "could not open start-on-boot setup", e)
        }
    }

    private fun updateBootHint() {
        // updateBootHint can be called before setupWebView() has created the hint view, for
        // example from onResume, so it returns early in that case.
        if (!::bootHintText.isInitialized) return
        // Here "paired" means a pairing code is currently showing.
        val paired = PlayerRepository.pairingCode.value != null
        val needed = paired && !BootStart.status(this).ready
        runOnUiThread { bootHintText.visibility = if (needed) View.VISIBLE else View.GONE }
    }

    // Physical keys, handled at the Activity level (not per-View) so they work
    // regardless of what the player's WebView content has focus on:
    //  - Center/Enter (D-pad center or OK) held for SETUP_HOLD_MS opens the
    //    start-on-boot prompt. The key itself is never consumed.
    //  - KEYCODE_MENU / KEYCODE_SETTINGS (176) opens it immediately on ACTION_UP.
    private fun handleSetupKey(event: KeyEvent): Boolean = when (event.keyCode) {
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                // Only the first ACTION_DOWN of a press (repeatCount 0) clears the flag, so each
                // new hold can open setup once.
                setupKeyHandled = false
            }
            // Held keys send repeated ACTION_DOWN events that share one downTime, so eventTime -
            // downTime grows while the key is held. With SETUP_HOLD_MS at 2000, the first repeat
            // at or after 2 s opens setup, and setupKeyHandled stops later repeats from opening it
            // again.
            if (event.action == KeyEvent.ACTION_DOWN && !setupKeyHandled &&
                event.eventTime - event.downTime >= SETUP_HOLD_MS
            ) {
                setupKeyHandled = true
                openStartOnBootSetup()
            }
            // Never consumed: this is also the player's own OK key.
            false
        }
        KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SETTINGS -> {
            if (event.action == KeyEvent.ACTION_UP) openStartOnBootSetup()
            // Consumed on both down and up, so neither event reaches super.dispatchKeyEvent or the
            // WebView.
            true
        }
        else -> false
    }

    override fun onStop() {
        // Cleared before super.onStop(), so the flag is already false while the activity stops.
        PlayerRepository.activityVisible = false
        super.onStop()
    }

    // Motion sensor bridge: the sensor arrives as MOTION_KEY_CODE, with the
    // Ctrl/Shift/Alt modifier flags giving its band. It is recorded via
    // PlayerRepository.recordMotion() and passed to the page's motionDetected().
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (handleSetupKey(event)) return true
        if (event.keyCode != MOTION_KEY_CODE) return super.dispatchKeyEvent(event)
        // Report the first ACTION_DOWN only. Always consumed (never falls
        // through to super), so no other component ever acts on this keycode.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // Each modifier sets one bit, so the band is 0..7. For example, Ctrl+Alt gives 1 or 4
            // = 5.
            val bandBits = (if (event.isCtrlPressed) 1 else 0) or
                (if (event.isShiftPressed) 2 else 0) or
                (if (event.isAltPressed) 4 else 0)
            Log.i(TAG, "motion sensor key (band $bandBits) from ${event.device?.name ?: "unknown device"}")
            PlayerRepository.recordMotion()
            // Before the first onPageFinished the page's functions may not exist yet. The motion
            // is still recorded, but it is not forwarded to the page.
            if (stateObservationStarted) {
                webView.evaluateJavascript(
                    "window.motionDetected && window.motionDetected($bandBits)",
                    null,
                )
            }
        }
        return true
    }

    private suspend fun drainPlaybackErrorsFromWebView(): List<String> =
        suspendCancellableCoroutine { cont ->
            Handler(Looper.getMainLooper()).post {
                webView.evaluateJavascript(
                    "window.__drainPlaybackErrors ? window.__drainPlaybackErrors() : []",
                ) { result ->
                    val errors = try {
                        // The callback gets the script result as JSON text. A missing function
                        // yields "[]". Unparseable or non-array results become an empty list.
                        val array = JSONArray(result)
                        List(array.length()) { array.getString(it) }
                    } catch (e: Exception) {
                        emptyList()
                    }
                    cont.resume(errors, null)
                }
            }
        }

    private suspend fun setAudioVolumeInWebView(volume: Int): Boolean = suspendCancellableCoroutine { cont ->
        Handler(Looper.getMainLooper()).post {
            webView.evaluateJavascript(
                "window.setAudioVolume ? window.setAudioVolume($volume) : false",
            ) { result ->
                cont.resume(result == "true", null)
            }
        }
    }

    private suspend fun captureScreenshotPng(): ByteArray? = suspendCancellableCoroutine { cont ->
        val decorView: View = window.decorView
        val width = decorView.width
        val height = decorView.height
        // The decor view has zero size before first layout, and createBitmap rejects zero
        // dimensions.
        if (width == 0 || height == 0) {
            cont.resume(null, null)
            return@suspendCancellableCoroutine
        }
        // ARGB_8888 uses 4 bytes per pixel, so 1920x1080 needs about 8.3 MB before compression.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, { copyResult ->
            if (copyResult == PixelCopy.SUCCESS) {
                val out = ByteArrayOutputStream()
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                cont.resume(out.toByteArray(), null)
            } else {
                cont.resume(null, null)
            }
        }, Handler(Looper.getMainLooper()))
    }

    private fun goFullscreen() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            }
        }
    }

    private fun showDiagnostic(message: String) {
        runOnUiThread { diagnosticText.text = message }
    }

    // Shows the status/diagnostic overlay while nothing is loaded yet, and
    // hides it once the page is ready and has a manifest to play or a pairing
    // code to show.
    private fun updateDiagnosticVisibility() {
        // Stays visible until the first page load has finished and there is either a manifest or a
        // pairing code.
        val steadyState = stateObservationStarted &&
            (PlayerRepository.manifest.value != null ||
                PlayerRepository.pairingCode.value != null)
        runOnUiThread {
            diagnosticText.visibility = if (steadyState) View.GONE else View.VISIBLE
        }
    }

    private fun setupWebView() {
        val cacheManager = CacheManager.get(this)
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .addPathHandler("/media_cache/", CacheDirPathHandler(cacheManager))
            .build()

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Allows media to start without a tap.
            settings.mediaPlaybackRequiresUserGesture = false
            webChromeClient = object : WebChromeClient() {}
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

                // Runs after every load, including reloadPlayer's webView.reload(). Collectors are
                // started only once; later loads re-push state because a reloaded page starts with
                // no state.
                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    // observeState() must run only once, or each load would add another set of
                    // collectors.
                    if (stateObservationStarted) {
                        pushCurrentState()
                    } else {
                        stateObservationStarted = true
                        observeState()
                    }
                    updateDiagnosticVisibility()
                }
            }
        }

        diagnosticText = TextView(this).apply {
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(180, 0, 0, 0))
            textSize = 14f
            setPadding(24, 16, 24, 16)
            text = "Loading…"
        }

        val container = FrameLayout(this).apply {
            addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            val params = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = android.view.Gravity.BOTTOM or android.view.Gravity.START
            }
            addView(diagnosticText, params)

            // Start-on-boot hint, hidden until updateBootHint() decides it's
            // needed (a pairing code is showing and start-on-boot isn't ready).
            bootHintText = TextView(this@MainActivity).apply {
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.argb(200, 120, 70, 0))
                textSize = 15f
                setPadding(24, 16, 24, 16)
                text = getString(R.string.boot_hint_on_pairing)
                visibility = View.GONE
            }
            val bootHintParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                gravity = android.view.Gravity.TOP or android.view.Gravity.END
                setMargins(32, 32, 32, 32)
            }
            addView(bootHintText, bootHintParams)
        }
        setContentView(container)

        // appassets.androidplatform.net is WebViewAssetLoader's default domain. /assets/ maps to
        // the app's assets folder, so this loads player/index.html from the APK.
        webView.loadUrl("https://appassets.androidplatform.net/assets/player/index.html")

        // If the player page still hasn't started state observation after 8 s,
        // show the installed system WebView package instead of leaving the
        // screen stuck on "Loading…". One-shot check, not a loop.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!stateObservationStarted) {
                val wvPackage = WebView.getCurrentWebViewPackage()
                val pkg = wvPackage?.packageName ?: "none found"
                val version = wvPackage?.versionName ?: "?"
                showDiagnostic(
                    "Player page did not finish loading after 8s.\n" +
                    "System WebView package: $pkg version $version\n" +
                    "This points at a broken/outdated WebView component on this " +
                    "device, not a pairing/network problem."
                )
            }
        }, 8000L)
    }

    private fun startServices() {
        // Both services are started as foreground services, so each must call startForeground soon
        // after it starts.
        ContextCompat.startForegroundService(this, Intent(this, PlayerForegroundService::class.java))
        ContextCompat.startForegroundService(this, Intent(this, WatchdogService::class.java))
    }

    private fun enterKioskModeIfPossible() {
        // Called before startLockTask() so that whatever it configures is in place when lock-task
        // is requested.
        CalmeTixDeviceAdminReceiver.enableLockTaskIfDeviceOwner(this)
        try {
            startLockTask()
        } catch (e: Exception) {
            // Lock-task isn't permitted here; keep running without it.
        }
    }

    private fun pushCurrentState() {
        val pairingCode = PlayerRepository.pairingCode.value
        webView.evaluateJavascript(
            "window.setPairingCode(${if (pairingCode != null) JSONObject.quote(pairingCode) else "null"})",
            null,
        )
        val manifest = PlayerRepository.manifest.value
        if (manifest != null) {
            // The manifest is encoded to JSON and then quoted as a JS string, so setManifest
            // receives text to parse. When it is null nothing is sent, and the page keeps whatever
            // it had.
            val manifestJson = Json.encodeToString(ManifestResponse.serializer(), manifest)
            webView.evaluateJavascript("window.setManifest(${JSONObject.quote(manifestJson)})", null)
        }
        webView.evaluateJavascript(
            "window.setStatus(${JSONObject.quote(PlayerRepository.statusMessage.value)})",
            null,
        )
    }

    private fun observeState() {
        lifecycleScope.launch {
            // Collection stops at onStop and restarts at onStart. StateFlow re-emits its current
            // value on collect, so the page is brought up to date after being hidden.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    PlayerRepository.pairingCode.collect {
                        pushCurrentState()
                        updateDiagnosticVisibility()
                        updateBootHint()
                    }
                }
                launch {
                    PlayerRepository.manifest.collect {
                        pushCurrentState()
                        updateDiagnosticVisibility()
                    }
                }
                launch {
                    PlayerRepository.statusMessage.collect { status ->
                        showDiagnostic(status)
                        pushCurrentState()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "MainActivity"

        // Holding the player's OK/Center (D-pad center or Enter) key for this
        // long opens the start-on-boot setup screen. Short presses are left
        // untouched so a tap still acts as a normal OK.
        private const val SETUP_HOLD_MS = 2000L

        // Key code a motion sensor delivers to dispatchKeyEvent().
        private const val MOTION_KEY_CODE = KeyEvent.KEYCODE_F12
    }
}
