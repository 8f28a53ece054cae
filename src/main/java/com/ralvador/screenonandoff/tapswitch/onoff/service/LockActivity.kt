/*
 * Shows a dialog explaining the lock-screen permission. OK opens the system prompt to make
 * AdminReceiver a device admin, and either button closes the activity. When overlay permission is
 * held, the dialog is raised as an overlay window.
 */
package com.ralvador.screenonandoff.tapswitch.onoff.service

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog

import com.ralvador.screenonandoff.tapswitch.onoff.R
import com.ralvador.screenonandoff.tapswitch.onoff.util.Util

class LockActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showPermissionDialog()
    }

    private fun requestPermission(){
        // The component is AdminReceiver, whose ACTION_DEVICE_ADMIN_ENABLED branch locks the
        // screen once the grant succeeds. The explanation extra appears on the system prompt.
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(this@LockActivity, AdminReceiver::class.java))
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, resources.getString(R.string.request_lock_screen_permission))
        startActivity(intent)
    }

    private fun showPermissionDialog() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(getString(R.string.permission))
        alertDialogBuilder
                .setMessage(getString(R.string.request_lock_screen_permission_dialog))
                .setCancelable(false)
                .setPositiveButton(
                        getString(R.string.ok)
                ) { _, _ ->
                    requestPermission()
                    // Finishing right after startActivity leaves only the system admin prompt on
                    // screen.
                    finish()
                }
                .setNegativeButton(getString(R.string.cancel)) { _, _  ->
                    finish()
                }

        val alertDialog: AlertDialog = alertDialogBuilder.create()

        // The type must be set before show. It needs overlay permission, and O+ requires
        // TYPE_APPLICATION_OVERLAY for app overlays; without it the dialog stays in this activity.
        if (Util.canDrawOverlays(this)) alertDialog.window!!.setType(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
        alertDialog.show()
    }

}
