/*
 * Tests the profile edit form against the server, driving real screens under Robolectric. Each
 * test signs up a fresh user first, opens the form, acts on its views, then reads the user back
 * from the server. Most tests go through the shared helpers pickDate, save and saveTitle and the
 * lookup lists below. The lists texts and keys must stay in the same order: field i is typed "v$i"
 * and key i must come back as "v$i".
 */
package com.brarator

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brarator.activity.MeActivity
import com.brarator.activity.ProfileActivity
import com.brarator.misc.age
import com.brarator.misc.byteArrayToBitmap
import com.brarator.parse.User
import com.brarator.parse.current
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import com.parse.ParseGeoPoint
import com.parse.ParseQuery
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Native graphics mode makes Robolectric decode bitmaps for real, so the width of the saved
 * picture can be checked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileJobsTest : MeScreens() {
    /**
     * These are the thirteen text fields of the form, in the same order as keys.
     */
    private val texts = listOf(R.id.activity_profile_et_name, R.id.activity_profile_et_bio, R.id.activity_profile_et_education,
        R.id.activity_profile_et_profession, R.id.activity_profile_et_phone, R.id.activity_profile_et_web,
        R.id.activity_profile_et_linkedin, R.id.activity_profile_et_facebook, R.id.activity_profile_et_youtube,
        R.id.activity_profile_et_twitter, R.id.activity_profile_et_snapchat, R.id.activity_profile_et_tiktok,
        R.id.activity_profile_et_instagram)
    /**
     * These are the server keys for texts, index by index; inserting or moving an entry in one
     * list without the other breaks both round-trip assertions.
     */
    private val keys = listOf("name", "bio", "education", "profession", "phone", "web", "linkedin", "facebook", "youtube",
        "twitter", "snapchat", "tiktok", "instagram")
    /**
     * Each chip starts unchecked for a fresh user, so one click checks it; the assertions expect
     * English and French, Model, and Beauty and VideoClip.
     */
    private val chips = listOf(R.id.activity_profile_chip_english, R.id.activity_profile_chip_french,
        R.id.activity_profile_chip_model, R.id.activity_profile_chip_beauty, R.id.activity_profile_chip_video_clip)
    /**
     * Pairs a spinner with the position to select. The assertions tie these positions to the saved
     * values, for example sex at 2 to "Female" and nationality at 73 to "France".
     */
    private val spinners = listOf(R.id.activity_profile_sp_sex to 2, R.id.activity_profile_sp_nationality to 73,
        R.id.activity_profile_sp_ethnicity to 9, R.id.activity_profile_sp_status to 2, R.id.activity_profile_sp_travel to 1)

    /**
     * This is a blocking query by the signed-in user's objectId, so assertions see what the server
     * stored rather than the local object.
     */
    private fun serverUser() = ParseQuery.getQuery(User::class.java).get(current!!.objectId)

    private fun type(a: Activity, id: Int, text: String) = a.v<EditText>(id).setText(text)

    /**
     * Returns null when the layout shows no error, which lets listOfNotNull collect only the
     * errors that are shown.
     */
    private fun error(a: Activity, til: Int) = a.v<TextInputLayout>(til).error?.toString()

    /**
     * Clicking the field opens a DatePickerDialog, and idle lets it show. The month passed to
     * updateDate is zero-based, so 4 is May and the pick is 15 May of year.
     */
    private fun pickDate(a: Activity, year: Int) {
        a.v<View>(R.id.activity_profile_et_birth_date).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, 4, 15) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running the looper after the positive button lets the form write the chosen date into
        // its field.
        idle()
    }

    private fun save(a: Activity) = menuAction(a, R.id.menu_item_save)

    /**
     * Tests compare this title with "Save" after a save that was stopped or refused.
     */
    private fun saveTitle(a: Activity) = a.v<Toolbar>(R.id.layout_app_bar_tb_header).menu.findItem(R.id.menu_item_save).title

    // Job 18: every kind of edit is saved, read back from the server, shown on Me and refilled in the form.
    @Test
    @Config(qualifiers = "h2400dp")
    fun editedProfileIsSavedShownAndRefilled() {
        // The h2400dp qualifier gives a tall screen, so the recycler lays out rows 0 and 2 and
        // findViewHolderForAdapterPosition does not return null for them.
        signUpFresh()
        val me = open(MeActivity::class.java)
        me.v<View>(R.id.activity_me_fab_action).performClick()
        // The intent Me started is kept so that its result can later be delivered back to Me under
        // the same request.
        val edit = shadowOf(me).nextStartedActivity
        val p = open(ProfileActivity::class.java, edit)
        texts.forEachIndexed { i, id -> type(p, id, "v$i") }
        chips.forEach { p.v<View>(it).performClick() }
        spinners.forEach { (id, at) -> p.v<Spinner>(id).setSelection(at) }
        p.v<View>(R.id.activity_profile_check_box_instagram).performClick()
        // Setting progress directly updates the label, giving "180 cm" as asserted on the next
        // line.
        p.v<SeekBar>(R.id.activity_profile_seek_bar_height).progress = 180
        p.v<SeekBar>(R.id.activity_profile_seek_bar_weight).progress = 75
        assertEquals("180 cm", p.v<TextView>(R.id.activity_profile_tv_height).text)
        pickDate(p, 1990)
        // Clicking the address field starts the place picker. Its fields are found by the tags
        // "name", "address", "latitude" and "longitude", and OK finishes with the typed place in
        // its result.
        p.v<View>(R.id.activity_profile_et_address).performClick()
        val pick = shadowOf(p).nextStartedActivity
        val picker = open(AutocompleteActivity::class.java, pick)
        listOf("name" to "Louvre", "address" to "Paris", "latitude" to "48.86", "longitude" to "2.34")
            .forEach { (tag, text) -> picker.window.decorView.findViewWithTag<EditText>(tag).setText(text) }
        picker.window.decorView.findViewWithTag<View>("ok").performClick()
        // The picker's result code and intent are handed back to the form as the answer to pick.
        // Latitude "48.86" becomes the number 48.86.
        shadowOf(p).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        p.v<View>(R.id.activity_profile_fab_camera).performClick()
        // The camera button's request is answered with RESULT_OK and picked(900, 600). The stored
        // picture is later expected to be 900 wide.
        shadowOf(p).receiveResult(shadowOf(p).nextStartedActivity, Activity.RESULT_OK, picked(900, 600))
        save(p)
        // Saving goes through Parse asynchronously, and the form finishes only after the save
        // succeeds.
        waitUntil("profile saved") { p.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(p).resultCode)

        val u = serverUser()
        assertEquals(keys.indices.map { "v$it" }, keys.map { u.getString(it) })
        assertEquals(listOf(listOf("English", "French"), listOf("Model"), listOf("Beauty", "VideoClip")),
            listOf(u.languagesList, u.profilesList, u.interestsList))
        assertEquals(listOf("Female", "France", "Asian", "Married", true, true, 180, 75),
            listOf(u.sex, u.nationality, u.ethnicity, u.status, u.isWillingToTravel, u.isPublishingAuthorized, u.height, u.weight))
        // The deprecated Date constructor counts years from 1900 and months from zero, so this is
        // 15 May 1990. The age is computed with the same age() function, so the check holds on any
        // day.
        val born = Date(90, 4, 15)
        assertEquals(born to born.age(), u.bornAt to u.age)
        assertEquals(listOf("Louvre", "Paris", 48.86, 2.34), listOf(u.placeName, u.placeAddress, u.location!!.latitude, u.location!!.longitude))
        assertEquals(900, byteArrayToBitmap(u.picture!!).width)

        // Delivering RESULT_OK to Me for the edit request makes it show the success snackbar and
        // reload its rows.
        shadowOf(me).receiveResult(edit, Activity.RESULT_OK, null)
        idle()
        assertEquals(me.getString(R.string.text_success_profile_update), snack(me))
        val rows = me.v<RecyclerView>(R.id.fragment_details_rv_items)
        assertTrue(rows.findViewHolderForAdapterPosition(0)!!.itemView.v<View>(R.id.vh_header_iv_avatar).isShown)
        // Row 2's subtitle is "v0", the value typed into the first text field.
        assertEquals("v0", rows.findViewHolderForAdapterPosition(2)!!.itemView.v<TextView>(R.id.vh_detail_subtitle).text)

        me.v<View>(R.id.activity_me_fab_action).performClick()
        val again = open(ProfileActivity::class.java, shadowOf(me).nextStartedActivity)
        // The reopened form must refill every field from the saved user.
        assertEquals(keys.indices.map { "v$it" }, texts.map { again.v<EditText>(it).text.toString() })
        assertTrue(chips.all { again.v<Chip>(it).isChecked })
        assertEquals(spinners.map { it.second }, spinners.map { again.v<Spinner>(it.first).selectedItemPosition })
        assertTrue(again.v<CheckBox>(R.id.activity_profile_check_box_instagram).isChecked)
        assertEquals(180 to 75, again.v<SeekBar>(R.id.activity_profile_seek_bar_height).progress to
            again.v<SeekBar>(R.id.activity_profile_seek_bar_weight).progress)
        // The date is shown as day - month - year with the month counted from one. The address is
        // shown as name, then a new line, then the address.
        assertEquals("15 - 5 - 1990" to "Louvre\nParis", again.v<EditText>(R.id.activity_profile_et_birth_date).text.toString() to
            again.v<EditText>(R.id.activity_profile_et_address).text.toString())
        assertTrue(again.v<View>(R.id.activity_profile_iv_avatar).isShown)
    }

    // Job 18 checks: username required and format, email required and format, birth date not after today, in order.
    @Test
    fun checksStopTheSaveInTheirOrder() {
        // The user signs up with a valid username and email, so each case below only breaks what
        // it sets.
        val name = signUpFresh()
        val p = open(ProfileActivity::class.java)
        // The cases run in check order: empty username, badly formatted username, empty email,
        // then badly formatted email. For each, exactly one error must show across both fields.
        listOf(Triple("", "", R.string.text_error_username_required), Triple("_ab", "", R.string.text_error_username_format),
            Triple(name, "", R.string.text_error_email_required), Triple(name, "a@b", R.string.text_error_email_format)
        ).forEach { (user, mail, expected) ->
            type(p, R.id.activity_profile_et_username, user)
            type(p, R.id.activity_profile_et_email, mail)
            save(p)
            assertEquals(listOf(p.getString(expected)), listOfNotNull(error(p, R.id.activity_profile_til_username),
                error(p, R.id.activity_profile_til_email)))
            assertEquals("Save", saveTitle(p))
        }
        // Typing a valid email must turn the email error off before the date is checked.
        type(p, R.id.activity_profile_et_email, "$name@example.com")
        assertFalse(p.v<TextInputLayout>(R.id.activity_profile_til_email).isErrorEnabled)
        // A date in next year is after today, so the birth date check stops the save.
        pickDate(p, Calendar.getInstance().get(Calendar.YEAR) + 1)
        save(p)
        assertEquals(p.getString(R.string.text_error_incorrect_birth_date), error(p, R.id.activity_profile_til_birth_date))
        assertEquals("Save", saveTitle(p))
        // The server still has the signed-up username, so no case saved anything.
        assertEquals(name, serverUser().username)
    }

    // Job 18 server errors: a taken username or email lands on its field and the user is reverted.
    @Test
    fun takenUsernameOrEmailLandsOnItsFieldAndRevertsTheUser() {
        // The first user is only there to own a username and email. The second sign-up leaves the
        // second user signed in.
        val other = signUpFresh()
        val mine = signUpFresh()
        val p = open(ProfileActivity::class.java)
        type(p, R.id.activity_profile_et_username, other)
        save(p)
        // The server refuses the taken username, and the error lands on the username field. The
        // local current user gets its old username back.
        waitUntil("username taken") { error(p, R.id.activity_profile_til_username) == p.getString(R.string.text_error_username_taken) }
        assertEquals(mine, current!!.username)
        type(p, R.id.activity_profile_et_username, mine)
        type(p, R.id.activity_profile_et_email, "$other@example.com")
        save(p)
        // The same happens for an email already used by the other user.
        waitUntil("email taken") { error(p, R.id.activity_profile_til_email) == p.getString(R.string.text_error_email_taken) }
        assertEquals("$mine@example.com", current!!.email)
        assertEquals("Save", saveTitle(p))
    }

    // Job 18: a date picked in the dialog after the device turned still fills the field.
    @Test
    fun dateDialogWorksAfterRecreation() {
        signUpFresh()
        val controller = Robolectric.buildActivity(ProfileActivity::class.java).setup()
        controller.get().v<View>(R.id.activity_profile_et_birth_date).performClick()
        idle()
        // Recreating the activity, as a rotation does, replaces the form while the dialog stays
        // open. Its pick must reach the new instance p.
        val p = controller.recreate().get()
        idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1990, 4, 15) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("15 - 5 - 1990", p.v<EditText>(R.id.activity_profile_et_birth_date).text.toString())
        // This waits for the screen's loads to answer, then destroys it, so that no late answer
        // reaches another test.
        closeScreens(listOf(controller))
    }

    // Job 18: clearing the birth date and the place removes them, with the age and the location.
    @Test
    fun clearingTheDateAndThePlaceRemovesThem() {
        signUpFresh()
        // The date, age, location and address are set on the user and saved before the form opens,
        // so the form starts filled.
        current!!.apply {
            bornAt = Date(90, 4, 15); age = 30; location = ParseGeoPoint(48.86, 2.34)
            address = mapOf("id" to "p1", "name" to "Louvre", "address" to "Paris")
        }.save()
        val p = open(ProfileActivity::class.java)
        val date = p.v<EditText>(R.id.activity_profile_et_birth_date)
        val place = p.v<EditText>(R.id.activity_profile_et_address)
        assertEquals("15 - 5 - 1990" to "Louvre\nParis", date.text.toString() to place.text.toString())
        listOf(R.id.activity_profile_til_birth_date, R.id.activity_profile_til_address)
            .forEach { p.v<View>(it).v<View>(com.google.android.material.R.id.text_input_end_icon).performClick() }
        assertEquals("" to "", date.text.toString() to place.text.toString())
        save(p)
        waitUntil("profile saved") { p.isFinishing }
        val u = serverUser()
        // After saving, the server has none of the four keys. Clearing the date also drops the
        // age, and clearing the place also drops the location.
        assertEquals(listOf(false, false, false, false), listOf("bornAt", "age", "address", "location").map { u.has(it) })
    }
}
