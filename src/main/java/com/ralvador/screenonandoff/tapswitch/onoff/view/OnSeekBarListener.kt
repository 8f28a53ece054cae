package com.ralvador.screenonandoff.tapswitch.onoff.view

import android.widget.SeekBar

/**
 * A SeekBar listener whose methods do nothing by default, so an implementer overrides only the
 * ones it needs.
 */
interface OnSeekBarListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
