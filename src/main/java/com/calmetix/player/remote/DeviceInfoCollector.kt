/*
 * Builds the device snapshot. `collect` takes the capabilities from `RemoteLogic.capabilities`,
 * memory from `ActivityManager`, disk size from `StatFs` and the network from `network()`.
 * `network()` calls `wifiSignalPercent` only when the transport is Wi-Fi. Most of these reads go
 * through `safe`, which logs the failure and returns null, so a failure drops only that one field.
 * Text fields pass through `RemoteLogic.clip`, and the lists are capped at `MAX_ARRAY`.
 */
package com.calmetix.player.remote

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import com.calmetix.player.accessibility.RemoteAccessibilityService
import com.calmetix.player.admin.CalmeTixDeviceAdminReceiver
import com.calmetix.player.api.DeviceInfo
import com.calmetix.player.api.DeviceNetwork
import java.net.Inet4Address

/**
 * Собирает снимок устройства для `device.info`. Любое поле, которое не удалось взять, пропускается,
 * и снимок уходит всё равно: лучше частичный отчёт, чем ничего.
 */
class DeviceInfoCollector(private val context: Context) {

    fun collect(): DeviceInfo {
        // If the device-owner check throws, it counts as false, so the report lists
        // `reboot_needs_device_owner` instead of `reboot`.
        val capabilities = RemoteLogic.capabilities(
            sdkInt = Build.VERSION.SDK_INT,
            isDeviceOwner = safe { CalmeTixDeviceAdminReceiver.isDeviceOwner(context) } ?: false,
            accessibilityConnected = RemoteAccessibilityService.isConnected()
        )

        val memory = safe {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // `getMemoryInfo` fills the object it is given, and `also` returns that same filled
            // object, or null if `safe` caught a failure.
            ActivityManager.MemoryInfo().also(am::getMemoryInfo)
        }

        // Uptime is `elapsedRealtime` cut to whole seconds: 4999 ms gives 4.
        return DeviceInfo(
            platform = "android",
            osVersion = RemoteLogic.osVersion(Build.VERSION.RELEASE ?: "?", Build.VERSION.SDK_INT),
            model = RemoteLogic.clip(Build.MODEL),
            // Производитель устройства.
            manufacturer = RemoteLogic.clip(Build.MANUFACTURER),
            uptimeSeconds = SystemClock.elapsedRealtime() / 1000,
            memTotalBytes = memory?.totalMem,
            memFreeBytes = memory?.availMem,
            // Внутренний сторадж: StatFs по пути из filesDir.
            diskTotalBytes = safe { StatFs(context.filesDir.path).totalBytes },
            network = safe { network() },
            capabilities = capabilities.capabilities.take(RemoteLogic.MAX_ARRAY),
            notes = capabilities.notes.take(RemoteLogic.MAX_ARRAY)
        )
    }

    private fun network(): DeviceNetwork {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the type is `"none"`. This differs from `"unknown"`, which means
        // the capabilities are null or the transport is not listed below.
        val activeNetwork = cm.activeNetwork ?: return DeviceNetwork(type = "none")
        val caps = cm.getNetworkCapabilities(activeNetwork)

        // The order of checks decides mixed cases: a network with both Ethernet and Wi-Fi
        // transports reports `"ethernet"`.
        val type = when {
            caps == null -> "unknown"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "unknown"
        }

        // Первый пригодный для связи IPv4 на активной сети — не loopback и не линк-локальный.
        val ip = safe {
            // If the network has no usable IPv4 address, `ip` is null, and `clip` keeps the field
            // null.
            cm.getLinkProperties(activeNetwork)?.linkAddresses
                ?.map { it.address }
                ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress && !it.isLinkLocalAddress }
                ?.hostAddress
        }

        return DeviceNetwork(
            type = type,
            wifiSignalPercent = if (type == "wifi") {
                // An RSSI of -60 dBm gives (-60 + 100) * 2 = 80. An invalid RSSI gives null.
                safe { wifiSignalPercent() }
            } else null,
            localIp = RemoteLogic.clip(ip)
        )
    }

    /** Процент сигнала Wi-Fi по RSSI из [WifiManager.getConnectionInfo]. */
    @Suppress("DEPRECATION")
    private fun wifiSignalPercent(): Int? {
        val wm = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        // Недостоверные значения RSSI отсекает [RemoteLogic.wifiSignalPercent].
        return RemoteLogic.wifiSignalPercent(wm.connectionInfo?.rssi ?: return null)
    }

    /** Поле, которое не вычисляется, — это поле не в отчёте, а не причина сорвать его целиком. */
    private inline fun <T> safe(block: () -> T): T? = try {
        block()
    } catch (e: Exception) {
        Log.w(TAG, "deviceInfo: one field unavailable", e)
        null
    }

    companion object {
        private const val TAG = "DeviceInfoCollector"
    }
}
