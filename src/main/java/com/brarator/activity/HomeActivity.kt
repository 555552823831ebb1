/*
 * Runs the main screen: a ViewPager with a chats page and a models page, a toolbar menu, and an
 * extended floating button that appears only on the models page as a filter trigger. Tapping the
 * button sends the stored filter values to SortActivity. Its result comes back through
 * onActivityResult, is kept in this activity's fields for the next launch, and is posted as a
 * ModelsFilterEvent on the default EventBus. Sign-out shows a blocking progress dialog and calls
 * signOut with this activity as SignOutCallback, and any of the three callbacks dismisses the
 * dialog. Each onStart fetches ParseConfig in the background, and done passes that config to
 * showForceUpdateDialog.
 */
package com.brarator.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.brarator.R
import com.brarator.fragment.ChatsFragment
import com.brarator.fragment.ModelsFragment
import com.brarator.misc.ModelsFilterEvent
import com.brarator.misc.initUpdateManager
import com.brarator.misc.showForceUpdateDialog
import com.brarator.misc.showSnackBar
import com.brarator.parse.Installation
import com.brarator.parse.SignOutCallback
import com.brarator.parse.saveAge
import com.brarator.parse.saveApplicationNotification
import com.brarator.parse.saveJobNotification
import com.brarator.parse.saveMessageNotification
import com.brarator.parse.signOut
import com.parse.ConfigCallback
import com.parse.ParseConfig
import com.parse.ParseException
import org.greenrobot.eventbus.EventBus

class HomeActivity : AppCompatActivity(R.layout.activity_home), View.OnClickListener, Toolbar.OnMenuItemClickListener, ViewPager.OnPageChangeListener, SignOutCallback, ConfigCallback {
    companion object {
        /**
         * Request codes pick the branch in onActivityResult, which matches on the value alone, so
         * they must stay distinct.
         */
        private const val REQUEST_CODE_CONTACT = 0
        private const val REQUEST_CODE_PASSWORD = 1
        private const val REQUEST_CODE_NOTIFICATIONS = 2
        private const val REQUEST_CODE_FILTER = 3
        private const val REQUEST_CODE_SORT = 4
        /**
         * Read once in onCreate to open a given page; a missing extra or 0 keeps the chats page.
         */
        const val EXTRA_POSITION = "com.brarator.activity.HomeActivity.EXTRA_POSITION"
    }

