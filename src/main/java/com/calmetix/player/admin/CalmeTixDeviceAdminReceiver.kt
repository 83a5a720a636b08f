package com.calmetix.player.admin

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

/** The device-admin component; as device owner the player pins itself and may reboot the device. */
class CalmeTixDeviceAdminReceiver : DeviceAdminReceiver() {
    companion object {
        private fun policy(context: Context) = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        private fun component(context: Context) = ComponentName(context, CalmeTixDeviceAdminReceiver::class.java)

        fun isDeviceOwner(context: Context): Boolean = policy(context).isDeviceOwnerApp(context.packageName)

        /** Allows this package to lock task, so startLockTask pins it without asking. */
        fun enableLockTaskIfDeviceOwner(context: Context) {
            if (isDeviceOwner(context)) policy(context).setLockTaskPackages(component(context), arrayOf(context.packageName))
        }

        fun reboot(context: Context) = policy(context).reboot(component(context))
    }
}
