/*
 * Static FAQ screen that shows R.layout.fragment_fqa through BaseFragment. On each resume it sets
 * the host's title to the FAQ string and shows the back button.
 */
package com.ralvador.screenonandoff.tapswitch.onoff.fragment

import android.os.Bundle

import com.ralvador.screenonandoff.tapswitch.onoff.R
import com.ralvador.screenonandoff.tapswitch.onoff.base.BaseFragment

class FaqFragment : BaseFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        appManager!!.updateTitle(getString(R.string.faq))
        appManager!!.showBackButton(true)
    }

    override val layout: Int
        get() = R.layout.fragment_fqa
}
