/*
 * Runs DoubleTapService under Robolectric and feeds it broadcasts, volume-provider calls, overlay
 * touches and fake accelerometer readings. The results are read from shadows: the activity started
 * next, how many times the wake lock was held, the registered receivers, the overlay windows and
 * the sensor listeners. Before each test an accelerometer is installed, drawing over other apps is
 * allowed and ENABLE is stored as true. Two clocks are in play: after() moves only the main looper
 * forward, which runs delayed posts, while pause() truly sleeps so that the double-press window
 * measured on the wall clock can run out. The order of these two calls within a test is therefore
 * part of what is being checked.
 */
package com.ralvador.screenonandoff.tapswitch.onoff

import android.app.Notification
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.view.MotionEvent
import android.view.WindowManager
import com.ralvador.screenonandoff.tapswitch.onoff.service.DoubleTapService
import com.ralvador.screenonandoff.tapswitch.onoff.service.LockActivity
import com.ralvador.screenonandoff.tapswitch.onoff.util.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DoubleTapServiceTest {
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    /**
     * This getter fetches the shadow again on every use instead of holding it in a field.
     */
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))

    @Before
    fun phoneWithAnAccelerometerAndOverlayPermission() {
        sensors.addSensor(accelerometer)
        ShadowSettings.setCanDrawOverlays(true)
        Util.setBoolean(app, "ENABLE", true)
    }

    private fun start() = Robolectric.buildService(DoubleTapService::class.java).create()

    /**
     * A home press is sent as ACTION_CLOSE_SYSTEM_DIALOGS with "homekey". The recent-apps case
     * later uses the same action, so only that second argument tells the two apart.
     */
    private fun homePress() = broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, "homekey")

    /** The app reads the wall clock for the 200 ms double press, so the tests let it pass for real. */
    private fun pause() = Thread.sleep(250)

    /**
     * This moves only the looper's clock. The wall clock that the double press is measured against
     * does not move, which is why presses separated only by after() still count as quick.
     */
    private fun after(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun lockRequested() = nextActivity()?.component?.className == LockActivity::class.java.name

    /**
     * This counts how many times the latest wake lock has been acquired; a test compares it with 1
     * or 2 to tell whether each event woke the screen.
     */
    private fun wakes(): Int {
        val lock = ShadowPowerManager.getLatestWakeLock()
        return Shadow.extract<ShadowPowerManager.ShadowWakeLock>(lock).timesHeld
    }

    /**
     * Sends one reading in m/s²; 9.8 along a single axis marks which side faces gravity, so (0,
     * 9.8, 0) is upright and (0, 0, 9.8) is lying flat.
     */
    private fun tilt(x: Float, y: Float, z: Float) = sensors.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, y, z)).build())

    /**
     * The service counts as listening while any registered receiver's filter includes SCREEN_OFF.
     */
    private fun receiverRegistered() = shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) }

    @Test
    fun runsInTheForegroundLocksOnTwoHomePressesAndAsksToBeRestartedOnDestroy() {
        val controller = start()
        val service = controller.get()
        // The service must call startForeground with notification id 1 as it is created.
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(string(R.string.service_running), notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(receiverRegistered())

        homePress()
        homePress()
        after(100)
        assertTrue(lockRequested())

        // On destroy the receiver must be unregistered and a restart broadcast sent; idle() lets
        // that broadcast be handled, and handling it starts the service again.
        controller.destroy()
        assertFalse(receiverRegistered())
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.agooday.doubletap.ACTION_NEVER_DIE" })
        idle()
        assertTrue(serviceStarted())
    }

    @Test
    fun homePressesLockOnlyWithin200msAndWhileTheHomeButtonOptionIsOn() {
        start()
        // The 250 ms real sleep puts the two presses outside the 200 ms window, so even 300 ms of
        // looper time brings no lock.
        homePress()
        pause()
        homePress()
        after(300)
        assertFalse(lockRequested())

        // This press comes right after the one before it on the wall clock, because after(300) did
        // not move that clock, so the two form a pair. The lock then shows up at exactly 100 ms of
        // looper time: not at 99, but at 99 + 1.
        homePress()
        after(99)
        assertFalse(lockRequested())
        after(1)
        assertTrue(lockRequested())

        pause()
        // A recent-apps close does not count as a home press, even twice.
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, "recentapps")
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, "recentapps")
        after(300)
        assertFalse(lockRequested())

        pause()
        Util.setBoolean(app, "HOME_BUTTON", false)
        homePress()
        homePress()
        after(300)
        assertFalse(lockRequested())
    }

    @Test
    fun enableBroadcastAddsTheTapOverlayWithTheHomeScreenOptionAndTwoTapsOverTheLauncherLock() {
        // Two ENABLE broadcasts still leave exactly one overlay view, so enabling again must not
        // add a second one.
        val service = start().get()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        assertTrue(windows.views.isEmpty())
        Util.setBoolean(app, "HOME_SCREEN", true)
        broadcast("com.agooday.doubletap.ACTION_ENABLE")
        broadcast("com.agooday.doubletap.ACTION_ENABLE")
        assertEquals(1, windows.views.size)

        // A launcher is resolved for the HOME intent, and inFront() makes a package the most
        // recently used one in daily usage stats; taps may lock only while that launcher is the
        // one in front.
        val launcher = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "home.launcher"; name = "Home" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher)
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val tap = { windows.views[0].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0)) }
        fun inFront(pkg: String) = usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
            .setPackageName(pkg).setFirstTimeStamp(System.currentTimeMillis() - 1000).setLastTimeStamp(System.currentTimeMillis())
            .setLastTimeUsed(System.currentTimeMillis()).setTotalTimeInForeground(1000).build())

        inFront("home.launcher")
        // The first two taps are 250 ms apart and do not lock. The third comes right after the
        // second, so those two form the pair that locks.
        tap()
        pause()
        tap()
        assertFalse(lockRequested())
        tap()
        assertTrue(lockRequested())

        pause()
        // With another app in front, even two quick taps do not lock.
        inFront("some.other.app")
        tap()
        tap()
        assertFalse(lockRequested())

        // With HOME_SCREEN off, a new ENABLE broadcast removes the overlay.
        Util.setBoolean(app, "HOME_SCREEN", false)
        broadcast("com.agooday.doubletap.ACTION_ENABLE")
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun screenOffArmsTheVolumeKeysAndPickUpAndScreenOnDisarmsThem() {
        Util.setBoolean(app, "VOLUME_BUTTON", true)
        val service = start().get()
        // The media session is read from the service's mMediaSession field by reflection, since
        // the test has no other way to reach it.
        val session = ReflectionHelpers.getField<MediaSessionCompat>(service, "mMediaSession")
        assertFalse(session.isActive)

        // Screen-off turns the session on and registers exactly one sensor listener; PICK_PHONE
        // was never stored, yet pick-up is armed anyway. Screen-on undoes both.
        broadcast(Intent.ACTION_SCREEN_OFF)
        assertTrue(session.isActive)
        assertEquals(1, sensors.listeners.size)
        broadcast(Intent.ACTION_SCREEN_ON)
        assertFalse(session.isActive)
        assertTrue(sensors.listeners.isEmpty())

        // With both options off, screen-off arms neither the session nor the sensor.
        Util.setBoolean(app, "VOLUME_BUTTON", false)
        Util.setBoolean(app, "PICK_PHONE", false)
        broadcast(Intent.ACTION_SCREEN_OFF)
        assertFalse(session.isActive)
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test
    fun volumeKeyWakesTheScreenForAMomentWhileTheVolumeButtonOptionIsOn() {
        Util.setBoolean(app, "VOLUME_BUTTON", true)
        Util.setBoolean(app, "HOME_BUTTON", false)
        val volume = start().get().getVolumeProvider()

        // Each volume press acquires the wake lock once, so two presses give 2. The lock is still
        // held at first and has been released within 100 ms of looper time.
        volume.onAdjustVolume(1)
        volume.onAdjustVolume(1)
        assertEquals(2, wakes())
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        after(100)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)

        // The count stays at 2, so neither a zero direction with the option on nor a press after
        // turning the option off wakes the screen.
        volume.onAdjustVolume(0)
        Util.setBoolean(app, "VOLUME_BUTTON", false)
        volume.onAdjustVolume(-1)
        assertEquals(2, wakes())
    }

    @Test
    fun pickUpWakesOnlyWhenLiftedUprightAfterLyingFlat() {
        start()
        broadcast(Intent.ACTION_SCREEN_OFF)
        val upright = { tilt(0f, 9.8f, 0f) }
        val flat = { tilt(0f, 0f, 9.8f) }
        // The upright state stored when the screen went off means this reading is no change. Going
        // flat and then onto its side does not wake either.
        upright() // still the state armed at screen-off
        flat()
        tilt(9.8f, 0f, 0f) // on its side
        assertEquals(0, wakes())

        // After lying flat, coming upright wakes the screen once.
        upright()
        assertEquals(1, wakes())
        after(100)
        tilt(-0.5f, 9.8f, 0f) // 3 degrees off upright, after it already woke
        assertEquals(1, wakes())

        // Going flat again resets it, so the next upright reading wakes a second time.
        flat()
        upright()
        assertEquals(2, wakes())
    }
}
