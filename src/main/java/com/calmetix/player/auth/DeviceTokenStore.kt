package com.calmetix.player.auth

import android.content.Context

/** The token the server handed out at pairing, kept across restarts. Null while unpaired. */
class DeviceTokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("device_token", Context.MODE_PRIVATE)

    var deviceToken: String?
        get() = prefs.getString(KEY, null)
        set(value) {
            prefs.edit().putString(KEY, value).apply()
        }

    companion object {
        private const val KEY = "deviceToken"
    }
}
