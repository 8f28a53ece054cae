/*
 * Turns the screen off by setting the system screen-off timeout to zero while this full-screen
 * activity is showing. onCreate saves the old timeout before writing zero, and onPause finishes
 * the activity and writes the saved value back.
 */
package com.ralvador.screenonandoff.tapswitch.onoff.service

import android.app.Activity
import android.os.Bundle
import android.provider.Settings
import android.view.View

class LockScreen : Activity() {
    /**
     * Holds the timeout in milliseconds between onCreate and onPause; 30000 is used when the
     * setting is missing.
     */
    private var timeout: Int = 30000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The read must come before the write below; in the other order the saved value would be
        // 0, and onPause would leave the timeout at 0.
        timeout = Settings.System.getInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000)
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 0)
        val decorView = window.decorView
// Hide both the navigation bar and the status bar in immersive mode.
        val uiOptions =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE
        decorView.systemUiVisibility = uiOptions
    }

    override fun onPause() {
        super.onPause()
        finish()
        // Only onPause restores the timeout, so the zero timeout lasts only while this activity is
        // in front.
        Settings.System.putInt(contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, timeout)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
