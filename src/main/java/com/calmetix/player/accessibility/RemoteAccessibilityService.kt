package com.calmetix.player.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Takes screenshots of the whole screen (API 30 and up) once the system has bound it. */
class RemoteAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    companion object {
        @Volatile private var instance: RemoteAccessibilityService? = null

        fun isConnected(): Boolean = instance != null

        /** PNG of the whole screen, or null when the service is not bound or the system refuses. */
        suspend fun screenshotPng(): ByteArray? {
            val service = instance ?: return null
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
            return suspendCancellableCoroutine { cont ->
                service.takeScreenshot(Display.DEFAULT_DISPLAY, service.mainExecutor, object : TakeScreenshotCallback {
                    override fun onSuccess(result: ScreenshotResult) {
                        val bitmap = Bitmap.wrapHardwareBuffer(result.hardwareBuffer, result.colorSpace)
                            ?.copy(Bitmap.Config.ARGB_8888, false)
                        result.hardwareBuffer.close()
                        val out = ByteArrayOutputStream()
                        cont.resume(bitmap?.let { it.compress(Bitmap.CompressFormat.PNG, 100, out); out.toByteArray() })
                    }

                    override fun onFailure(errorCode: Int) {
                        cont.resume(null)
                    }
                })
            }
        }
    }
}
