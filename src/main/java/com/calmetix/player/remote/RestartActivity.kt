package com.calmetix.player.remote

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process
import com.calmetix.player.MainActivity

/**
 * Трамплин [AppRestarter]: убивает работающий процесс плеера, поднимает плеер заново и
 * сразу завершается. Экрана у него нет, анимации — тоже.
 */
class RestartActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val oldPid = intent.getIntExtra(EXTRA_MAIN_PID, -1)
        // Skipped when the extra is missing (-1) or names this same process, so the launch below
        // still happens.
        if (oldPid > 0 && oldPid != Process.myPid()) {
            Process.killProcess(oldPid)
        }

        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
        // Called right after finish so the trampoline closes with no exit animation.
        overridePendingTransition(0, 0)
        // Завершаем процесс трамплина целиком: свою работу он уже сделал.
        Runtime.getRuntime().exit(0)
    }

    companion object {
        const val EXTRA_MAIN_PID = "main_pid"
    }
}
