/*
 * Gathers static helpers the rest of the app calls with a Context: permission and capability
 * checks, key-value settings read and written through AppPreferences, device-admin locking and
 * removal, vibration, locale switching, a daily time-window check and intents that open system or
 * store screens. Each typed getter and setter builds a fresh AppPreferences per call, so settings
 * are shared only through that store, never through fields here. Feature flags such as isVibration
 * or isSchedule are thin reads of fixed keys with their own defaults, and vibrate, isOnSchedule
 * and setLocale combine those reads with system services. Admin actions depend on AdminReceiver
 * being active, and uninstall drops it before launching the uninstall screen.
 */
package com.ralvador.screenonandoff.tapswitch.onoff.util

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.hardware.fingerprint.FingerprintManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.ralvador.screenonandoff.tapswitch.onoff.R
import com.ralvador.screenonandoff.tapswitch.onoff.service.AdminReceiver

import java.util.Calendar
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.TimeUnit

import net.grandcentrix.tray.AppPreferences

object Util {
    /**
     * One tag is shared by every log overload and logI, so callers are told apart only by the
     * prefix placed in the message.
     */
    private val TAG = "alex.moor"
    private val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"

    /**
     * The prefix is the simple class name of the passed object, so an anonymous class contributes
     * an empty name before the separator.
     */
    fun log(c: Any, content: String) {
        Log.d(TAG, c.javaClass.simpleName + " :- " + content)
    }

    /**
     * Does nothing when the stored vibration switch is off; otherwise vibrates for the stored
     * length in milliseconds, which is 25 when nothing was saved.
     */
    fun vibrate(context: Context){
        if (Util.isVibration(context))
            Util.vibrate(context, Util.getVibration(context))
    }

