/*
 * Exercises the settings, contact, new-job, web and helper-intent screens under Robolectric,
 * partly against a live Parse server. Toolbar menu items are fired directly and the looper is
 * idled after each action. Field errors, menu item state and snackbars are then read from the
 * views. What the server stored is checked with raw HTTP calls through rest, bypassing the SDK's
 * local objects. Screens opened from Home are built from the intent Home started, and their result
 * is handed back with receiveResult so Home's snackbar can be checked.
 */
package com.brarator

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.brarator.activity.ContactActivity
import com.brarator.activity.HomeActivity
import com.brarator.activity.NewJobActivity
import com.brarator.activity.NotificationsActivity
import com.brarator.activity.WebActivity
import com.brarator.misc.inviteFriends
import com.brarator.misc.openGallery
import com.brarator.misc.openPlacePicker
import com.brarator.misc.rateOnGooglePlay
import com.brarator.misc.viewOpenSourceLicenses
import com.brarator.parse.current
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject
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
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class FormJobsTest : AppTest() {
    private fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

    /**
     * Same lookup scoped to a view, used inside RecyclerView rows.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles first, so a snackbar posted by the last action is attached; null means none is
     * showing.
     */
    private fun snack(a: Activity): String? {
        idle()
        return a.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }

    /**
     * Fires a toolbar menu item as if tapped and lets its handler finish.
     */
    private fun tap(a: Activity, toolbar: Int, item: Int) {
        a.find<Toolbar>(toolbar).menu.performIdentifierAction(item, 0)
        idle()
    }

    /**
     * All these forms share the header toolbar layout, so their menu items are looked up there.
     */
    private fun item(a: Activity, item: Int) = a.find<Toolbar>(R.id.layout_app_bar_tb_header).menu.findItem(item)

    private fun til(a: Activity, id: Int) = a.find<TextInputLayout>(id)

    private fun type(a: Activity, id: Int, text: String) {
        a.find<EditText>(id).setText(text)
        idle()
    }

    private fun select(a: Activity, id: Int, position: Int) {
        a.find<Spinner>(id).setSelection(position)
        idle()
    }

    /**
     * A plain HTTP call to the Parse REST API with the app id and client key from resources plus
     * any extra headers. Any status other than 200 fails the test, with the server's message. The
     * body is parsed as a JSON object.
     */
    private fun rest(method: String, path: String, headers: Map<String, String>): JSONObject {
        val app = RuntimeEnvironment.getApplication()
        val c = URL(app.getString(R.string.parse_server_url) + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("X-Parse-Application-Id", app.getString(R.string.parse_app_id))
        c.setRequestProperty("X-Parse-Client-Key", app.getString(R.string.parse_client_key))
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (method == "POST") {
            c.doOutput = true
            // A POST is sent with an empty JSON object as its body.
            c.outputStream.write("{}".toByteArray())
        }
        assertEquals(c.responseMessage, 200, c.responseCode)
        return JSONObject(c.inputStream.reader().readText())
    }

    private fun home(): Pair<ActivityController<HomeActivity>, HomeActivity> {
        Robolectric.buildActivity(HomeActivity::class.java)
        signUpFresh()
        // The Home controller is returned with the activity so the caller can close it at the end.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        return controller to controller.get()
    }

    /**
     * Idles so the list is laid out; the !! fails the test if that position has no bound row.
     */
    private fun row(a: Activity, position: Int): View {
        idle()
        return a.find<RecyclerView>(R.id.activity_notifications_rv_items)
            .findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * text set means the switch must be checked and show that text. Null means unchecked, with
     * empty text and the given hint. Example: after row 0 is switched off, text is null, so
     * isChecked must be false, the text empty and the hint hint_notification_item_text_join.
     */
    private fun assertRow(a: Activity, position: Int, title: Int, icon: Int, text: Int?, hint: Int?) {
        val row = row(a, position)
        val titleView = row.find<TextView>(R.id.vh_notification_tv_title)
        assertEquals(a.getString(title), titleView.text.toString())
        // The title's left compound drawable must come from the given icon resource.
        assertEquals(icon, shadowOf(titleView.compoundDrawables[0]).createdFromResId)
        val switch = row.find<SwitchMaterial>(R.id.vh_notification_switch_notification)
        assertEquals(text != null, switch.isChecked)
        assertEquals(text?.let { a.getString(it) } ?: "", switch.text.toString())
        assertEquals(hint?.let { a.getString(it) }, switch.hint?.toString())
    }

    // Job 22: Home's menu opens the settings, rows show the state, a toggle is saved, Home shows its snackbar.
    @Test
    fun notificationSettingsFromHomeAreSavedToTheUser() {
        val (controller, home) = home()
        tap(home, R.id.activity_home_toolbar_home, R.id.menu_item_notifications)
        // Home opens settings for a result; the recorded intent both builds the screen and carries
        // the result back to Home.
        val started = shadowOf(home).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java, started.intent).setup().get()
        assertRow(screen, 0, R.string.text_notification_item_title_join, R.drawable.ic_account_outline,
            R.string.text_notification_item_text_join, null)
        assertRow(screen, 1, R.string.text_notification_item_title_message, R.drawable.ic_message_outline,
            R.string.text_notification_item_text_message, null)
        row(screen, 0).find<View>(R.id.vh_notification_switch_notification).performClick()
        assertRow(screen, 0, R.string.text_notification_item_title_join, R.drawable.ic_account_outline,
            null, R.string.hint_notification_item_text_join)
        tap(screen, R.id.layout_app_bar_tb_header, R.id.menu_item_save)
        // While saving, the item is disabled and shows the saving title, so it cannot be pressed
        // twice.
        assertFalse(item(screen, R.id.menu_item_save).isEnabled)
        assertEquals(screen.getString(R.string.menu_item_saving), item(screen, R.id.menu_item_save).title)
        waitUntil("save") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // Reads the user back with its session token, so the check sees the stored flags, not the
        // local object.
        val stored = rest("GET", "users/me", mapOf("X-Parse-Session-Token" to current!!.sessionToken))
        assertFalse(stored.getBoolean("isNotificationJoinEnabled"))
        assertTrue(stored.getBoolean("isNotificationMessageEnabled"))
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(home.getString(R.string.text_success_notifications_save), snack(home))
        // A new screen without Home's intent shows row 0 off, so the rows come from the saved
        // user.
        val again = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        assertRow(again, 0, R.string.text_notification_item_title_join, R.drawable.ic_account_outline,
            null, R.string.hint_notification_item_text_join)
        closeScreens(listOf(controller))
    }

    // Job 22: a save the server refuses reverts the user, keeps the screen and shows the snackbar.
    @Test
    fun failedNotificationSaveRevertsTheUser() {
        Robolectric.buildActivity(NotificationsActivity::class.java)
        signUpFresh()
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        // Logging out the session over REST makes the next save fail on the server, while the app
        // still holds the user.
        rest("POST", "logout", mapOf("X-Parse-Session-Token" to current!!.sessionToken))
        row(screen, 1).find<View>(R.id.vh_notification_switch_notification).performClick()
        tap(screen, R.id.layout_app_bar_tb_header, R.id.menu_item_save)
        waitUntil("error") { snack(screen) != null }
        assertEquals(screen.getString(R.string.text_error_unknown_problem), snack(screen))
        // The local user keeps message notifications on, so the toggle was undone after the
        // failure.
        assertTrue(current!!.isNotificationMessageEnabled)
        assertTrue(item(screen, R.id.menu_item_save).isEnabled)
        assertEquals(screen.getString(R.string.menu_item_save), item(screen, R.id.menu_item_save).title)
        assertFalse(screen.isFinishing)
    }

    // Job 23: Home's menu opens the form; it is sent as a private Contact row and Home shows its snackbar.
    @Test
    fun contactFormFromHomeSavesAPrivateContact() {
        val (controller, home) = home()
        tap(home, R.id.activity_home_toolbar_home, R.id.menu_item_contact)
        // The contact form is opened for a result, like the settings screen above.
        val started = shadowOf(home).nextStartedActivityForResult
        val form = Robolectric.buildActivity(ContactActivity::class.java, started.intent).setup().get()
        val title = uniqueName("title")
        select(form, R.id.activity_contact_sp_subject, 1)
        // Typed with spaces around it; the query below looks for the bare title, so it must be
        // trimmed before saving.
        type(form, R.id.activity_contact_et_title, " $title ")
        type(form, R.id.activity_contact_et_message, "Hello there")
        form.find<View>(R.id.activity_contact_iv_happy).performClick()
        select(form, R.id.activity_contact_sp_download, 2)
        select(form, R.id.activity_contact_sp_discover, 4)
        type(form, R.id.activity_contact_et_discover, "A blog")
        select(form, R.id.activity_contact_sp_use, 1)
        type(form, R.id.activity_contact_et_use, "OtherApp")
        tap(form, R.id.layout_app_bar_tb_header, R.id.menu_item_send)
        assertFalse(item(form, R.id.menu_item_send).isEnabled)
        assertEquals(form.getString(R.string.menu_item_sending), item(form, R.id.menu_item_send).title)
        waitUntil("send") { form.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        // The where clause is JSON and must be URL-encoded into the query string.
        val where = URLEncoder.encode("{\"title\":\"$title\"}", "UTF-8")
        val rows = rest("GET", "classes/Contact?where=$where", mapOf("X-Parse-Master-Key" to
            (System.getenv("PARSE_MASTER_KEY") ?: "brarator-master-key-local-only"))).getJSONArray("results")
        assertEquals(1, rows.length())
        val row = rows.getJSONObject(0)
        // Subject 1 stores Problem, the happy face stores Happy and download 2 stores Opportunity.
        // Discover 4 and use 1 store the text typed into their revealed fields. The untouched
        // recommendation stores No.
        assertEquals(listOf("Problem", title, "Hello there", "Happy", "Opportunity", "A blog", "OtherApp", "No"),
            listOf("subject", "title", "message", "satisfaction", "download", "discovery", "use", "recommendation")
                .map { row.getString(it) })
        // The row points at the signed-in user, and its ACL has no "*" entry.
        assertEquals(current!!.objectId, row.getJSONObject("user").getString("objectId"))
        assertFalse(row.getJSONObject("ACL").has("*"))
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(home.getString(R.string.text_success_message), snack(home))
        closeScreens(listOf(controller))
    }

    // Job 23: checks run in order with their errors, editing clears them, the chosen face is tinted.
    @Test
    fun contactFormChecksEachFieldInOrder() {
        val form = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        // Local checks only, so no server or user is needed.
        fun send() = tap(form, R.id.layout_app_bar_tb_header, R.id.menu_item_send)
        fun error(id: Int) = til(form, id).error?.toString()
        send()
        assertEquals(form.getString(R.string.text_error_title_required), error(R.id.activity_contact_til_title))
        type(form, R.id.activity_contact_et_title, "Title")
        assertNull(error(R.id.activity_contact_til_title))
        send()
        assertEquals(form.getString(R.string.text_error_message_required), error(R.id.activity_contact_til_message))
        type(form, R.id.activity_contact_et_message, "Message")
        assertNull(error(R.id.activity_contact_til_message))
        send()
        assertEquals(form.getString(R.string.text_error_satisfaction_required), error(R.id.activity_contact_til_emoticons))
        form.find<View>(R.id.activity_contact_iv_neutral).performClick()
        assertNull(error(R.id.activity_contact_til_emoticons))
        val faces = listOf(R.id.activity_contact_iv_very_sad, R.id.activity_contact_iv_sad,
            R.id.activity_contact_iv_neutral, R.id.activity_contact_iv_happy, R.id.activity_contact_iv_very_happy)
        // Only the chosen neutral face is tinted black; the other four stay grey.
        assertEquals(faces.map { if (it == R.id.activity_contact_iv_neutral) R.color.colorBlack else R.color.colorGrey }
            .map { ContextCompat.getColor(form, it) },
            faces.map { ImageViewCompat.getImageTintList(form.find<AppCompatImageView>(it))!!.defaultColor })
        // Each entry destructures to spinner, position, layout and field. Choosing that position
        // reveals the extra field, which is then required on send until text is typed. Example:
        // download at 4 shows its layout, send sets text_error_field_required, and typing Other
        // clears it.
        for ((spinner, position, layout, field) in listOf(
            listOf(R.id.activity_contact_sp_download, 4, R.id.activity_contact_til_download, R.id.activity_contact_et_download),
            listOf(R.id.activity_contact_sp_discover, 4, R.id.activity_contact_til_discover, R.id.activity_contact_et_discover),
            listOf(R.id.activity_contact_sp_use, 1, R.id.activity_contact_til_use, R.id.activity_contact_et_use))) {
            assertEquals(View.GONE, til(form, layout).visibility)
            select(form, spinner, position)
            assertEquals(View.VISIBLE, til(form, layout).visibility)
            send()
            assertEquals(form.getString(R.string.text_error_field_required), error(layout))
            type(form, field, "Other")
            assertNull(error(layout))
        }
        // Going back to position 0 hides the extra field and clears its text.
        select(form, R.id.activity_contact_sp_use, 0)
        assertEquals(View.GONE, til(form, R.id.activity_contact_til_use).visibility)
        assertEquals("", form.find<EditText>(R.id.activity_contact_et_use).text.toString())
    }

    // Job 24: title, content and an interest are required in order; editing clears; publish disables itself.
    @Test
    fun newJobFormChecksThenDisablesPublish() {
        val form = Robolectric.buildActivity(NewJobActivity::class.java).setup().get()
        fun publish() = tap(form, R.id.layout_app_bar_tb_header, R.id.menu_item_publish)
        fun error(id: Int) = til(form, id).error?.toString()
        // The same chip is toggled on, off and on again: selecting clears the error, and
        // deselecting makes the next publish show it again.
        val chip = form.find<View>(R.id.activity_new_offer_chip_beauty)
        publish()
        assertEquals(form.getString(R.string.text_error_title_required), error(R.id.activity_new_offer_til_title))
        type(form, R.id.activity_new_offer_et_title, "Shooting")
        assertNull(error(R.id.activity_new_offer_til_title))
        publish()
        assertEquals(form.getString(R.string.text_error_content_required), error(R.id.activity_new_offer_til_content))
        type(form, R.id.activity_new_offer_et_content, "In Paris")
        assertNull(error(R.id.activity_new_offer_til_content))
        publish()
        assertEquals(form.getString(R.string.text_error_keys_required), error(R.id.activity_new_offer_til_keys))
        chip.performClick()
        assertNull(error(R.id.activity_new_offer_til_keys))
        chip.performClick()
        publish()
        assertEquals(form.getString(R.string.text_error_keys_required), error(R.id.activity_new_offer_til_keys))
        assertTrue(item(form, R.id.menu_item_publish).isEnabled)
        chip.performClick()
        publish()
        // With title, content and an interest set, publish disables its item and shows the
        // publishing title.
        assertFalse(item(form, R.id.menu_item_publish).isEnabled)
        assertEquals(form.getString(R.string.menu_item_publishing), item(form, R.id.menu_item_publish).title)
    }

    // Job 25: the privacy page when asked for, the terms page otherwise, both shipped as assets.
    @Test
    fun webPageShowsPrivacyOrTerms() {
        // A null extra loads the terms page, like WEB_TERMS.
        for ((extra, page) in listOf(WebActivity.WEB_PRIVACY to "privacy", WebActivity.WEB_TERMS to "terms", null to "terms")) {
            val intent = Intent().apply { extra?.let { putExtra(WebActivity.EXTRA_WEB, it) } }
            val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
            val url = shadowOf(web.find<WebView>(R.id.activity_web_wv_content)).lastLoadedUrl
            assertEquals("file:///android_asset/$page.html", url)
            // Opens the loaded asset and checks it is an HTML document.
            val html = web.assets.open(url.removePrefix("file:///android_asset/")).reader().readText()
            assertTrue(html, html.trimStart().startsWith("<!DOCTYPE html>"))
        }
    }

    // Job 29: the public calls start the share, store, licences, gallery and place picker intents.
    @Test
    fun publicCallsStartTheirIntents() {
        val activity = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        val app = shadowOf(activity)
        inviteFriends(activity)
        app.nextStartedActivity.let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertEquals("text/plain", it.type)
            assertEquals(activity.getString(R.string.text_invite, activity.getString(R.string.google_play)),
                it.getStringExtra(Intent.EXTRA_TEXT))
        }
        // With this check on, starting an intent that no activity can handle fails. The test then
        // registers a browser for https first and for market later.
        shadowOf(activity.application).checkActivities(true)
        val packages = shadowOf(activity.packageManager)
        val browser = android.content.ComponentName("com.browser", "com.browser.Main")
        packages.addActivityIfNotPresent(browser)
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // With only https handled, the store link from resources opens. Once market is handled,
        // the market URI for the package is used.
        rateOnGooglePlay(activity)
        assertEquals(Uri.parse(activity.getString(R.string.google_play)), app.nextStartedActivity.data)
        packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market") })
        rateOnGooglePlay(activity)
        assertEquals(Uri.parse("market://details?id=com.brarator"), app.nextStartedActivity.data)
        // Turned off so the licences screen can start without being registered.
        shadowOf(activity.application).checkActivities(false)
        viewOpenSourceLicenses(activity)
        val licences = Robolectric.buildActivity(OssLicensesMenuActivity::class.java, app.nextStartedActivity).setup().get()
        assertEquals(activity.getString(R.string.label_open_source_licenses), licences.title)
        // 7 and 8 are arbitrary request codes; the test checks that each is passed through to the
        // started intent.
        openGallery(activity, 7)
        app.nextStartedActivityForResult.let {
            assertEquals(7, it.requestCode)
            assertEquals(Intent.ACTION_GET_CONTENT, it.intent.action)
            assertEquals("image/jpeg", it.intent.type)
            // The true default fails the check unless the gallery intent sets EXTRA_ALLOW_MULTIPLE
            // to false.
            assertFalse(it.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        }
        openPlacePicker(activity, 8)
        app.nextStartedActivityForResult.let {
            assertEquals(8, it.requestCode)
            assertEquals(AutocompleteActivity::class.java.name, it.intent.component!!.className)
        }
    }
}
