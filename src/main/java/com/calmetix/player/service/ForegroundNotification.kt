package com.calmetix.player.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import com.calmetix.player.R

/** Puts [service] in the foreground with a quiet notification on its own [channelId]. */
internal fun Service.startForegroundWithChannel(id: Int, channelId: String, text: String) {
    (getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
        NotificationChannel(channelId, text, NotificationManager.IMPORTANCE_LOW),
    )
    val notification = Notification.Builder(this, channelId)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(text)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setOngoing(true)
        .build()
    startForeground(id, notification)
}
