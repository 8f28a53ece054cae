/*
 * Runs as a foreground service that turns the screen on and locks it in response to gestures.
 * turnOnScreen acquires a wake lock created in onCreate, and MyHandler releases it 100 ms later.
 * Two inputs wake the screen: volume keys reaching a remote-playback media session, and a pick-up
 * seen by the orientation listener. Two inputs lock it: two quick touches outside a 1x1 overlay
 * while the launcher is in front, or two Home presses within 200 ms. notifyEnableReceiver switches
 * these inputs by screen state and attaches or removes the overlay on ACTION_ENABLE, and onDestroy
 * broadcasts ACTION_NEVER_DIE so the service can be started again.
 */
package com.ralvador.screenonandoff.tapswitch.onoff.service

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.PowerManager
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.Gravity
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.WindowManager

import androidx.core.app.NotificationCompat
import androidx.media.VolumeProviderCompat

import com.ralvador.screenonandoff.tapswitch.onoff.MainActivity
import com.ralvador.screenonandoff.tapswitch.onoff.R
import com.ralvador.screenonandoff.tapswitch.onoff.util.ActionUtil
import com.ralvador.screenonandoff.tapswitch.onoff.util.Constant
import com.ralvador.screenonandoff.tapswitch.onoff.util.Util

import java.lang.ref.WeakReference

class DoubleTapService : Service() {
    /**
     * These are the message codes and delays used by MyHandler. RELEASE_WAKE_TIME is the 100 ms
     * that turnOnScreen waits before the wake lock is released.
     */
    private val RELEASE_WAKE = 0x02
    private val RELEASE_WAKE_TIME = 100
    private val REQUEST_WAKE = 0x03
    private val REQUEST_WAKE_TIME = 200

    /**
     * This is true only while notifyEnableReceiver is registered, so onDestroy unregisters it at
     * most once.
     */
    private var isRegistered = false
    /**
     * Tracks whether mDoubleTapView is in the window manager. addViewDoubleTap and
     * removeViewDoubleTap check it, so the view is never added twice or removed when absent.
     */
    private var mDoubleTapAttached = false
    private var mDoubleTapView: View? = null
    private var mWindowManager: WindowManager? = null
    private var mMediaSession: MediaSessionCompat? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var pm: PowerManager? = null
    /**
     * Holds the time of the last Home-key close-dialogs broadcast. A second one within 200 ms
     * counts as a double press.
     */
    var timeStartButton: Long = 0
    internal var orientationEventListener: OrientationEventListener? = null

    /**
     * An active session with remote playback receives volume key adjustments through
     * getVolumeProvider. The screen-off and screen-on branches of notifyEnableReceiver switch it
     * on and off.
     */
    fun setActiveVolumeController(active: Boolean) {
        if (mMediaSession != null)
            mMediaSession!!.isActive = active
    }

