package com.calmetix.player.remote

import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.calmetix.player.MainActivity

/**
 * Убирает работающий процесс плеера ЦЕЛИКОМ и поднимает его заново — именно к этому сводится
 * команда `restart_app`. Здесь это двухэтапно:
 *
 *  1. Ставим отложенный будильник на запуск плеера ([ALARM_DELAY_MS] спустя). Он срабатывает и
 *     тогда, когда процесс к тому моменту уже убит, — страховка на случай «убили, но перезапуск не
 *     дошёл».
 *  2. Запускаем [RestartActivity] — крошечный трамплин с собственным задачным стеком. Он убивает
 *     работающий процесс и сразу поднимает плеер.
 */
object AppRestarter {

    private const val TAG = "AppRestarter"
    private const val REQUEST_CODE = 4201

    /** Сколько ждать, прежде чем поднять плеер будильником, если трамплин не смог это сделать сам. */
    private const val ALARM_DELAY_MS = 4_000L

    fun restart(context: Context) {
        val app = context.applicationContext
        // The alarm is scheduled before the trampoline starts, so a relaunch is already pending if
        // the process dies during the steps below.
        scheduleRelaunchAlarm(app)

        try {
            // NEW_TASK is required to start an activity from the application context; the current
            // pid tells the trampoline which process to kill.
            val intent = Intent(app, RestartActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(RestartActivity.EXTRA_MAIN_PID, Process.myPid())
            app.startActivity(intent)
        } catch (e: Exception) {
            // Трамплин не стартовал — перезапуск остаётся за будильником.
            Log.w(TAG, "could not start the restart trampoline; relying on the alarm", e)
        }
    }

    /** Убивает текущий процесс плеера. */
    fun killSelf() {
        Log.w(TAG, "killing the player process for restart_app")
        // Nothing after this call in the same process can be relied on to run.
        Process.killProcess(Process.myPid())
    }

    /**
     * Заводит будильник на поднятие плеера через [ALARM_DELAY_MS]. Это страховка на случай, когда
     * `startActivity` выше не сработал: будильник переживёт даже смерть процесса.
     */
    private fun scheduleRelaunchAlarm(context: Context) {
        try {
            val activityIntent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // С API 34 явно разрешаем запуск активности из фона от имени создателя PendingIntent.
            @Suppress("DEPRECATION")
            val options = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ActivityOptions.makeBasic()
                    .setPendingIntentCreatorBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                    )
                    .toBundle()
            } else null

            // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
            // call, so a repeated restart replaces the pending alarm instead of adding a second
            // one.
            val pending = PendingIntent.getActivity(
                context,
                REQUEST_CODE,
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                options
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes,
            // matching the ELAPSED_REALTIME_WAKEUP alarm type below.
            val triggerAt = SystemClock.elapsedRealtime() + ALARM_DELAY_MS

            // ELAPSED_REALTIME_WAKEUP будит устройство. С Android 12 точные будильники могут быть
            // запрещены — тогда берём `setAndAllowWhileIdle`: приедет чуть позже, но приедет.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
            }
        } catch (e: Exception) {
            Log.w(TAG, "could not schedule the relaunch alarm", e)
        }
    }

}
