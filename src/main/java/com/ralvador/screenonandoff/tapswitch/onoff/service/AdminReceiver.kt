/*
 * Reacts to broadcasts delivered to the device-admin component. Once admin rights are granted, it
 * locks the screen at once. After boot, or on an ACTION_NEVER_DIE broadcast, it starts
 * DoubleTapService in the foreground if Util.isEnable reports the feature on.
 */
package com.ralvador.screenonandoff.tapswitch.onoff.service

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.ralvador.screenonandoff.tapswitch.onoff.util.Constant
import com.ralvador.screenonandoff.tapswitch.onoff.util.Util

class AdminReceiver : DeviceAdminReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent)
        if (intent == null || intent.action == null) {
            return
        }
        val action = intent.action
        if (action == DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED) {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val mDeviceAdmin = ComponentName(context, AdminReceiver::class.java)
            // lockNow needs this component to be an active admin, which is why isAdminActive is
            // checked first.
            if (dpm != null && dpm.isAdminActive(mDeviceAdmin))
                dpm.lockNow()


        } else if (action == Intent.ACTION_BOOT_COMPLETED
            || action == Constant.ACTION_NEVER_DIE) {
            if (Util.isEnable(context))
                // startForegroundService requires the service to call startForeground soon after
                // it starts, and DoubleTapService does so at the start of onCreate.
                ContextCompat.startForegroundService(context, Intent(context, DoubleTapService::class.java))
        }
    }
}
