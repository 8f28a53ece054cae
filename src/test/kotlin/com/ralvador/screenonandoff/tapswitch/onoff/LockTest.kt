/*
 * Covers how the app turns the screen off: ActionUtil.lockScreen with lock types 0, 1 and 2, the
 * device-admin dialog in LockActivity, the timeout swap in LockScreen, and how AdminReceiver
 * handles admin-enabled, boot and restart broadcasts. Tests store settings through Util and grant
 * or withhold device admin and WRITE_SETTINGS. They then read the outcome from the keyguard, the
 * vibrator shadow, the activity started next and the started services.
 */
package com.ralvador.screenonandoff.tapswitch.onoff

import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Vibrator
import android.provider.Settings
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.ralvador.screenonandoff.tapswitch.onoff.service.AdminReceiver
import com.ralvador.screenonandoff.tapswitch.onoff.service.LockActivity
import com.ralvador.screenonandoff.tapswitch.onoff.service.LockScreen
import com.ralvador.screenonandoff.tapswitch.onoff.util.ActionUtil
import com.ralvador.screenonandoff.tapswitch.onoff.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LockTest {
    /**
     * This component is both the one the test makes active through the DevicePolicyManager shadow
     * and the one the admin request is expected to carry.
     */
    private val admin = ComponentName(app, AdminReceiver::class.java)
    private val policy get() = app.getSystemService(DevicePolicyManager::class.java)

    /**
     * A lock that worked shows up as the keyguard reporting itself locked.
     */
    private fun locked() = app.getSystemService(KeyguardManager::class.java).isKeyguardLocked

    /**
     * Reports the length of the last vibration in milliseconds, or 0 if there has been none.
     */
    private fun vibrated() = shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds

    private fun lockActivity(button: Int): LockActivity {
        // Sets up LockActivity, taps the given button on the latest dialog, and then idles so that
        // the finish and any started activity are done before the caller checks them.
        val activity = Robolectric.buildActivity(LockActivity::class.java, Intent(app, LockActivity::class.java)).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
        return activity
    }

    @Test
    fun lockScreenFollowsTheLockTypeAndDoesNothingWhileDisabled() {
        Util.setInt(app, "VIBRATION", 60)
        // With ENABLE not stored, lockScreen neither vibrates nor starts anything.
        ActionUtil.lockScreen(app, 0)
        assertNull(nextActivity())
        assertEquals(0L, vibrated())

        Util.setBoolean(app, "ENABLE", true)
        // Once enabled and without admin, type 0 vibrates for the stored 60 ms and starts
        // LockActivity. The start must carry FLAG_ACTIVITY_NEW_TASK because it comes from an
        // application context, not an activity.
        ActionUtil.lockScreen(app, 0)
        assertEquals(60L, vibrated())
        val ask = nextActivity()
        assertEquals(LockActivity::class.java.name, ask.component!!.className)
        assertTrue(ask.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        shadowOf(policy).setActiveAdmin(admin)
        // Once the admin is active, type 0 locks directly and starts no activity.
        ActionUtil.lockScreen(app, 0)
        assertTrue(locked())
        assertNull(nextActivity())

        allow(AppOpsManager.OPSTR_WRITE_SETTINGS, true)
        // Type 1 opens LockScreen when settings can be written, and MainActivity when they cannot.
        ActionUtil.lockScreen(app, 1)
        assertEquals(LockScreen::class.java.name, nextActivity().component!!.className)
        allow(AppOpsManager.OPSTR_WRITE_SETTINGS, false)
        ActionUtil.lockScreen(app, 1)
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)

        Util.setBoolean(app, "VIBRATION_CHECK", false)
        Util.setInt(app, "VIBRATION", 30)
        // The vibration check is off, so the reading stays at the earlier 60 instead of the newly
        // stored 30. Type 2 starts no activity.
        ActionUtil.lockScreen(app, 2)
        assertEquals(60L, vibrated())
        assertNull(nextActivity())
        // su runs where the machine has it; elsewhere the device counts as not rooted.
        val rooted = System.getenv("PATH").orEmpty().split(':').any { File(it, "su").canExecute() }
        assertEquals(!rooted, ShadowToast.showedToast(string(R.string.device_unroot)))
    }

    @Test
    fun lockActivityAsksForDeviceAdminAndFinishesEitherWay() {
        // The positive button must send ACTION_ADD_DEVICE_ADMIN naming this admin and carrying the
        // explanation string, and then finish.
        val granted = lockActivity(DialogInterface.BUTTON_POSITIVE)
        // Without overlay permission the dialog stays in the activity's own window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, ShadowDialog.getLatestDialog().window!!.attributes.type)
        val request = nextActivity()
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.action)
        assertEquals(admin, request.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        assertEquals(string(R.string.request_lock_screen_permission), request.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION))
        assertTrue(granted.isFinishing)

        // The negative button sends no request, yet the activity still finishes.
        val declined = lockActivity(DialogInterface.BUTTON_NEGATIVE)
        assertNull(nextActivity())
        assertTrue(declined.isFinishing)
    }

    @Test
    fun lockScreenSetsTheTimeoutToZeroAndPutsTheSavedOneBackOnPause() {
        // The 60000 stored beforehand is the value that must come back. Setup sets the timeout to
        // 0, and pausing writes 60000 back and finishes.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000)
        val controller = Robolectric.buildActivity(LockScreen::class.java, Intent(app, LockScreen::class.java)).setup()
        assertEquals(0, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT))

        controller.pause()
        assertEquals(60000, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT))
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun adminReceiverLocksOnceEnabledAndRestartsTheServiceWhileEnabled() {
        // Admin-enabled locks only once the admin is really active.
        broadcast(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
        assertFalse(locked())
        shadowOf(policy).setActiveAdmin(admin)
        broadcast(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
        assertTrue(locked())

        // Boot and the restart broadcast start the service only while ENABLE is true. Clearing the
        // started services before the last broadcast shows that the restart broadcast by itself
        // starts it.
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        broadcast("com.agooday.doubletap.ACTION_NEVER_DIE")
        assertFalse(serviceStarted())
        Util.setBoolean(app, "ENABLE", true)
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertTrue(serviceStarted())
        shadowOf(app).clearStartedServices()
        broadcast("com.agooday.doubletap.ACTION_NEVER_DIE")
        assertTrue(serviceStarted())
    }
}
