/*
 * Drives the app's main settings screen. onViewCreated wires the rows to preference toggles,
 * option dialogs, navigation through appManager or Util helpers, and onResume re-reads stored
 * preferences and permissions to refresh the switch and summary texts. The enable, screen-on and
 * screen-lock flags are kept in preferences through Util, so the dialogs, the row listeners and
 * onResume stay consistent by reading the same keys instead of sharing fields. Starting
 * DoubleTapService depends on overlay permission, and onResume turns the enable flag off whenever
 * that permission is missing, so changes made on system settings screens are picked up when the
 * user returns.
 */
package com.ralvador.screenonandoff.tapswitch.onoff.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ralvador.screenonandoff.tapswitch.onoff.R
import com.ralvador.screenonandoff.tapswitch.onoff.base.BaseFragment
import com.ralvador.screenonandoff.tapswitch.onoff.service.DoubleTapService
import com.ralvador.screenonandoff.tapswitch.onoff.util.Constant
import com.ralvador.screenonandoff.tapswitch.onoff.util.Util

/**
 * Almost every call force-unwraps appManager and context, so these methods must only run while the
 * fragment is attached and appManager is set; otherwise they throw.
 */
class MainFragment: BaseFragment() {
    private var sizeButtonValue = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
       // This runs before the view exists, so the action bar is visible before onResume sets its
       // title and back button.
       appManager!!.showActionBar(true)
    }

    override val layout: Int
        get() = R.layout.fragment_main

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<RelativeLayout>(R.id.feedback).setOnClickListener {
            Util.sendEmail(context)
        }

        view.findViewById<RelativeLayout>(R.id.faq).setOnClickListener {
            appManager!!.showFragment(Constant.FAQ_TAG,null)
        }

        view.findViewById<RelativeLayout>(R.id.review).setOnClickListener {
            Util.viewMarket(context)
        }

        view.findViewById<RelativeLayout>(R.id.behavior).setOnClickListener {
            appManager!!.showFragment(Constant.BEHAVIOR_TAG,null)
        }

        view.findViewById<RelativeLayout>(R.id.upgrade).setOnClickListener {
            if (Util.isPremium(context)) {
                appManager!!.showToast( getString(R.string.premium_version))
            } else {
                appManager!!.upgrade()
            }
        }

        // The stored ENABLE flag is read and flipped first, then the switch and status text are
        // set to match, so the row always shows the new stored value even when the service cannot
        // start yet.
        view.findViewById<RelativeLayout>(R.id.enable).setOnClickListener {
            if(Util.isEnable(context)){
                Util.setBoolean(context, Constant.ENABLE,false)
                view.findViewById<Switch>(R.id.switch_enable).isChecked =  false
                view.findViewById<TextView>(R.id.enable_value).text =  getString(R.string.service_closed)
                // The flag is cleared before the service is stopped, and onResume only restarts
                // the service while the flag is true, so the service stays off after the fragment
                // resumes.
                context!!.stopService(Intent(context, DoubleTapService::class.java))
            }else{
                Util.setBoolean(context, Constant.ENABLE,true)
                view.findViewById<Switch>(R.id.switch_enable).isChecked =  true
                view.findViewById<TextView>(R.id.enable_value).text =  getString(R.string.service_running)

                // Without overlay permission, ENABLE stays true but the service is not started
                // here. The user is sent to the permission page, and on return onResume either
                // starts the service, if permission was granted, or resets ENABLE to false.
                if(!Util.canDrawOverlays(context)){
                    requestOverlayPermission()
                }else{
                    ContextCompat.startForegroundService(context!!, Intent(context, DoubleTapService::class.java))
                }

                // The broadcast is sent both when the service was started and when permission is
                // still pending.
                Util.sendBroadcast(context, Constant.ACTION_ENABLE)
            }
        }

        view.findViewById<RelativeLayout>(R.id.screen_on).setOnClickListener {
            showScreenOnDialog()
        }

        view.findViewById<RelativeLayout>(R.id.screen_lock).setOnClickListener {
            showScreenLockDialog()
        }

        view.findViewById<RelativeLayout>(R.id.share).setOnClickListener {
            Util.share(context!!)
        }

        view.findViewById<RelativeLayout>(R.id.feedback).setOnClickListener {
            Util.sendEmail(context!!)
        }

        view.findViewById<RelativeLayout>(R.id.language).setOnClickListener {
            appManager!!.showToast(getString(R.string.comming_soon))
        }

        view.findViewById<RelativeLayout>(R.id.upgrade).setOnClickListener {
            appManager!!.upgrade()
        }
    }

    /**
     * Each row in this dialog toggles one stored flag at once and rewrites the main screen's
     * summary, so nothing is left to save when OK closes the dialog.
     */
    private fun showScreenOnDialog() {
        val alertInflater = LayoutInflater.from(activity)
        val subRoot = alertInflater.inflate(R.layout.dialog_screen_on, null)
        val builder = AlertDialog.Builder(context)
        builder.setView(subRoot)
        builder.setTitle(resources.getString(R.string.screen_on))
        val ivVolumeButtonCheck = subRoot.findViewById<CheckBox>(R.id.it_volume_button_check)
        val ivPickPhoneCheck = subRoot.findViewById<CheckBox>(R.id.it_pick_phone_check)
        val tvVolumeButton = subRoot.findViewById<RelativeLayout>(R.id.it_volume_button)
        val tvPickPhone = subRoot.findViewById<RelativeLayout>(R.id.it_pick_phone)

        // The checkboxes start from the stored values. The row listeners read the stored value
        // again instead of the checkbox, so the preference is what decides the next state.
        ivVolumeButtonCheck.isChecked =  Util.isVolumeButton(context!!)
        ivPickPhoneCheck.isChecked =  Util.isPickPhone(context!!)

        // OK only dismisses, because the row listeners have already written every change.
        builder.setPositiveButton(getString(R.string.ok)) { dialog: DialogInterface, _: Int -> dialog.cancel() }

        tvVolumeButton.setOnClickListener {
            if(Util.isVolumeButton(context!!)){
                ivVolumeButtonCheck.isChecked =  false
                Util.setBoolean(context!!,Constant.VOLUME_BUTTON,false)
            }else{
                ivVolumeButtonCheck.isChecked =  true
                Util.setBoolean(context!!,Constant.VOLUME_BUTTON,true)
            }

            // requireView is the fragment's own view, not the dialog's, so the summary under the
            // screen-on row updates while the dialog is still open.
            requireView().findViewById<TextView>(R.id.screen_on_value).text = getScreenOnValue()
        }

        tvPickPhone.setOnClickListener {
            if(Util.isPickPhone(context!!)){
                ivPickPhoneCheck.isChecked =  false
                Util.setBoolean(context!!,Constant.PICK_PHONE,false)
            }else{
                ivPickPhoneCheck.isChecked =  true
                Util.setBoolean(context!!,Constant.PICK_PHONE,true)
            }

            requireView().findViewById<TextView>(R.id.screen_on_value).text = getScreenOnValue()
        }

        builder.show()
    }

    /**
     * Uses the same toggle pattern for the home-button and home-screen lock options. Here the
     * dialog is shown before the listeners are attached, so the AlertDialog returned by show can
     * be cancelled from inside a row listener.
     */
    private fun showScreenLockDialog() {
        val alertInflater = LayoutInflater.from(activity)
        val subRoot = alertInflater.inflate(R.layout.dialog_screen_lock, null)
        val builder = AlertDialog.Builder(context)
        builder.setView(subRoot)
        builder.setTitle(resources.getString(R.string.screen_lock))
        val ivHomeButtonCheck = subRoot.findViewById<CheckBox>(R.id.it_home_button_check)
        val ivHomeScreenCheck = subRoot.findViewById<CheckBox>(R.id.it_home_screen_check)
        val tvHomeButton = subRoot.findViewById<RelativeLayout>(R.id.it_home_button)
        val tvHomeScreen = subRoot.findViewById<RelativeLayout>(R.id.it_home_screen)

        ivHomeButtonCheck.isChecked =  Util.isHomeButton(context!!)
        ivHomeScreenCheck.isChecked =  Util.isHomeScreen(context!!)

        builder.setPositiveButton(getString(R.string.ok)) { dialog: DialogInterface, _: Int -> dialog.cancel() }

        val ad:AlertDialog = builder.show()

        tvHomeButton.setOnClickListener {
            if(Util.isHomeButton(context!!)){
                ivHomeButtonCheck.isChecked =  false
                Util.setBoolean(context!!,Constant.HOME_BUTTON,false)
            }else{
                ivHomeButtonCheck.isChecked =  true
                Util.setBoolean(context!!,Constant.HOME_BUTTON,true)
            }

            requireView().findViewById<TextView>(R.id.screen_lock_value).text = getScreenOffValue()
        }

        tvHomeScreen.setOnClickListener {
            if(Util.isHomeScreen(context!!)){
                ivHomeScreenCheck.isChecked =  false
                Util.setBoolean(context!!,Constant.HOME_SCREEN,false)
            }else{
                ivHomeScreenCheck.isChecked =  true
                // The flag is saved as true before usage access is checked. If access is still
                // missing when the fragment resumes, onResume sets it back to false.
                Util.setBoolean(context!!,Constant.HOME_SCREEN,true)

                // Home screen detection needs usage access; send the user to grant it
                if(!Util.hasUsagePermission(context!!)){
                    startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
                    appManager!!.showToast(getString(R.string.usage_data_access_guide))
                    // The dialog is cancelled, but the summary update and the broadcast below
                    // still run for this click.
                    ad.cancel()
                }
            }

            requireView().findViewById<TextView>(R.id.screen_lock_value).text = getScreenOffValue()
            // Only the home-screen row sends ACTION_ENABLE; the home-button row changes its flag
            // without a broadcast.
            Util.sendBroadcast(context, Constant.ACTION_ENABLE)
        }
    }

    /**
     * Maps the two screen-on flags to one summary string, checking the combined case first. For
     * example, volume on and pick-up off gives volume_button, and both off gives disable.
     */
    private fun getScreenOnValue():String {
        var result = ""
        if(Util.isVolumeButton(context!!) && Util.isPickPhone(context!!)) {
            result = resources.getString(R.string.volume_button_and_pick_phone)
        } else if(Util.isVolumeButton(context!!)) {
            result = resources.getString(R.string.volume_button)
        } else if(Util.isPickPhone(context!!)) {
            result = resources.getString(R.string.pick_phone)
        } else{
            result = resources.getString(R.string.disable)
        }

        return result
    }

    /**
     * Uses the same mapping for the lock flags. Because the combined case is caught first, each
     * single-flag branch sees exactly one flag set, and home screen is tested before home button.
     */
    private fun getScreenOffValue():String {
        var result = ""
        if(Util.isHomeScreen(context!!) && Util.isHomeButton(context!!)) {
            result = resources.getString(R.string.home_button_and_home_screen)
        }else if(Util.isHomeScreen(context!!)){
            result = resources.getString(R.string.home_screen_sum)
        } else if(Util.isHomeButton(context!!)) {
            result = resources.getString(R.string.home_button_sum)
        }  else{
            result = resources.getString(R.string.disable)
        }

        return result
    }

    private fun requestWriteSettingsPermission() {
        startActivity(Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
            Uri.parse("package:" + context?.packageName)))
        appManager?.showToast(getString(R.string.write_settings_guide))
    }

    private fun requestAccessibilityPermission() {
        startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        appManager?.showToast(getString(R.string.accessibility_service_guide))
    }

    /**
     * Opens the overlay permission page for this package only. No result comes back here; onResume
     * re-checks canDrawOverlays when the user returns.
     */
    private fun requestOverlayPermission() {
        val myAppUri = Uri.parse("package:" + context!!.packageName)
        startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,myAppUri))
        appManager?.showToast(getString(R.string.display_over_other_apps_guide))
    }

    /**
     * Re-syncs the whole screen with stored preferences and current permissions, since the user
     * may be returning from a settings page this fragment opened.
     */
    override fun onResume() {
        super.onResume()
        appManager!!.updateTitle(getString(R.string.app_name))
        appManager!!.showBackButton(false)

        // This runs before status is read, so the switch below never shows the service as running
        // while overlay permission is missing.
        if(!Util.canDrawOverlays(context)){
            Util.setBoolean(context, Constant.ENABLE,false)
            context!!.stopService(Intent(context, DoubleTapService::class.java))
        }

        val status:Boolean = Util.isEnable(context)
        requireView().findViewById<TextView>(R.id.enable_value).text = if(status)  getString(R.string.service_running) else  getString(R.string.service_closed)
        requireView().findViewById<Switch>(R.id.switch_enable).isChecked =  status

        // HOME_SCREEN is cleared before the lock summary is built, so the summary reflects the
        // cleared flag within the same resume.
        if(!Util.hasUsagePermission(context!!)){
            Util.setBoolean(context!!,Constant.HOME_SCREEN,false)
        }

        requireView().findViewById<TextView>(R.id.screen_on_value).text = getScreenOnValue()
        requireView().findViewById<TextView>(R.id.screen_lock_value).text = getScreenOffValue()

        // The upgrade row's subtitle is refreshed on every resume, so a purchase completed
        // elsewhere shows up the next time the fragment resumes.
        if (Util.isPremium(context)) {
            requireView().findViewById<TextView>(R.id.upgrade_sum).text =  getString(R.string.premium_version)
        } else {
            requireView().findViewById<TextView>(R.id.upgrade_sum).text =  getString(R.string.donate_sum)
        }

        // This runs on every resume while enabled. Calling startForegroundService on a service
        // that is already running delivers another start command to it rather than creating a
        // second instance, and ACTION_ENABLE is broadcast again each time.
        if(status){
            ContextCompat.startForegroundService(context!!, Intent(context, DoubleTapService::class.java))
            Util.sendBroadcast(context, Constant.ACTION_ENABLE)
        }
    }

    /**
     * Handles only the uninstall item, yet still defers to the superclass, so the return value is
     * whatever the superclass reports, even for uninstall.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.uninstall) {
            Util.uninstall(context)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun changeVibrate() {
        val alertInflater = LayoutInflater.from(context!!)
        val subRoot = alertInflater.inflate(R.layout.vibration_layout, null)
        val builder = AlertDialog.Builder(context!!)
        builder.setView(subRoot)
        builder.setTitle(resources.getString(R.string.vibration_strength))

        val sizeButton = subRoot.findViewById<TextView>(R.id.sizeValue)
        val seek = subRoot.findViewById<SeekBar>(R.id.seekBar)

        sizeButtonValue = Util.getInt(context!!,Constant.VIBRATION,25)

        seek.progress = 0
        seek.incrementProgressBy(5)
        seek.max = 100
        seek.progress = sizeButtonValue
        sizeButton.text = "$sizeButtonValue ms"

        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Round down to steps of 5 ms
                var i = progress / 5 * 5
                if (i < 5) {
                    seek.progress = 0
                } else if (i > 95) {
                    seek.progress = 100
                }

                sizeButtonValue = i
                sizeButton.text = "$i ms"

                Util.vibrate(context!!, i)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Util.vibrate(context!!, sizeButtonValue)
            }
        })
        builder.setPositiveButton(getString(R.string.ok)) { dialog: DialogInterface?, which: Int ->
            Util.setInt(
                context!!,Constant.VIBRATION, sizeButtonValue
            )
        }
        builder.show()
    }
}