    /**
     * Serves a prebuilt fragment list, pairing fragments and titles by index, so both lists must
     * have the same length; BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach
     * the resumed state.
     */
    class HomePagerAdapter(fm: FragmentManager,
            private val fragments: List<Fragment>,
            private val titles: List<String>) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getPageTitle(position: Int): String {
            return titles[position]
        }

    }

    /**
     * Makes the scrolling view depend on any ExtendedFloatingActionButton in the CoordinatorLayout
     * as well as the app bar, which is what lets onNestedScroll find those buttons through
     * getDependencies.
     */
    class FABAwareScrollingViewBehavior(context: Context,
            attrs: AttributeSet) : AppBarLayout.ScrollingViewBehavior(context, attrs) {
        override fun layoutDependsOn(parent: CoordinatorLayout, child: View, dependency: View): Boolean {
            return super.layoutDependsOn(parent, child, dependency) || dependency is ExtendedFloatingActionButton
        }

        /**
         * Accepting every vertical nested scroll, even one the app bar behavior would refuse,
         * ensures onNestedScroll runs for the button logic.
         */
        override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View, target: View, axes: Int, type: Int): Boolean {
            return (super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)
                    || axes == ViewCompat.SCROLL_AXIS_VERTICAL)
        }

        override fun onNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray) {
            super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed)
            // A positive dyConsumed means the content moved toward later items, so the button
            // shrinks to its icon; a negative value restores the label; zero leaves it as it is.
            if (dyConsumed > 0) {
                val dependencies = coordinatorLayout.getDependencies(child)
                for (view in dependencies) {
                    if (view is ExtendedFloatingActionButton) {
                        view.shrink()
                    }
                }
            } else if (dyConsumed < 0) {
                val dependencies = coordinatorLayout.getDependencies(child)
                for (view in dependencies) {
                    if (view is ExtendedFloatingActionButton) {
                        view.extend()
                    }
                }
            }
        }

    }

    /**
     * Created when the user confirms sign-out and dismissed by whichever SignOutCallback method
     * runs; it stays null until then, hence the safe calls.
     */
    private var logOutProgressDialog: ProgressDialog? = null

    // Data
    private var sex = 0
    /**
     * With sex above, these hold the last filter returned by SortActivity; they start at zero and
     * null and are sent back as extras so the sort screen reopens with the current choice.
     */
    private var account = 0
    private var radius = 0.0
    private var lat = 0.0
    private var longitude = 0.0
    private var address: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // List order fixes page positions, 0 for chats and 1 for models, which onPageSelected and
        // onClick depend on.
        val fragments = listOf(
            ChatsFragment.newInstance(), ModelsFragment.newInstance()
        )
        val titles = listOf(getString(R.string.tab_item_messages),
                getString(R.string.tab_item_models))
        findViewById<ViewPager>(R.id.activity_home_vp_fragments).adapter = HomePagerAdapter(supportFragmentManager, fragments, titles)
        findViewById<ViewPager>(R.id.activity_home_vp_fragments).offscreenPageLimit = 1
        findViewById<TabLayout>(R.id.activity_home_tabs_sections).setupWithViewPager(findViewById(R.id.activity_home_vp_fragments))
        // Tabs exist only after setupWithViewPager builds them from the adapter, and the non-null
        // assertions rely on the adapter having at least two pages.
        findViewById<TabLayout>(R.id.activity_home_tabs_sections).getTabAt(0)!!.setIcon(R.drawable.ic_message_outline)
        findViewById<TabLayout>(R.id.activity_home_tabs_sections).getTabAt(1)!!.setIcon(R.drawable.ic_account_outline)
        findViewById<ViewPager>(R.id.activity_home_vp_fragments).addOnPageChangeListener(this)
        // Starts hidden because the pager opens on the chats page; onPageSelected shows it for any
        // other page.
        findViewById<ExtendedFloatingActionButton>(R.id.activity_home_fab_action).hide()
        findViewById<MaterialToolbar>(R.id.activity_home_toolbar_home).setOnMenuItemClickListener(this)
        val position = intent.getIntExtra(EXTRA_POSITION, 0)
        // The page-change listener is added before this jump so the switch can reach
        // onPageSelected, which shows the filter button; for 0 the pager is already on the right
        // page.
        if (position != 0) {
            findViewById<ViewPager>(R.id.activity_home_vp_fragments).currentItem = position
        }
        initUpdateManager(this, findViewById(R.id.activity_home_fab_action))
        saveAge()
        saveJobNotification()
        saveMessageNotification()
        saveApplicationNotification()
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the activity becomes visible, so the config is fetched again on
        // every return, and the result arrives in done.
        ParseConfig.getInBackground(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored completely, so the filter fields keep their previous
        // values.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_CONTACT -> {
                    showSnackBar(findViewById(R.id.activity_home_fab_action), R.string.text_success_message)
                }
                REQUEST_CODE_PASSWORD -> {
                    showSnackBar(findViewById(R.id.activity_home_fab_action), R.string.text_success_password_update)
                }
                REQUEST_CODE_NOTIFICATIONS -> {
                    showSnackBar(findViewById(R.id.activity_home_fab_action), R.string.text_success_notifications_save)
                }
                REQUEST_CODE_SORT -> {
                    // A missing data intent or extra falls back to 0 or 0.0, and the address to
                    // null; for example, a result carrying only EXTRA_SEX = 2 leaves account,
                    // radius, lat and longitude at 0.
                    sex = data?.getIntExtra(SortActivity.EXTRA_SEX, 0) ?: 0
                    account = data?.getIntExtra(SortActivity.EXTRA_ACCOUNT, 0) ?: 0
                    radius = data?.getDoubleExtra(SortActivity.EXTRA_RADIUS, 0.0) ?: 0.0
                    lat = data?.getDoubleExtra(SortActivity.EXTRA_LAT, 0.0) ?: 0.0
                    longitude = data?.getDoubleExtra(SortActivity.EXTRA_LONG, 0.0) ?: 0.0
                    address = data?.getStringExtra(SortActivity.EXTRA_ADDRESS)
                    // The fields are stored before posting so the next button tap reopens
                    // SortActivity with the same values; note the event takes lat, longitude, then
                    // radius, not the field order.
                    EventBus.getDefault().post(ModelsFilterEvent(sex, account, lat, longitude, radius))
                }
            }
        }
    }

    /**
     * Required by ViewPager.OnPageChangeListener; only page selection is used.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageSelected(position: Int) {
        // Position 0 is the chats page: the button is hidden and its listener cleared so a tap
        // during the hide animation starts nothing.
        if (position == 0) {
            findViewById<ExtendedFloatingActionButton>(R.id.activity_home_fab_action).hide()
            findViewById<ExtendedFloatingActionButton>(R.id.activity_home_fab_action).setOnClickListener(null)
        } else {
            findViewById<ExtendedFloatingActionButton>(R.id.activity_home_fab_action).show()
            findViewById<ExtendedFloatingActionButton>(R.id.activity_home_fab_action).setOnClickListener(this)
            findViewById<ExtendedFloatingActionButton>(R.id.activity_home_fab_action).apply {
                this.text = getString(R.string.text_fab_filter)
                this.icon = ContextCompat.getDrawable(this@HomeActivity, R.drawable.ic_filter_outline)
                this.setBackgroundColor(ContextCompat.getColor(this@HomeActivity, R.color.colorAccent))
                // The new text and icon are revealed through a collapse and restore: an extended
                // button shrinks and then extends in onShrunken, otherwise it hides and then shows
                // again in onHidden.
                if (isExtended) {
                    shrink(object : ExtendedFloatingActionButton.OnChangedCallback() {
                        override fun onShrunken(extendedFab: ExtendedFloatingActionButton) {
                            super.onShrunken(extendedFab)
                            this@HomeActivity.findViewById<ExtendedFloatingActionButton>(R.id.activity_home_fab_action).extend()
                        }
                    })
                } else {
                    hide(object : ExtendedFloatingActionButton.OnChangedCallback() {
                        override fun onHidden(extendedFab: ExtendedFloatingActionButton) {
                            super.onHidden(extendedFab)
                            this@HomeActivity.findViewById<ExtendedFloatingActionButton>(R.id.activity_home_fab_action).show()
                        }
                    })
                }
            }
        }
    }

    override fun onClick(v: View?) {
        v?.let {
            when (it.id) {
                // Compares the clicked view's id with the button's id; the button is the only view
                // given this listener, in onPageSelected.
                findViewById<ExtendedFloatingActionButton>(R.id.activity_home_fab_action).id -> {
                    // The listener is set only on pages other than 0, which with two pages means
                    // page 1, the models page.
                    if (findViewById<ViewPager>(R.id.activity_home_vp_fragments).currentItem == 1) {
                        startActivityForResult(Intent(this, SortActivity::class.java).apply {
                            this.putExtra(SortActivity.EXTRA_SEX, sex)
                            this.putExtra(SortActivity.EXTRA_ACCOUNT, account)
                            this.putExtra(SortActivity.EXTRA_LAT, lat)
                            this.putExtra(SortActivity.EXTRA_LONG, longitude)
                            this.putExtra(SortActivity.EXTRA_RADIUS, radius)
                            this.putExtra(SortActivity.EXTRA_ADDRESS, address)
                        }, REQUEST_CODE_SORT)
                    }
                }
            }
        }
    }

    /**
     * Returns true for handled items and false for any other id, including a null item, so the
     * toolbar can pass them on.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menu_item_profile -> {
                startActivity(Intent(this, MeActivity::class.java))
            }
            R.id.menu_item_notifications -> {
                startActivityForResult(Intent(this, NotificationsActivity::class.java), REQUEST_CODE_NOTIFICATIONS)
            }
            R.id.menu_item_contact -> {
                startActivityForResult(Intent(this, ContactActivity::class.java), REQUEST_CODE_CONTACT)
            }
            R.id.menu_item_sign_out -> {
                // The dialog cannot be cancelled, so the user must choose; the negative button
                // simply closes it.
                AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_sign_out))
                    .setMessage(getString(R.string.dialog_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_button_sign_out)) { _, _ ->
                        logOutProgressDialog = ProgressDialog(this).apply {
                            setMessage(getString(R.string.dialog_message_signing_out))
                            setCancelable(false)
                            show()
                        }
                        // This activity is the SignOutCallback, so the outcome returns through
                        // exactly one of the onLogOut methods below.
                        signOut(this)
                    }
                    .setNegativeButton(getString(R.string.dialog_button_cancel)) { _, _ -> }
                    .show()
                // Returns here directly; the profile, notifications and contact branches fall
                // through to the final return true.
                return true
            }
            else -> return false
        }
        return true
    }

    override fun onLogOutSuccess() {
        // The user is detached from the installation before the progress dialog closes and the app
        // restarts.
        Installation.removeCurrentUser()
        logOutProgressDialog?.dismiss()
        Intent(this, MainActivity::class.java).apply {
            // Clearing the task removes HomeActivity from the back stack, so MainActivity starts
            // fresh and decides again where to route.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }.also {
            startActivity(it)
        }
    }

    override fun onLogOutConnectionProblem() {
        logOutProgressDialog?.dismiss()
        showSnackBar(findViewById(R.id.activity_home_fab_action), R.string.text_error_connection_problem)
    }

    override fun onLogOutUnknownProblem() {
        logOutProgressDialog?.dismiss()
        showSnackBar(findViewById(R.id.activity_home_fab_action), R.string.text_error_unknown_problem)
    }

    override fun done(config: ParseConfig?, e: ParseException?) {
        // On a fetch error it falls back to ParseConfig.getCurrentConfig, the last cached config,
        // so the update check still runs offline.
        showForceUpdateDialog(this, if (e != null) ParseConfig.getCurrentConfig() else config)
    }
}
