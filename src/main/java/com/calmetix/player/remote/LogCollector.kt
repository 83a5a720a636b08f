package com.calmetix.player.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Снимает хвост журнала плеера для `device.logs`.
 *
 * Берём только строки своего процесса. Если результат выйдет за [RemoteLogic.MAX_LOG_BYTES] байт,
 * его укорачивает [RemoteLogic.tailLog] — берётся последнее, что умещается.
 */
object LogCollector {

    /**
     * Сколько строк журнала просим у `logcat`. С запасом: результат всё равно отрежется по байтам.
     */
    private const val LINES = 300

    suspend fun collect(): String = withContext(Dispatchers.IO) {
        val process = ProcessBuilder(
            "logcat", "-d", "-v", "threadtime",
            "-t", LINES.toString(),
            "--pid=${android.os.Process.myPid()}"
        )
            // stderr в stdout, чтобы читать один поток.
            .redirectErrorStream(true)
            .start()
        try {
            // Output is read to the end before waitFor, so logcat cannot stall on a full pipe.
            val raw = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
            RemoteLogic.tailLog(raw)
        } finally {
            // Runs even when reading or waiting throws, so the logcat process never outlives the
            // call.
            process.destroy()
        }
    }
}
