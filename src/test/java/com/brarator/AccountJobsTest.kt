/*
 * Drives the account screens under Robolectric against a live Parse server. Each test opens
 * MainActivity or AccountActivity and clicks and types through the start, sign-in, sign-up and
 * reset-password fragments. It then checks the fragment in the container, field errors, snackbars,
 * the activity result, and the user and installation rows read back from the server. The private
 * extensions wrap view lookup, clicks and back presses so the main looper idles after each and
 * posted UI work has run before the next assertion. Server effects are polled with waitUntil.
 * Results reach MainActivity through receiveResult with the intent it started itself.
 */
package com.brarator

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brarator.activity.AccountActivity
import com.brarator.activity.HomeActivity
import com.brarator.activity.MainActivity
import com.brarator.fragment.ResetPasswordFragment
import com.brarator.fragment.SignInFragment
import com.brarator.fragment.SignUpFragment
import com.brarator.fragment.StartFragment
import com.brarator.parse.Installation
import com.brarator.parse.User
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.drainParse
import com.parse.holdParseRequests
import com.smartlook.sdk.smartlook.Smartlook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : AppTest() {
    /**
     * Looks a view up by id on the activity; the !! makes a missing view fail the test at once
     * instead of later with a null.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    /**
     * Runs everything queued on the main looper, so posted fragment transactions, dialogs and
     * callbacks have run before the test asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Clicks and then idles, so whatever the click posted (fragment swap, validation, snackbar) is
     * visible to the next line.
     */
    private fun Activity.click(id: Int) = v<View>(id).performClick().also { idle() }
    private fun Activity.type(id: Int, text: String) = v<EditText>(id).setText(text)
    /**
     * Reads the TextInputLayout error as a String, or null when the field shows no error; tests
     * compare against getString of the expected resource.
     */
    private fun Activity.error(id: Int) = v<TextInputLayout>(id).error?.toString()
    /**
     * Returns the class of the fragment now in the account container, so tests can tell which form
     * is shown without holding a reference to it.
     */
    private fun Activity.shown() = (this as AccountActivity).supportFragmentManager
        .findFragmentById(R.id.activity_account_cl_container)!!.javaClass
    /**
     * Back press followed by idling, so the back stack pop or the finish call has taken effect
     * before the assertion.
     */
    private fun Activity.back() = onBackPressed().also { idle() }
    /**
     * Finds the Material snackbar text anywhere under the window; null means no snackbar is
     * showing.
     */
    private fun Activity.snackbar() = window.decorView
        .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * MainActivity with no signed-in user starts the account screen. The intent it started is
     * captured and used both to build AccountActivity and later to hand its result back to main
     * through receiveResult.
     */
    private fun openAccount(): Triple<MainActivity, Intent, AccountActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(main).nextStartedActivity
        return Triple(main, request, Robolectric.buildActivity(AccountActivity::class.java, request).setup().get())
    }

    /**
     * Reads the user by username straight from the server, so assertions see what was stored, not
     * the local ParseUser copy.
     */
    private fun serverUser(name: String): User =
        ParseQuery.getQuery(User::class.java).whereEqualTo("username", name).first

    /**
     * Fetches this device's installation row from the server and returns the objectId of its user
     * pointer. It is null when the installation has no objectId yet or the pointer is unset, which
     * is how tests tell linked from unlinked.
     */
    private fun installationUserId(): String? = ParseInstallation.getCurrentInstallation().objectId?.let {
        ParseObject.createWithoutData(Installation::class.java, it).fetch<Installation>().getParseObject("user")?.objectId
    }

    /**
     * Leaves an existing account on the server but nobody signed in; the tests then sign in with
     * this name and the password secret1.
     */
    private fun freshSignedOutUser(): String = signUpFresh().also { ParseUser.logOut() }

    /**
     * Fills all three sign-up fields and presses the button; the fields are overwritten each call,
     * so a test can retry with new values.
     */
    private fun AccountActivity.signUp(name: String, email: String, password: String) {
        type(R.id.fragment_sign_up_et_username, name)
        type(R.id.fragment_sign_up_et_email, email)
        type(R.id.fragment_sign_up_et_password, password)
        click(R.id.fragment_sign_up_button_sign_up)
    }

    @Test // Start screen: log in, reset and sign up swap in their forms, back returns; leaving closes the app.
    fun startScreenSwapsFormsAndBackClosesTheApp() {
        // Back from the start screen finishes AccountActivity. Passing its result code to main
        // must make main finish too and start nothing further, so the app closes instead of
        // reopening the form.
        val (main, request, account) = openAccount()
        account.click(R.id.fragment_start_button_log_in)
        assertEquals(SignInFragment::class.java, account.shown())
        account.click(R.id.fragment_sign_in_button_reset_password)
        assertEquals(ResetPasswordFragment::class.java, account.shown())
        account.back()
        assertEquals(SignInFragment::class.java, account.shown())
        account.back()
        assertEquals(StartFragment::class.java, account.shown())
        account.click(R.id.fragment_start_button_sign_up)
        assertEquals(SignUpFragment::class.java, account.shown())
        account.back()
        assertEquals(StartFragment::class.java, account.shown())
        account.back()
        assertTrue(account.isFinishing)
        shadowOf(main).receiveResult(request, shadowOf(account).resultCode, null)
        assertTrue(main.isFinishing)
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test // A recreated account screen keeps its form; sign in, sign up and reset still finish after their form is left.
    fun formsSurviveRecreationAndAnswersAfterLeavingThem() {
        // Built without an intent and then recreated, to show that the shown form is restored from
        // saved state and not reset to the start screen.
        val controller = Robolectric.buildActivity(AccountActivity::class.java).setup()
        controller.get().click(R.id.fragment_start_button_log_in)
        val account = controller.recreate().get()
        assertEquals(SignInFragment::class.java, account.shown())
        account.back()
        assertEquals(StartFragment::class.java, account.shown())
        // From here each request is held until after back() leaves the form. Only then are the
        // responses released, which shows sign-in, sign-up and reset complete even though their
        // fragment is gone.
        val name = freshSignedOutUser()
        account.click(R.id.fragment_start_button_log_in)
        account.type(R.id.fragment_sign_in_et_username, name)
        account.type(R.id.fragment_sign_in_et_password, "secret1")
        // holdParseRequests returns the release function called after back(); drainParse(deliver =
        // true) then lets the held answers arrive before the user is checked.
        var release = holdParseRequests()
        account.click(R.id.fragment_sign_in_btn_sign_in)
        account.back()
        release()
        drainParse(deliver = true)
        assertEquals(name, ParseUser.getCurrentUser()?.username)
        waitUntil("installation linked") { installationUserId() == ParseUser.getCurrentUser()!!.objectId }
        ParseUser.logOut()
        account.click(R.id.fragment_start_button_sign_up)
        val other = uniqueName()
        release = holdParseRequests()
        account.signUp(other, "$other@example.com", "secret1")
        account.back()
        release()
        drainParse(deliver = true)
        assertEquals(other, ParseUser.getCurrentUser()?.username)
        ParseUser.logOut()
        account.click(R.id.fragment_start_button_log_in)
        account.click(R.id.fragment_sign_in_button_reset_password)
        account.type(R.id.fragment_reset_password_et_email, "$other@example.com")
        release = holdParseRequests()
        account.click(R.id.fragment_reset_password_button_reset_pwd)
        account.back()
        release()
        // The reset mail is checked in the server's mail log, whose path comes from MAIL_LOG or a
        // default relative path. A match needs a line with the address in its "to" field and a
        // "link" key.
        val log = File(System.getenv("MAIL_LOG") ?: "server/run/mail.log")
        waitUntil("reset mail") { log.exists() && log.readLines().any { "\"to\":\"$other@example.com\"" in it && "\"link\"" in it } }
        // After the reset the shown form is the sign-in one, because back() popped the reset
        // fragment before the request was answered.
        assertEquals(SignInFragment::class.java, account.shown())
    }

    @Test // Sign up as a photographer from a new install: stored user, linked installation, RESULT_OK registers and opens Home.
    fun signUpFromANewInstallOpensHome() {
        val (main, request, account) = openAccount()
        account.click(R.id.fragment_start_button_sign_up)
        // The photographer button is pressed before signing up; the stored account type checked
        // below is Recruiter, not the Talent default.
        account.click(R.id.fragment_sign_up_button_photographer)
        val name = uniqueName()
        account.signUp(name, "$name@example.com", "secret1")
        waitUntil("sign up") { account.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(account).resultCode)
        val user = serverUser(name)
        // Both email and mail must hold the typed address.
        assertEquals(listOf("Recruiter", "$name@example.com", "$name@example.com"),
            listOf(user.account, user.email, user.mail))
        // Every counter starts at 0, every flag below starts false and every notification switch
        // starts true on a new user.
        listOf("points", "photosCount", "viewsCount", "votesCount", "jobsCount").forEach {
            assertEquals(it, 0, user.getNumber(it))
        }
        listOf("isAnonymous", "isJoinNotificationSent", "isPublishingAuthorized").forEach {
            assertEquals(it, false, user.get(it))
        }
        listOf("View", "Vote", "Join", "Job", "Application", "Message").forEach {
            assertEquals(it, true, user.get("isNotification${it}Enabled"))
        }
        // lastOpenedAt stays null until main receives RESULT_OK and opens Home; the wait at the
        // end shows it is then saved.
        assertNull(user.lastOpenedAt)
        waitUntil("installation linked") { installationUserId() == user.objectId }
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null)
        // Handing RESULT_OK to main identifies the session recorder with the new user's objectId
        // before HomeActivity is started.
        assertEquals(user.objectId, Smartlook.userIdentifier)
        assertEquals(HomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        waitUntil("lastOpenedAt saved") { serverUser(name).lastOpenedAt != null }
    }

    @Test // Sign-up checks run in order, one error at a time, then the default type signs up a talent.
    fun signUpChecksFieldsInOrder() {
        val account = openAccount().third
        account.click(R.id.fragment_start_button_sign_up)
        val name = uniqueName()
        val til = listOf(R.id.fragment_sign_up_til_username, R.id.fragment_sign_up_til_email, R.id.fragment_sign_up_til_password)
        // Whitespace-only input counts as empty. A leading underscore fails the username format,
        // an address without a dot after @ fails the email format, and "12345 " fails the password
        // format while "123456" passes below.
        listOf(
            Triple("  ", "", "") to R.string.text_error_username_required,
            Triple("_$name", "", "") to R.string.text_error_username_format,
            Triple(name, " ", "") to R.string.text_error_email_required,
            Triple(name, "$name@example", "") to R.string.text_error_email_format,
            Triple(name, "$name@example.com", "  ") to R.string.text_error_password_required,
            Triple(name, "$name@example.com", "12345 ") to R.string.text_error_password_format,
        ).forEachIndexed { i, (input, message) ->
            account.signUp(input.first, input.second, input.third)
            // Two cases per field, so i / 2 picks the field that must carry the error and every
            // other field must be null. Example: i = 3 (name@example) gives f = 1, so only the
            // email layout shows text_error_email_format.
            til.forEachIndexed { f, id -> assertEquals("$i/$f", if (f == i / 2) account.getString(message) else null, account.error(id)) }
        }
        // No type button is pressed here, so the stored account is the default, Talent.
        account.signUp(name, "$name@example.com", "123456")
        waitUntil("sign up") { account.isFinishing }
        assertEquals("Talent", serverUser(name).account)
    }

    @Test // A taken username or email from the server shows on its own field.
    fun signUpShowsTakenUsernameAndEmail() {
        val taken = freshSignedOutUser()
        val account = openAccount().third
        account.click(R.id.fragment_start_button_sign_up)
        val name = uniqueName()
        // The username belongs to an existing user; the server's answer must land on the username
        // field, not in a snackbar.
        account.signUp(taken, "$name@example.com", "secret1")
        val usernameTaken = account.getString(R.string.text_error_username_taken)
        waitUntil("username taken") { account.error(R.id.fragment_sign_up_til_username) == usernameTaken }
        account.signUp(name, "$taken@example.com", "secret1")
        val emailTaken = account.getString(R.string.text_error_email_taken)
        // The username error from the previous try must be gone once the email error shows, so
        // only one field carries an error.
        waitUntil("email taken") { account.error(R.id.fragment_sign_up_til_email) == emailTaken }
        assertNull(account.error(R.id.fragment_sign_up_til_username))
        // Neither refusal may finish the screen or leave anyone signed in.
        assertTrue(!account.isFinishing && ParseUser.getCurrentUser() == null)
    }

    @Test // Sign in with a known user: current user set, installation linked, RESULT_OK.
    fun signInReturnsOk() {
        val name = freshSignedOutUser()
        val account = openAccount().third
        account.click(R.id.fragment_start_button_log_in)
        account.type(R.id.fragment_sign_in_et_username, name)
        account.type(R.id.fragment_sign_in_et_password, "secret1")
        account.click(R.id.fragment_sign_in_btn_sign_in)
        waitUntil("sign in") { account.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(account).resultCode)
        assertEquals(name, ParseUser.getCurrentUser()!!.username)
        waitUntil("installation linked") { installationUserId() == ParseUser.getCurrentUser()!!.objectId }
    }

    @Test // Sign in refuses empty fields and reports wrong credentials in a snackbar.
    fun signInRefusesEmptyFieldsAndWrongCredentials() {
        val name = freshSignedOutUser()
        val account = openAccount().third
        account.click(R.id.fragment_start_button_log_in)
        // Only the password is filled, so the username check must fire first.
        account.type(R.id.fragment_sign_in_et_password, "secret1")
        account.click(R.id.fragment_sign_in_btn_sign_in)
        assertEquals(account.getString(R.string.text_error_username_required), account.error(R.id.fragment_sign_in_til_username))
        account.type(R.id.fragment_sign_in_et_username, name)
        // A single space counts as an empty password, and the username error set by the previous
        // try is cleared.
        account.type(R.id.fragment_sign_in_et_password, " ")
        account.click(R.id.fragment_sign_in_btn_sign_in)
        assertNull(account.error(R.id.fragment_sign_in_til_username))
        assertEquals(account.getString(R.string.text_error_password_required), account.error(R.id.fragment_sign_in_til_password))
        account.type(R.id.fragment_sign_in_et_password, "wrong1")
        account.click(R.id.fragment_sign_in_btn_sign_in)
        val wrong = account.getString(R.string.text_error_wrong_credentials)
        // Wrong credentials are reported in a snackbar rather than on a field.
        waitUntil("wrong credentials snackbar") { account.snackbar() == wrong }
        assertTrue(!account.isFinishing && ParseUser.getCurrentUser() == null)
    }

    @Test // Reset password for a known address: confirmation replaces the form and the reset mail is recorded.
    fun resetPasswordSendsTheMail() {
        val email = freshSignedOutUser() + "@example.com"
        val account = openAccount().third
        account.click(R.id.fragment_start_button_log_in)
        account.click(R.id.fragment_sign_in_button_reset_password)
        // The address is typed with surrounding spaces; the log match below uses the bare address,
        // so it must be trimmed before sending.
        account.type(R.id.fragment_reset_password_et_email, " $email ")
        account.click(R.id.fragment_reset_password_button_reset_pwd)
        val sent = account.v<View>(R.id.fragment_reset_password_tv_reset_pwd)
        waitUntil("reset confirmation") { sent.visibility == View.VISIBLE }
        // On success the input and button are hidden and only the confirmation stays.
        assertEquals(View.GONE, account.v<View>(R.id.fragment_reset_password_til_email).visibility)
        assertEquals(View.GONE, account.v<View>(R.id.fragment_reset_password_button_reset_pwd).visibility)
        val log = File(System.getenv("MAIL_LOG") ?: "server/run/mail.log")
        waitUntil("reset mail") { log.exists() && log.readLines().any { "\"to\":\"$email\"" in it && "\"link\"" in it } }
    }

    @Test // Reset password refuses empty and malformed addresses and reports an unknown one.
    fun resetPasswordRejectsBadAndUnknownAddresses() {
        val account = openAccount().third
        account.click(R.id.fragment_start_button_log_in)
        account.click(R.id.fragment_sign_in_button_reset_password)
        // Both local checks put their error on the email layout without contacting the server.
        listOf(" " to R.string.text_error_email_required, "x@example" to R.string.text_error_email_format).forEach { (email, message) ->
            account.type(R.id.fragment_reset_password_et_email, email)
            account.click(R.id.fragment_reset_password_button_reset_pwd)
            assertEquals(account.getString(message), account.error(R.id.fragment_reset_password_til_email))
        }
        // A well-formed address with no account is refused by the server, shown as a snackbar; the
        // form stays usable with the button enabled.
        account.type(R.id.fragment_reset_password_et_email, uniqueName() + "@example.com")
        account.click(R.id.fragment_reset_password_button_reset_pwd)
        val notFound = account.getString(R.string.text_error_email_not_found)
        waitUntil("not found snackbar") { account.snackbar() == notFound }
        assertEquals(View.GONE, account.v<View>(R.id.fragment_reset_password_tv_reset_pwd).visibility)
        assertTrue(account.v<View>(R.id.fragment_reset_password_button_reset_pwd).isEnabled)
    }

    @Test // Sign out from Home's menu: confirm, signed out, installation unlinked, MainActivity routes to the account screen.
    fun signOutFromHomeMenu() {
        signUpFresh()
        val id = ParseUser.getCurrentUser()!!.objectId
        // Links the installation to the new user first, so the unlink after sign-out can be
        // observed.
        Installation.saveCurrentUser()
        waitUntil("installation linked") { installationUserId() == id }
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        try {
            val home = controller.get()
            home.v<MaterialToolbar>(R.id.activity_home_toolbar_home).menu
                .performIdentifierAction(R.id.menu_item_sign_out, 0)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            var next: Intent? = null
            // nextStartedActivity removes the intent it returns, so the first non-null one is kept
            // across polls instead of being lost on the next call.
            waitUntil("back to MainActivity") { next = next ?: shadowOf(home).nextStartedActivity; next != null }
            assertEquals(MainActivity::class.java.name, next!!.component!!.className)
            assertNull(ParseUser.getCurrentUser())
            waitUntil("installation unlinked") { installationUserId() == null }
            // The restarted MainActivity, now with no user, routes straight to the account screen.
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            assertEquals(AccountActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        } finally {
            // Home is closed even when an assertion fails, so the next test starts without it.
            closeScreens(listOf(controller))
        }
    }
}
