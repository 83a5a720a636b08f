package com.calmetix.player.watchdog

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.calmetix.player.MainActivity
import com.calmetix.player.PlayerRepository
import com.calmetix.player.service.startForegroundWithChannel

/** Brings the player back when its activity has not been visible for two checks in a row. */
class WatchdogService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private var hiddenChecks = 0

    private val check = object : Runnable {
        override fun run() {
            hiddenChecks = if (PlayerRepository.activityVisible) 0 else hiddenChecks + 1
            if (hiddenChecks >= 2) {
                hiddenChecks = 0
                Log.w(TAG, "player not visible, starting it again")
                try {
                    startActivity(Intent(this@WatchdogService, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    Log.w(TAG, "could not start the player", e)
                }
            }
            handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        startForegroundWithChannel(NOTIFICATION_ID, "watchdog", "Keeping the player on screen")
        handler.postDelayed(check, CHECK_INTERVAL_MS)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(check)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "WatchdogService"
        private const val NOTIFICATION_ID = 2
        private const val CHECK_INTERVAL_MS = 15_000L
    }
}
