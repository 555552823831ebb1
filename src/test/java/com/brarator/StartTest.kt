/*
 * Checks where the app's first screen sends the user. With no signed-in user it opens the account
 * screen with login and sign-up buttons; with a signed-in user it opens home.
 */
package com.brarator

import android.widget.Button
import com.brarator.activity.AccountActivity
import com.brarator.activity.HomeActivity
import com.brarator.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun newInstallLandsOnTheAccountScreen() {
        // A new install has no signed-in user, so the main screen must start the account screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, next.component!!.className)
        val account = Robolectric.buildActivity(AccountActivity::class.java, next).setup().get()
        assertNotNull(account.findViewById<Button>(R.id.fragment_start_button_log_in))
        assertNotNull(account.findViewById<Button>(R.id.fragment_start_button_sign_up))
    }

    @Test
    fun signedInUserGoesStraightHome() {
        Robolectric.buildActivity(MainActivity::class.java) // boots the application and Parse
        // Signing up leaves the new user signed in, so the next main screen sends them home.
        signUpFresh()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
