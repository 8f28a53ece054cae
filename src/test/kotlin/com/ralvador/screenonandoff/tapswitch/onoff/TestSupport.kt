package com.ralvador.screenonandoff.tapswitch.onoff

import android.app.AppOpsManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.TextView
import com.ralvador.screenonandoff.tapswitch.onoff.service.DoubleTapService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts the launcher activity that the manifest names, as the home screen would. */
fun launch(): ActivityController<MainActivity> {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
}

fun View.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Sends a broadcast as the system would and lets the receivers run. */
fun broadcast(action: String, reason: String? = null) {
    app.sendBroadcast(Intent(action).putExtra("reason", reason))
    idle()
}

fun string(id: Int) = app.getString(id)

fun latestToast() = ShadowToast.getLatestToast().view!!.text(R.id.text)

/** Grants or withholds an app-op permission, such as usage access or write settings. */
fun allow(op: String, allowed: Boolean) = shadowOf(app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
    .setMode(op, Process.myUid(), app.packageName, if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)

fun grantUsageAccess(granted: Boolean) = allow(AppOpsManager.OPSTR_GET_USAGE_STATS, granted)

fun nextActivity() = shadowOf(app).nextStartedActivity

/** Whether DoubleTapService was started; the billing library's bind request is left aside. */
fun serviceStarted() = shadowOf(app).allStartedServices.any { it.component?.className == DoubleTapService::class.java.name }
