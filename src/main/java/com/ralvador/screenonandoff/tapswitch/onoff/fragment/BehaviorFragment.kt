/*
 * Settings screen for vibration and lock type, all stored through Util. onActivityCreated attaches
 * listeners once, and onResume loads stored values into the widgets on every return. The lock type
 * is 0, 1 or 2. Type 1 needs write-settings permission: choosing it opens the system permission
 * screen, and onResume sets it back to 0 if the permission is still missing. Vibration strength is
 * kept in steps of 5 by onProgressChanged.
 */
package com.ralvador.screenonandoff.tapswitch.onoff.fragment

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.ralvador.screenonandoff.tapswitch.onoff.R
import com.ralvador.screenonandoff.tapswitch.onoff.base.BaseFragment
import com.ralvador.screenonandoff.tapswitch.onoff.util.Constant
import com.ralvador.screenonandoff.tapswitch.onoff.util.Util
import com.ralvador.screenonandoff.tapswitch.onoff.view.OnSeekBarListener

class BehaviorFragment : BaseFragment(), OnSeekBarListener {
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every toggle is written to storage at once; there is no save step.
        requireView().findViewById<CheckBox>(R.id.vibration_check).setOnCheckedChangeListener { _, b -> Util.setBoolean(context!!, Constant.VIBRATION_CHECK, b) }
        requireView().findViewById<SeekBar>(R.id.vibration).setOnSeekBarChangeListener(this)

        requireView().findViewById<LinearLayout>(R.id.lock_type).setOnClickListener { chooseLockTypeDialog() }
    }

    override fun onResume() {
        super.onResume()
        appManager!!.updateTitle(getString(R.string.behavior))
        appManager!!.showBackButton(true)

        val context = context!!

        //Check if write settings permission was removed then reset lock type
        if (!Util.canWrite(context)) {
            // Only type 1 depends on write-settings permission, so types 0 and 2 are kept without
            // it.
            if (Util.getLockType(context) == 1) {
                Util.setInt(context, Constant.LOCK_TYPE, 0)
            }
        }

        //Set lock type setting text
        requireView().findViewById<TextView>(R.id.lock_type_value).text = resources.getStringArray(R.array.lock_type)[Util.getLockType(context)]

        //Set vibrate value
        requireView().findViewById<SeekBar>(R.id.vibration).progress = Util.getVibration(context)
        // If this changes the box, the listener from onActivityCreated fires and writes the same
        // value back. Setting progress just above calls onProgressChanged only on a change, and
        // that call returns early because the value matches storage.
        requireView().findViewById<CheckBox>(R.id.vibration_check).isChecked = Util.isVibration(context)
    }

    //Show dialog to choose lock type
    private fun chooseLockTypeDialog() {
        // The null parent is allowed because the dialog supplies the container for this view.
        val linearLayout = LayoutInflater.from(activity).inflate(R.layout.dialog_lock_type, null)

        val lockDown = linearLayout.findViewById<RelativeLayout>(R.id.item_lock_now)
        val lockDownRb = linearLayout.findViewById<RadioButton>(R.id.item_lock_now_rb)
        val offGracePeriod = linearLayout.findViewById<RelativeLayout>(R.id.item_reduce_timeout)
        val offGracePeriodRb = linearLayout.findViewById<RadioButton>(R.id.item_reduce_timeout_rb)
        val rootedLock = linearLayout.findViewById<RelativeLayout>(R.id.item_rooted_lock)
        val rootedLockRb = linearLayout.findViewById<RadioButton>(R.id.item_rooted_lock_rb)

        // The stored value chooses the checked radio button and is also the index into
        // R.array.lock_type.
        val lockType = Util.getLockType(context!!)

        //Check radiobutton
        lockDownRb.isChecked = lockType == 0
        offGracePeriodRb.isChecked = lockType == 1
        rootedLockRb.isChecked = lockType == 2


        val builder = AlertDialog.Builder(context)
        builder.setView(linearLayout)
        builder.setTitle(resources.getString(R.string.lock_type))
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
        // show() returns the dialog, so each row's click handler can dismiss it. The rows, not a
        // RadioGroup, take the clicks, so each handler checks its own button.
        val dialog = builder.show()

        lockDown.setOnClickListener {
            lockDownRb.isChecked = true
            Util.setInt(context!!, Constant.LOCK_TYPE, 0)
            requireView().findViewById<TextView>(R.id.lock_type_value).text = resources.getStringArray(R.array.lock_type)[0]
            dialog.dismiss()
        }

        // Type 1 is stored before the permission check. If the user comes back without granting
        // permission, onResume resets it to 0.
        offGracePeriod.setOnClickListener {
            offGracePeriodRb.isChecked = true
            Util.setInt(context!!, Constant.LOCK_TYPE, 1)
            requireView().findViewById<TextView>(R.id.lock_type_value).text = resources.getStringArray(R.array.lock_type)[1]
            dialog.dismiss()

            //Check if user have allow write setting permission, if not, request
            if (!Util.canWrite(context!!)) {
                requestWriteSettingsPermission()
            }
            Util.log("can write = " + Util.canWrite(context!!))
        }

        rootedLock.setOnClickListener {
            rootedLockRb.isChecked = true
            requireView().findViewById<TextView>(R.id.lock_type_value).text = resources.getStringArray(R.array.lock_type)[2]
            Util.setInt(context!!, Constant.LOCK_TYPE, 2)
            dialog.dismiss()

        }
    }

    private fun requestWriteSettingsPermission() {
        // Intent to launch system settings
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context!!.packageName))
        // The toast is shown right after the system screen is launched, so it appears over that
        // screen.
        startActivity(intent)
        showToast(getString(R.string.write_permission_sum))
    }

    private fun showToast(content: String) {
        // A custom layout is inflated with no parent, and the Toast shows it as its view.
        val layout = layoutInflater.inflate(R.layout.toast, null)
        val text = layout.findViewById<TextView>(R.id.text)
        text.text  = content

        val toast = Toast(context)
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
        toast.duration = Toast.LENGTH_SHORT
        toast.view = layout
        toast.show()
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        super.onProgressChanged(seekBar, progress, fromUser)
        val context = context!!
        // This early return ends the nested call made by the setter below once the snapped value
        // is already stored. It also skips positions equal to the stored value, such as the one
        // set in onResume.
        if (Util.getVibration(context) == progress) {
            return
        }
        // Integer division snaps the bar to a multiple of 5, e.g. 23 / 5 * 5 = 20; this setter can
        // call back into this method, which then stores the snapped value, so the raw one is not.
        seekBar!!.progress = (progress / 5 * 5)
        if (seekBar.progress != progress) return
        // Only the vibration bar is handled. For any other id the snapped value is neither stored
        // nor played.
        when (seekBar.id) {
            R.id.vibration -> {
                Util.setInt(context, Constant.VIBRATION, progress)
                // The device vibrates at the new strength right away, so the user feels each step
                // while dragging.
                Util.vibrate(context, progress)
            }
        }
    }

    override val layout: Int
        get() = R.layout.fragment_behavior
}
