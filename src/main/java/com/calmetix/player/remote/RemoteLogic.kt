package com.calmetix.player.remote

import android.os.Build
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.Locale

/**
 * Чистые куски удалённого управления — всё, что можно проверить на JVM без контекста и
 * настоящего железа.
 */
object RemoteLogic {

    /** Минимальный API, с которого доступен полный скриншот экрана. */
    const val FULL_SCREENSHOT_MIN_SDK = Build.VERSION_CODES.R

    /** Потолок хвоста журнала в байтах. */
    const val MAX_LOG_BYTES = 57_344

    /** Лимиты на длину строк и списков в отчёте. */
    const val MAX_STRING = 200
    const val MAX_ARRAY = 20

    /** Доступные команды и пометки о том, чего нет и почему. */
    data class CapabilityState(
        val capabilities: List<String>,
        val notes: List<String>
    )

    fun capabilities(
        sdkInt: Int,
        isDeviceOwner: Boolean,
        accessibilityConnected: Boolean
    ): CapabilityState {
        /**
         * "refresh" and "screenshot" are always offered; the four commands on the final addAll are
         * always appended last.
         */
        val out = mutableListOf("refresh", "screenshot")
        val notes = mutableListOf<String>()

        /**
         * Below API 30 the accessibility state is not consulted; exactly one screenshot note or
         * capability is added.
         */
        if (sdkInt < FULL_SCREENSHOT_MIN_SDK) {
            notes.add("screenshot_full_unavailable")
        } else if (accessibilityConnected) {
            out.add("screenshot_full")
        } else {
            notes.add("screenshot_full_needs_accessibility")
        }

        if (isDeviceOwner) {
            out.add("reboot")
        } else {
            notes.add("reboot_needs_device_owner")
        }

        out.addAll(listOf("restart_app", "clear_cache", "collect_logs", "volume"))
        return CapabilityState(out, notes)
    }

    /** Громкость 0–100 из поля `volume` полезной нагрузки; строка, не число или вне диапазона — null. */
    fun volumeFromPayload(payload: JsonElement?): Int? {
        val obj = payload as? JsonObject ?: return null
        val primitive = obj["volume"] as? JsonPrimitive ?: return null
        // A quoted number such as "50" is rejected; only a JSON number passes.
        if (primitive.isString) return null
        val value = primitive.content.toDoubleOrNull() ?: return null
        if (value.isNaN() || value < 0.0 || value > 100.0) return null
        // Rounds half up after the range check: 49.5 gives 50, 0.4 gives 0, 100.0 gives 100.
        return Math.round(value).toInt()
    }

    /**
     * 0–100 из RSSI в dBm — линейный пересчёт. RSSI вне (-127, 0) — не замер, поэтому null.
     */
    fun wifiSignalPercent(rssi: Int): Int? {
        if (rssi <= -127 || rssi >= 0) return null
        // Examples: -100 dBm gives 0, -75 gives 50, -50 or stronger is clamped to 100, -120 is
        // clamped to 0.
        return ((rssi + 100) * 2).coerceIn(0, 100)
    }

    /** «Android 13 (API 33)». */
    fun osVersion(release: String, sdkInt: Int): String =
        "Android $release (API $sdkInt)".take(MAX_STRING)

    /** Обрезает поле до [MAX_STRING] или отбрасывает пустое. */
    fun clip(value: String?): String? {
        val v = value?.trim()
        // Null and whitespace-only values both become null.
        if (v.isNullOrEmpty()) return null
        return v.take(MAX_STRING)
    }

    /**
     * Оставляет «хвост» журнала так, чтобы он уложился в [maxBytes] байт UTF-8. Отрезаем целые
     * строки, а не байты в лоб.
     */
    fun tailLog(text: String, maxBytes: Int = MAX_LOG_BYTES): String {
        val trimmed = text.trimEnd('\n')
        // Text that already fits is returned whole, without the trailing newlines.
        if (trimmed.toByteArray(Charsets.UTF_8).size <= maxBytes) return trimmed

        val kept = ArrayDeque<String>()
        var used = 0
        for (line in trimmed.split('\n').asReversed()) {
            // Every line after the first costs one extra byte for its joining newline. Example
            // with maxBytes 15: lines of 10 then 5 bytes keep only the 5-byte line, since 5 + 10 +
            // 1 = 16.
            val size = line.toByteArray(Charsets.UTF_8).size + (if (kept.isEmpty()) 0 else 1)
            if (used + size > maxBytes) {
                // Последняя строка сама крупнее потолка: берём её конец, иначе хвост был бы пустым.
                if (kept.isEmpty()) kept.addFirst(lastBytes(line, maxBytes))
                break
            }
            kept.addFirst(line)
            used += size
        }
        return kept.joinToString("\n")
    }

    /** Конец строки, укладывающийся в [maxBytes] байт UTF-8. */
    private fun lastBytes(line: String, maxBytes: Int): String {
        var start = line.length
        var used = 0
        while (start > 0) {
            // Counted one char at a time from the end, so the cut falls between chars, never
            // inside a multi-byte char.
            val size = line[start - 1].toString().toByteArray(Charsets.UTF_8).size
            if (used + size > maxBytes) break
            used += size
            start--
        }
        return line.substring(start)
    }

    /** «2.4 GB». Двоичные единицы (1024). */
    fun formatBytes(bytes: Long): String = when {
        // Locale.US keeps the decimal point a dot. Example: 1_572_864 gives "1.5 MB", 1023 gives
        // "1023 B".
        bytes >= 1L shl 30 -> "%.1f GB".format(Locale.US, bytes / (1L shl 30).toDouble())
        bytes >= 1L shl 20 -> "%.1f MB".format(Locale.US, bytes / (1L shl 20).toDouble())
        bytes >= 1L shl 10 -> "%.1f KB".format(Locale.US, bytes / (1L shl 10).toDouble())
        else -> "$bytes B"
    }
}
