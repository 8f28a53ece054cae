/*
 * Tests the main screen of MainActivity end to end: launch, turning the service on and off, the
 * screen-on and screen-lock option dialogs, permission checks on resume, the share, feedback,
 * review and language rows, the premium upgrade, the uninstall menu item, drawer items, and back
 * with its review prompt. Each test stores settings through Util or grants permissions through
 * shadows, then drives the UI by tapping views by id. It reads back stored values, summary texts,
 * broadcasts, started or stopped services and the activity started next. The recurring
 * pause().resume() step matters because resume checks permissions again and turns off any option
 * whose permission is gone, while otherwise restarting the service.
 */
package com.ralvador.screenonandoff.tapswitch.onoff

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.app.admin.DevicePolicyManager
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.ralvador.screenonandoff.tapswitch.onoff.fragment.MainFragment
import com.ralvador.screenonandoff.tapswitch.onoff.service.AdminReceiver
import com.ralvador.screenonandoff.tapswitch.onoff.service.DoubleTapService
import com.ralvador.screenonandoff.tapswitch.onoff.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * This is the same ENABLE action that the service test broadcasts to refresh its overlay; here
     * the tests only check that the screen sends it.
     */
    private val enableAction = "com.agooday.doubletap.ACTION_ENABLE"

    /** Taps each dialog row in turn and checks the main screen's summary after each tap. */
    private fun AlertDialog.tapRows(screen: View, summary: Int, vararg steps: Pair<Int, Int>) {
        // Each pair maps a row id to the summary string expected after tapping that row. Every tap
        // flips one option on top of the state left by the taps before it, so the order of the
        // pairs matters.
        for ((row, text) in steps) {
            findViewById<View>(row).performClick()
            assertEquals(string(text), screen.text(summary))
        }
    }

    /**
     * This is true if any broadcast so far carried the action, so it shows that the action was
     * sent at some point, not when.
     */
    private fun broadcastsEnable() = shadowOf(app).broadcastIntents.any { it.action == enableAction }

    @Test
    fun launchShowsTheMainScreenFilledFromTheStoredSettings() {
        // PICK_PHONE is never stored, yet the summary names both volume and pick-up, so pick-up
        // reads as on when unset. With HOME_BUTTON off and the home screen unset, the lock summary
        // reads disable.
        Util.setBoolean(app, "VOLUME_BUTTON", true)
        Util.setBoolean(app, "HOME_BUTTON", false)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        val activity = launch().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("MAIN_TAG_ROOT")
        assertTrue(fragment is MainFragment && fragment.isVisible)
        assertTrue(activity.findViewById<Toolbar>(R.id.toolbar).isShown)
        assertEquals(string(R.string.app_name), activity.title)
        val screen = fragment!!.requireView()
        assertEquals(string(R.string.service_closed), screen.text(R.id.enable_value))
        assertEquals(string(R.string.volume_button_and_pick_phone), screen.text(R.id.screen_on_value))
        assertEquals(string(R.string.disable), screen.text(R.id.screen_lock_value))
        assertEquals(string(R.string.donate_sum), screen.text(R.id.upgrade_sum))
    }

    @Test
    fun enableRowStartsTheServiceWithOverlayPermissionAndStopsIt() {
        ShadowSettings.setCanDrawOverlays(true)
        val screen = launch().get().findViewById<View>(R.id.container)

        // With overlay permission, the first tap stores ENABLE, checks the switch, starts the
        // service and broadcasts ENABLE. The second tap reverses all of this and stops
        // DoubleTapService.
        screen.click(R.id.enable)
        assertTrue(Util.isEnable(app))
        assertTrue(screen.findViewById<Switch>(R.id.switch_enable).isChecked)
        assertEquals(string(R.string.service_running), screen.text(R.id.enable_value))
        assertTrue(serviceStarted())
        assertTrue(broadcastsEnable())

        screen.click(R.id.enable)
        assertFalse(Util.isEnable(app))
        assertFalse(screen.findViewById<Switch>(R.id.switch_enable).isChecked)
        assertEquals(string(R.string.service_closed), screen.text(R.id.enable_value))
        assertEquals(DoubleTapService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun enableRowWithoutOverlayPermissionAsksForItAndTheNextResumeTurnsItOff() {
        val controller = launch()
        val screen = controller.get().findViewById<View>(R.id.container)

        // Without overlay permission the tap opens the overlay settings and shows a guide toast,
        // and starts no service, yet ENABLE is stored as true. The next resume finds the
        // permission still missing and clears the setting.
        screen.click(R.id.enable)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().action)
        assertEquals(string(R.string.display_over_other_apps_guide), latestToast())
        assertFalse(serviceStarted())
        assertTrue(Util.isEnable(app))

        controller.pause().resume()
        assertFalse(Util.isEnable(app))
        assertFalse(screen.findViewById<Switch>(R.id.switch_enable).isChecked)
    }

    @Test
    fun screenOnDialogFlipsEachOptionAndTheSummaryFollowsEveryCombination() {
        val controller = launch()
        val screen = controller.get().findViewById<View>(R.id.container)
        screen.click(R.id.screen_on)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val volume = dialog.findViewById<CheckBox>(R.id.it_volume_button_check)
        // The start is volume off and pick-up on. The taps then give both on, volume only, none,
        // and pick-up only, so every one of the four combinations gets its own summary.
        assertFalse(volume.isChecked)

        dialog.tapRows(screen, R.id.screen_on_value,
            R.id.it_volume_button to R.string.volume_button_and_pick_phone,
            R.id.it_pick_phone to R.string.volume_button,
            R.id.it_volume_button to R.string.disable,
            R.id.it_pick_phone to R.string.pick_phone)
        assertFalse(volume.isChecked)
        assertTrue(dialog.findViewById<CheckBox>(R.id.it_pick_phone_check).isChecked)
        assertFalse(Util.isVolumeButton(app))

        // Turning volume back on gives both on, and that stored state is shown again after the
        // activity is destroyed and launched afresh.
        dialog.findViewById<View>(R.id.it_volume_button).performClick()
        controller.pause().stop().destroy()
        assertEquals(string(R.string.volume_button_and_pick_phone),
            launch().get().findViewById<View>(R.id.container).text(R.id.screen_on_value))

        // Storing pocket_mode as true still leaves the wave proximity type at 0.
        Util.setBoolean(app, "pocket_mode", true)
        assertEquals(0, Util.getWaveProximityType(app))
    }

    @Test
    fun screenLockDialogFlipsEachOptionAndTheSummaryFollowsEveryCombination() {
        grantUsageAccess(true)
        val screen = launch().get().findViewById<View>(R.id.container)
        screen.click(R.id.screen_lock)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()

        // Home button starts on and home screen off. The taps give none, home screen only, both,
        // and home button only. With usage access granted, the dialog stays open and ENABLE is
        // broadcast.
        dialog.tapRows(screen, R.id.screen_lock_value,
            R.id.it_home_button to R.string.disable,
            R.id.it_home_screen to R.string.home_screen_sum,
            R.id.it_home_button to R.string.home_button_and_home_screen,
            R.id.it_home_screen to R.string.home_button_sum)
        assertTrue(dialog.findViewById<CheckBox>(R.id.it_home_button_check).isChecked)
        assertFalse(dialog.findViewById<CheckBox>(R.id.it_home_screen_check).isChecked)
        assertTrue(dialog.isShowing)
        assertTrue(broadcastsEnable())
    }

    @Test
    fun homeScreenWithoutUsageAccessOpensItsSettingsAndTheNextResumeClearsIt() {
        grantUsageAccess(false)
        val controller = launch()
        val screen = controller.get().findViewById<View>(R.id.container)
        screen.click(R.id.screen_lock)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()

        // Without usage access, the home-screen tap still stores true, but it also opens the
        // usage-access settings, shows a toast and closes the dialog. The next resume clears the
        // setting, leaving only the home-button summary.
        dialog.findViewById<View>(R.id.it_home_screen).performClick()
        assertTrue(Util.isHomeScreen(app))
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextActivity().action)
        assertEquals(string(R.string.usage_data_access_guide), latestToast())
        assertFalse(dialog.isShowing)
        assertTrue(broadcastsEnable())

        controller.pause().resume()
        assertFalse(Util.isHomeScreen(app))
        assertEquals(string(R.string.home_button_sum), screen.text(R.id.screen_lock_value))
    }

    @Test
    fun resumeTurnsOffWhatLostItsPermissionAndRestartsTheServiceOtherwise() {
        ShadowSettings.setCanDrawOverlays(true)
        grantUsageAccess(true)
        Util.setBoolean(app, "ENABLE", true)
        Util.setBoolean(app, "HOME_SCREEN", true)
        // Launching with both permissions granted starts the service and broadcasts ENABLE.
        val controller = launch()
        assertTrue(serviceStarted())
        assertTrue(broadcastsEnable())

        // After both permissions are taken away, one resume turns off ENABLE and HOME_SCREEN and
        // stops DoubleTapService.
        ShadowSettings.setCanDrawOverlays(false)
        grantUsageAccess(false)
        controller.pause().resume()
        assertFalse(Util.isEnable(app))
        assertFalse(Util.isHomeScreen(app))
        assertEquals(DoubleTapService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun shareFeedbackReviewAndLanguageRows() {
        val screen = launch().get().findViewById<View>(R.id.container)

        // Share and feedback each open a chooser, and the real intent is inside it as
        // EXTRA_INTENT: ACTION_SEND for share, ACTION_SENDTO to a bare mailto: for feedback.
        screen.click(R.id.share)
        val share = nextActivity()
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)

        screen.click(R.id.feedback)
        val mail = nextActivity().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)

        screen.click(R.id.review)
        // Review opens the store page for this package, and language only shows a toast.
        assertEquals("market://details?id=" + app.packageName, nextActivity().dataString)

        screen.click(R.id.language)
        assertEquals(string(R.string.comming_soon), latestToast())
    }

    @Test
    fun upgradeStaysUnpaidUntilAPurchaseIsReportedAndRestoresAnEarlierOne() {
        // Running AsyncTasks inline lets the billing work finish inside each call, so no idling is
        // needed.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val controller = launch()
        val activity = controller.get()
        activity.findViewById<View>(R.id.container).click(R.id.upgrade)
        assertFalse(Util.isPremium(app))

        // A purchase reported for another product id is ignored; only this package's own id sets
        // premium and shows the done toast. After a resume the row shows the premium summary.
        activity.onProductPurchased("another.product", null)
        assertFalse(Util.isPremium(app))
        activity.onProductPurchased(app.packageName, null)
        assertTrue(Util.isPremium(app))
        assertEquals(string(R.string.upgrade_done), latestToast())
        controller.pause().resume()
        assertEquals(string(R.string.premium_version), activity.findViewById<View>(R.id.container).text(R.id.upgrade_sum))

        // A purchase that the billing library has on record is restored once billing is initialized.
        Util.setBoolean(app, "PREMIUM", false)
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.packageName + "_preferences.products.cache.v2_6", app.packageName + ">>>>>{}>>>>>")
            .commit()
        // A fresh launch with no tap on upgrade is enough to set premium back to true.
        launch()
        assertTrue(Util.isPremium(app))
    }

    @Test
    fun uninstallShowsOnlyOnTheMainScreenAndRemovesDeviceAdmin() {
        val admin = ComponentName(app, AdminReceiver::class.java)
        val policy = app.getSystemService(DevicePolicyManager::class.java)
        // The admin is made active first, so the test can show that uninstall removes it before
        // starting ACTION_UNINSTALL_PACKAGE for this package.
        shadowOf(policy).setActiveAdmin(admin)
        val activity = launch().get()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertTrue(menu.findItem(R.id.uninstall).isVisible)

        menu.performIdentifierAction(R.id.uninstall, 0)
        assertFalse(policy.isAdminActive(admin))
        val uninstall = nextActivity()
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.action)
        assertEquals("package:" + app.packageName, uninstall.dataString)

        // Once the FAQ screen is open, rebuilding the menu and idling hides the uninstall item.
        activity.findViewById<View>(R.id.container).click(R.id.faq)
        activity.invalidateOptionsMenu()
        idle()
        assertFalse(menu.findItem(R.id.uninstall).isVisible)
    }

    @Test
    fun drawerItemsOpenAppInfoDeveloperPageAndPrivacyPolicy() {
        val activity = launch().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // The drawer is opened before each item is chosen. The three results are app details for
        // this package, a VIEW of the developer page, and a link that ends in /policy.
        val opened = listOf(R.id.app_info, R.id.dev_page, R.id.policy).map {
            drawer.openDrawer(GravityCompat.START)
            menu.performIdentifierAction(it, 0)
            nextActivity()
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened[0].action)
        assertEquals("package:" + app.packageName, opened[0].dataString)
        assertEquals(Intent.ACTION_VIEW, opened[1].action)
        assertTrue(opened[2].dataString!!.endsWith("/policy"))
    }

    @Test
    fun backClosesTheDrawerFirstThenAsksForAReviewOnceTheStoredTimeHasPassed() {
        val activity = launch().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer)
        drawer.openDrawer(GravityCompat.START, false)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // The close is animated, so 50 frames of 20 ms, one second of looper time with
        // computeScroll on each frame, carry the slide to its end. The back press only closes the
        // drawer and does not finish.
        activity.onBackPressed()
        repeat(50) { // frames of the closing slide
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            drawer.computeScroll()
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(activity.isFinishing)

        // The first back only notes the time, and a day has not passed yet.
        activity.onBackPressed()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(activity.isFinishing)
        val noted = Util.getData(app, "NOTE_TIME_FOR_ASK", "0")!!.toLong()
        assertTrue(noted > 0)

        // A fresh activity backing out with a recent stored time asks nothing.
        val later = launch().get()
        later.onBackPressed()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Once the stored time is set far enough back, back shows the prompt. Answering no stores
        // the current time again, so the wait starts over.
        Util.setData(app, "NOTE_TIME_FOR_ASK", (System.currentTimeMillis() - 84600001).toString())
        later.onBackPressed()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(Util.getData(app, "NOTE_TIME_FOR_ASK", "0")!!.toLong() >= System.currentTimeMillis() - 1000)

        // With the stored time set to 1, back shows the prompt again. Answering yes clears
        // NEED_ASK_REVIEW and opens the store page, and after that back finishes without asking.
        Util.setData(app, "NOTE_TIME_FOR_ASK", "1")
        later.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(Util.getBoolean(app, "NEED_ASK_REVIEW", true))
        assertEquals("market://details?id=" + app.packageName, nextActivity().dataString)
        later.onBackPressed()
        assertTrue(later.isFinishing)
    }
}