    fun getVolumeProvider(): VolumeProviderCompat {

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // With relative control, onAdjustVolume receives a direction rather than a target level.
        // max and currentVolume only seed the range and value the provider reports.
        return object : VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, max, currentVolume) {
            override fun onAdjustVolume(direction: Int) {
                // Either direction wakes the screen when the volume-button option is on, and a
                // direction of 0 is ignored.
                if (Util.isVolumeButton(this@DoubleTapService) && direction != 0) turnOnScreen()
            }
        }
    }

    /**
     * The wake lock has no timeout. A RELEASE_WAKE message 100 ms later releases it, and
     * ON_AFTER_RELEASE keeps the screen lit afterwards. A repeat call drops the pending release,
     * so the 100 ms starts again; the lock is not reference-counted, so that one release frees it.
     */
    internal fun turnOnScreen() {
        Util.log("turn on screen")
        if (wakeLock != null) {
            wakeLock!!.acquire()
        }
        if (mHandler != null) {
            if (mHandler.hasMessages(RELEASE_WAKE)) {
                mHandler.removeMessages(RELEASE_WAKE)
            }
            mHandler.sendEmptyMessageDelayed(RELEASE_WAKE, RELEASE_WAKE_TIME.toLong())
        }
    }

    /**
     * MyHandler calls this for RELEASE_WAKE. It throws if onCreate could not create the wake lock,
     * and it does nothing if the lock is already free.
     */
    fun releaseWake() {
        if (wakeLock == null) {
            throw NullPointerException()
        } else if (wakeLock!!.isHeld) {
            wakeLock!!.release()
        }
    }

    private fun createMediaSession() {
        // The playing state and the remote playback let this session take volume keys. The session
        // stays inactive until a screen-off broadcast activates it.
        mMediaSession = MediaSessionCompat(this, packageName)
        mMediaSession!!.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mMediaSession!!.setPlaybackState(PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0f)
                .build())
        mMediaSession!!.setPlaybackToRemote(getVolumeProvider())
    }

    private fun destroyVolumeController() {
        if (mMediaSession != null) {
            mMediaSession!!.release()
        }
    }

    private fun isLock(): Boolean {
        val myKM = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return myKM.isKeyguardLocked
    }

    override fun onCreate() {
        super.onCreate()
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Tapping the ongoing notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            // This ID must match the "one" passed to NotificationCompat.Builder below, so the
            // foreground notification goes to this silent, minimal-importance channel.
            val CHANNEL_ID = "one"
            val channel = NotificationChannel(CHANNEL_ID, name,
                    NotificationManager.IMPORTANCE_MIN)
            channel.setSound(null, null)
            channel.setShowBadge(false)
            val notificationManager = getSystemService(
                    Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        // startForeground comes first in onCreate because the service is launched through
        // startForegroundService.
        startForeground(1,
                NotificationCompat.Builder(this, "one")
                        .setSmallIcon(R.drawable.ic_noti)
                        .setContentTitle(getString(R.string.service_running))
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(false).setOngoing(true).build())
        mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = if (pm != null)
            // SCREEN_DIM_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on at the
            // moment the lock is acquired.
            pm!!.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE, packageName).apply { setReferenceCounted(false) }
        else {
            null
        }

        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        intentFilter.addAction(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction(Intent.ACTION_USER_PRESENT)
        intentFilter.addAction(Constant.ACTION_ENABLE)

        if (notifyEnableReceiver != null) {
            registerReceiver(notifyEnableReceiver, intentFilter)
            isRegistered = true
        }
        // The listener is created here but only enabled at screen off when the pick-phone option
        // is on. Screen on disables it.
        orientationEventListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            override fun onOrientationChanged(orientation: Int) {
                // ORIENTATION_UNKNOWN (-1) is reported when the phone lies flat. Resetting here
                // re-arms the wake.
                if (orientation < 0 || orientation == ORIENTATION_UNKNOWN) {
                    currentOrientation = -1
                    return
                }
                // currentOrientation acts as a small state machine: it is 100 right after screen
                // off, -1 once the phone has lain flat, and 1 after a wake. Only the path 100 → -1
                // → upright wakes the screen. For example: screen off, phone flat on a table, then
                // lifted to a reported angle of 3. Further upright readings are ignored until the
                // phone lies flat again.
                if ((orientation in 0..5 || orientation in 355..360)
                        && currentOrientation != 100
                        && currentOrientation != 1) {
                    turnOnScreen()
                    currentOrientation = 1
                }
            }
        }
        // wakeLock and mWindowManager are set above. mHandler and notifyEnableReceiver are
        // property initialisers that run during construction, so they already exist here.
        createMediaSession()
        createViewDoubleTap()
    }

    private fun createViewDoubleTap() {
        // Through FLAG_WATCH_OUTSIDE_TOUCH, this view receives ACTION_OUTSIDE for touches
        // elsewhere, and every such event restarts timeStart.
        mDoubleTapView = View(this)
        mDoubleTapView!!.setOnTouchListener(object : View.OnTouchListener {
            private var timeStart: Long = 0
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_OUTSIDE) {
                    // Two outside touches less than 200 ms apart lock the screen, but only if the
                    // usage-stats foreground package is the launcher. For example, touches at
                    // t=1000 and t=1150 lock; touches at 1000 and 1250 do not.
                    if (System.currentTimeMillis() - timeStart < 200) {
                        if (isHomeScreen(getForegroundPackage())) {
                            ActionUtil.lockScreen(this@DoubleTapService.applicationContext, Util.getLockType(this@DoubleTapService.applicationContext))
                        }
                    }
                    timeStart = System.currentTimeMillis()
                }
                return true
            }
        })
        // The view is attached at start only if the home-screen option is on. Later ACTION_ENABLE
        // broadcasts attach or remove it.
        if (Util.isHomeScreen(applicationContext)) {
            addViewDoubleTap()
        }
    }

    fun addViewDoubleTap() {
        if (!mDoubleTapAttached && mDoubleTapView != null && mWindowManager != null) {
            // addView for an overlay window needs the draw-over-apps permission, so
            // Util.canDrawOverlays gates it.
            if (mWindowManager != null && Util.canDrawOverlays(this)) {
                mWindowManager!!.addView(mDoubleTapView, createLayoutParamsDoubleTap())
                mDoubleTapAttached = true
            }
        }
    }

    private fun createLayoutParamsDoubleTap(): WindowManager.LayoutParams {
        // The 1x1, non-focusable window takes no input and leaves the screen usable, but it is
        // told when the user touches anywhere else.
        val topLeftParams = WindowManager.LayoutParams(
                1,
                1,
                if (Util.isOreoUp())
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT)
        topLeftParams.gravity = Gravity.BOTTOM
        return topLeftParams
    }

    fun removeViewDoubleTap() {
        if (mDoubleTapAttached && mDoubleTapView != null && mWindowManager != null) {
            mWindowManager!!.removeView(mDoubleTapView)
            mDoubleTapAttached = false
        }
    }

    /**
     * Compares the given package with the one resolving the default home intent, and a package of
     * "android" also counts. Any exception, such as no resolved home activity, gives false.
     */
    fun isHomeScreen(packageName: String): Boolean {
        try {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            val resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val currentHomePackage = resolveInfo!!.activityInfo.packageName
            return currentHomePackage == packageName || packageName == "android"
        } catch (e: Exception) {
            return false
        }

    }


        /**
         * Among usage-stats entries from the last 60 s that have some foreground time, returns the
         * package with the latest lastTimeUsed. For example, a launcher used at t=5000 and another
         * app at t=4000 gives the launcher. Entries are only available with usage access.
         */
        @SuppressLint("NewApi")
        fun getForegroundPackage():String{

            val usageStatsManager = (getSystemService(Context.USAGE_STATS_SERVICE) as
                    UsageStatsManager)
            var lastRunAppTimeStamp: Long = 0L

            val stats = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_DAILY,
                    System.currentTimeMillis() - 1000*60,
                    System.currentTimeMillis()
            )

            var currentApp = ""

            for (usageStats in stats) {

                if (usageStats.totalTimeInForeground > 0
                        && usageStats.lastTimeUsed > lastRunAppTimeStamp) {
                    lastRunAppTimeStamp = usageStats.lastTimeUsed
                    currentApp = usageStats.packageName
                }
            }

            return currentApp

        }

        /**
         * Unregisters the receiver, releases the session and removes the overlay before calling
         * super. When the feature is enabled, AdminReceiver handles ACTION_NEVER_DIE by starting
         * the service again.
         */
        override fun onDestroy() {
            if (notifyEnableReceiver != null && isRegistered) {
                unregisterReceiver(notifyEnableReceiver)
                isRegistered = false
            }
            destroyVolumeController()
            removeViewDoubleTap()
            if (Util.isEnable(this@DoubleTapService))
                Util.sendBroadcast(this@DoubleTapService,
                        Constant.ACTION_NEVER_DIE)
            super.onDestroy()
        }

        override fun onBind(intent: Intent?): IBinder? {
            return null
        }

        /**
         * With START_NOT_STICKY, the system does not recreate the service after killing it.
         * Restarts come from boot and ACTION_NEVER_DIE.
         */
        override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            return Service.START_NOT_STICKY
        }

        /**
         * These are the extra key and value the system puts on ACTION_CLOSE_SYSTEM_DIALOGS when
         * Home is pressed.
         */
        internal val SYSTEM_DIALOG_REASON_KEY = "reason"
        internal val SYSTEM_DIALOG_REASON_HOME_KEY = "homekey"

        /**
         * Although it is declared after onCreate, it is initialised during construction, so it is
         * non-null when onCreate registers it.
         */
        private val notifyEnableReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context?, intent: Intent?) {
                if (context == null || intent == null || intent.action == null) {
                    return
                }
                val action = intent.action.toString()
                Util.log("DoubleTapService - action = $action")
                if (action == Constant.ACTION_ENABLE) {
                    if (Util.isHomeScreen(context)) {
                        addViewDoubleTap()
                    } else {
                       removeViewDoubleTap()
                    }
                } else if (action == Intent.ACTION_SCREEN_ON) {
                    // On screen on, volume keys return to normal and the pick-up sensor stops.
                    setActiveVolumeController(false)
                    if (orientationEventListener != null)
                        orientationEventListener!!.disable()
                } else  if (action == Intent.ACTION_SCREEN_OFF) {
                    // On screen off, the session takes volume keys only if that option is on.
                    // currentOrientation is set to 100, so the phone must lie flat before a
                    // pick-up can wake it.
                    setActiveVolumeController(Util.isVolumeButton(context))
                    if (Util.isPickPhone(context)) {
                        currentOrientation = 100
                        if (orientationEventListener != null) {
                            orientationEventListener!!.enable()
                        }
                    }
                } else {
                    if (action == Intent.ACTION_CLOSE_SYSTEM_DIALOGS) {
                        val reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY) ?: return

                        if (SYSTEM_DIALOG_REASON_HOME_KEY == reason) {
                                // Two Home presses less than 200 ms apart, with the Home-button
                                // option on, lock the screen after 100 ms. timeStartButton updates
                                // on every press, so a third quick press counts as another double.
                                if (System.currentTimeMillis() - timeStartButton < 200) {
                                    if (Util.isHomeButton(context)) {
                                        if (mHandler != null) mHandler.postDelayed(object : Runnable {
                                            override fun run() {
                                                ActionUtil.lockScreen(this@DoubleTapService.applicationContext, Util.getLockType(context))
                                            }
                                        }, 100)
                                    }
                                }
                                timeStartButton = System.currentTimeMillis()

                        }
                    }
                }
            }
        }

        /**
         * As a property it exists before onCreate runs. The no-argument Handler uses the looper of
         * the thread that constructs the service.
         */
        internal val mHandler = MyHandler(this)
        /**
         * It starts at 100, the same value as after screen off, so the phone must lie flat before
         * any pick-up can wake it.
         */
        var currentOrientation = 100

        /**
         * Holds the service weakly, so delayed messages do not keep a destroyed service alive.
         * Messages that arrive after it has been collected are dropped.
         */
        internal class MyHandler(service: DoubleTapService) : Handler() {
            private val mService: WeakReference<DoubleTapService>
            init {
                mService = WeakReference(service)
            }

            override fun handleMessage(msg: Message) {
                val service = mService.get()
                if (service != null) {
                    when (msg.what) {
                        service.RELEASE_WAKE -> service.releaseWake()
                        service.REQUEST_WAKE -> service.turnOnScreen()
                    }
                }
            }
        }
    }
