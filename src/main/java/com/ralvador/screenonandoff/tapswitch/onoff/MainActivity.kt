/*
 * Hosts the app's fragments in one container beside a navigation drawer, and implements AppManager
 * so fragments can drive navigation, the toolbar, toasts and purchasing. onCreate builds the
 * toolbar and drawer toggle, starts the billing processor and shows the main fragment. The drawer
 * and toggle must exist before showActionBar or showBackButton run, and bp must exist before
 * upgrade or onActivityResult run. The "PREMIUM" preference is set through Util when billing
 * initializes and finds the product owned, or when a purchase completes. Back presses first close
 * the drawer and may then be caught by a timed review prompt.
 */
package com.ralvador.screenonandoff.tapswitch.onoff

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.ralvador.screenonandoff.tapswitch.onoff.fragment.BehaviorFragment
import com.ralvador.screenonandoff.tapswitch.onoff.fragment.FaqFragment
import com.ralvador.screenonandoff.tapswitch.onoff.fragment.MainFragment
import com.ralvador.screenonandoff.tapswitch.onoff.util.Constant
import com.ralvador.screenonandoff.tapswitch.onoff.util.Util
import com.goodness.A
import com.goodness.ZAndroidSDK
import com.google.android.material.navigation.NavigationView

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), AppManager, BillingProcessor.IBillingHandler, NavigationView.OnNavigationItemSelectedListener {


    // Hiding the bar also locks the drawer shut, so it cannot be swiped open while no toggle is
    // shown.
    override fun showActionBar(show: Boolean) {
        if (show) {
            supportActionBar?.show()
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            supportActionBar?.hide()
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    // Each handled item opens an external view through Util. Other ids fall through, and in every
    // case the drawer closes and the selection is reported as handled.
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.app_info -> {
                Util.viewAppInfo(this)
            }

            R.id.dev_page -> {
                Util.viewMoreApp(this)
            }

            R.id.policy -> {
                Util.viewPrivacy(this)
            }
        }
        drawer.closeDrawer(GravityCompat.START)
        return true
    }


    // Created in onCreate; the !! uses in showBackButton assume onCreate has already run.
    private var toggle: ActionBarDrawerToggle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the window is built with it; the toolbar
        // is then installed as the action bar.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        ZAndroidSDK.init(this)
        A.f(this)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        supportActionBar!!.elevation = 0f
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // Ties the toolbar's navigation icon to the drawer; syncState matches the icon to the
        // drawer's current open state.
        toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.app_name,
            R.string.app_name
        )
        drawer.addDrawerListener(toggle!!)
        toggle!!.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        // Takes effect when showBackButton(true) turns the drawer indicator off, so the toolbar
        // icon then acts as back.
        toggle!!.setToolbarNavigationClickListener { onBackPressed() }
        bp = BillingProcessor.newBillingProcessor(this, "YOUR_LICENSE_KEY", this)
        bp!!.initialize()
        // Runs with a null bundle on every create, including after recreation.
        showFragment(Constant.MAIN_TAG, null)

    }

    // Rebuilds an intent for this activity carrying the current extras, finishes every activity of
    // this task affinity, then starts the new instance with a fade.
    override fun restartApp() {
        val intent = Intent(this, javaClass)
        val extras = getIntent().getExtras()
        if (extras != null) {
            intent.putExtras(extras)
        }
        ActivityCompat.finishAffinity(this)
        ActivityCompat.startActivity(
            this, intent,
            ActivityOptionsCompat.makeCustomAnimation(
                this, android.R.anim.fade_in, android.R.anim.fade_out
            ).toBundle()
        )
    }

    override fun updateTitle(title: String) {
        setTitle(title)
    }


    // Reuses a fragment already registered under tag, or else builds one, and replace puts it in
    // R.id.container under that tag. Tags containing "ROOT" skip the back stack and animations, so
    // back does not return from them. Any other tag, such as FAQ_TAG, is pushed so back pops to
    // the previous screen.
    override fun showFragment(tag: String, bundle: Bundle?) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()

        var fragment = fragmentManager.findFragmentByTag(tag)
        // Unknown tags give null here, and the !! below then throws.
        if (fragment == null) fragment = createNewFragmentForTag(tag)

        if (!tag.contains("ROOT")) {
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.setCustomAnimations(
                R.anim.enter_from_left,
                R.anim.exit_to_right,
                R.anim.enter_from_right,
                R.anim.exit_to_left
            )
        }
        fragmentTransaction.replace(R.id.container, fragment!!, tag)
        // Arguments are attached before commit, so the fragment has them when it is created.
        if (bundle != null) fragment.arguments = bundle
        // Lets the commit go through even after the activity has saved its state.
        fragmentTransaction.commitAllowingStateLoss()
    }


    // Returns the first visible fragment in the manager's list, or null when none is visible.
    private fun getVisibleFragment(): Fragment? {
        val fragmentManager = this@MainActivity.supportFragmentManager
        val fragments = fragmentManager.fragments
        for (fragment in fragments) {
            if (fragment != null && fragment.isVisible) return fragment
        }
        return null
    }

    // Back mode disables the drawer icon and locks the drawer closed, leaving the toolbar click
    // listener from onCreate to call onBackPressed.
    override fun showBackButton(show: Boolean) {
        if (show) {
            toggle!!.isDrawerIndicatorEnabled = false
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            return
        }
        toggle!!.isDrawerIndicatorEnabled = true
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
    }

    // Maps the three known tags to new fragments; any other tag returns null.
    private fun createNewFragmentForTag(tag: String): Fragment? {
        when (tag) {
            Constant.MAIN_TAG -> return MainFragment()
            Constant.BEHAVIOR_TAG -> return BehaviorFragment()
            Constant.FAQ_TAG -> return FaqFragment()
        }
        return null
    }

    // Set in onCreate; upgrade, onBillingInitialized and onActivityResult all dereference it with
    // !!.
    private var bp: BillingProcessor? = null
    override fun upgrade() {
        // Completion of this purchase is reported in onProductPurchased.
        bp!!.purchase(this, "com.ralvador.screenonandoff.tapswitch.onoff")
    }

    // Inflates R.layout.toast, puts content into its R.id.text view and shows it vertically
    // centred for the short duration.
    override fun showToast(content: String) {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.toast, null)
        val textView = view.findViewById<TextView>(R.id.text)
        textView.text = content
        val toast = Toast(this)
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
        toast.duration = Toast.LENGTH_SHORT
        toast.setView(view)
        toast.show()
    }


    override fun onBillingInitialized() {
        // The flag is checked only while it is false, so an owned product found at startup sets it
        // once, and nothing here clears it.
        if (!Util.getBoolean(this, "PREMIUM", false)) {
            if (bp!!.isPurchased("com.ralvador.screenonandoff.tapswitch.onoff")) {
                Util.setBoolean(this, "PREMIUM", true)
            }
        }
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        // Purchases of any other product id are ignored.
        if (productId != "com.ralvador.screenonandoff.tapswitch.onoff") return;
        Util.setBoolean(this, "PREMIUM", true)
        showToast(getString(R.string.upgrade_done))
    }

    override fun onPurchaseHistoryRestored() {

    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
    }

    override fun onDestroy() {
        super.onDestroy()


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (bp!!.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Menu
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Returning true makes the inflated menu appear.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    //====Ask review===================================


    override fun onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
            return
        }
        // While NEED_ASK_REVIEW is true, the first back press stores the current time (read as "0"
        // when absent) and exits normally. A later press more than 84600000 ms after that time
        // shows the dialog and consumes the press. For example, stored 1000 and now 84601001
        // differ by 84600001, so the dialog appears.
        if (Util.getBoolean(this, Constant.NEED_ASK_REVIEW, true)) {
            val t: Long = Util.getData(this, Constant.NOTE_TIME_FOR_ASK, "0")!!.toLong()
            if (t == 0L) {
                Util.setData(this, Constant.NOTE_TIME_FOR_ASK, System.currentTimeMillis().toString())
            } else if (System.currentTimeMillis() - t > 84600000) {
                showAskReview()
                return
            }
        }
        super.onBackPressed()
    }

    // The dialog cannot be dismissed without a choice. Rate clears NEED_ASK_REVIEW for good and
    // opens the market. Maybe later stores the current time, which restarts the wait before the
    // next prompt.
    fun showAskReview() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(getString(R.string.rate_our_app))
        alertDialogBuilder.setMessage(getString(R.string.rate_our_app_sum))
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setPositiveButton(getString(R.string.rate)) { dialog: DialogInterface, _: Int ->
            dialog.cancel()
            Util.setBoolean(this, Constant.NEED_ASK_REVIEW, false)
            Util.viewMarket(this)
        }

        alertDialogBuilder.setNegativeButton(getString(R.string.maybe_later)) { dialog: DialogInterface, _: Int ->
            Util.setData(this, Constant.NOTE_TIME_FOR_ASK, System.currentTimeMillis().toString())
            dialog.cancel()
        }
        val defaultDialog = alertDialogBuilder.create()
        defaultDialog.show()
    }


}
