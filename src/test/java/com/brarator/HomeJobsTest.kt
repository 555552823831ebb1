/*
 * Robolectric tests for the home screen. One test drives the tab bar, the models filter button and
 * the toolbar menu, checking which screens start and how their results return as filter events and
 * snackbars. The other checks which user settings the screen saves when it starts. Each test signs
 * up a fresh user and builds HomeActivity through home(), which records the controller so tearDown
 * can close it. settle() advances the main looper between actions. Filter events reach the test
 * through onFilter only while the test is registered on the default EventBus; tabsMenuAndResults
 * registers it and tearDown unregisters it.
 */
package com.brarator

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.brarator.activity.ContactActivity
import com.brarator.activity.HomeActivity
import com.brarator.activity.MeActivity
import com.brarator.activity.NotificationsActivity
import com.brarator.activity.SortActivity
import com.brarator.misc.ModelsFilterEvent
import com.brarator.parse.User
import com.brarator.parse.current
import com.google.android.material.tabs.TabLayout
import com.parse.ParseQuery
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every activity built by home() is added here so tearDown can close it, including the second
     * home screen opened in the same test.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * Collects every ModelsFilterEvent in arrival order, so the test can assert both how many
     * events came and what they held.
     */
    val filters = mutableListOf<ModelsFilterEvent>()

    /**
     * Called by EventBus for each posted ModelsFilterEvent, but only after the test has registered
     * itself on the default bus.
     */
    @Subscribe
    fun onFilter(event: ModelsFilterEvent) { filters += event }

    @After
    fun tearDown() {
        // Unregistering first stops later posts from reaching a test instance whose screens are
        // being closed.
        EventBus.getDefault().unregister(this)
        closeScreens(controllers)
    }

    /**
     * Runs the full create, start and resume cycle through setup() and records the controller
     * before returning the activity.
     */
    private fun home(intent: Intent = Intent(app, HomeActivity::class.java)) =
        Robolectric.buildActivity(HomeActivity::class.java, intent).also { controllers += it }.setup().get()

    /**
     * The !! turns a missing view into an immediate NullPointerException at the lookup, rather
     * than a confusing failure later in an assertion.
     */
    private fun <V : View> Activity.v(id: Int): V = findViewById<V>(id)!!

    private fun str(id: Int) = app.getString(id)

    /**
     * Advances the main looper clock by 500 ms, which runs posted and delayed UI work such as tab
     * animations and snackbar display.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Reads the Material snackbar's text view from the decor view; it returns null when no
     * snackbar is showing.
     */
    private fun snack(a: Activity) =
        a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    // Job 7: tabs, filter button per tab and EXTRA_POSITION, toolbar menu screens and the results they give back.
    @Test
    fun tabsMenuAndResults() {
        signUpFresh()
        // Registered before the activity is built, so any filter event posted while the screen
        // starts is captured as well.
        EventBus.getDefault().register(this)
        val home = home()
        val tabs = home.v<TabLayout>(R.id.activity_home_tabs_sections)
        val pager = home.v<ViewPager>(R.id.activity_home_vp_fragments)
        val fab = home.v<View>(R.id.activity_home_fab_action)
        settle()
        assertEquals(listOf(str(R.string.tab_item_messages), str(R.string.tab_item_models)), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue((0..1).all { tabs.getTabAt(it)!!.icon != null })
        // On start the pager shows the messages tab at index 0, and the filter button stays hidden
        // there.
        assertEquals(listOf(0, false), listOf(pager.currentItem, fab.isShown))
        tabs.getTabAt(1)!!.select()
        settle()
        assertEquals(listOf(1, true), listOf(pager.currentItem, fab.isShown))
        // On the models tab the button launches SortActivity for a result;
        // nextStartedActivityForResult pops that request so it can be answered.
        fab.performClick()
        val sort = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(SortActivity::class.java.name, sort.component!!.className)
        // Feeds a RESULT_OK back into the home activity as if SortActivity had returned sex 2,
        // account 1, Paris coordinates, a 10.0 radius and the address.
        shadowOf(home).receiveResult(sort, Activity.RESULT_OK, Intent().putExtra(SortActivity.EXTRA_SEX, 2).putExtra(SortActivity.EXTRA_ACCOUNT, 1)
            .putExtra(SortActivity.EXTRA_LAT, 48.85).putExtra(SortActivity.EXTRA_LONG, 2.35).putExtra(SortActivity.EXTRA_RADIUS, 10.0).putExtra(SortActivity.EXTRA_ADDRESS, "Paris"))
        settle()
        // Exactly one filter event must arrive, carrying the returned sex, account, latitude,
        // longitude and radius in that order.
        assertEquals(listOf(listOf(2, 1, 48.85, 2.35, 10.0)), filters.map { listOf(it.sex, it.account, it.lat, it.long, it.radius) })
        fab.performClick()
        val again = shadowOf(home).nextStartedActivityForResult.intent
        // The second launch must carry the previous choice forward, so the sort screen reopens
        // with sex 2 and the "Paris" address.
        assertEquals(listOf(2, "Paris"), listOf(again.getIntExtra(SortActivity.EXTRA_SEX, 0), again.getStringExtra(SortActivity.EXTRA_ADDRESS)))
        tabs.getTabAt(0)!!.select()
        settle()
        assertEquals(listOf(0, false), listOf(pager.currentItem, fab.isShown))
        val menu = home.v<Toolbar>(R.id.activity_home_toolbar_home).menu
        menu.performIdentifierAction(R.id.menu_item_profile, 0)
        assertEquals(MeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // Each pair of menu item and screen is answered with RESULT_OK, and home must then show
        // that screen's own success message.
        for ((item, screen, text) in listOf(Triple(R.id.menu_item_notifications, NotificationsActivity::class.java, R.string.text_success_notifications_save),
                Triple(R.id.menu_item_contact, ContactActivity::class.java, R.string.text_success_message))) {
            menu.performIdentifierAction(item, 0)
            val started = shadowOf(home).nextStartedActivityForResult.intent
            assertEquals(screen.name, started.component!!.className)
            // A null data intent is passed, so the snackbar must depend only on the result code
            // and the request.
            shadowOf(home).receiveResult(started, Activity.RESULT_OK, null)
            // Settles on each poll, because the snackbar appears only after looper work runs.
            waitUntil("snackbar") { settle(); snack(home) == str(text) }
        }
        // A second home screen opened with EXTRA_POSITION 1 must start on the models tab with the
        // filter button already shown.
        val models = home(Intent(app, HomeActivity::class.java).putExtra(HomeActivity.EXTRA_POSITION, 1))
        settle()
        assertEquals(listOf(1, true), listOf(models.v<ViewPager>(R.id.activity_home_vp_fragments).currentItem, models.v<View>(R.id.activity_home_fab_action).isShown))
    }

    // Job 7: onCreate saves the missing notification flags and the age from the birth date, keeping a flag set to false.
    @Test
    fun startFillsMissingSettingsOnly() {
        signUpFresh()
        val user = current!!
        // Removes the fields the screen is expected to fill in, while the job flag is kept at an
        // explicit false.
        listOf("isNotificationMessageEnabled", "isNotificationApplicationEnabled", "age").forEach(user::remove)
        user.isNotificationJobEnabled = false
        // Born 20 years and one day ago, the birthday has already passed, so the expected age is
        // exactly 20 rather than 19.
        user.bornAt = Calendar.getInstance().apply { add(Calendar.YEAR, -20); add(Calendar.DAY_OF_YEAR, -1) }.time
        user.save()
        home()
        // Polls the server copy of the user until the saves from onCreate land: the job flag stays
        // false, the other two flags become true, and age becomes 20.
        waitUntil("saved") {
            val row = ParseQuery.getQuery(User::class.java).get(user.objectId)
            listOf(row.isNotificationJobEnabled, row.isNotificationMessageEnabled, row.isNotificationApplicationEnabled, row.age) == listOf(false, true, true, 20)
        }
    }
}
