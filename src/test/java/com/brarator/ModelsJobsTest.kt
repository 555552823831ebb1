/*
 * Drives the app's Home models list, filter screen, model profile and update prompts under
 * Robolectric against a Parse server, checking the views users see and the intents they start.
 * Tests create users through model and AppTest's signUpFresh. Activities opened through start are
 * recorded in made, and the @After hook passes that list to closeScreens. Helpers such as shown,
 * filter, profile and row wait on visible state before reading views, so they are called only
 * after their screen has been started. Server-side config is written over HTTP by server and
 * config, and the update test deletes its parameters again in a finally block.
 */
package com.brarator

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brarator.activity.HomeActivity
import com.brarator.activity.MeActivity
import com.brarator.activity.ModelActivity
import com.brarator.activity.NewMessageActivity
import com.brarator.activity.SortActivity
import com.brarator.fragment.ContentsFragment
import com.brarator.fragment.ItemsFragment
import com.brarator.fragment.ModelsFragment
import com.brarator.parse.Photo
import com.brarator.parse.User
import com.brarator.parse.current
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.slider.Slider
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.parse.ParseConfig
import com.parse.ParseGeoPoint
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.drainParse
import com.parse.holdParseRequests
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ModelsJobsTest : AppTest() {
    /**
     * Controllers of activities opened via start, plus the second SortActivity built by hand in
     * the filter test, so destroyActivities can close them; the closed-screens test builds and
     * destroys its own controllers and never adds them here.
     */
    private val made = mutableListOf<ActivityController<*>>()
    /**
     * Lazy, so the bitmap is encoded once per test instance and only when first needed; an 8x8
     * ARGB bitmap compressed to JPEG at quality 75 gives a small valid image, used both as a user
     * picture and as Photo content.
     */
    private val picture by lazy {
        ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 75, it) }.toByteArray()
    }

    @After
    fun destroyActivities() {
        closeScreens(made)
    }

    /**
     * The controller is added to made before setup(), so a screen that throws while being created,
     * started and resumed is still closed afterwards.
     */
    private fun <T : Activity> start(c: Class<T>, i: Intent? = null): T = Robolectric.buildActivity(c, i).also { made += it }.setup().get()

    /**
     * Signs up a new user of the given account kind, which becomes current, then gives it the
     * shared picture, applies set and saves; the first test counts users that have a picture as
     * listed. current!! throws if no user is signed in.
     */
    private fun model(account: String = "Talent", set: User.() -> Unit = {}): User {
        signUpFresh(account)
        return current!!.apply { picture = this@ModelsJobsTest.picture; set(); save() }
    }

    /**
     * Takes the first attached fragment of type F, throwing NoSuchElementException when none
     * exists; requireView throws when that fragment has no view yet.
     */
    private inline fun <reified F : Fragment> view(a: FragmentActivity): View = a.supportFragmentManager.fragments.first { it is F }.requireView()
    /**
     * requireViewById throws instead of returning null, so a wrong id fails at the lookup rather
     * than at a later use.
     */
    private fun <T : View> View.v(id: Int): T = requireViewById(id)
    private fun <T : View> Activity.v(id: Int): T = requireViewById(id)
    private fun View.text(id: Int) = v<TextView>(id).text.toString()
    /**
     * True while the message layout (message text and retry button) is visible; helpers use it to
     * tell an empty or error state from a loaded list.
     */
    private fun panel(v: View) = v.v<View>(R.id.layout_message_ll_message).visibility == View.VISIBLE
    /**
     * Runs every task queued on the paused main looper, so posted UI work such as dialog button
     * handlers is done before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Offsets are in degrees: dLat 0.2 moves about 22 km and 0.55 about 61 km, since one degree of
     * latitude is about 111 km.
     */
    private fun LatLng.point(dLat: Double = 0.0, dLng: Double = 0.0) = ParseGeoPoint(latitude + dLat, longitude + dLng)
    /**
     * Latitude between -50 and -20 and longitude between -150 and -100; a fresh point per test
     * makes users placed by earlier runs unlikely to fall within a small radius of it.
     */
    private fun somewhere() = LatLng(Random.nextDouble(-50.0, -20.0), Random.nextDouble(-150.0, -100.0))

    /**
     * Tab 1 switches Home to the models section; calling shown afterwards means the returned Home
     * already has rows or a message panel.
     */
    private fun homeOnModels() = start(HomeActivity::class.java).also { it.v<TabLayout>(R.id.activity_home_tabs_sections).getTabAt(1)!!.view.performClick(); shown(it) }

    private fun shown(home: HomeActivity): List<String> {
        val v = view<ModelsFragment>(home)
        val rv = v.v<RecyclerView>(R.id.fragment_models_rv_items)
        // Either a list with at least one laid-out child or a visible panel counts as loaded.
        waitUntil("models") { rv.adapter != null && rv.childCount > 0 || panel(v) }
        // Names come only from laid-out children, so rows scrolled off screen are missing; a child
        // without a name view is dropped by mapNotNull. With no adapter set, the panel case yields
        // an empty list.
        return if (rv.adapter == null) emptyList() else (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.vh_model_tv_name)?.text?.toString() }
    }

    /**
     * Fakes SortActivity without starting it: the FAB click records a start-for-result, and that
     * intent is answered with RESULT_OK and the chosen extras.
     */
    private fun filter(home: HomeActivity, sex: Int = 0, account: Int = 0, at: LatLng? = null, radius: Double = 0.0): List<String> {
        home.v<View>(R.id.activity_home_fab_action).performClick()
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(SortActivity.EXTRA_SEX, sex).putExtra(SortActivity.EXTRA_ACCOUNT, account).putExtra(SortActivity.EXTRA_RADIUS, radius)
            .putExtra(SortActivity.EXTRA_LAT, at?.latitude ?: 0.0).putExtra(SortActivity.EXTRA_LONG, at?.longitude ?: 0.0))
        return shown(home)
    }

    private fun profile(id: String) = start(ModelActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ModelActivity::class.java).putExtra(ModelActivity.EXTRA_ID, id)).also {
        // Returns once the loading bar is gone, whether the profile loaded or the not-available
        // panel showed.
        waitUntil("profile") { it.v<View>(R.id.activity_model_pb_loading).visibility == View.GONE }
    }

    private fun row(a: ModelActivity, position: Int): View {
        val rv = view<ItemsFragment>(a).v<RecyclerView>(R.id.fragment_details_rv_items)
        // RecyclerView creates holders only for laid-out rows, so the row is scrolled into view
        // and waited for before its holder is read.
        rv.scrollToPosition(position)
        waitUntil("row $position") { rv.findViewHolderForAdapterPosition(position) != null }
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun server(method: String, path: String, body: Any? = null, vararg headers: Pair<String, String>) {
        // Raw request to the Parse REST API of the local server; the app id and JSON content type
        // are added after the caller's headers.
        val c = URL("http://127.0.0.1:1337/parse/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        (headers.toList() + ("X-Parse-Application-Id" to "brarator") + ("Content-Type" to "application/json")).forEach { c.setRequestProperty(it.first, it.second) }
        // body is written with toString, so a JSONObject is sent as its JSON text; with no body
        // the request has none.
        if (body != null) c.apply { doOutput = true }.outputStream.use { it.write(body.toString().toByteArray()) }
        // Reading responseCode sends the request, and any status other than 200 fails the test.
        assertEquals(200, c.responseCode)
    }

    /**
     * Writes Parse Config parameters with the master key, taken from the environment when set; a
     * value may be an operation object such as {"__op":"Delete"}, which removes that key.
     */
    private fun config(vararg params: Pair<String, Any>) = server("PUT", "config", JSONObject(mapOf("params" to JSONObject(params.toMap()))),
        "X-Parse-Master-Key" to (System.getenv("PARSE_MASTER_KEY") ?: "brarator-master-key-local-only"))

    // Models tab: pictured users newest first in two columns, viewer without picture left out, next page on scroll (dropped if a refresh came first), tap opens the profile.
    @Test
    fun modelsTabListsPicturedUsersNewestFirstPagesAndOpensTheTappedProfile() {
        // Counts users already listed by earlier tests; topping up to nine, plus older and newer,
        // gives at least eleven pictured users, e.g. 4 listed gives 5 more and 11 in all, so a
        // full first page of ten and a second page exist. A count above nine adds none.
        val listed = ParseQuery.getQuery(User::class.java).whereExists("picture").whereEqualTo("isAnonymous", false).count()
        repeat(9 - listed) { model() }
        val older = model()
        val newer = model()
        // The viewer signs up last but has no picture, so it must be absent although it is the
        // newest user.
        val viewer = signUpFresh()
        val home = homeOnModels()
        val names = shown(home)
        // indexOf gives -1 for a missing name: a missing newer falls outside the range, and a
        // missing older makes the range empty, so either fails.
        assertTrue(names.indexOf(newer.username) in 0 until names.indexOf(older.username))
        assertFalse(viewer in names)
        val rv = view<ModelsFragment>(home).v<RecyclerView>(R.id.fragment_models_rv_items)
        waitUntil("picture") { rv.getChildAt(names.indexOf(newer.username)).v<View>(R.id.vh_model_iv_picture).visibility == View.VISIBLE }
        assertEquals(2, (rv.layoutManager as GridLayoutManager).spanCount)
        // Exactly 10 items although at least eleven users qualify shows that only one page has
        // loaded.
        assertEquals(10, rv.adapter!!.itemCount)
        // Run on the first page of 10 before the real paging below.
        refreshWhileAPageLoads(rv, home.supportFragmentManager.fragments.first { it is ModelsFragment } as ModelsFragment, 10)
        rv.scrollBy(0, 100000)
        // Scrolling far past the end asks for the next page; it counts as loaded once there are
        // more than 10 items and the last has view type 1.
        waitUntil("next page") { rv.adapter!!.run { itemCount > 10 && getItemViewType(itemCount - 1) == 1 } }
        rv.scrollToPosition(10)
        // Position 10 is the first item of the second page, and its name must be filled once it is
        // bound.
        waitUntil("eleventh") { rv.findViewHolderForAdapterPosition(10)?.itemView?.text(R.id.vh_model_tv_name)?.isNotEmpty() == true }
        rv.scrollToPosition(0)
        // newer's adapter position equals its index in names only because names was read from the
        // children laid out at the top, so the list is scrolled back there.
        waitUntil("top") { rv.findViewHolderForAdapterPosition(names.indexOf(newer.username)) != null }
        rv.findViewHolderForAdapterPosition(names.indexOf(newer.username))!!.itemView.performClick()
        // The tap must start ModelActivity with newer's objectId as EXTRA_ID.
        val next = shadowOf(home).nextStartedActivity
        assertEquals(ModelActivity::class.java.name, next.component!!.className)
        assertEquals(newer.objectId, next.getStringExtra(ModelActivity.EXTRA_ID))
    }

    // Models panels: "no models" with a retry that queries again, an error on pull to refresh, and a retry that brings the list back.
    @Test
    fun modelsShowNoModelsAndErrorPanelsWhoseRetryReloads() {
        // A pictured user, so the unfiltered list is not empty later on.
        val mine = model().username!!
        val home = homeOnModels()
        val v = view<ModelsFragment>(home)
        // A 1 km radius around a fresh random point matches no one, which brings up the "No models
        // found." panel.
        assertEquals(emptyList<String>(), filter(home, at = somewhere(), radius = 1.0))
        assertEquals("No models found.", v.text(R.id.layout_message_tv_message))
        v.v<View>(R.id.layout_message_button_message).performClick()
        // Retry hides the panel at once while the query runs again; it comes back because the
        // filter still matches nobody.
        assertFalse(panel(v))
        waitUntil("no models again") { panel(v) }
        // Filtering with every value at its default brings mine back.
        assertTrue(mine in filter(home))
        // Logging out on the server invalidates the client's session token, so the next query
        // fails and the error text shows instead of the empty one.
        server("POST", "logout", null, "X-Parse-Client-Key" to "brarator-client-key", "X-Parse-Session-Token" to current!!.sessionToken)
        (home.supportFragmentManager.fragments.first { it is ModelsFragment } as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil("error panel") { panel(v) }
        assertEquals("Something went wrong. Please try again.", v.text(R.id.layout_message_tv_message))
        // A fresh login gives a valid session, so the retry below loads the list again.
        ParseUser.logIn(mine, "secret1")
        v.v<View>(R.id.layout_message_button_message).performClick()
        assertTrue(mine in shown(home))
    }

    // Filter: Home's button opens SortActivity, spinners, picked place and radius return to Home, which re-queries; reopened pre-filled; clear empties place and radius.
    @Test
    fun filterFromHomeRequeriesTheModelsAndComesBackPrefilled() {
        val at = somewhere()
        // her is 0.1 degrees of longitude from at, under 11 km at these latitudes, and him is at
        // at; both are well within 50 km, so only sex decides between them.
        val her = model("Recruiter") { sex = "Female"; location = at.point(dLng = 0.1) }
        val him = model("Recruiter") { sex = "Male"; location = at.point() }
        signUpFresh()
        val home = homeOnModels()
        home.v<View>(R.id.activity_home_fab_action).performClick()
        val toSort = shadowOf(home).nextStartedActivityForResult.intent
        // The real SortActivity gets the intent Home asked with, so its result can be returned to
        // Home.
        val sort = start(SortActivity::class.java, toSort)
        // Position 2 of each spinner, read back after reopening as Female and Photographer;
        // "Recruiter" users show as Photographer.
        sort.v<AppCompatSpinner>(R.id.activity_sort_sp_sex).setSelection(2)
        sort.v<AppCompatSpinner>(R.id.activity_sort_sp_account).setSelection(2)
        sort.v<View>(R.id.activity_sort_et_location).performClick()
        val picker = shadowOf(sort).nextStartedActivityForResult.intent
        assertEquals(AutocompleteActivity::class.java.name, picker.component!!.className)
        // The place returned has at as coordinates and "1 Bay Road" as address, which the reopened
        // screen must show.
        shadowOf(sort).receiveResult(picker, Activity.RESULT_OK, AutocompleteActivity.resultIntent(Place("p", "Spot", "1 Bay Road", at)))
        sort.v<Slider>(R.id.activity_sort_slider_radius).value = 50f
        sort.v<MaterialToolbar>(R.id.layout_app_bar_tb_header).menu.performIdentifierAction(R.id.menu_item_apply, 0)
        assertTrue(sort.isFinishing)
        // Robolectric does not pass a finished activity's result to its caller, so SortActivity's
        // result is delivered to Home by hand.
        shadowOf(home).receiveResult(toSort, shadowOf(sort).resultCode, shadowOf(sort).resultIntent)
        val names = shown(home)
        assertTrue(her.username in names)
        assertFalse(him.username in names)
        home.v<View>(R.id.activity_home_fab_action).performClick()
        // Built here rather than with start so the controller can be recreated below; it is still
        // added to made so it gets closed.
        val sortAgain = Robolectric.buildActivity(SortActivity::class.java, shadowOf(home).nextStartedActivityForResult.intent).also { made += it }.setup()
        var again = sortAgain.get()
        assertEquals("Female", again.v<AppCompatSpinner>(R.id.activity_sort_sp_sex).selectedItem)
        assertEquals("Photographer", again.v<AppCompatSpinner>(R.id.activity_sort_sp_account).selectedItem)
        assertEquals("1 Bay Road", again.v<TextView>(R.id.activity_sort_et_location).text.toString())
        assertEquals(50f, again.v<Slider>(R.id.activity_sort_slider_radius).value)
        // The input's end icon clears the place; after recreating, the place must stay empty and
        // the radius 0, not the pre-filled values.
        again.v<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        again = sortAgain.recreate().get()
        assertEquals("", again.v<TextView>(R.id.activity_sort_et_location).text.toString())
        assertEquals(0f, again.v<Slider>(R.id.activity_sort_slider_radius).value)
        again.v<MaterialToolbar>(R.id.layout_app_bar_tb_header).menu.performIdentifierAction(R.id.menu_item_apply, 0)
        val result = shadowOf(again).resultIntent
        // Both defaults are 1.0, so a missing extra makes the sum nonzero; only both present as
        // 0.0 gives 0.0.
        assertEquals(0.0, result.getDoubleExtra(SortActivity.EXTRA_LAT, 1.0) + result.getDoubleExtra(SortActivity.EXTRA_RADIUS, 1.0), 0.0)
        assertNull(result.getStringExtra(SortActivity.EXTRA_ADDRESS))
    }

    // Filter rules: sex and account codes, a radius in km around the place, one radian without radius, no distance limit without place.
    @Test
    fun filterAppliesSexAccountAndDistanceRules() {
        val at = somewhere()
        // Distances from at: male 0 km, female about 22 km, near about 61 km, and far at the
        // antipode, about π radians away.
        val male = model { sex = "Male"; location = at.point() }
        val female = model("Recruiter") { sex = "Female"; location = at.point(dLat = 0.2) }
        val near = model { sex = "Transgender"; location = at.point(dLat = 0.55) }
        val far = model { sex = "Transgender"; location = ParseGeoPoint(-at.latitude, at.longitude + 180) }
        val mine = listOf(male, female, near, far).map { it.username }
        val home = homeOnModels()
        // Keeps only this test's users, since users from other runs may also match.
        fun only(sex: Int, account: Int, place: LatLng?, radius: Double) = filter(home, sex, account, place, radius).filter { it in mine }.toSet()
        // 50 km keeps male and female and drops near at about 61 km.
        assertEquals(setOf(male.username, female.username), only(0, 0, at, 50.0))
        // Sex codes 1 and 2 pick male and female; account code 1 picks model()'s default "Talent"
        // account and 2 the "Recruiter" one.
        assertEquals(setOf(male.username), only(1, 0, at, 50.0))
        assertEquals(setOf(female.username), only(2, 0, at, 50.0))
        assertEquals(setOf(male.username), only(0, 1, at, 50.0))
        assertEquals(setOf(female.username), only(0, 2, at, 50.0))
        // With a place but radius 0 the limit is one radian, about 6,371 km: near passes and far
        // does not. Sex code 3 picks the Transgender users.
        assertEquals(setOf(near.username), only(3, 1, at, 0.0))
        // Without a place there is no distance limit, so far is listed too.
        assertEquals(setOf(near.username, far.username), only(3, 1, null, 0.0))
    }

    // Model profile: name, account kind with icon, picture, detail rows (red "not mentioned" when empty), the model's photos, message button.
    @Test
    fun modelProfileShowsTheUserDetailsPhotosAndMessageButton() {
        // Some fields set and others left empty, so both filled rows and "Not mentioned" rows can
        // be checked.
        val m = model {
            name = "Ann Lee"; sex = "Female"; status = "Relationship"; isWillingToTravel = false
            languagesList = listOf("French", "Greek"); height = 170
        }
        // Saved while m is current: seventeen photos, one more than the 16 the first page shows,
        // so a second page holds one.
        val saves = List(17) { Photo(picture, picture).saveInBackground() }
        waitUntil("photos saved") { saves.all { it.isCompleted } }
        signUpFresh()
        val a = profile(m.objectId)
        assertEquals(View.VISIBLE, a.v<View>(R.id.activity_model_cl_content).visibility)
        assertEquals(m.username, a.v<MaterialToolbar>(R.id.activity_model_toolbar_header).title)
        assertEquals("Model", a.window.decorView.text(R.id.activity_model_tv_account))
        assertTrue(a.v<TextView>(R.id.activity_model_tv_account).compoundDrawables[0] != null)
        assertEquals(View.VISIBLE, a.v<View>(R.id.activity_model_iv_picture).visibility)
        // 26 detail rows. As checked below: 0 name, 2 mail, 5 sex, 8 status ("Relationship" shown
        // as "In a relationship"), 9 travel (false as "No"), 10 languages joined by " - ", 17
        // height with " cm".
        assertEquals(26, view<ItemsFragment>(a).v<RecyclerView>(R.id.fragment_details_rv_items).adapter!!.itemCount)
        mapOf(0 to "Ann Lee", 2 to m.mail, 5 to "Female", 8 to "In a relationship", 9 to "No", 10 to "French - Greek", 17 to "170 cm")
            .forEach { (p, t) -> assertEquals(t, row(a, p).text(R.id.vh_detail_subtitle)) }
        val about = row(a, 1).v<TextView>(R.id.vh_detail_subtitle)
        // The empty about row reads "Not mentioned" in red.
        assertEquals("Not mentioned", about.text.toString())
        assertEquals(a.getColor(R.color.colorRed), about.currentTextColor)
        val photos = view<ContentsFragment>(a).v<RecyclerView>(R.id.fragment_photos_rv_photos)
        // The photos list loads before its tab opens and stops at the first 16.
        waitUntil("photos") { photos.adapter?.itemCount == 16 }
        a.v<TabLayout>(R.id.activity_model_tab_layout_header).getTabAt(1)!!.view.performClick()
        idle()
        // The thumbnails count as laid out once the list can scroll down.
        waitUntil("thumbnails") { photos.canScrollVertically(1) }
        refreshWhileAPageLoads(photos, a.supportFragmentManager.fragments.first { it is ContentsFragment } as ContentsFragment, 16)
        waitUntil("thumbnails again") { photos.canScrollVertically(1) }
        photos.scrollBy(0, 100000)
        // Scrolling to the end loads the second page with the remaining photo.
        waitUntil("more photos") { photos.adapter?.itemCount == 17 }
        // On another user's profile the message button is visible and starts NewMessageActivity
        // with the model's id.
        a.v<View>(R.id.activity_model_fab_action).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        val next = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(NewMessageActivity::class.java.name, next.component!!.className)
        assertEquals(m.objectId, next.getStringExtra(NewMessageActivity.EXTRA_ID))
    }

    // Model profile paths: a wrong id shows "no model" and retry reloads; one's own profile has no message button and its own empty-photos text.
    @Test
    fun modelProfileHandlesWrongIdOwnProfileAndNoPhotos() {
        val other = model("Recruiter")
        signUpFresh()
        // An id that matches no user.
        val wrong = profile("nosuchuser1")
        assertTrue(panel(wrong.window.decorView))
        assertEquals("This profile is not available.", wrong.window.decorView.text(R.id.layout_message_tv_message))
        wrong.v<View>(R.id.layout_message_button_message).performClick()
        // Retry shows the loading bar again at once; the panel returns because the id still
        // matches nothing.
        assertEquals(View.VISIBLE, wrong.v<View>(R.id.activity_model_pb_loading).visibility)
        waitUntil("no model again") { panel(wrong.window.decorView) }
        // The viewer's own profile hides the message button and has its own empty-photos text.
        val own = profile(current!!.objectId)
        assertEquals(View.GONE, own.v<View>(R.id.activity_model_fab_action).visibility)
        waitUntil("own empty") { panel(view<ContentsFragment>(own)) }
        assertEquals("You have not added any photos yet.", view<ContentsFragment>(own).text(R.id.layout_message_tv_message))
        val theirs = profile(other.objectId)
        // A "Recruiter" user's account shows as Photographer.
        assertEquals("Photographer", theirs.window.decorView.text(R.id.activity_model_tv_account))
        waitUntil("their empty") { panel(view<ContentsFragment>(theirs)) }
        assertEquals("No photos yet.", view<ContentsFragment>(theirs).text(R.id.layout_message_tv_message))
    }

    // Screens closed before their lists answer: the chats, models, own photos and a profile's photos drop the late answers.
    @Test
    fun screensClosedBeforeTheirListsAnswerDropTheAnswers() {
        val m = model()
        // One photo owned by m, so the photo lists have something to return.
        Photo(picture, picture).save()
        val profile = Intent(RuntimeEnvironment.getApplication(), ModelActivity::class.java).putExtra(ModelActivity.EXTRA_ID, m.objectId)
        // Screens are built, paused, stopped and destroyed while requests are held, so their list
        // answers can only arrive after the screens are gone. The test has no assertions: it
        // passes if delivering the late answers throws nothing.
        val release = holdParseRequests()
        listOf(Robolectric.buildActivity(HomeActivity::class.java).setup(), Robolectric.buildActivity(MeActivity::class.java).setup(),
            Robolectric.buildActivity(ModelActivity::class.java, profile).setup()).forEach { it.pause().stop().destroy() }
        release()
        drainParse(deliver = true)
    }

    // Contact rows: email, phone, web (http added) and Instagram (app, else web page) start their intents; rows without a value have no button.
    @Test
    fun contactRowsStartTheirIntentsAndEmptyRowsHaveNoButton() {
        val bare = model()
        // m has phone, web and Instagram set and bare has none; both have a mail from sign-up, so
        // bare's mail row keeps its button.
        val m = model { phone = "5550100"; web = "example.org"; instagram = "ann.model" }
        signUpFresh()
        val a = profile(m.objectId)
        // Taps the row's action button and returns the intent it started; if nothing started,
        // nextStartedActivity is null and the test fails.
        fun tap(position: Int): Intent = shadowOf(a).run { row(a, position).v<View>(R.id.vh_detail_button_action).performClick(); nextStartedActivity }
        tap(2).apply { assertEquals(Intent.ACTION_SENDTO, action); assertEquals("mailto:${m.mail}", data.toString()) }
        tap(3).apply { assertEquals(Intent.ACTION_DIAL, action); assertEquals("tel:5550100", data.toString()) }
        tap(4).apply { assertEquals(Intent.ACTION_VIEW, action); assertEquals("http://example.org", data.toString()) }
        val instagram = Uri.parse("http://instagram.com/_u/ann.model")
        // Row 19 is Instagram; with activity checks off, the intent targets the Instagram app with
        // the "_u" profile link.
        tap(19).apply { assertEquals("com.instagram.android", `package`); assertEquals(instagram, data) }
        // With checkActivities on, starting an intent no activity can resolve throws; only a
        // browser is registered for the plain link, so the row must fall back to it without a
        // package.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, instagram),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        tap(19).apply { assertNull(`package`); assertEquals(instagram, data) }
        // Turned off so later starts in this test are not checked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        val b = profile(bare.objectId)
        assertEquals(View.VISIBLE, row(b, 2).v<View>(R.id.vh_detail_button_action).visibility)
        for (p in listOf(3, 4, 19)) assertEquals(View.GONE, row(b, p).v<View>(R.id.vh_detail_button_action).visibility)
        val rv = view<ItemsFragment>(b).v<RecyclerView>(R.id.fragment_details_rv_items)
        // No spare view cache and a 200 px tall list force holders to be reused while scrolling,
        // so a holder that showed a button elsewhere must hide it on rows 3, 4 and 19.
        rv.setItemViewCacheSize(0)
        rv.layoutParams = rv.layoutParams.apply { height = 200 }
        // For each start row, scrolls to it, to the top, and to its mirror 25 - from, covering
        // both directions across all 26 rows.
        for (from in 0..25) for (to in listOf(from, 0, 25 - from)) {
            rv.scrollToPosition(to)
            idle()
            for (i in 0 until rv.childCount) {
                val p = rv.getChildAdapterPosition(rv.getChildAt(i))
                if (p in listOf(3, 4, 19)) assertEquals("row $p", View.GONE, rv.getChildAt(i).v<View>(R.id.vh_detail_button_action).visibility)
            }
        }
    }

    // Update prompt: versionCode above 229 shows the optional dialog once per process ("update" opens the store), 229 nothing, forced cancel closes Home.
    @Test
    fun updatePromptShowsOptionalOnceThenForcedAndCancelClosesHome() {
        signUpFresh()
        // Sets the private static showOptionalUpdate to true through reflection, so the
        // once-per-process optional dialog can show again in this process.
        Class.forName("com.brarator.misc.FunctionsKt").getDeclaredField("showOptionalUpdate").apply { isAccessible = true }.setBoolean(null, true)
        fun home(versionCode: Int, force: Boolean): HomeActivity {
            config("versionCode" to versionCode, "forceUpdate" to force)
            // Home counts as ready once the client has fetched the versionCode just saved.
            return start(HomeActivity::class.java).also { waitUntil("config") { ParseConfig.getCurrentConfig().getInt("versionCode") == versionCode } }
        }
        fun dialog(count: Int): AlertDialog {
            // The count covers every dialog shown so far, so it grows across the Homes started
            // below.
            waitUntil("dialog") { ShadowDialog.getShownDialogs().size == count }
            return (ShadowDialog.getLatestDialog() as AlertDialog).also { idle() }
        }
        try {
            // 230 without force shows optional dialog 1.
            val first = home(230, false)
            val optional = dialog(1)
            assertEquals("Update available", optional.requireViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
            // The positive button opens the app's store page.
            optional.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(Uri.parse("market://details?id=com.brarator"), shadowOf(first).nextStartedActivity.data)
            // 229 shows nothing, and 231 shows no second optional dialog because it shows once per
            // process; forced 232 then makes dialog 2.
            home(229, true)
            home(231, false)
            val last = home(232, true)
            val forced = dialog(2)
            assertEquals("Update required", forced.requireViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
            // Cancelling the forced dialog finishes Home.
            forced.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            idle()
            assertTrue(last.isFinishing)
        } finally {
            // Deleted in finally, so later tests fetch a config without these keys even if this
            // test fails.
            val delete = JSONObject(mapOf("__op" to "Delete"))
            config("versionCode" to delete, "forceUpdate" to delete)
        }
    }

    // In-app update: without a store the Play library's request fails and Home starts no update flow and shows no snackbar.
    @Test
    fun inAppUpdateRequestFailsWithoutAStoreAndNothingShows() {
        signUpFresh()
        val home = start(HomeActivity::class.java)
        // Asks the Play library directly; under Robolectric there is no store, so the task must
        // complete without success.
        val info = AppUpdateManagerFactory.create(home).appUpdateInfo
        waitUntil("update info") { info.isComplete }
        assertFalse(info.isSuccessful)
        // Lets Home's queued callbacks run before checking that no update flow and no snackbar
        // appeared.
        idle()
        assertNull(shadowOf(home).nextStartedActivityForResult)
        assertNull(home.window.decorView.findViewById(com.google.android.material.R.id.snackbar_text))
    }
}
