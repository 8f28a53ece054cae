/*
 * Abstract base for the app's screens. onCreate turns on the options menu and keeps the host
 * activity as an AppManager, which subclasses use for the title and back button.
 * onPrepareOptionsMenu shows the uninstall item only when the fragment's tag contains
 * Constant.MAIN_TAG. onCreateView inflates the subclass's layout once and returns that same View
 * on later calls.
 */
package com.ralvador.screenonandoff.tapswitch.onoff.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.ralvador.screenonandoff.tapswitch.onoff.AppManager
import com.ralvador.screenonandoff.tapswitch.onoff.R
import com.ralvador.screenonandoff.tapswitch.onoff.util.Constant

abstract class BaseFragment : Fragment() {
    var appManager: AppManager? = null
        private set

    private var viewLayout: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // A host that is not an AppManager throws ClassCastException here; a null activity leaves
        // appManager null.
        appManager = activity as AppManager?
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        menu.findItem(R.id.uninstall).isVisible = tag != null && tag!!.length != 0 && tag!!.contains(Constant.MAIN_TAG)//only show uninstall button in Main page, add check to avoid tag NULL
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cached view outlives view destruction, so a fragment coming back from the back stack
        // keeps its old widgets and their state.
        if (viewLayout == null) {
            viewLayout = inflater.inflate(layout, container, false)
        }

        return viewLayout
    }

    abstract val layout: Int
}
