/*
 * Drives MainActivity's Behavior and FAQ screens under Robolectric by tapping rows of the main
 * container and choosing from dialogs, then checks both what Util has stored and what the screen
 * shows. The helpers work as one path: open() taps a row and hands back the container, so later
 * taps land on the screen it opened, and chooseLockType() opens the lock-type dialog and picks one
 * row from it. A lock type is checked two ways: as the integer that Util returns, and as the entry
 * at that index in the lock_type string array shown in the summary.
 */
package com.ralvador.screenonandoff.tapswitch.onoff

import android.app.AppOpsManager
import android.provider.Settings
import android.view.View
import android.widget.SeekBar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.ralvador.screenonandoff.tapswitch.onoff.fragment.BehaviorFragment
import com.ralvador.screenonandoff.tapswitch.onoff.fragment.FaqFragment
import com.ralvador.screenonandoff.tapswitch.onoff.fragment.MainFragment
import com.ralvador.screenonandoff.tapswitch.onoff.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class BehaviorAndFaqTest {
    /**
     * The array is read on each call, and the assertions index it with the same number that
     * Util.getLockType returns, so entry 0 or 2 must be the summary shown for stored type 0 or 2.
     */
    private fun lockTypes() = app.resources.getStringArray(R.array.lock_type)

    /**
     * A drawer locked closed on the start edge is what these tests take as the back arrow being
     * shown; on the main screen the mode differs, so this returns false there.
     */
    private fun MainActivity.backButtonShown() =
        findViewById<DrawerLayout>(R.id.drawer).getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED

    /**
     * The container is looked up again after the tap, so the view handed back is the one that
     * holds the rows of the screen just opened.
     */
    private fun MainActivity.open(row: Int): View {
        findViewById<View>(R.id.container).click(row)
        return findViewById(R.id.container)
    }

    /**
     * The row is chosen by its view id inside the latest alert dialog, and the dialog must be gone
     * after the tap, so every choice has to close it.
     */
    private fun View.chooseLockType(item: Int) {
        click(R.id.lock_type)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<View>(item).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun behaviourScreenStoresLockTypeVibrationCheckAndStrength() {
        // Order matters here: the default summary is checked first, then each choice is followed
        // at once by its stored number.
        val activity = launch().get()
        val screen = activity.open(R.id.behavior)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("BEHAVIOR_TAG") is BehaviorFragment)
        assertEquals(string(R.string.behavior), activity.title)
        assertTrue(activity.backButtonShown())
        assertEquals(lockTypes()[0], screen.text(R.id.lock_type_value))

        // Choosing the rooted row stores 2 and choosing lock-now stores 0, and the summary shows
        // the lock_type entry at that same index.
        screen.chooseLockType(R.id.item_rooted_lock)
        assertEquals(2, Util.getLockType(app))
        assertEquals(lockTypes()[2], screen.text(R.id.lock_type_value))
        screen.chooseLockType(R.id.item_lock_now)
        assertEquals(0, Util.getLockType(app))

        // The vibration check starts on, so a single tap must store false.
        screen.click(R.id.vibration_check)
        assertFalse(Util.isVibration(app))

        val strength = screen.findViewById<SeekBar>(R.id.vibration)
        // Setting 43 comes out as 40 three times: in storage, on the bar itself, and as the length
        // in milliseconds of the vibration that gets played.
        strength.progress = 43
        assertEquals(40, Util.getVibration(app))
        assertEquals(40, strength.progress)
        assertEquals(40L, shadowOf(app.getSystemService(android.os.Vibrator::class.java)).milliseconds)
    }

    @Test
    fun timeoutLockTypeNeedsWriteSettingsOrFallsBackToDeviceAdmin() {
        // With WRITE_SETTINGS granted, the timeout choice starts no activity, and stored type 1
        // survives a pause and resume.
        allow(AppOpsManager.OPSTR_WRITE_SETTINGS, true)
        val controller = launch()
        val screen = controller.get().open(R.id.behavior)
        screen.chooseLockType(R.id.item_reduce_timeout)
        assertNull(nextActivity())
        controller.pause().resume()
        assertEquals(1, Util.getLockType(app))

        // With WRITE_SETTINGS withheld, the same choice opens the system's write-settings page for
        // this package and shows a toast, while still storing 1 for the moment.
        allow(AppOpsManager.OPSTR_WRITE_SETTINGS, false)
        screen.chooseLockType(R.id.item_reduce_timeout)
        val settings = nextActivity()
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
        assertEquals(string(R.string.write_permission_sum), latestToast())
        assertEquals(1, Util.getLockType(app))

        // The next resume finds the permission still missing and drops the type back to 0, and the
        // summary follows.
        controller.pause().resume()
        assertEquals(0, Util.getLockType(app))
        assertEquals(lockTypes()[0], screen.text(R.id.lock_type_value))
    }

    @Test
    fun faqScreenOpensWithABackButtonAndBackReturnsToTheMainScreen() {
        val activity = launch().get()
        activity.open(R.id.faq)
        val faq = activity.supportFragmentManager.findFragmentByTag("FAQ_TAG")
        assertTrue(faq is FaqFragment && faq.isVisible)
        assertEquals(string(R.string.faq), activity.title)
        assertTrue(activity.backButtonShown())

        // The back press only queues the fragment change, so idle() runs it before the lookups
        // that expect the main fragment and title to be back.
        activity.onBackPressed()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("MAIN_TAG_ROOT") is MainFragment)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("MAIN_TAG_ROOT")!!.isVisible)
        assertEquals(string(R.string.app_name), activity.title)
        assertFalse(activity.backButtonShown())
    }
}
