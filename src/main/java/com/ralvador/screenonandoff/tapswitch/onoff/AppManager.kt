/*
 * Operations a host activity offers its fragments: toasts, restart, title and bar control,
 * tag-based navigation, purchase.
 */
package com.ralvador.screenonandoff.tapswitch.onoff

import android.os.Bundle

interface AppManager {

    fun showToast(content: String)

    fun restartApp()

    fun showActionBar(show: Boolean)

    fun updateTitle(title: String)

    fun showFragment(tag: String, bundle: Bundle?)

    fun upgrade()

    fun showBackButton(show: Boolean)
}