    /**
     * Below Android M the write-settings permission comes with installation, so true is returned
     * without asking the system.
     */
    fun canWrite(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) true else Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(context)
    }

    /**
     * Below Android M overlay drawing needs no runtime grant, so true is returned directly.
     */
    fun canDrawOverlays(context: Context?): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(context)
        } else true
    }

    /**
     * Returns true below M, when context is null, or when no permissions are passed; otherwise it
     * stops at the first permission not granted and returns false.
     */
    fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
        var value = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null) {
                for (per in permissions)
                    if (ActivityCompat.checkSelfPermission(context, per) != PackageManager.PERMISSION_GRANTED) {
                        value = false
                        break
                    }
            }
        }
        return value
    }

    /**
     * Only MODE_ALLOWED counts, so MODE_DEFAULT, where the outcome is left to the declared
     * permission, is reported here as not granted.
     */
    fun hasUsagePermission(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

        val mode: Int = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName
        )

        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * Opens the system list where the user grants usage access; hasUsagePermission can be checked
     * again once the user returns.
     */
    fun viewUsagePermission(context: Context) {
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        context.startActivity(intent)
    }

    /**
     * The package counts as present when getPackageInfo succeeds; any exception, including
     * NameNotFoundException for a missing package, gives false.
     */
    fun supportBixby(context: Context): Boolean {
        val pm = context.packageManager
        try {
            pm.getPackageInfo("com.samsung.android.app.spage", PackageManager.GET_ACTIVITIES)
            return true
        } catch (ignored: Exception) {
        }

        return false
    }

    // Package of the most recently used app within the last day
    private fun getForegroundApp(context: Context): String {
        var currentApp: String? = null
        // Asks for daily buckets covering the 24 hours that end now.
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager?
        val appList = usm!!.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1),
            System.currentTimeMillis()
        )
        if (appList != null && appList.size > 0) {
            // Keying by last-used time makes lastKey the newest entry; when two entries share a
            // timestamp, the one later in the list replaces the earlier.
            val mySortedMap = TreeMap<Long, UsageStats>()
            for (usageStats in appList) {
                mySortedMap[usageStats.lastTimeUsed] = usageStats
            }
            if (!mySortedMap.isEmpty()) {
                currentApp = mySortedMap[mySortedMap.lastKey()]!!.packageName
            }
        }
        log("currentApp = " + currentApp!!)
        return currentApp
    }

    /**
     * Reports only that fingerprint hardware exists, not that a finger is enrolled, which
     * hasRegisteredFinger checks; below M the answer is false.
     */
    @SuppressLint("MissingPermission")
    fun supportFingerprint(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val fingerprintManager =
                context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
            return fingerprintManager.isHardwareDetected
        }
        return false
    }

    /**
     * Opens this app's page in system settings, addressed by a package: URI built from the
     * context's own package name.
     */
    fun viewAppInfo(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.parse("package:" + context.packageName)
        intent.setData(uri)
        context.startActivity(intent)
    }

    /**
     * A null context or null permission yields true, so missing input is never reported as a
     * denial.
     */
    fun hasPermission(context: Context?, permission: String?): Boolean {
        return context == null || permission == null || ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Each setter writes one key through a new AppPreferences; getData, getInt and getBoolean read
     * the same keys back, returning their defValue when the key is absent.
     */
    fun setData(context: Context, name: String, value: String) {
        val appPreferences = AppPreferences(context)
        appPreferences.put(name, value)
    }

    fun setInt(context: Context, name: String, value: Int) {
        val appPreferences = AppPreferences(context)
        appPreferences.put(name, value)
    }

    fun setBoolean(context: Context?, name: String, value: Boolean) {
        val appPreferences = AppPreferences(context)
        appPreferences.put(name, value)
    }

    fun log(content: String) {
        Log.d(TAG, content)
    }

    fun log(tag: String, content: String) {
        Log.d(TAG, "$tag -: $content")
    }

    fun logI(c: Any, content: String) {
        Log.i(TAG, c.javaClass.simpleName + " :- " + content)
    }

    fun getBoolean(context: Context, name: String, defValue: Boolean): Boolean {
        val appPreferences = AppPreferences(context)
        return appPreferences.getBoolean(name, defValue)

    }

    fun getData(context: Context, name: String, defValue: String): String? {
        val appPreferences = AppPreferences(context)
        return appPreferences.getString(name, defValue)
    }

    fun getInt(context: Context, name: String, defValue: Int): Int {
        val appPreferences = AppPreferences(context)
        return appPreferences.getInt(name, defValue)
    }


    /**
     * Returns a new Bundle holding only the tag under Constant.FRAGMENT_DATA.
     */
    fun getBundle(tag: String): Bundle {
        val bundle = Bundle()
        bundle.putString(Constant.FRAGMENT_DATA, tag)
        return bundle
    }


    /**
     * Width and height come in pixels from the resources' current display metrics, so they swap
     * when the screen rotates.
     */
    fun getScreenWidth(context: Context): Int {
        return context.resources.displayMetrics.widthPixels
    }

    fun getScreenHeight(context: Context): Int {
        return context.resources.displayMetrics.heightPixels
    }


    /**
     * Lock type 0 is returned when none was saved.
     */
    fun getLockType(context: Context): Int {
        return getInt(context, Constant.LOCK_TYPE, 0)
    }

    fun isVibration(context: Context): Boolean {
        return getBoolean(context, Constant.VIBRATION_CHECK, true)
    }

    fun getVibration(context: Context): Int {
        return getInt(context, Constant.VIBRATION, 25)
    }

    /**
     * A null context makes this a no-op; the broadcast carries only the action, with no extras or
     * target.
     */
    fun sendBroadcast(context: Context?, action: String) {
        context?.sendBroadcast(Intent(action))
    }

    /**
     * Only RINGER_MODE_NORMAL counts as sound on; silent, vibrate and any unknown mode all give
     * false.
     */
    fun isSoundMode(context: Context): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        when (am.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> {
                return false
            }
            AudioManager.RINGER_MODE_VIBRATE -> {
                return false
            }
            AudioManager.RINGER_MODE_NORMAL -> return true
        }
        return false
    }

    /**
     * Vibrates once for value milliseconds; on O and above it goes through a one-shot
     * VibrationEffect at the default amplitude.
     */
    fun vibrate(mContext: Context, value: Int) {
        val v = mContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v!!.vibrate(
                VibrationEffect.createOneShot(
                    value.toLong(),
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            //deprecated in API 26
            v!!.vibrate(value.toLong())
        }
    }

    /**
     * True only while AdminReceiver is an active device admin; lockNow and removeActiveAdmin both
     * act on that same component.
     */
    fun isRegisterAdmin(context: Context): Boolean {
        val devicePolicyManager =
            context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return devicePolicyManager.isAdminActive(
            ComponentName(
                context,
                AdminReceiver::class.java
            ))
    }

    /**
     * A null context returns at once; otherwise the screen is locked immediately through the
     * device policy service.
     */
    fun lockDevice(context: Context?) {
        context ?: return
        val manager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (manager != null) {
            manager.lockNow()
            return
        }
    }

    /**
     * Removal happens only when the component is active, so a repeated call does nothing.
     */
    fun removeAdmin(context: Context?) {
        context ?: return
        val mDevicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val mComponentName = ComponentName(context, AdminReceiver::class.java)
        if (mDevicePolicyManager.isAdminActive(mComponentName)) {
            mDevicePolicyManager.removeActiveAdmin(mComponentName)
        }
    }

    /**
     * Device-admin status is dropped first because Android will not uninstall an app that is still
     * an active admin; any exception, including the one from a null context at the package lookup,
     * is swallowed.
     */
    fun uninstall(context: Context?) {
        try {
            removeAdmin(context)

            val packageURI = Uri.parse("package:" + context!!.packageName)
            val uninstallIntent = Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI)
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(uninstallIntent)
        } catch (e: Exception) {
        }

    }

    fun isOreoUp(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; recipient and subject
     * come from extras, with the subject set to the app name. A null context sends nothing, and
     * launch failures are ignored.
     */
    fun sendEmail(context: Context?) {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context?.getString(R.string.app_name))

        try {
            context?.startActivity(Intent.createChooser(emailIntent, "Send mail..."))
        } catch (ignore: Exception) {
        }

    }

    /**
     * Opens the store developer page in whatever app handles the link; a missing handler or any
     * other failure is ignored.
     */
    fun viewMoreApp(context: Context) {
        try {
            val i = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")
            )
            context.startActivity(i)
        } catch (ignore: Exception) {
        }
    }

    /**
     * Opens the privacy policy page; a failed launch is ignored.
     */
    fun viewPrivacy(context: Context) {
        try {
            val i = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://mobile-studio.example/policy")
            )
            context.startActivity(i)
        } catch (ignore: Exception) {
        }
    }


    /**
     * With a null context the URI holds the text null, but nothing is started;
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context launch it, and only
     * ActivityNotFoundException is caught.
     */
    fun viewMarket(context: Context?) {
        val uri = Uri.parse("market://details?id=" + context?.packageName)
        val goMarket = Intent(Intent.ACTION_VIEW, uri)

        try {
            goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(goMarket)
        } catch (e: ActivityNotFoundException) {
        }

    }


    /**
     * Shares a store link built from a fixed package id rather than context.packageName, with the
     * app name as the subject; a null context does nothing.
     */
    fun share(c: Context?) {
        if (c != null) {
            val str = c.getString(R.string.app_name)

            val intentShare = Intent(Intent.ACTION_SEND)
            intentShare.type = "text/plain"
            val shareBody = "https://play.google.com/store/apps/details?id=" + "com.ralvador.screenonandoff.tapswitch.onoff"
            intentShare.putExtra(Intent.EXTRA_SUBJECT, str)
            intentShare.putExtra(Intent.EXTRA_TEXT, shareBody)
            c.startActivity(Intent.createChooser(intentShare, "Share via..."))
        }
    }


    /**
     * Scans at most 1000 running services and matches the fully qualified class name; from Android
     * O onward the system lists only the caller's own services.
     */
    private fun isDoubleTapRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(1000)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Throws NullPointerException for a null context instead of returning a default; a saved value
     * is otherwise read with false as the fallback.
     */
    fun isEnable(context: Context?): Boolean {
        return context?.let { getBoolean(context, Constant.ENABLE, false) } ?: throw NullPointerException()
    }

    /**
     * Uses the literal key PREMIUM, defaulting to false, and throws NullPointerException for a
     * null context.
     */
    fun isPremium(context: Context?): Boolean {
        return context?.let { getBoolean(context, "PREMIUM", false) } ?: throw NullPointerException()
    }

    /**
     * Returns false below M, without the USE_FINGERPRINT grant, or when the service call throws;
     * otherwise it reports whether any fingerprint is enrolled.
     */
    @SuppressLint("MissingPermission")
    fun hasRegisteredFinger(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try {
                val fingerprintManager: FingerprintManager =
                    context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager
                return if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    false
                } else fingerprintManager.hasEnrolledFingerprints()
            } catch (e: Exception) {
            }
        }
        return false
    }

    /**
     * Counts only ringing and in-call audio modes; MODE_IN_COMMUNICATION, used by voice-over-IP
     * calls, gives false.
     */
    fun isIncomingCall(context: Context): Boolean {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return am.mode == AudioManager.MODE_RINGTONE || am.mode == AudioManager.MODE_IN_CALL
    }


    /**
     * Reads the stored language code and hands it to getLabelFromValue for the label.
     */
    fun getLabel(context: Context): String {
        val lang = getLanguage(context)
        return getLabelFromValue(context, lang)
    }

    /**
     * Falls back to the device default language code, for example en; since setLocale persists
     * what it gets, the first call stores that fallback.
     */
    fun onAttach(context: Context): Context {
        val lang = getData(context, Constant.LANGUAGE, Locale.getDefault().language) ?: throw NullPointerException()
        return setLocale(context, lang)
    }

    /**
     * Same as the one-argument form, but the caller chooses the fallback language used when none
     * is stored.
     */
    fun onAttach(context: Context, defaultLanguage: String): Context {
        val lang = getData(context, Constant.LANGUAGE, defaultLanguage) ?: throw NullPointerException()
        return setLocale(context, lang)
    }

    fun getLanguage(context: Context): String {
        return getData(context, Constant.LANGUAGE, Locale.getDefault().language) ?: throw NullPointerException()
    }

    /**
     * Persists first, then applies: on N and above the result is a new context from
     * createConfigurationContext, so callers must use the returned context; older versions update
     * resources in place and return the same context. Both paths also change the process default
     * Locale.
     */
    fun setLocale(context: Context, language: String): Context {
        persist(context, language)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateResources(context, language)
        } else updateResourcesLegacy(context, language)
    }

    fun getLabelFromValue(context: Context, value: String): String {
        return ""
    }

    private fun persist(context: Context, language: String) {
        setData(context, Constant.LANGUAGE, language)
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun updateResources(context: Context, language: String): Context {
        // Locale is built from a bare language code, such as the en that getLanguage falls back
        // to.
        val locale = Locale(language)
        Locale.setDefault(locale)

        val configuration = context.resources.configuration
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)

        return context.createConfigurationContext(configuration)
    }

    private fun updateResourcesLegacy(context: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)

        val resources = context.resources

        val configuration = resources.configuration
        configuration.locale = locale

        // setLayoutDirection exists only from API 17, hence the guard on this legacy path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale)
        }

        resources.updateConfiguration(configuration, resources.displayMetrics)

        return context
    }

    /**
     * Read under a literal key, with 0 when unset.
     */
    fun getWaveProximityType(context: Context): Int {
        return getInt(context, "WAVE_PROXIMITY_TYPE", 0)
    }

    /**
     * Start and end are minutes since midnight; the defaults 0 and 1439 (23:59) span the whole
     * day.
     */
    fun getStartTime(context: Context): Int {
        return getInt(context, Constant.START_TIME, 0)
    }

    fun getEndTime(context: Context): Int {
        return getInt(context, Constant.END_TIME, 1439)
    }

    /**
     * Returns true whenever scheduling is off. Stored minutes are split with /60 and %60 into hour
     * and minute, and both ends are exclusive to the minute, so the exact start or end minute
     * itself falls outside the window.
     */
    fun isOnSchedule(context: Context): Boolean {
        var value = false
        if (!isSchedule(context)) return true
        val calendar = Calendar.getInstance()
        val mMinute = calendar.get(Calendar.MINUTE)
        val mHour = calendar.get(Calendar.HOUR_OF_DAY)

        val startTime = getStartTime(context)
        val endTime = getEndTime(context)

        // Start at or after end wraps past midnight. With start 1320 and end 360 (22:00 to 06:00),
        // 23:15 passes because 22 < 23, 05:59 passes because 5 < 6, and 12:00 fails. Equal values
        // such as 600 and 600 match every minute except 10:00.
        if (startTime >= endTime) {
            // Range wraps past midnight: after the start or before the end
            if ((startTime / 60 < mHour || startTime / 60 == mHour && startTime % 60 < mMinute) || (mHour < endTime / 60 || mHour == endTime / 60 && mMinute < endTime % 60))
                value = true
        } else {
            // A same-day window needs both sides. With start 540 and end 1020 (09:00 to 17:00),
            // 09:00 fails because 0 < 0 is false, 09:01 and 16:59 pass, and 17:00 fails.
            if ((startTime / 60 < mHour || startTime / 60 == mHour && startTime % 60 < mMinute) && (mHour < endTime / 60 || mHour == endTime / 60 && mMinute < endTime % 60))
                value = true
        }

        return value
    }

    /**
     * Each flag reads one fixed key; home button, pick phone and vertical position default to
     * true, the others to false.
     */
    fun isSchedule(context: Context): Boolean {
        return Util.getBoolean(context, Constant.SCHEDULE, false)
    }

    fun isHomeButton(context: Context): Boolean {
        return Util.getBoolean(context, Constant.HOME_BUTTON, true)
    }

    fun isHomeScreen(context: Context): Boolean {
        return Util.getBoolean(context, Constant.HOME_SCREEN, false)
    }

    fun isWaveProximity(context: Context): Boolean {
        return Util.getBoolean(context, Constant.WAVE_PROXIMITY, false)
    }

    fun isPocketMode(context: Context): Boolean {
        return Util.getBoolean(context, Constant.POCKET_MODE, false)
    }

    fun isVolumeButton(context: Context): Boolean {
        return Util.getBoolean(context, Constant.VOLUME_BUTTON, false)
    }

    fun isPickPhone(context: Context): Boolean {
        return Util.getBoolean(context, Constant.PICK_PHONE, true)
    }

    fun isVerticalPosition(context: Context): Boolean {
        return Util.getBoolean(context, Constant.VERTICAL_POSITION, true)
    }

    /**
     * Returns null when the package is not installed or the icon lookup throws.
     */
    fun getAppIcon(context: Context, appItem: String): Drawable? {
        var drawable: Drawable? = null
        try {
            drawable = context.packageManager.getApplicationIcon(appItem)
        } catch (e: Exception) {
        }
        return drawable
    }
}
