package com.brarator

import android.os.Looper
import com.brarator.parse.SignUpCallback
import com.brarator.parse.signUp
import com.parse.resetParse
import org.junit.After
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Runs the main looper, where Parse delivers its callbacks, until [done] holds or time runs out. */
fun waitUntil(what: String = "condition", seconds: Int = 20, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!done()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun uniqueName(prefix: String = "u") = prefix + UUID.randomUUID().toString().replace("-", "").take(12)

/** Signs a fresh user up through the app's own signUp and leaves them signed in. */
fun signUpFresh(account: String = "Talent", username: String = uniqueName()): String {
    var done = false
    signUp(username, "$username@example.com", "secret1", account, object : SignUpCallback {
        override fun onSignUpSuccess() { done = true }
        override fun onSignUpUsernameMissing() = error("username missing")
        override fun onSignUpPasswordMissing() = error("password missing")
        override fun onSignUpUsernameTaken() = error("username taken")
        override fun onSignUpEmailTaken() = error("email taken")
        override fun onSignUpEmailMissing() = error("email missing")
        override fun onSignUpInvalidEmail() = error("invalid email")
        override fun onSignUpConnectionProblem() = error("connection problem")
        override fun onSignUpUnknownProblem() = error("unknown problem")
    })
    waitUntil("sign up") { done }
    return username
}

/** Base of the tests that run the real application against the local Parse Server. */
abstract class AppTest {
    @After
    fun resetParseAfterTest() = resetParse()
}
