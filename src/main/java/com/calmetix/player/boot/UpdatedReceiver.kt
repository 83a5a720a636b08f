/*
 * Listens for the app's own package being replaced and then starts MainActivity in a new task. Any
 * failure to start it is only logged.
 */
package com.calmetix.player.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.calmetix.player.MainActivity

/**
 * Brings the player back up after the app is updated.
 */
class UpdatedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast delivered to this receiver is ignored.
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        Log.i(TAG, "updated, opening the player again")
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because this context is not an activity.
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: Exception) {
            Log.w(TAG, "could not open the player after the update", e)
        }
    }

    companion object {
        private const val TAG = "UpdatedReceiver"
    }
}
